/*
 * Adds nothing of its own: each constructor passes straight to BaseWebView, whose init turns
 * JavaScript on and sets a plain WebViewClient.
 */
package sydavo.iMedia15;

import android.content.Context;
import android.util.AttributeSet;

public class PdfWebView extends BaseWebView {

    public PdfWebView(Context context) {
        super(context);
    }

    public PdfWebView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public PdfWebView(Context context, AttributeSet attr, int style) {
        super(context, attr, style);
    }

}

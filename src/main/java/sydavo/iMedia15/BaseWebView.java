package sydavo.iMedia15;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shared base for the app's web views; subclasses override setCustomWebClient and call super first.
 */
public class BaseWebView extends WebView {

    Context mContext;

    public BaseWebView(Context context) {
        super(context);
        init(context);
    }

    public BaseWebView(Context context, AttributeSet attr) {
        super(context, attr);
        init(context);
    }

    public BaseWebView(Context context, AttributeSet attr, int style) {
        super(context, attr, style);
        init(context);
    }

    /**
     * Runs from each constructor, so an override of setCustomWebClient runs before the subclass's
     * own field initializers. It must not rely on them.
     */
    void init(Context context) {
        mContext = context;
        // The page calls the app through its JavaScript interface.
        getSettings().setJavaScriptEnabled(true);
        setCustomWebClient();
    }

    /**
     * Setting any WebViewClient makes links load inside this view, rather than being handed to a
     * browser app.
     */
    void setCustomWebClient() {
        this.setWebViewClient(new WebViewClient());
    }

    /**
     * Lets pages loaded from file: URLs reach files and other origins.
     */
    void unlockAccessControl() {
        WebSettings settings = getSettings();
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setAllowUniversalAccessFromFileURLs(true);
    }
}

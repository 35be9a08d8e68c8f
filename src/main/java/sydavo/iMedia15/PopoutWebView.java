/*
 * Web view for popout pages that keeps every navigation inside itself and shows the popout
 * activity's refresh spinner while a page loads.
 */
package sydavo.iMedia15;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class PopoutWebView extends BaseWebView {

    public PopoutWebView(Context context) {
        super(context);
    }

    public PopoutWebView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public PopoutWebView(Context context, AttributeSet attr, int style) {
        super(context, attr, style);
    }


    @Override
    void setCustomWebClient() {
        super.setCustomWebClient();
        this.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // No routing here: every URL, whatever its scheme, loads in this view, and
                // returning true stops the WebView from loading it a second time.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap icon) {
                super.onPageStarted(view, url, icon);
                // The static swipeLayoutCloud is reached through PopoutBrowserActivity. It is
                // shown and spinning from page start until onPageFinished hides it. No error flag
                // is kept, so a failed load shows whatever the WebView itself renders.
                PopoutBrowserActivity.swipeLayoutCloud.setVisibility(View.VISIBLE);
                PopoutBrowserActivity.swipeLayoutCloud.setRefreshing(true);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                PopoutBrowserActivity.swipeLayoutCloud.setRefreshing(false);
                PopoutBrowserActivity.swipeLayoutCloud.setVisibility(View.GONE);
            }

        });
    }

}

/*
 * Opens the URL from the "url" extra in a PopoutWebView with a swipe refresh layout. Back walks
 * the page history and exits through onNavClicked(false) when the previous entry is the first page
 * or when no history remains.
 */
package sydavo.iMedia15;

import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebBackForwardList;

/**
 * 彈窗
 */
public class PopoutBrowserActivity extends BaseWebViewActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pupout);
        // Runs before the first loadUrl, whose page callbacks in PopoutWebView use
        // swipeLayoutCloud.
        setSwipeLayout();   //refresh 圖標
        FIRST_PAGE = getIntent().getExtras().getString("url");
        mWebView = (PopoutWebView) findViewById(R.id.webView);
        mWebView.loadUrl(FIRST_PAGE);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean isDone;
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
            WebBackForwardList history = mWebView.copyBackForwardList();
            // The history index minus one is the page Back would show; when that is FIRST_PAGE the
            // activity exits instead.
            String historyUrl = history.getItemAtIndex(history.getCurrentIndex() - 1).getUrl();

            if (FIRST_PAGE.equals(historyUrl)) {
                onNavClicked(false);
            } else {
                mWebView.goBack();
            }
            isDone = true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            onNavClicked(false);
            isDone = true;
        } else {
            // Keys other than Back fall through to the base activity.
            isDone = super.onKeyDown(keyCode, event);
        }
        return isDone;

    }
}

/*
 * Main web view that routes every navigation. PDFs and links outside local files and the event
 * host go to separate activities through local broadcasts or to system apps; in-scope pages load
 * in place. When an event page path has a four-character first segment and ends in main.php or
 * index.php, that segment becomes MainActivity.JOB. HOST+JOB+"/" is then saved through
 * JobUrlService, which the beacon service reads. Page start and finish toggle MainActivity's
 * refresh spinner, and a load error swaps in the offline page once loading ends.
 */
package sydavo.iMedia15;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import sydavo.database.JobUrlService;

public class MainWebView extends BaseWebView {

    final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mContext);

    public MainWebView(Context context) {
        super(context);
    }

    public MainWebView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public MainWebView(Context context, AttributeSet attr, int style) {
        super(context, attr, style);
    }

    @Override
    void init(Context context) {
        super.init(context);
        unlockAccessControl();
    }

    private static boolean isEventHostUrl(String url) {
        Uri uri = Uri.parse(url);
        // Scheme and host must match exactly, ignoring case. The port is not checked, and a
        // subdomain such as x.api.event.example fails.
        return "https".equalsIgnoreCase(uri.getScheme())
                && "api.event.example".equalsIgnoreCase(uri.getHost());
    }

    @Override
    void setCustomWebClient() {
        super.setCustomWebClient();
        this.setWebViewClient(new WebViewClient() {

            // Set by onReceivedError and consumed in onPageFinished; each client instance has its
            // own flag.
            private boolean error = false;

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.e("setCustomWebClient", url);
                if (url.lastIndexOf(".pdf") == (url.length() - 4)) {
                    view.stopLoading();
                    url = "http://drive.google.com/viewerng/viewer?embedded=true&url=" + url;
                    Intent pdfIntent = new Intent(mContext, PdfBrowserActivity.class);
                    pdfIntent.putExtra("url", url);
                    pdfIntent.setAction("SupBrowsers");
                    localBroadcastManager.sendBroadcast(pdfIntent);
                } else if (url.indexOf("file:") == 0 || isEventHostUrl(url)) {
                    if (url.indexOf("https://api.event.example/") == 0 && url.indexOf("/", 26) == 30 && (url.lastIndexOf("main.php") == (url.length() - 8) || url.lastIndexOf("index.php") == (url.length() - 9))) {
                        //提取HOST名字补在JOB
                        MainActivity.JOB = url.substring(26, 30);

                        JobUrlService jus = new JobUrlService(mContext);

                        // Keeps a single stored job URL: insert when no row exists, otherwise
                        // update it.
                        if (jus.find() == null) {
                            jus.insert(MainActivity.HOST + MainActivity.JOB + "/");
                        } else {
                            jus.update(MainActivity.HOST + MainActivity.JOB + "/");
                        }

                        jus.closeDatabase();

                    }
                    // Because this method returns true, in-scope URLs must be loaded explicitly
                    // here.
                    view.loadUrl(url);
                } else {
                    view.stopLoading();
                    if (url.indexOf("browser:") == 0) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http" + url.substring(7)));
                        mContext.startActivity(browserIntent);
                    } else if (url.indexOf("browsers:") == 0) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https" + url.substring(8)));
                        mContext.startActivity(browserIntent);
                    } else if (url.indexOf("tel:") == 0) {
                        mContext.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
                    } else if (url.indexOf("mailto:") == 0) {
                        mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } else {
                        // Everything else, including http links to other hosts, goes to the popout
                        // browser through a local broadcast.
                        Intent popoutIntent = new Intent(mContext, PopoutBrowserActivity.class);
                        popoutIntent.putExtra("url", url);
                        popoutIntent.setAction("SupBrowsers");
                        localBroadcastManager.sendBroadcast(popoutIntent);
                    }
                }
                // Always true, so the WebView never navigates on its own; each case above decides
                // what happens.
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap icon) {
                super.onPageStarted(view, url, icon);
                //refresh圖標
                MainActivity.swipeLayoutCloud.setVisibility(View.VISIBLE);
                MainActivity.swipeLayoutCloud.setRefreshing(true);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                error = true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (error) {
                    error = false;
                    // The flag is cleared before loading the offline page, so that page reloads
                    // again only if its own load also reports an error.
                    view.loadUrl(MainActivity.NO_INTERNET);
                }
                //refresh圖標
                MainActivity.swipeLayoutCloud.setRefreshing(false);
                MainActivity.swipeLayoutCloud.setVisibility(View.GONE);
            }

        });

    }

}

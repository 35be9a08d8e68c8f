package sydavo.iMedia15;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import sydavo.database.JobUrlService;
import sydavo.database.Users;
import sydavo.database.UsersService;

/**
 * The main web screen: the event site with the JavaScript bridge; links leaving the site open the
 * PDF or pop-out screen.
 */
public class MainActivity extends BaseWebViewActivity {
    /** The event site; 26 characters, so the job code of its pages starts at index 26. */
    static String HOST = "https://api.event.example/";
    /**
     * The gallery result looks the user up by this job. While it is empty, that lookup runs with
     * "".
     */
    static String JOB = "";
    /** Offline page shipped in src/main/assets, loaded after a load error. */
    static String NO_INTERNET = "file:///android_asset/no_internet.html";

    /**
     * The request codes let onActivityResult tell a browser-screen result from a gallery pick.
     */
    static final int BROWSER_REQUEST = 1;
    static final int GALLERY_REQUEST = 4;

    ProxyBridge proxyBridge;

    /**
     * MainWebView asks for the PDF and pop-out screens through the local broadcast "SupBrowsers".
     */
    private BroadcastReceiver browsersReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent names PdfBrowserActivity or PopoutBrowserActivity and carries "url".
            startActivityForResult(intent, BROWSER_REQUEST);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSwipeLayout();
        mWebView = (MainWebView) findViewById(R.id.webView);
        proxyBridge = new ProxyBridge(this);
        // Added before the first loadUrl, because a JavaScript interface is only visible to pages
        // loaded after it is added.
        mWebView.addJavascriptInterface(proxyBridge, "ProxyBridge");
        // Paired with the unregister in onDestroy, so each activity instance holds exactly one
        // registration.
        LocalBroadcastManager.getInstance(this).registerReceiver(browsersReceiver, new IntentFilter("SupBrowsers"));
        FIRST_PAGE = homePage();
        mWebView.loadUrl(FIRST_PAGE);
        handVisitToPage(getIntent());
        // Runs on every create. Starting a service that is already running calls its
        // onStartCommand again and does not start a second copy.
        startService(new Intent(this, BeaconsDetectorService.class));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // getIntent still returns the first intent here, so the new one is passed on directly.
        super.onNewIntent(intent);
        handVisitToPage(intent);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(browsersReceiver);
        super.onDestroy();
    }

    /** A push's "visit" answer (AlertDialogActivity) is handed to the page. */
    private void handVisitToPage(Intent intent) {
        String visit = intent.getStringExtra("visit_notification");
        if (visit != null) {
            // The quoting keeps the visit text one JavaScript string. For example, a"b becomes
            // "a\"b".
            mWebView.loadUrl("javascript:main.visit_notification(" + JSONObject.quote(visit) + ");");
        }
    }

    /** The job page stored last time, else the event site. */
    private String homePage() {
        JobUrlService jus = new JobUrlService(this);
        // Null means no job page is stored yet.
        String url = jus.find();
        jus.closeDatabase();
        return url == null ? HOST : url;
    }

    void loadImageFromGallery(MainWebView webView) {
        // The pick comes back to onActivityResult under GALLERY_REQUEST.
        Intent gallery = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(gallery, GALLERY_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The PDF and pop-out screens took over the shared web view and spinners.
        mWebView = (MainWebView) findViewById(R.id.webView);
        setSwipeLayout();
        // A cancelled or empty result still refreshes the web view and spinners above before
        // returning here.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        // goHome is only honoured for results from the PDF and pop-out screens.
        if (requestCode == BROWSER_REQUEST && data.getBooleanExtra("goHome", false)) {
            mWebView.loadUrl(homePage());
        } else if (requestCode == GALLERY_REQUEST && data.getData() != null) {
            try {
                InputStream in = getContentResolver().openInputStream(data.getData());
                ByteArrayOutputStream image = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the stream. The loop copies in chunks of up to
                // 8192 bytes.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    image.write(buffer, 0, n);
                }
                in.close();
                // NO_WRAP leaves out line breaks, so the string goes to the bridge in one piece.
                // Every 3 bytes become 4 characters.
                String encodedImage = Base64.encodeToString(image.toByteArray(), Base64.NO_WRAP);

                UsersService usersDB = new UsersService(getApplicationContext());
                // The user is looked up by the JOB in effect when the pick returns, not when it
                // was started.
                Users user = usersDB.findByJob(JOB);
                usersDB.closeDatabase();
                // With no user for this job, the picked image is dropped without a message.
                if (user != null) {
                    proxyBridge.updatePhoto(encodedImage, user.uID);
                }
            } catch (Exception ex) {
                Log.e("MainActivity", "gallery image", ex);
            }
        }
    }

}

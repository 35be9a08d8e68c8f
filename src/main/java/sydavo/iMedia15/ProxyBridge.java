/*
 * Exposes native actions to the page in the WebView: each @JavascriptInterface method is callable
 * from JavaScript, and the page drives the order of calls. The user record for MainActivity.JOB is
 * saved, cleared or read through UsersService. A stored login is replayed into the page, and the
 * user id and token go to GcmClient. The page can also open the system contact-insert screen or
 * the image gallery. The static imageType links startCameraActivity to the later updatePhoto call
 * that returns the picked image to the page.
 */
package sydavo.iMedia15;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.webkit.JavascriptInterface;

import sydavo.database.Users;
import sydavo.database.UsersService;

import org.json.JSONObject;

public class ProxyBridge {

    /**
     * Static, so every instance shares it; it keeps the type from the latest startCameraActivity
     * until updatePhoto sends it back.
     */
    static String imageType = "";

    MainWebView mWebView = null;
    Activity mActivity;

    ProxyBridge(Activity activity) {
        this.mActivity = activity;
        // The activity's layout must already be set, with webView being a MainWebView, or this
        // lookup yields null or the cast fails.
        mWebView = (MainWebView) mActivity.findViewById(R.id.webView);
    }

    @JavascriptInterface
    public void save_user(final String user_string) {
        // JavaScript interface calls arrive off the UI thread, so the database work is posted to
        // the UI thread.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject userData = new JSONObject(user_string);

                    UsersService usersDB = new UsersService(mActivity.getApplicationContext());
                    // Keeps one row per JOB: it inserts when none exists and updates otherwise.
                    // Malformed JSON throws before the database is opened and is only printed.
                    Users user = usersDB.findByJob(MainActivity.JOB);

                    if(user==null) {
                        usersDB.insert(new Users(MainActivity.JOB, userData));
                    } else {
                        usersDB.updateByJob(new Users(MainActivity.JOB, userData));
                    }

                    usersDB.closeDatabase();
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    @JavascriptInterface
    public void logout(final String user_string) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    UsersService usersDB = new UsersService(mActivity.getApplicationContext());
                    // Overwrites the stored row with a Users built from JOB alone.
                    usersDB.updateByJob(new Users(MainActivity.JOB));
                    usersDB.closeDatabase();
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

    }

    @JavascriptInterface
    public void send_token() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UsersService usersDB = new UsersService(mActivity.getApplicationContext());
                Users user = usersDB.findByJob(MainActivity.JOB);
                usersDB.closeDatabase();

                // A row whose uID is 0 counts as not logged in, so nothing is sent for it.
                if(user!=null && user.uID!=0) {
                    new GcmClient(mActivity, user.uID+"", user.token);
                    Log.e("AMY", "send_token");
                }

            }
        });
    }

    @JavascriptInterface
    public void auto_login() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UsersService usersDB = new UsersService(mActivity.getApplicationContext());
                Users user = usersDB.findByJob(MainActivity.JOB);
                usersDB.closeDatabase();

                // Calls main.do_login in the page with the stored e-mail and the numeric id, which
                // is written unquoted.
                if(user!=null) {
                    // The e-mail is quoted as a JSON string literal so it cannot break out of the script
                    mWebView.loadUrl("javascript:main.do_login("+ JSONObject.quote(user.uEmail) + ", " + user.uID + ");");
                }

            }
        });
    }


    @JavascriptInterface
    public void addContact(final String line) {
        // When the permission is missing, a request is made and this call is dropped; the page
        // must call again once permission is granted.
        if(checkContactPermission()) {
            Log.e("PB", "addContact");
            new AsyncTask<Void, String, String>()
            {

                @Override
                protected String doInBackground(Void... params)
                {
                    try {
                        addContactScreen(new JSONObject(line));
                    } catch(Exception ex) {
                        ex.printStackTrace();
                    }

                    return "";
                }

            }.execute(null, null, null);
        }

    }
    private boolean checkContactPermission() {
        boolean result = false;
        // Request code 2 marks the contacts request in the permission result; the storage request
        // uses 3.
        if(ContextCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.WRITE_CONTACTS}, 2);
                }
            });
        } else {result = true;}
        return result;
    }

    private void addContactScreen(JSONObject contact) {
        try {
            // All six keys are required, since getString throws when one is missing; the exception
            // is printed and no screen opens.
            String email = contact.getString("uEmail");
            String firstName = contact.getString("firstName");
            String lastName = contact.getString("lastName");
            String company = contact.getString("company");
            String title = contact.getString("title");
            String phone = contact.getString("phone");

            Intent intent = new Intent(Intent.ACTION_INSERT);
            intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
            intent
                    .putExtra(ContactsContract.Intents.Insert.NAME, firstName + " " + lastName)
                    .putExtra(ContactsContract.Intents.Insert.PHONE, phone)
                    .putExtra(ContactsContract.Intents.Insert.EMAIL, email)
                    .putExtra(ContactsContract.Intents.Insert.COMPANY, company + " ")
                    .putExtra(ContactsContract.Intents.Insert.JOB_TITLE, title + " ");
            mActivity.startActivity(intent);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    @JavascriptInterface
    public void startCameraActivity(final String type) {
        // There are no braces, so only the posted Runnable depends on the permission check.
        if(checkStoragePermission())
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The type is stored before the gallery opens, so updatePhoto can read it
                    // later. This needs the activity to be a MainActivity.
                    imageType = type;
                    ((MainActivity) mActivity).loadImageFromGallery(mWebView);
                }
            });
    }

    private boolean checkStoragePermission() {
        boolean result = false;
        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
                }
            });
        } else {
            result = true;
        }
        return result;
    }

    public void updatePhoto(String encodedImage, int userId) {
        Log.e("updatePhoto", "update_photo('"+ "encodedImage" + "', '" + userId + "', '" + imageType + "');");
        mWebView.loadUrl("javascript:update_photo('"+ encodedImage + "', '" + userId + "', " + JSONObject.quote(imageType) + ");");
    }

}

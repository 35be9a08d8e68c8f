package sydavo.iMedia15;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

/**
 * Launcher: shows the splash for a second, then opens the main web screen.
 */
public class StartupActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_startup);
        // The Handler is made on the main thread in onCreate, so run() executes there after 1000
        // ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(StartupActivity.this, MainActivity.class));
                // finish removes the splash from the back stack, so Back from the main screen does
                // not return to it.
                finish();
            }
        }, 1000);
    }

}

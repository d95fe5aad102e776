/*
 * Passes the launch intent's "action" and "requestId" extras on to MainActivity and finishes at
 * once, so this activity does not stay on the back stack.
 */
package rent.localcars.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {

    final static String LOG_TAG = "SplashActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        String action = "";
        String requestId = "";

        // With extras present but a key missing, Bundle.getString returns null, so MainActivity
        // can receive null instead of "".
        if(extras != null){
            action = extras.getString("action");
            requestId = extras.getString("requestId");
        }

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("action", action);
        intent.putExtra("requestId", requestId);
        startActivity(intent);
        finish();
    }
}

package rent.localcars.utils;

import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Passes a NEW_MESSAGE push on as the local broadcast "NEW_MESSAGE" with its "requestId", which
 * an open ChatActivity listens for.
 */
public class AppMessagingService extends FirebaseMessagingService {
    static final String LOG_TAG = "AppMessagingService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        Log.d(LOG_TAG, "message: " + data);
        String requestId = data.get("requestId");
        if ("NEW_MESSAGE".equals(data.get("action")) && requestId != null) {
            LocalBroadcastManager.getInstance(this)
                    .sendBroadcast(new Intent("NEW_MESSAGE").putExtra("requestId", requestId));
        }
    }
}

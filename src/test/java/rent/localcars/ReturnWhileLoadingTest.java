/*
 * Checks that a list loading behind a progress dialog still arrives when the user leaves its
 * screen and comes back. The test holds the local server with an unfinished request, opens a
 * screen (and for the main screen a section), and checks that a dialog shows. It then pauses and
 * stops the activity and releases the server by closing the socket. After restarting the activity
 * it waits until no dialog shows. ShadowDialog.reset must run before each screen so that only that
 * screen's dialogs count.
 */
package rent.localcars;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import rent.localcars.activities.LookupSearchActivity;
import rent.localcars.activities.MainActivity;
import rent.localcars.activities.SearchActivity;
import rent.localcars.activities.UserFeedbacksActivity;
import rent.localcars.server.StandInServer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The lists that load behind a progress dialog: the user switches away while one loads and comes back. */
@RunWith(RobolectricTestRunner.class)
public class ReturnWhileLoadingTest {
    @After
    public void signOut() {   // later tests of this JVM start signed out
        FirebaseAuth.getInstance().signOut();
        App.setCurrentUser(null);
    }

    @Test
    public void aListStillLoadingWhenTheUserSwitchesAwayArrivesOnReturn() throws Exception {
        StandInServer.ensureRunning();
        // The user is signed in directly, without going through the app's screens.
        FirebaseAuth.getInstance().signIn(Flows.newEmail("Lea"), "Lea", "google.com");
        App.setCurrentUser(FirebaseAuth.getInstance().getCurrentUser());
        // Registers the login with the server before any screen asks for data.
        Flows.call("userLogin", "firebase_id", Flows.uid(), "token", Flows.token());
        Context app = RuntimeEnvironment.getApplication();
        awayAndBack(new Intent(app, LookupSearchActivity.class).putExtra("method", "countryGet"), 0);
        awayAndBack(new Intent(app, SearchActivity.class), 0);
        awayAndBack(new Intent(app, UserFeedbacksActivity.class).putExtra("userId", Flows.uid()), 0);
        awayAndBack(new Intent(app, MainActivity.class), R.id.nav_rentals);
        awayAndBack(new Intent(app, MainActivity.class), R.id.nav_cars);
    }

    /** Opens the screen (and section) while the server is held, leaves it, lets the server go on and returns. */
    @SuppressWarnings("unchecked")
    private static void awayAndBack(Intent intent, int section) throws Exception {
        // Clears dialogs left by the previous screen, so loading() sees only this screen's
        // dialogs.
        ShadowDialog.reset();
        ActivityController<? extends Activity> c;
        // Closing the socket at the end of this block lets the held server read on and answer the
        // app's queued requests.
        try (Socket held = holdServer()) {
            c = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
            if (section != 0) ((BottomNavigationView) c.get().findViewById(R.id.bottom_navigation)).setSelectedItemId(section);
            // Runs the main looper so that the request is sent and its progress dialog shows.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(intent.getComponent() + " loads", loading());
            // Leaves the screen while the server is still held, so the answer cannot arrive before
            // the stop.
            c.pause().stop();
        }
        c.restart().start().resume();
        // Waits up to 200 rounds of about 70 ms each (50 ms of looper time plus a 20 ms sleep),
        // and stops early once no dialog shows.
        for (int i = 0; i < 200 && loading(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertFalse(intent.getComponent() + " " + section + " still loading", loading());
    }

    private static boolean loading() {
        // Any dialog still showing counts as loading, not only progress dialogs.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) return true;
        return false;
    }

    /** A request to the server whose body does not come yet: the server (one thread) waits for it, and all others wait. */
    private static Socket holdServer() throws IOException, InterruptedException {
        Socket s = new Socket("127.0.0.1", 8080);
        // Announces a 16-byte body but sends none, so the server stays blocked reading this
        // request.
        s.getOutputStream().write("POST /do HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Length: 16\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        s.getOutputStream().flush();
        // Gives the server time to accept the connection and start waiting before the app sends
        // anything.
        Thread.sleep(300);
        return s;
    }
}

/*
 * Starts the app from its launcher and checks the main screen's four sections, its search button
 * and its options menu titles in order. After a sign-in it waits until no Volley NetworkDispatcher
 * thread is alive, so the app's request queue must stop once it is done.
 */
package rent.localcars;

import android.os.Looper;

import com.android.volley.NetworkDispatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import rent.localcars.activities.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J1: the launcher opens the main screen with its sections and menu; its requests end cleanly. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensMainActivityWithSectionsAndMenu() throws InterruptedException {
        AppDriver d = Flows.start();
        assertTrue(d.activity() instanceof MainActivity);
        String screen = d.screenText();
        for (String section : new String[]{"Search", "Rentals", "My cars", "Account"}) assertTrue(screen.contains(section));
        assertTrue(d.findView("btn_search") != null);
        // The menu shows exactly these three titles in this order, built as the activity builds
        // its options menu, while no user is signed in.
        assertEquals(Arrays.asList("Sign in", "Settings", "Contact us"), d.menuTitles());

        d.step("click:nav_account");
        assertTrue(d.findView("acf_btn_signin") != null);

        Flows.signIn(d, Flows.newEmail("Sam"), "Sam");   // the app's requests leave no threads behind
        // Waits up to 100 rounds of about 70 ms each for the dispatcher threads to end.
        for (int i = 0; i < 100 && volleyThreads() > 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertEquals(0, volleyThreads());
    }

    private static int volleyThreads() {
        int n = 0;
        // Counts only threads still alive, so dispatchers that have ended are not counted.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t instanceof NetworkDispatcher && t.isAlive()) n++;
        return n;
    }
}

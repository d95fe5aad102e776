package rent.localcars;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import rent.localcars.activities.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J1: the launcher opens the main screen with its sections and menu. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensMainActivityWithSectionsAndMenu() {
        AppDriver d = Flows.start();
        assertTrue(d.activity() instanceof MainActivity);
        String screen = d.screenText();
        for (String section : new String[]{"Search", "Rentals", "My cars", "Account"}) assertTrue(screen.contains(section));
        assertTrue(d.findView("btn_search") != null);
        assertEquals(Arrays.asList("Sign in", "Settings", "Contact us"), d.menuTitles());

        d.step("click:nav_account");
        assertTrue(d.findView("acf_btn_signin") != null);
    }
}

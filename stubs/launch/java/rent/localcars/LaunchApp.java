/*
 * The start command (the host's part, not a test of the suite): starts the app's launcher under Robolectric, with the
 * stand-in server, and runs the steps given with -Dsteps="step,step,...". Extras for the launch intent come as
 * extra:KEY=VALUE steps. See README for the steps.
 */
package rent.localcars;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {

    @Test
    public void run() {
        Map<String, String> extras = new LinkedHashMap<>();
        List<String> steps = new ArrayList<>();
        for (String s : System.getProperty("steps", "").split(",")) {
            s = s.trim();
            if (s.isEmpty()) continue;
            if (s.startsWith("extra:")) {
                int eq = s.indexOf('=');
                extras.put(s.substring(6, eq), s.substring(eq + 1));
            } else {
                steps.add(s);
            }
        }
        AppDriver.print = true;
        AppDriver d = AppDriver.launch(extras);
        d.report();
        for (String s : steps) d.step(s);
    }
}

/*
 * Exercises the lookup picker opened from the add-car form. The search text narrows the server
 * list without regard to case, and clearing it restores the full count. Picking an entry returns
 * to the form and fills the field and the country's currency. The city list then holds only that
 * country's cities. shown counts the list adapter's entries.
 */
package rent.localcars;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rent.localcars.activities.AddCarActivity;
import rent.localcars.activities.LookupSearchActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J6: picking a country, city, make or model from a server list with the text filter. */
@RunWith(RobolectricTestRunner.class)
public class LookupSearchTest {

    private static int shown(AppDriver d) {
        return ((ListView) d.view("lookup_search_list")).getAdapter().getCount();
    }

    @Test
    public void filterKeepsCaseInsensitiveMatchesAndThePickFillsTheForm() {
        AppDriver d = Flows.newCarForm();

        d.step("click:et_country");
        assertTrue(d.activity() instanceof LookupSearchActivity);
        int all = shown(d);
        d.step("text:search_src_text=NEG");
        // "NEG" matches only Montenegro, as a case-insensitive substring.
        assertEquals(1, shown(d));
        assertTrue(d.screenText().contains("tv_lookup_search_item_name: Montenegro"));
        d.step("text:search_src_text=");
        assertEquals(all, shown(d));
        d.step("text:search_src_text=neg");
        // Picks the first entry of the list filtered by "neg", the same single match.
        d.step("item:lookup_search_list=0");
        assertTrue(d.activity() instanceof AddCarActivity);
        assertTrue(d.screenText().contains("et_country: Montenegro"));
        assertTrue(d.screenText().contains("tv_currency: EUR"));

        d.step("click:et_city");   // the cities of the picked country only
        assertEquals(3, shown(d));
        d.step("text:search_src_text=o");
        assertEquals(2, shown(d));   // Podgorica, Kotor
        // Index 1 of the two entries left by "o" is Kotor, as the next assertion checks.
        d.step("item:lookup_search_list=1");
        assertTrue(d.screenText().contains("et_city: Kotor"));
    }
}

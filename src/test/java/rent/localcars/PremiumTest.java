/*
 * Tests the premium button on a published car's row. BillingClient.setTestStore is given a product
 * list, or null for a store that offers nothing. The @After method resets it so each test starts
 * unpaid. Both tests begin from MyCarsTest.publishCar, so the car is the first row of the list.
 */
package rent.localcars;

import android.view.View;
import android.widget.Button;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** J17: buying a premium highlight for a published listing. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PremiumTest {

    @After
    public void unpaid() {
        // The test store is static, so it is cleared after every test.
        BillingClient.setTestStore(null);
    }

    private static int premiumButton(AppDriver d) {
        // Visibility of the make_premium button in the first row of the car list.
        return d.row("car_list_recycler_view", 0).findViewById(R.id.make_premium).getVisibility();
    }

    @Test
    public void unpaidStoreOffersNothingAndTheCarStaysPlain() {
        AppDriver d = MyCarsTest.publishCar();
        d.step("click:make_premium=car_list_recycler_view@0");
        assertNotNull(d.dialog());
        // With no products, the button keeps its plain "Buy" label, and clicking it leaves the
        // dialog open until button2 closes it.
        assertEquals("Buy", ((Button) d.view("rent_localcars_colored_1")).getText().toString());
        d.step("click:rent_localcars_colored_1");
        assertNotNull(d.dialog());
        d.step("click:button2");
        assertNull(d.dialog());
        assertEquals(View.VISIBLE, premiumButton(d));
    }

    @Test
    public void paidPurchaseIsConsumedByTheServerAndTheCarShowsHighlighted() {
        AppDriver d = MyCarsTest.publishCar();
        // Two products; the first button shows the first product's price, "$1.99".
        BillingClient.setTestStore(Arrays.asList(new SkuDetails("rent.localcars.colored_2", "$1.99", "Colour"),
                new SkuDetails("rent.localcars.colored_top_2", "$3.99", "Colour and top")));
        d.step("click:make_premium=car_list_recycler_view@0");
        assertEquals("$1.99", ((Button) d.view("rent_localcars_colored_1")).getText().toString());
        d.step("click:rent_localcars_colored_1");
        assertNull(d.dialog());
        // After the purchase the button hides; reloading shows the server's copy is highlighted as
        // well.
        assertEquals(View.INVISIBLE, premiumButton(d));

        d.step("click:nav_search");
        d.step("click:nav_cars");   // the server's copy is highlighted too
        assertEquals(View.INVISIBLE, premiumButton(d));
    }
}

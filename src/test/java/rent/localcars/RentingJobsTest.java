/*
 * Tests for searching cars, the car page, booking, the owner's request list and the renter's
 * rentals, each run through AppDriver as a user would. Each test builds its own data: it signs in
 * as owner and renter by turns, publishes cars and makes or confirms bookings through Flows. It
 * then drives screens with comma-separated step strings and reads rows, texts and calendar days
 * back. Engines carry System.nanoTime(), so a test finds its own car among the cars earlier tests
 * left on the same server. The @After sign-out runs after every test, so each one starts signed
 * out and must sign itself in.
 */
package rent.localcars;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import rent.localcars.activities.CarItemExtActivity;
import rent.localcars.activities.MapsActivity;
import rent.localcars.activities.UserFeedbacksActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J7, J8, J9, J12, J13: search, the car page, booking, the owner's requests, the renter's rentals. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)   // as the start command: photos are decoded as on a device
public class RentingJobsTest {
    @After
    public void signOut() {   // later tests of this JVM start signed out
        FirebaseAuth.getInstance().signOut();
        App.setCurrentUser(null);
    }

    @Test
    public void searchByCityDatesAndTypeListsCarsWithTheirPricePaged() {
        // Flows.start opens the app and waits until it settles; each later step also settles
        // before the next assertion reads the screen.
        AppDriver d = Flows.start();
        Flows.signIn(d, Flows.newEmail("Olga"), "Olga");
        // Twenty cars at city index 2, the same index the search below uses, are enough on their
        // own to fill the first page.
        for (int i = 0; i < 20; i++) Flows.publishCar(2, "J7-" + System.nanoTime());
        Flows.write("carUpdateInfo", "car:{state:1,make:'Lada',model:'Niva',transmission:1,doors:'4',seats:'5',city_id:'5f0000000000000000a00103',prices:[],user:{firebase_id:'"
                + Flows.uid() + "'}}");   // a car with no vehicle type: listed as a car
        String engine = "J7-" + System.nanoTime(), photos = Flows.photo() + ";" + Flows.photo();
        // Adds one more car through the screens with two photos and three prices. The five days
        // searched below fall under the 25 entered in et_price2, so 5 × 25 gives the 125 checked
        // later.
        steps(d, "click:nav_cars,click:fab,item:select_dialog_listview=0,click:fab_add_photo,pick:" + photos
                + ",click:et_car_brand,item:lookup_search_list=0,click:et_car_model,item:lookup_search_list=0,text:et_engine=" + engine
                + ",click:et_country,item:lookup_search_list=0,click:et_city,item:lookup_search_list=2,text:et_address=Rustaveli 1,"
                + "text:et_price1=30,text:et_price2=25,text:et_price3=20,check:sw_publish=true,click:btn_update_car,click:button1,"
                + "click:nav_search");
        search(d, 2, 30, 35);
        // getItemCount counts loaded rows, not rows on screen, so exactly 20 here means only the
        // first page has arrived.
        assertEquals(20, count(d, "cs_recycler_view"));
        // Scrolling to row 19, the last loaded row, makes the list ask for the next page, and the
        // step's settle waits for it.
        d.step("scroll:cs_recycler_view=19");
        // More than 20 rows shows the next page was appended; the exact count depends on cars left
        // by other tests.
        assertTrue(count(d, "cs_recycler_view") > 20);
        // Scans all loaded rows for the unique engine text and fails later with -1 if the car is
        // missing.
        int at = position(d, "cs_recycler_view", R.id.cs_tv_model, engine);
        assertEquals("125 GEL", text(d.row("cs_recycler_view", at), R.id.cs_tv_price_val));   // 5 days of the 4-7 day price
        // A second search starting just after the found row proves the car has only one row, even
        // though it has two photos.
        assertEquals(-1, position(d, "cs_recycler_view", R.id.cs_tv_model, engine, at + 1));   // listed once: two photos, one car
    }

    @Test
    public void carPageShowsPhotosOwnerSpecsPriceCalendarMapAndFeedback() {
        AppDriver d = Flows.start();
        String owner = Flows.newEmail("Olga"), renter = Flows.newEmail("Rita"), engine = "J8-" + System.nanoTime();
        Flows.signIn(d, owner, "Olga");
        String car = Flows.publishCar(1, engine);
        Flows.signIn(d, renter, "Rita");
        // Booking days -6 to -3 lie in the past, so they show as unavailable on the calendar
        // without clashing with the search dates.
        String request = Flows.book(car, -6, -3);
        Flows.signIn(d, owner, "Olga");
        // The owner confirms the booking, so it counts as an order and the renter may leave
        // feedback on it.
        Flows.confirm(request, Flows.token());
        Flows.signIn(d, renter, "Rita");
        Flows.write("addFeedback", "feedback:{user_by:{firebase_id:'" + Flows.uid() + "',name:'Rita'},request_id:'" + request
                + "',rating:4,text:'Great car'}");

        // City index 1 matches the one the car was published with; days 20 to 30 give the ten days
        // the price text is checked against.
        search(d, 1, 20, 30);
        // Opens the found row, which must lead to CarItemExtActivity.
        d.step("item:cs_recycler_view=" + position(d, "cs_recycler_view", R.id.cs_tv_model, engine));
        assertTrue(d.activity() instanceof CarItemExtActivity);
        String page = d.screenText();
        for (String shown : new String[]{"cc_tv_model: Toyota Camry " + engine, "cc_tv_owner_val: Olga", "cc_tv_rating_val: 4.0",
                "cc_tv_orders_val: 1", "btn_feedbacks: Feedbacks 1", "cc_tv_transmission_val: Automatic", "cc_tv_fuel_val: Petrol",
                "cc_tv_seats_val: 5", "cc_tv_doors_val: 4", "cc_tv_price_val: 200 GEL"})   // 10 days of the 8+ day price
            assertTrue(shown, page.contains(shown));
        // The pager adapter's count is the number of car photos; this car was published with one.
        assertEquals(1, ((ViewPager) d.findView("ci_vp_car_images")).getAdapter().getCount());
        // Compares only day-of-month numbers, so the four booked days must appear disabled and no
        // other day may.
        assertEquals(days(-6, -3), disabledDays(d.findView("cc_calendar_view")));

        d.step("click:btn_maps");
        assertTrue(d.activity() instanceof MapsActivity);
        // An empty options menu means the map offers no way to change the location.
        assertTrue(d.menuTitles().isEmpty());   // read-only: no done action
        // Going back returns to the car page, where the feedback button is pressed.
        steps(d, "back,click:btn_feedbacks");
        assertTrue(d.activity() instanceof UserFeedbacksActivity);
        assertTrue(d.screenText().contains("Great car"));
    }

    @Test
    public void renterBooksACarForTheDatesOfTheSearch() {
        AppDriver d = Flows.start();
        Flows.signIn(d, Flows.newEmail("Olga"), "Olga");
        String engine = "J9-" + System.nanoTime();
        Flows.publishCar(0, engine);
        Flows.signIn(d, Flows.newEmail("Rita"), "Rita");
        // The renter searches city index 0, where the car was published, for days 40 to 45.
        search(d, 0, 40, 45);
        d.step("item:cs_recycler_view=" + position(d, "cs_recycler_view", R.id.cs_tv_model, engine));
        // Book now opens a confirmation dialog; button1 is its positive button.
        steps(d, "click:btn_book_now,click:button1");
        assertTrue(d.screenText().contains("Your booking request has been sent"));
        // Closes the success dialog, leaves the car page and opens the Rentals section.
        steps(d, "click:button1,back,click:nav_rentals");
        View row = d.row("car_rental_recycler_view", 0);
        assertEquals("Toyota Camry " + engine, text(row, R.id.tv_car_book_request_list_model));
        // The dates are shown as two US-format dates joined by a hyphen, e.g. day 40 to day 45 as
        // "MMM d, yyyy-MMM d, yyyy".
        assertEquals(ymd(40, "MMM d, yyyy") + "-" + ymd(45, "MMM d, yyyy"), text(row, R.id.tv_car_book_request_list_dates_val));
    }

    @Test
    public void ownerConfirmsARequestFromTheThirdTabAndTheCarLeavesSearchesOverThoseDays() {
        AppDriver d = Flows.start();
        String owner = Flows.newEmail("Olga"), engine = "J12-" + System.nanoTime();
        Flows.signIn(d, owner, "Olga");
        String car = Flows.publishCar(0, engine);
        Flows.signIn(d, Flows.newEmail("Rita"), "Rita");
        Flows.book(car, 50, 53);
        Flows.signIn(d, owner, "Olga");
        // tab:2 selects the third tab of the first TabLayout found, which holds the owner's
        // incoming requests.
        steps(d, "click:nav_cars,tab:2");
        // A pending request shows its confirm block.
        assertTrue(d.row("car_order_list_recycler_view", 0).findViewById(R.id.ll_confirm_booking).isShown());
        // Opens the request, confirms it and agrees in the dialog.
        steps(d, "item:car_order_list_recycler_view=0,click:btn_booking_confirm,click:button1");
        assertTrue(d.screenText().contains("The booking has been confirmed"));
        d.step("click:button1");
        View row = d.row("car_order_list_recycler_view", 0);
        // Once confirmed, the row offers cancelling instead of confirming.
        assertFalse(row.findViewById(R.id.ll_confirm_booking).isShown());
        assertTrue(row.findViewById(R.id.ll_cancel_booking).isShown());

        d.step("click:nav_search");
        // Days 51 to 52 lie inside the confirmed 50 to 53, so the car must not be listed.
        search(d, 0, 51, 52);
        assertEquals(-1, position(d, "cs_recycler_view", R.id.cs_tv_model, engine));
    }

    @Test
    public void renterSeesRentalsAndCancelsAPendingOne() {
        AppDriver d = Flows.start();
        String owner = Flows.newEmail("Olga"), renter = Flows.newEmail("Rita");
        Flows.signIn(d, owner, "Olga");
        String car = Flows.publishCar(0, "J13-" + System.nanoTime());
        Flows.signIn(d, renter, "Rita");
        // Two bookings on separate days: the first is confirmed below, the second stays pending.
        String confirmed = Flows.book(car, 60, 62);
        Flows.book(car, 70, 72);
        Flows.signIn(d, owner, "Olga");
        Flows.confirm(confirmed, Flows.token());
        Flows.signIn(d, renter, "Rita");
        d.step("click:nav_rentals");
        assertEquals(2, count(d, "car_rental_recycler_view"));
        // Cancels the request in the first row.
        steps(d, "item:car_rental_recycler_view=0,click:btn_booking_cancel,click:button1");
        assertTrue(d.screenText().contains("The booking has been cancelled"));
        d.step("click:button1");
        // After cancelling, the first row loses its cancel block while the other request keeps it.
        assertFalse(d.row("car_rental_recycler_view", 0).findViewById(R.id.ll_cancel_booking).isShown());
        assertTrue(d.row("car_rental_recycler_view", 1).findViewById(R.id.ll_cancel_booking).isShown());
        // The first request the server returns for this renter now has state -2.
        assertEquals(-2, Flows.call("getCarBookRequest", "firebase_id", Flows.uid(), "token", Flows.token()).get(0).getAsJsonObject()
                .get("state").getAsInt());
    }

    @Test
    public void rentalsAndRequestsLoadTheNextPageAgainAfterAFailedOne() {
        AppDriver d = Flows.start();
        String owner = Flows.newEmail("Olga");
        Flows.signIn(d, owner, "Olga");
        String car = Flows.publishCar(0, "J12-" + System.nanoTime());
        Flows.signIn(d, Flows.newEmail("Rita"), "Rita");
        // Twenty-one bookings of two days each with a step of 2 (100-101, 102-103, …) never
        // overlap, and they are one more than a page.
        for (int i = 0; i < 21; i++) Flows.book(car, 100 + 2 * i, 101 + 2 * i);
        d.step("click:nav_rentals");
        assertEquals(20, count(d, "car_rental_recycler_view"));
        // With the next page load arranged to fail, a single scroll must still end at 21 rows, so
        // the list has to load that page again itself.
        Flows.failNextPage(d, "car_rental_recycler_view");
        d.step("scroll:car_rental_recycler_view=19");
        assertEquals(21, count(d, "car_rental_recycler_view"));

        // The same check follows on the owner's request list, which holds the same 21 requests.
        Flows.signIn(d, owner, "Olga");
        steps(d, "click:nav_cars,tab:2");
        assertEquals(20, count(d, "car_order_list_recycler_view"));
        Flows.failNextPage(d, "car_order_list_recycler_view");
        d.step("scroll:car_order_list_recycler_view=19");
        assertEquals(21, count(d, "car_order_list_recycler_view"));
    }

    // ---- the app's screens

    /** From the Search section: Georgia, the city, the dates in days from today, Search. */
    private static void search(AppDriver d, int city, int from, int to) {
        // Picks country index 0 and the given city index from the lookup lists, then answers both
        // date pickers with yyyy-MM-dd, which answerDate splits on '-' (month minus one).
        steps(d, "click:et_country,item:lookup_search_list=0,click:et_city,item:lookup_search_list=" + city + ",click:et_datefrom_1,date:"
                + ymd(from, "yyyy-MM-dd") + ",click:et_dateto_1,date:" + ymd(to, "yyyy-MM-dd") + ",click:btn_search");
    }

    /**
     * Splits on commas, so no single step value may contain a comma.
     */
    private static void steps(AppDriver d, String steps) {
        for (String step : steps.split(",")) d.step(step);
    }

    private static int count(AppDriver d, String list) {
        return ((RecyclerView) d.findView(list)).getAdapter().getItemCount();
    }

    private static int position(AppDriver d, String list, int id, String text) {
        return position(d, list, id, text, 0);
    }

    private static int position(AppDriver d, String list, int id, String text, int from) {
        // count is read again each turn, and d.row scrolls each row into view before reading it;
        // the result is -1 when no row from index from onward contains text.
        for (int i = from; i < count(d, list); i++) if (text(d.row(list, i), id).contains(text)) return i;
        return -1;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The day numbers the calendar shows as unavailable. */
    private static Set<Integer> disabledDays(View v) {
        // A TreeSet keeps the numbers sorted and merges duplicates, e.g. day 3 of two months shown
        // at once counts once.
        Set<Integer> days = new TreeSet<>();
        // Only disabled TextViews whose text is all digits count as days, which skips month titles
        // and weekday names.
        if (v instanceof TextView && !v.isEnabled() && ((TextView) v).getText().toString().matches("\\d+"))
            days.add(Integer.parseInt(((TextView) v).getText().toString()));
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) days.addAll(disabledDays(((android.view.ViewGroup) v).getChildAt(i)));
        return days;
    }

    private static Set<Integer> days(int from, int to) {
        Set<Integer> days = new TreeSet<>();
        // Inclusive on both ends: days(-6, -3) holds four day-of-month numbers.
        for (int i = from; i <= to; i++) days.add(Integer.parseInt(ymd(i, "d")));
        return days;
    }

    private static String ymd(int fromToday, String pattern) {
        // Locale.US keeps month names in English whatever the JVM's default locale is.
        return new SimpleDateFormat(pattern, Locale.US).format(Flows.day(fromToday).getTime());
    }
}

package rent.localcars;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rent.localcars.activities.CarItemExtActivity;
import rent.localcars.model.Car;
import rent.localcars.model.CarBookRequest;
import rent.localcars.utils.adapters.CarBookRequestListAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The rules booking rests on: price bands, refused and signed-out bookings, the actions a request offers. */
@RunWith(RobolectricTestRunner.class)
public class BookingRulesTest {
    private static final long DAY = 24L * 60 * 60 * 1000;
    private static final long NOW = System.currentTimeMillis();
    private static final String OWNER = "owner-uid";

    @After
    public void signOut() {   // later tests of this JVM start signed out
        FirebaseAuth.getInstance().signOut();
        App.setCurrentUser(null);
    }

    /** Prices 30, 25, 20 a day for 1-3, 4-7 and 8+ days; booked from in 10 to in 15 days. */
    private static Car car() {
        return new Gson().fromJson("{_id:{$oid:'c1'},vehicle_type:0,transmission:1,fuel:0,air_condition:1,doors:'4',seats:'5',"
                + "prices:[{price:30,currency:'GEL'},{price:25,currency:'GEL'},{price:20,currency:'GEL'}],user:{firebase_id:'" + OWNER
                + "',name:'Olga'},unavailable_dates:[{date_from:{$numberLong:'" + (NOW + 10 * DAY) + "'},date_to:{$numberLong:'"
                + (NOW + 15 * DAY) + "'}}]}", Car.class);
    }

    private static CarItemExtActivity open(Car car, CarBookRequest request, int source, long from, long to) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CarItemExtActivity.class)
                .putExtra("car", car).putExtra("dateFrom", from).putExtra("dateTo", to).putExtra("source", source);
        if (request != null) intent.putExtra("carBookRequest", request);
        CarItemExtActivity a = Robolectric.buildActivity(CarItemExtActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        return a;
    }

    @Test
    public void priceForTheChosenDaysFollowsTheBands() {
        int[][] daysAndPrice = {{3, 90}, {4, 100}, {7, 175}, {8, 160}};
        for (int[] dp : daysAndPrice) {
            CarItemExtActivity a = open(car(), null, 0, NOW + 20 * DAY, NOW + (20 + dp[0]) * DAY);
            assertEquals(dp[1] + " GEL", ((TextView) a.findViewById(R.id.cc_tv_price_val)).getText().toString());
        }
    }

    @Test
    public void bookingAsksToSignInAndRefusesFullyBlockedDays() {
        FirebaseAuth.getInstance().signOut();
        assertEquals("Please sign in first", bookAndToast(11, 13));
        FirebaseAuth.getInstance().signIn("rules-renter@example.com", "Rita", "google.com");
        assertEquals("Sorry, the car is not available on some of these dates", bookAndToast(11, 13));
        assertEquals("Sorry, the car is not available on some of these dates", bookAndToast(8, 12));
        assertEquals("Sorry, the car is not available on some of these dates", bookAndToast(8, 17));   // around the booking
        assertNull(bookAndToast(15, 17));   // the day the car comes back: asks to confirm instead
        assertEquals("Confirmation", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)).getText().toString());
    }

    private static String bookAndToast(int from, int to) {
        ShadowToast.reset();
        ShadowDialog.reset();
        open(car(), null, 0, NOW + from * DAY, NOW + to * DAY).findViewById(R.id.btn_book_now).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aRequestOffersConfirmCancelAndFeedbackByStateDatesAndSide() {
        // state, start and end in days from now, what the owner and what the renter is offered
        Object[][] cases = {
                {0, 5, 8, "confirm cancel", "cancel"},
                {1, 5, 8, "cancel", "cancel"},
                {1, -2, 3, "cancel", ""},
                {1, -8, -5, "", "feedback"},
                {-1, 5, 8, "", ""},
                {-2, 5, 8, "", ""},
        };
        for (Object[] c : cases) {
            for (int side = 0; side < 2; side++) {
                FirebaseAuth.getInstance().signIn(side == 0 ? "owner@example.com" : "renter@example.com", "U", "google.com");
                Car car = car();
                car.getUser().setFirebase_id(side == 0 ? FirebaseAuth.getInstance().getCurrentUser().getUid() : OWNER);
                CarBookRequest r = new CarBookRequest();
                r.setCar(car);
                r.setState((Integer) c[0]);
                r.setDateFrom(NOW + (Integer) c[1] * DAY);
                r.setDateTo(NOW + (Integer) c[2] * DAY);
                String expected = (String) c[3 + side], what = c[0] + " " + c[1] + ".." + c[2] + (side == 0 ? " owner" : " renter");
                CarItemExtActivity page = open(car, r, side + 1, NOW + (Integer) c[1] * DAY, NOW + (Integer) c[2] * DAY);
                assertEquals(what, expected, offered(page.getWindow().getDecorView(), R.id.btn_booking_confirm, R.id.btn_booking_cancel, R.id.btn_leave_feedback));
                CarBookRequest cancelled = new CarBookRequest();   // the row showed a cancelled request before
                cancelled.setCar(car);
                cancelled.setState(-1);
                cancelled.setDateFrom(NOW + 5 * DAY);
                cancelled.setDateTo(NOW + 8 * DAY);
                List<CarBookRequest> requests = new ArrayList<>(Collections.singletonList(cancelled));
                RecyclerView.Adapter adapter = new CarBookRequestListAdapter(requests, page, null, null);
                RecyclerView.ViewHolder row = adapter.createViewHolder(new FrameLayout(page), 0);
                adapter.bindViewHolder(row, 0);
                requests.set(0, r);
                adapter.bindViewHolder(row, 0);
                assertEquals(what, expected, offered(row.itemView, R.id.ll_confirm_booking, R.id.ll_cancel_booking, R.id.ll_leave_feedback));
                if (side == 1 && (Integer) c[0] == 1 && (Integer) c[1] < 0) {   // a request whose car is gone: the renter's actions
                    r.setCar(null);
                    adapter.bindViewHolder(row, 0);
                    assertEquals(what, expected, offered(row.itemView, R.id.ll_confirm_booking, R.id.ll_cancel_booking, R.id.ll_leave_feedback));
                }
            }
        }
    }

    private static String offered(View v, int confirm, int cancel, int feedback) {
        String s = (v.findViewById(confirm).getVisibility() == View.VISIBLE ? " confirm" : "")
                + (v.findViewById(cancel).getVisibility() == View.VISIBLE ? " cancel" : "")
                + (v.findViewById(feedback).getVisibility() == View.VISIBLE ? " feedback" : "");
        return s.trim();
    }
}

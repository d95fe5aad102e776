package rent.localcars;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import rent.localcars.activities.UserFeedbacksActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * J15 feedback on a finished rental, and the owner's feedback list. The rental's days are past: the app books from
 * tomorrow on, so the booking is set up on the server (which takes past days) as it stands once its days have gone.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    @Test
    public void renterRatesAFinishedRentalSeesItAgainAndTheOwnersListAndRatingShowIt() {
        AppDriver d = Flows.start();
        new Booking(d, -5, -3, true);
        d.step("click:nav_rentals");
        d.step("item:car_rental_recycler_view=0");
        d.step("click:btn_leave_feedback");
        d.step("click:button1");
        assertEquals(d.activity().getString(R.string.feedback_please_rate), ShadowToast.getTextOfLatestToast());
        assertTrue(d.dialog() != null);
        d.step("rate:feedback_rating_bar=4");
        d.step("text:feedback_edit_text=Clean car");
        d.step("click:button1");
        assertNull(d.dialog());
        d.step("click:btn_leave_feedback");   // the feedback given is shown again
        assertTrue(d.screenText().contains("feedback_rating_bar: rating 4.0\nfeedback_edit_text: Clean car\n"));
        d.step("click:button2");

        d.step("back");
        d.step("click:nav_search");
        d.step("click:nav_rentals");
        d.step("item:car_rental_recycler_view=0");
        assertTrue(d.screenText().contains("cc_tv_rating_val: 4.0\n"));
        d.step("click:btn_feedbacks");
        assertTrue(d.activity() instanceof UserFeedbacksActivity);
        String list = d.screenText();
        assertTrue(list, list.contains("tv_feedback_user: Rita\n") && list.contains("rating 4.0\n") && list.contains("Clean car\n"));
    }
}

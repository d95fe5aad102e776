/*
 * Drives the chat screen for a booking through AppDriver's text steps ("click:", "text:",
 * "scroll:", "push:", "launch:"), with the booking and the owner's messages set up through
 * Booking. The tests cover loading older pages, sending, a pushed message refreshing the open
 * chat, opening the chat from a notification's extras, and what each party sees. assertSides and
 * atEnd read the chat list row by row. They treat a message as one's own when its bubble carries
 * the ALIGN_PARENT_RIGHT rule.
 */
package rent.localcars;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rent.localcars.activities.ChatActivity;
import rent.localcars.model.CarBookRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J14 chat about a booking (paging, a pushed new message), J2 a notification's start opens the chat; who is who. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    @Test
    public void renterPagesBackSendsAndSeesAMessagePushedWhileTheChatIsOpen() {
        AppDriver d = Flows.start();
        Booking b = new Booking(d, 1, 3, false);
        // Twenty-one owner messages, so the oldest ones are not in the first load: "Old 21" shows
        // at once, "Old 1" only after scrolling back to the top.
        for (int i = 1; i <= 21; i++) b.ownerSays("Old " + i);
        d.step("click:nav_rentals");
        // The "=list@0" suffix clicks the message button inside the first row of the rentals list,
        // not a button of that id elsewhere.
        d.step("click:btn_car_book_request_list_mes=car_rental_recycler_view@0");
        // The trailing newline matches the whole line, so "Old 2" alone could not pass.
        assertTrue(d.screenText().contains("Old 21\n"));
        d.step("text:et_chat_input_text=Hello Olga");
        d.step("click:btn_send_message");
        assertTrue(d.screenText().contains("Hello Olga"));
        d.step("scroll:chat_recycler_view=0");   // the older page: after the message just sent, none twice
        d.step("scroll:chat_recycler_view=0");
        // Again the newline keeps "Old 10" to "Old 19" from matching "Old 1".
        assertTrue(d.screenText().contains("Old 1\n"));

        b.ownerSays("See you tomorrow");
        // The push carries the same action and request id a notification would, delivered while
        // the chat is open.
        d.step("push:action=NEW_MESSAGE;requestId=" + b.id);
        assertTrue(d.screenText().contains("See you tomorrow"));
        // 21 old messages, plus the one sent, plus the pushed one gives 23: no page or push may
        // add a row twice.
        assertEquals(23, ((RecyclerView) d.view("chat_recycler_view")).getAdapter().getItemCount());
    }

    @Test
    public void startWithTheNotificationsExtrasOpensThatChat() {
        AppDriver d = Flows.start();
        Booking b = new Booking(d, 1, 3, false);
        b.ownerSays("Your car is ready");
        // Starts the app with the notification's extras instead of navigating to the chat.
        d.step("launch:action=NEW_MESSAGE;requestId=" + b.id);
        assertTrue(d.activity() instanceof ChatActivity);
        // The chat must get the booking as a serialized CarBookRequest whose id's $oid is the
        // booking's id.
        assertEquals(b.id, ((CarBookRequest) d.activity().getIntent().getSerializableExtra("carBookRequest")).getId().get$oid());
        assertTrue(d.screenText().contains("Your car is ready"));
    }

    @Test
    public void eachSideSeesTheOtherInTheHeaderAndOwnMessagesAtTheEnd() {
        AppDriver d = Flows.start();
        Booking b = new Booking(d, 1, 3, false);
        b.ownerSays("From the owner");
        d.step("click:nav_rentals");
        d.step("click:btn_car_book_request_list_mes=car_rental_recycler_view@0");
        d.step("text:et_chat_input_text=From the renter");
        d.step("click:btn_send_message");
        assertSides(d, "Olga", "From the renter", "From the owner");

        d.step("back");
        // Switches to the owner's account; b.owner is passed as the e-mail.
        Flows.signIn(d, b.owner, "Olga");
        d.step("click:nav_cars");
        // The tab at index 2 holds car_order_list_recycler_view, where the owner opens the same
        // booking.
        d.step("tab:2");
        d.step("click:btn_car_book_request_list_mes=car_order_list_recycler_view@0");
        assertSides(d, "Rita", "From the owner", "From the renter");
    }

    /**
     * The header names the other party, the caller's own message sits at the right edge, and the
     * other's does not.
     */
    private static void assertSides(AppDriver d, String other, String own, String others) {
        assertEquals(other, ((TextView) d.view("iv_chat_user_name")).getText().toString());
        assertTrue(atEnd(d, own));
        assertFalse(atEnd(d, others));
    }

    /**
     * Returns the alignment of the first row whose text equals the given one; getRule gives 0 when
     * the rule is unset. A missing message throws rather than returning false, so assertFalse
     * cannot pass on an absent message.
     */
    private static boolean atEnd(AppDriver d, String text) {
        for (int i = 0; i < ((RecyclerView) d.view("chat_recycler_view")).getAdapter().getItemCount(); i++) {
            View row = d.row("chat_recycler_view", i);
            if (text.equals(((TextView) row.findViewById(R.id.tv_chat_item_message)).getText().toString()))
                return ((RelativeLayout.LayoutParams) row.findViewById(R.id.chat_item).getLayoutParams())
                        .getRule(RelativeLayout.ALIGN_PARENT_RIGHT) != 0;
        }
        throw new AssertionError("no message " + text);
    }
}

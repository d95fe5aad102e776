package rent.localcars;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** J16 contact us from MainActivity's menu: Send does nothing while a field is empty (its label shows it), then sends. */
@RunWith(RobolectricTestRunner.class)
public class ContactTest {

    @Test
    public void sendWaitsForEveryFieldThenSends() {
        AppDriver d = Flows.start();
        d.step("click:mi_contact");
        d.step("text:et_contact_name=Carl");
        d.step("text:et_contact_email=" + Flows.newEmail("Carl"));
        d.step("click:button1");
        assertNotNull(d.dialog());
        assertNull(ShadowToast.getTextOfLatestToast());   // nothing was sent (the server would refuse it)
        assertEquals(d.activity().getResources().getColor(R.color.colorHighLight), ((TextView) d.view("tv_contact_message")).getCurrentTextColor());
        assertEquals(d.activity().getResources().getColor(R.color.colorDarkerGray), ((TextView) d.view("tv_contact_name")).getCurrentTextColor());

        d.step("text:et_contact_message=Hello");
        d.step("click:button1");
        assertNull(d.dialog());
    }
}

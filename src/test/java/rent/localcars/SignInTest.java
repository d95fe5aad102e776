/*
 * Tests e-mail and Google sign-in, the Account section's sign-in and sign-out, and the Settings
 * screen. The e-mail flows sign in twice. The first time, with a name, the account is unverified:
 * the app shows a confirmation toast and signs it out. The second time, without a name, the user
 * enters the app. Server-side state is read back through serverUser, which asks the server for the
 * signed-in uid with its token. There is no @After in this class, so a test that leaves a user
 * signed in with the sign-in service signs out itself.
 */
package rent.localcars;

import android.widget.Button;

import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import rent.localcars.activities.MainActivity;
import rent.localcars.activities.SettingsActivity;
import rent.localcars.activities.SignInActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J3 sign-in (SignInActivity), J4 sign-in and sign-out in the Account section, J5 settings. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignInTest {

    @Test
    public void emailSignInConfirmsTheAddressFirstThenRegistersTheLogin() {
        AppDriver d = Flows.start();
        String email = Flows.newEmail("Ann");
        d.step("click:mi_login");
        // The name given here is the one the server keeps, as the later assertions on the stored
        // user show.
        emailSignIn(d, "button_sign_in_email", email, "Ann");
        // The unverified account gets the mail and is signed out.
        assertTrue(d.newToasts().contains(d.activity().getString(R.string.confirm_registration)));
        assertTrue(d.activity() instanceof SignInActivity);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(App.getCurrentUser());

        // An empty name skips the name field; this second sign-in gets into the app.
        emailSignIn(d, "button_sign_in_email", email, "");
        assertTrue(d.activity() instanceof MainActivity);
        assertNotNull(App.getCurrentUser());
        JsonObject user = serverUser();
        assertEquals("Ann", user.get("name").getAsString());
        assertEquals(email, user.get("email").getAsString());

        // An unverified e-mail account still signed in with the sign-in service at the app's start is not its user.
        App.setCurrentUser(null);
        FirebaseAuth.getInstance().signIn(Flows.newEmail("Dee"), "Dee", "password");
        RuntimeEnvironment.getApplication().onCreate();
        assertNull(App.getCurrentUser());
        // Signs out by hand, because this class has no @After sign-out.
        FirebaseAuth.getInstance().signOut();
    }

    @Test
    public void refusedLoginSignsTheUserOutWithSignInFail() {
        AppDriver d = Flows.start();
        d.step("click:mi_login");
        d.step("click:button_sign_in_google");
        d.step("text:email=" + Flows.newEmail("Cat"));
        // performClick is called directly rather than through d.step, so the app's login request
        // has not settled yet.
        d.findView("sign_in").performClick();   // signed in with the sign-in service; the app has not heard yet
        // Another user already holds this token on the server, so the app's userLogin is refused.
        Flows.call("userLogin", "firebase_id", "another", "token", Flows.token());
        // Only now does the app's login run and fail.
        d.settle();
        assertTrue(d.activity() instanceof SignInActivity);
        // The toast is the sign_in_fail string followed by " 1".
        assertTrue(d.newToasts().contains(d.activity().getString(R.string.sign_in_fail) + " 1"));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(App.getCurrentUser());
    }

    @Test
    public void accountSectionSignsInAfterTheTermsAndSignsOut() {
        AppDriver d = Flows.start();
        String email = Flows.newEmail("Bob");
        d.step("click:nav_account");
        d.step("click:acf_btn_signin");
        // Recreates the activity while the terms dialog is up.
        d.step("rotate");   // the terms are shown again, and agreeing still leads on
        assertTrue(d.screenText().contains("LocalCars terms and conditions"));
        d.step("check:read_and_accept=true");
        d.step("click:button1");
        // No button is needed: agreeing to the terms has already opened the sign-in service's
        // screen.
        emailSignIn(d, null, email, "Bob");
        assertTrue(d.newToasts().contains(d.activity().getString(R.string.confirm_registration)));
        // The sign-in button is still there, so the unverified account was signed out.
        assertNotNull(d.findView("acf_btn_signin"));

        d.step("click:acf_btn_signin");
        d.step("check:read_and_accept=true");
        d.step("click:button1");
        emailSignIn(d, null, email, "");
        assertTrue(d.screenText().contains("acf_tv_name: Bob"));
        // The app's user must be the same user object the sign-in service holds.
        assertEquals(FirebaseAuth.getInstance().getCurrentUser(), App.getCurrentUser());
        assertEquals("Bob", serverUser().get("name").getAsString());

        d.step("click:et_country");   // the signed-in user's place, saved with the account
        // Country index 0 and city index 1 are expected back from the server as code GE and city
        // Batumi.
        d.step("item:lookup_search_list=0");
        d.step("click:et_city");
        d.step("item:lookup_search_list=1");
        d.step("text:et_address=Rustaveli 5");
        d.step("click:btn_update_user_info");
        assertTrue(d.newToasts().contains("Saved"));
        JsonObject user = serverUser();
        assertEquals("GE", user.getAsJsonObject("country").get("code").getAsString());
        assertEquals("Batumi", user.getAsJsonObject("city").get("name").getAsString());
        assertEquals("Rustaveli 5", user.get("address").getAsString());

        d.step("click:acf_btn_logout");
        // After logout the sign-in button is back and the name text is gone.
        assertNotNull(d.findView("acf_btn_signin"));
        assertNull(d.findView("acf_tv_name"));
        assertNull(App.getCurrentUser());
    }

    @Test
    public void agreeStaysDisabledUntilTheTermsAreAccepted() {
        AppDriver d = Flows.start();
        d.step("click:nav_account");
        d.step("click:acf_btn_signin");
        Button agree = (Button) d.findView("button1");
        // The agree button stays disabled until the terms box is checked, and unchecking disables
        // it again.
        assertFalse(agree.isEnabled());
        d.step("check:read_and_accept=true");
        assertTrue(agree.isEnabled());
        d.step("check:read_and_accept=false");
        assertFalse(agree.isEnabled());
        // button2 dismisses the dialog with no sign-in; the Account section still offers sign-in.
        d.step("click:button2");
        assertNull(d.dialog());
        assertTrue(d.activity() instanceof MainActivity);
        assertNotNull(d.findView("acf_btn_signin"));
    }

    @Test
    public void settingsChangeNameAndPhotoRateVersionAndSignOut() {
        AppDriver d = Flows.start();
        Flows.signIn(d, Flows.newEmail("Cy"), "Cy");
        d.step("click:nav_account");
        d.step("click:mi_settings");
        assertTrue(d.screenText().contains("button_version: Version 1.1.2"));
        d.step("text:my_name_edit_text=Cyrus");
        d.step("click:button_my_photo");
        d.step("pick:" + Flows.photo());
        d.step("click:button_save_changes");
        // Confirms saving in the dialog before the toast is checked.
        d.step("click:button1");
        assertTrue(d.newToasts().contains(d.activity().getString(R.string.change_data)));
        assertTrue(d.screenText().contains("my_name_edit_text: Cyrus"));
        // Index 2 of the relative compound drawables is the end drawable; it must exist once a
        // photo was picked.
        assertNotNull(((Button) d.findView("button_my_photo")).getCompoundDrawablesRelative()[2]);
        JsonObject user = serverUser();
        assertEquals("Cyrus", user.get("name").getAsString());
        // The photo URL stored on the server must equal the one on the signed-in user.
        assertEquals(App.getCurrentUser().getPhotoUrl().toString(), user.get("photo_url").getAsString());

        d.step("click:button_rate");
        // Rating opens an outside app with the store's details link; AppDriver keeps its intent
        // until it is answered.
        assertEquals("market://details?id=rent.localcars", String.valueOf(d.outsideApp().getData()));
        // Cancelling answers the outside app, and the Settings screen stays on top.
        d.step("cancel");
        assertTrue(d.activity() instanceof SettingsActivity);

        d.step("click:button_sign_out");
        // Agreeing to the sign-out dialog returns to the main screen with no user.
        d.step("click:button1");
        assertTrue(d.activity() instanceof MainActivity);
        assertNotNull(d.findView("acf_btn_signin"));
        assertNull(App.getCurrentUser());
    }

    /** Signs in by e-mail on the sign-in service's screen (opened by the button, when given). */
    private static void emailSignIn(AppDriver d, String button, String email, String name) {
        // A null button means the sign-in service's screen is already open.
        if (button != null) d.step("click:" + button);
        d.step("text:email=" + email);
        // An empty name leaves the name field untouched.
        if (!name.isEmpty()) d.step("text:name=" + name);
        d.step("click:sign_in");
    }

    /** The signed-in user as the server keeps it. */
    private static JsonObject serverUser() {
        // Takes the first element of the server's answer as the user.
        return Flows.call("userGetInfo", "firebase_id", Flows.uid(), "token", Flows.token()).get(0).getAsJsonObject();
    }
}

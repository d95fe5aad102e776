package rent.localcars;

import com.google.firebase.auth.FirebaseAuth;

import java.util.concurrent.atomic.AtomicInteger;

/** Steps the job tests share: a fresh app start, a new person signing in through the app's own screens. */
class Flows {
    private static final AtomicInteger sPeople = new AtomicInteger();

    /** Starts the app signed out (the sign-in of an earlier test in this JVM is dropped). */
    static AppDriver start() {
        FirebaseAuth.getInstance().signOut();
        App.setCurrentUser(null);
        return AppDriver.launch();
    }

    /** A new e-mail address for this run, so tests sharing the server do not meet. */
    static String newEmail(String name) {
        return name.toLowerCase() + sPeople.incrementAndGet() + "." + System.nanoTime() + "@example.com";
    }

    /** Signs in from MainActivity's menu with the Google button (no e-mail confirmation), back on MainActivity. */
    static void signIn(AppDriver d, String email, String name) {
        d.step("click:mi_login");
        d.step("click:button_sign_in_google");
        d.step("text:email=" + email);
        d.step("text:name=" + name);
        d.step("click:sign_in");
    }
}

/*
 * Keeps process-wide state for the app in static fields, filled in onCreate and read through
 * static accessors. At startup it caches the resources and the Firebase auth instance. It treats
 * an already signed-in user as current only if the email is verified or the user did not sign in
 * with a password provider. It also activates Facebook app-event logging and offers a check for
 * whether the Google Photos package is installed.
 */
package rent.localcars;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.Log;

import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserInfo;

public class App extends Application {
    private static String LOG_TAG="LocalcarsApp";

    /**
     * Null until onCreate runs; static so callers without a Context can reach app resources.
     */
    private static Resources mResources;

    private static FirebaseAuth mAuth;
    private static FirebaseUser mCurrentUser;


    @Override
    public void onCreate() {
        super.onCreate();
        mResources = getResources();

        mAuth = FirebaseAuth.getInstance();
        FirebaseUser user = mAuth.getCurrentUser();
        if(user != null){
            Log.d(LOG_TAG, user.getProviderId());
            // The user record's own provider id is always "firebase"; the sign-in providers are in its provider data.
            boolean hasPasswordProvider = false;
            for (UserInfo info : user.getProviderData()) hasPasswordProvider |= info.getProviderId().equals("password");
            // An unverified password account leaves mCurrentUser null, so getCurrentUser reports
            // no user until setCurrentUser is called.
            if(user.isEmailVerified() || !hasPasswordProvider)
                mCurrentUser=user;
            Log.d(LOG_TAG, "user = " +user.getUid() + " " +user.getProviderId());
        }else    Log.d(LOG_TAG, "user = null");

        AppEventsLogger.activateApp(this);
    }


    public static Resources getAppResources() {
        return mResources;
    }



    public static FirebaseAuth getFirebaseAuth(){
        return mAuth;
    }

    public static FirebaseUser getCurrentUser() {
        return mCurrentUser;
    }

    public static void setCurrentUser(FirebaseUser currentUser) {
        mCurrentUser = currentUser;
    }

    /**
     * Returns true only when the package manager resolves the Google Photos package;
     * NameNotFoundException falls through to false.
     */
    public static boolean isGooglePhotosInstalled(Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo("com.google.android.apps.photos", PackageManager.GET_ACTIVITIES);
            if (info != null) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Google Photos not installed.
        }
        return false;
    }

}

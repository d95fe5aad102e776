// Stand-in for Firebase Auth's FirebaseAuth: accounts live in memory for the run; the uid follows
// from the e-mail, so the same person is the same user on every start.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {
    private static final FirebaseAuth sInstance = new FirebaseAuth();
    private static final Map<String, FirebaseUser> sAccounts = new HashMap<>();

    private FirebaseUser mCurrentUser;

    public static FirebaseAuth getInstance() {
        return sInstance;
    }

    public FirebaseUser getCurrentUser() {
        return mCurrentUser;
    }

    /**
     * Custom tokens come from a back end with the Firebase Admin SDK; there is none here.
     */
    public Task<AuthResult> signInWithCustomToken(String token) {
        return Tasks.forException(new IllegalStateException("Custom tokens are not issued here"));
    }

    public void signOut() {
        mCurrentUser = null;
    }

    /**
     * Signs in the account of this e-mail (made on its first sign-in) for the sign-in screen
     * (com.firebase.ui.auth.AuthUIActivity). A non-empty name replaces the display name; accounts
     * signed in by another provider than "password" count as verified. A new ID token is made.
     */
    public FirebaseUser signIn(String email, String displayName, String providerType) {
        String uid = UUID.nameUUIDFromBytes(email.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8))
                .toString().replace("-", "");
        synchronized (sAccounts) {
            FirebaseUser user = sAccounts.get(uid);
            if (user == null) {
                user = new FirebaseUser(uid, email);
                sAccounts.put(uid, user);
            }
            if (displayName != null && !displayName.isEmpty()) {
                user.mDisplayName = displayName;
            }
            user.mProviders.add(providerType);
            if (!"password".equals(providerType)) {
                user.mEmailVerified = true;
            }
            user.mIdToken = user.newIdToken();
            mCurrentUser = user;
            return user;
        }
    }
}

// Stand-in for Firebase Auth's FirebaseUser: an account of the stand-in FirebaseAuth.
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class FirebaseUser implements UserInfo {
    private final String mUid;
    private final String mEmail;
    String mDisplayName;
    Uri mPhotoUrl;
    boolean mEmailVerified;
    String mIdToken;
    final Set<String> mProviders = new LinkedHashSet<>();

    FirebaseUser(String uid, String email) {
        mUid = uid;
        mEmail = email;
    }

    public String getUid() {
        return mUid;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public Uri getPhotoUrl() {
        return mPhotoUrl;
    }

    /** Like the real one: the provider of the user record itself. */
    public String getProviderId() {
        return "firebase";
    }

    /** Like the real one: the user record itself first, then one entry per provider the account signed in with. */
    public List<UserInfo> getProviderData() {
        List<UserInfo> data = new ArrayList<>();
        data.add(this);
        for (final String provider : mProviders) data.add(() -> provider);
        return data;
    }

    public boolean isEmailVerified() {
        return mEmailVerified;
    }

    /** Stands in for the mail being sent and the link in it being followed. */
    public Task<Void> sendEmailVerification() {
        mEmailVerified = true;
        return Tasks.forResult(null);
    }

    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        if (request.getDisplayName() != null) {
            mDisplayName = request.getDisplayName();
        }
        if (request.getPhotoUri() != null) {
            mPhotoUrl = request.getPhotoUri();
        }
        mIdToken = newIdToken();   // like the real one: the profile change comes back with a new ID token
        return Tasks.forResult(null);
    }

    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        if (forceRefresh || mIdToken == null) {
            mIdToken = newIdToken();
        }
        return Tasks.forResult(new GetTokenResult(mIdToken));
    }

    /** A new ID token; like a real one it carries the user's claims (user_id, email, name, picture) for the server. */
    String newIdToken() {
        try {
            JSONObject claims = new JSONObject().put("user_id", mUid).put("email", mEmail).putOpt("name", mDisplayName)
                    .putOpt("picture", mPhotoUrl == null ? null : mPhotoUrl.toString());
            return Base64.getUrlEncoder().withoutPadding().encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8))
                    + "." + UUID.randomUUID();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}

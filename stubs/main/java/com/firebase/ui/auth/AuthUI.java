// Stand-in for FirebaseUI Auth's AuthUI: the sign-in intent opens the plain AuthUIActivity of this
// stand-in; like the real one, signOut signs FirebaseAuth out only when its task completes (a later
// turn of the main looper, after the providers' own sign-out).
package com.firebase.ui.auth;

import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;

import java.util.List;

public class AuthUI {
    private static final AuthUI sInstance = new AuthUI();

    public static AuthUI getInstance() {
        return sInstance;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    public Task<Void> signOut(Context context) {
        return Tasks.<Void>forResult(null).continueWith(task -> {
            FirebaseAuth.getInstance().signOut();
            return null;
        });
    }

    public static class IdpConfig {
        private final String mProviderId;

        private IdpConfig(String providerId) {
            mProviderId = providerId;
        }

        public static class Builder {
            private final String mProviderId;

            public Builder(String providerId) {
                mProviderId = providerId;
            }

            public IdpConfig build() {
                return new IdpConfig(mProviderId);
            }
        }
    }

    public class SignInIntentBuilder {
        private List<IdpConfig> mProviders;
        private int mTheme;

        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> providers) {
            mProviders = providers;
            return this;
        }

        public SignInIntentBuilder setTheme(int theme) {
            mTheme = theme;
            return this;
        }

        public Intent build() {
            String[] providerIds = new String[mProviders == null ? 0 : mProviders.size()];
            for (int i = 0; i < providerIds.length; i++) {
                providerIds[i] = mProviders.get(i).mProviderId;
            }
            // Like the real one, it builds the intent with the application context.
            return new Intent(ActivityThread.currentApplication(), AuthUIActivity.class)
                    .putExtra(AuthUIActivity.EXTRA_PROVIDERS, providerIds)
                    .putExtra(AuthUIActivity.EXTRA_THEME, mTheme);
        }
    }
}

// Stand-in for FirebaseUI Auth's IdpResponse: the provider that AuthUIActivity signed in with.
package com.firebase.ui.auth;

import android.content.Intent;

public class IdpResponse {
    static final String EXTRA_PROVIDER_TYPE = "com.firebase.ui.auth.PROVIDER_TYPE";

    private final String mProviderType;

    private IdpResponse(String providerType) {
        mProviderType = providerType;
    }

    /** Null when the sign-in screen was left without signing in. */
    public static IdpResponse fromResultIntent(Intent resultIntent) {
        if (resultIntent == null || resultIntent.getStringExtra(EXTRA_PROVIDER_TYPE) == null) {
            return null;
        }
        return new IdpResponse(resultIntent.getStringExtra(EXTRA_PROVIDER_TYPE));
    }

    public String getProviderType() {
        return mProviderType;
    }
}

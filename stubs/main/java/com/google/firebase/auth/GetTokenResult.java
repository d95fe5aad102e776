// Stand-in for Firebase Auth's GetTokenResult: holds the ID token of the stand-in FirebaseUser.
package com.google.firebase.auth;

public class GetTokenResult {
    private final String mToken;

    GetTokenResult(String token) {
        mToken = token;
    }

    public String getToken() {
        return mToken;
    }
}

// Stand-in for Firebase Instance ID's InstanceIdResult: the id of the stand-in FirebaseInstanceId.
package com.google.firebase.iid;

public class InstanceIdResult {
    private final String mToken;

    InstanceIdResult(String token) {
        mToken = token;
    }

    public String getToken() {
        return mToken;
    }
}

// Stand-in for Firebase Auth's UserInfo: a provider's view of a user (only the provider id is called).
package com.google.firebase.auth;

public interface UserInfo {
    String getProviderId();
}

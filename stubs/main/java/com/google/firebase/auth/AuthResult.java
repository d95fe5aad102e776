// Stand-in for Firebase Auth's AuthResult: only named as the result type of signInWithCustomToken.
package com.google.firebase.auth;

public interface AuthResult {
}

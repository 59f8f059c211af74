// Stand-in for Firebase Auth's AuthCredential (com.google.firebase.auth).
package com.google.firebase.auth;

/**
 * Keeps both tokens exactly as passed.
 */
public class AuthCredential {
    final String idToken;
    final String accessToken;

    AuthCredential(String idToken, String accessToken) {
        this.idToken = idToken;
        this.accessToken = accessToken;
    }
}

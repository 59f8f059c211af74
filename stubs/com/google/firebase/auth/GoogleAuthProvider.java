// Stand-in for Firebase Auth's GoogleAuthProvider (com.google.firebase.auth).
package com.google.firebase.auth;

public class GoogleAuthProvider {

    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(idToken, accessToken);
    }
}

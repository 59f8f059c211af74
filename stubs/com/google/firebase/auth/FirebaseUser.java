// Stand-in for Firebase Auth's FirebaseUser (com.google.firebase.auth).
package com.google.firebase.auth;

public interface FirebaseUser {
    String getUid();
}

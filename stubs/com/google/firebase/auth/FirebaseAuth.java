// Stand-in for Firebase Auth (com.google.firebase.auth), which no registry here serves. This build has
// no Firebase project configured, so getInstance() fails as the real one does without a default
// FirebaseApp; callers then run without Google sign-in.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
    }

    public void signOut() {
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        return Tasks.forException(new IllegalStateException("Firebase is not configured"));
    }

    public FirebaseUser getCurrentUser() {
        return null;
    }
}

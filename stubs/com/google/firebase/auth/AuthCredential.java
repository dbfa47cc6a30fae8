// Stand-in for Firebase Auth's credential (see FirebaseAuth): a Google ID token.
package com.google.firebase.auth;

/**
 * Holds only the ID token, with no provider or sign-in method as in Firebase.
 */
public class AuthCredential {
    final String idToken;

    AuthCredential(String idToken) {
        this.idToken = idToken;
    }
}

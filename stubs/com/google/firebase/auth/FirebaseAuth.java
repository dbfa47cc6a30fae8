// Stand-in for Firebase Auth, which the registry does not serve. It turns a Google ID token into a
// signed-in user (the token's "sub" and "email" claims), kept in the app's preferences until
// signOut, so the user stays signed in across starts.
package com.google.firebase.auth;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class FirebaseAuth {
    private final SharedPreferences prefs;

    private FirebaseAuth(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public static FirebaseAuth getInstance() {
        // A new object comes back on each call, unlike Firebase's singleton, but all of them share
        // the same preferences file.
        return new FirebaseAuth(ActivityThread.currentApplication().getSharedPreferences("firebase_auth", Context.MODE_PRIVATE));
    }

    public FirebaseUser getCurrentUser() {
        String uid = prefs.getString("uid", null);
        return uid == null ? null : new FirebaseUser(uid, prefs.getString("email", null));
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        try {
            String[] parts = credential.idToken.split("\\.");
            // The payload is read, but the token's signature is never checked, unlike Firebase,
            // which verifies it on its servers.
            JSONObject claims = new JSONObject(new String(Base64.decode(parts[1], Base64.URL_SAFE), StandardCharsets.UTF_8));
            prefs.edit().putString("uid", claims.getString("sub")).putString("email", claims.optString("email")).commit();
            return Tasks.forResult(new AuthResult() {
            });
        } catch (Exception e) {
            return Tasks.forException(new IllegalArgumentException("Invalid Google ID token", e));
        }
    }

    public void signOut() {
        prefs.edit().clear().commit();
    }
}

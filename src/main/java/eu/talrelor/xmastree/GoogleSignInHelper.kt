/*
 * Signs the user in with a Google ID token through Credential Manager and Firebase Auth, signs
 * them out of both, and reports the results to a SignInListener. signIn asks Credential Manager
 * for a Google ID credential in a main-dispatcher coroutine. handleCredentialResponse pulls out
 * the ID token, and signInWithGoogleToken exchanges it for a Firebase user, saves its uid and
 * starts a cloud backup. signOut ends the Firebase session at once and clears credential state
 * asynchronously, and ClearCredentialCallback then reports onSignOut. The activity reference is
 * replaced on each call and is used to post listener calls to the UI thread.
 */
package eu.talrelor.xmastree

import android.app.Activity
import android.os.CancellationSignal

import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.GetCredentialException

import com.google.android.gms.tasks.Task
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.util.concurrent.Executors

import timber.log.Timber

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * activity is a var so each signIn and signOut can point later callbacks at the activity that is
 * current at that moment.
 */
class GoogleSignInHelper(private var activity: Activity, private val signInListener: SignInListener) {
    private val auth: FirebaseAuth = FirebaseAuth.getInstance()
    /**
     * getCredential suspends inside this main-thread scope, so the UI thread is not blocked while
     * the account picker is shown.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    /**
     * Lists every Google account on the device, not only ones used before, and always lets the
     * user choose rather than signing in silently; the server client id is the audience the
     * returned ID token is issued for.
     */
    private val googleIdOption = GetGoogleIdOption.Builder()
        .setFilterByAuthorizedAccounts(false)
        .setServerClientId(AppUtils.getString(R.string.your_web_client_id))
        .setAutoSelectEnabled(false)
        .build()

    companion object

    /**
     * The helper delivers these on the UI thread, through runOnUiThread or the activity-bound
     * Firebase task listener.
     */
    interface SignInListener {
        fun onSignInSuccess(user: FirebaseUser)
        fun onSignInFailure(e: Exception)
        fun onSignOut()
    }

    fun signIn(activity: Activity) {
        this.activity = activity  // Update the activity reference
        val credentialManager = CredentialManager.create(activity)

        // Launch Credential Manager UI
        val request: GetCredentialRequest = GetCredentialRequest.Builder()
            .addCredentialOption(googleIdOption) // The created GetGoogleIdOption instance added to the request
            .build()

        scope.launch {
            try {
                // Dismissing the picker or having no usable account throws a
                // GetCredentialException, which is routed to onCredentialFailure.
                val result = credentialManager.getCredential(
                    context = activity, // The activity launching the UI
                    request = request
                )
                activity.runOnUiThread {
                    handleCredentialResponse(result)
                }
            } catch (e: GetCredentialException) {
                onCredentialFailure(e)
            }
        }
    }

    fun signOut(activity: Activity) {
        this.activity = activity  // Update the activity reference
        // Firebase sign-out happens at once; onSignOut, and the listener's reset, wait until
        // clearing the credential state has ended.
        auth.signOut()
        // Clear the credential state from the Credential Manager
        val credentialManager = CredentialManager.create(MyApp.getAppContext())
        // The clear callback runs on this executor's background thread, which is why
        // ClearCredentialCallback posts onSignOut through runOnUiThread.
        val cancellationSignal = CancellationSignal()
        val executor = Executors.newSingleThreadExecutor()

        // If clearing fails, onError logs it and still reports the sign-out, as Firebase has
        // already signed out.
        credentialManager.clearCredentialStateAsync(ClearCredentialStateRequest(), cancellationSignal, executor, ClearCredentialCallback(activity))
    }

    private fun signInWithGoogleToken(idToken: String) {
        // The null is the access token; an ID token alone is enough for this Firebase sign-in.
        val credential: AuthCredential = GoogleAuthProvider.getCredential(idToken, null)
        auth.signInWithCredential(credential)
            .addOnCompleteListener(this.activity) { task: Task<*> ->
                if (task.isSuccessful) {
                    Timber.tag("GoogleSignInHelper").d("signInWithCredential:success")
                    // After signInWithCredential succeeds, Firebase has set currentUser, and the
                    // non-null assertion below relies on that.
                    val user = auth.currentUser
                    MyApp.getPrefs().saveUserId(user!!.uid)
                    CloudBackup.backup(user)
                    signInListener.onSignInSuccess(user)
                } else {
                    Timber.tag("GoogleSignInHelper").e(task.exception, "signInWithCredential:failure")
                    task.exception?.let { signInListener.onSignInFailure(it) }
                }
            }
    }

    private fun onCredentialFailure(e: Exception) {
        Timber.tag("GoogleSignInHelper").e(e, "Credential retrieval failed")
        activity.runOnUiThread {
            signInListener.onSignInFailure(e)
        }
    }

    private fun handleCredentialResponse(result: GetCredentialResponse) {
        val credential = result.credential
        // A Google ID token arrives as a CustomCredential whose type is the Google ID token type;
        // any other custom type is reported as a failure.
        if (credential is CustomCredential) {
            if(credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
                try {
                    // createFrom parses the credential's data bundle and throws if it holds no
                    // valid token; the catch records this and reports a sign-in failure.
                    val googleIdTokenCredential = GoogleIdTokenCredential.createFrom(credential.data)
                    signInWithGoogleToken(googleIdTokenCredential.idToken)
                } catch (e: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                    activity.runOnUiThread {
                        signInListener.onSignInFailure(e)
                    }
                    Timber.tag("GoogleSignInHelper").e(e, "Received an invalid google id token response")
                }
            } else {
                Timber.tag("GoogleSignInHelper").w("Unexpected type of credential")
                activity.runOnUiThread {
                    signInListener.onSignInFailure(Exception("Unexpected type of credential"))
                }
            }
        } else {
            Timber.tag("GoogleSignInHelper").w("Unexpected type of credential")
        }
    }

    /**
     * Being inner, it reaches the helper's signInListener, and it keeps the activity given to
     * signOut so the callback is posted on that activity's UI thread.
     */
    private inner class ClearCredentialCallback(private val activity: Activity) : CredentialManagerCallback<Void?, ClearCredentialException> {
        override fun onError(e: ClearCredentialException) {
            Timber.tag("GoogleSignInHelper").e(e, "Failed to clear credential state")
            activity.runOnUiThread {
                signInListener.onSignOut()
            }
        }

        override fun onResult(v: Void?) {
            Timber.tag("GoogleSignInHelper").d("Credential state cleared successfully")
            activity.runOnUiThread {
                signInListener.onSignOut()
            }
        }
    }
}

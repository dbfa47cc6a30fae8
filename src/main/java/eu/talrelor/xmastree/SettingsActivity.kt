/*
 * Runs the settings screen: Google sign-in state, the ad-free purchase, feedback, a support link
 * and a music toggle. The activity is the SignInListener for its own GoogleSignInHelper, so
 * sign-in and sign-out results come back here and redraw the screen through updateUi. updateUi
 * takes the button visibility and labels from the Firebase user and stored preferences. Sign-out
 * also resets GoldKeyManager, and toggling music calls updateUi again so the icon matches the new
 * state.
 */
package eu.talrelor.xmastree

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.crashlytics.FirebaseCrashlytics

import eu.talrelor.xmastree.iap.GooglePlayIAPActivity

class SettingsActivity : BaseActivity(), GoogleSignInHelper.SignInListener {

    private lateinit var googleSignInHelper: GoogleSignInHelper

    /**
     * Called from onCreate and after sign-in success, sign-out and each music toggle, so it
     * rebuilds the visible state from its argument and prefs each time.
     */
    private fun updateUi(user: FirebaseUser?) {
        if (user != null) {
            // INVISIBLE instead of GONE keeps the button's space, so the layout does not shift
            // between signed-in and signed-out states.
            findViewById<View>(R.id.mk_sign_in_bt).visibility = View.INVISIBLE
            findViewById<View>(R.id.mk_sign_out_bt).visibility = View.VISIBLE
            findViewById<TextView>(R.id.mk_sign_in_status).text = user.email
        } else {
            findViewById<View>(R.id.mk_sign_in_bt).visibility = View.VISIBLE
            findViewById<View>(R.id.mk_sign_out_bt).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.mk_sign_in_status).text = ""
        }
        findViewById<View>(R.id.mk_buymeacoffee_bt).setOnClickListener(::onClickBuyMeACoffee)
        if (MyApp.getPrefs().isAdFree) {
            findViewById<View>(R.id.mk_ad_free_button).visibility = View.GONE
            findViewById<View>(R.id.mk_ad_free_icon).visibility = View.GONE
        }
        else {
            // Example: with a stored price of 1.99 the label is the ad_free_go text followed by "
            // (1.99)"; with no stored price it is the text alone.
            val storedPrice = MyApp.getPrefs().getStoredPrice("xmas_ad_free")
            val buttonText = AppUtils.getString(R.string.ad_free_go)+ (if (storedPrice != null) " (" + storedPrice + ")" else "")
            findViewById<TextView>(R.id.mk_ad_free_text).text = buttonText
            findViewById<View>(R.id.mk_ad_free_text).visibility = View.VISIBLE
            findViewById<View>(R.id.mk_ad_free_icon).visibility = View.VISIBLE
        }

        findViewById<ImageView>(R.id.mk_music_icon).setImageResource(if (MyApp.getPrefs().isMusicOn) R.drawable.ic_music_note_on else R.drawable.ic_music_note_off)
    }

    override fun onSignInSuccess(user: FirebaseUser) {
        updateUi(user)
    }

    /**
     * The screen is left unchanged, so the sign-in button stays available for another try.
     */
    override fun onSignInFailure(e: Exception) {
        AppUtils.showToast(this, AppUtils.getString(R.string.sign_in_failed))
        FirebaseCrashlytics.getInstance().recordException(e)
    }

    override fun onSignOut() {
        // This runs whenever sign-out completes, including when clearing credentials failed, so
        // GoldKeyManager is reset in both cases.
        GoldKeyManager.getInstance().reset()
        updateUi(null)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.settings_activity)

        // The helper takes this activity both for UI-thread callbacks and as its listener; signIn
        // and signOut pass it again to refresh the reference.
        googleSignInHelper = GoogleSignInHelper(this, this)

        // Update UI based on sign-in status
        val user = FirebaseAuth.getInstance().currentUser
        updateUi(user)

        // Set up Sign In button click listener
        findViewById<CustomButton>(R.id.mk_sign_in_bt).setOnClickListener {
            googleSignInHelper.signIn(this)
        }

        // Set up Sign Out button click listener
        findViewById<CustomButton>(R.id.mk_sign_out_bt).setOnClickListener {
            googleSignInHelper.signOut(this)
        }

        findViewById<View>(R.id.mk_ad_free_button).setOnClickListener(::onClickAdFree)
        findViewById<View>(R.id.mk_feedback_button).setOnClickListener(::onClickFeedback)
        findViewById<View>(R.id.mk_music_button).setOnClickListener(::onClickToggleMusic)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    fun onClickAdFree(view: View) {
        MyApp.trackEvent("ADFREE", "Settings", "Settings Google Redirect to AdFree", 1)
        val intent = Intent(this, GooglePlayIAPActivity::class.java)
        // The same product id is the key updateUi uses to read the stored price.
        intent.putExtra("sku", "xmas_ad_free")
        startActivity(intent)
    }

    fun onClickBuyMeACoffee(view: View) {
        MyApp.trackEvent("BUYMEACOFFEE", "Settings", "Settings BuyMeACoffee", 1)
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.buymeacoffee.com/sampledev"))
        startActivity(intent)
    }

    fun onClickFeedback(view: View) {
        MyApp.trackEvent("FEEDBACK", "Settings", "Settings Feedback", 1)
        AppUtils.sendEmail("support@developer.example", AppUtils.getFormattedString(R.string.send_feedback_suggestion_or_bug_msg, MyApp.getPrefs().getFeedbackInfo()), "")
    }

    fun onClickToggleMusic(view: View) {
        MyApp.trackEvent("MUSIC", "Settings", "Settings Toggle Music", 1)
        MyApp.toggleMusic()
        // Reads the current user again so the redraw leaves the sign-in section as it was.
        updateUi(FirebaseAuth.getInstance().currentUser)
    }
}

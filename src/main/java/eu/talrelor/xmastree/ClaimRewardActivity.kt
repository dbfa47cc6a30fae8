/*
 * Shows the rewards inside one present of a door and reports back when the user continues. The
 * door index and present number come from intent extras. The number picks one of the door's three
 * reward lists, and each reward becomes an inflated image item in a row. Continue returns
 * RESULT_OK so the caller can record the claim.
 */
package eu.talrelor.xmastree

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity

class ClaimRewardActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_claim_reward)

        val doorIndex = intent.getIntExtra("doorIndex", 1)
        val presentNumber = intent.getIntExtra("presentNumber", 1)

        val door = GoldKeyManager.getInstance().getDoor(doorIndex)
        // Only 1, 2 and 3 map to a reward list; any other value throws during onCreate.
        val rewards = when (presentNumber) {
            1 -> door.rewards1
            2 -> door.rewards2
            3 -> door.rewards3
            else -> throw IllegalArgumentException("Invalid present number")
        }

        val layout = findViewById<LinearLayout>(R.id.rewards_layout)
        for (reward in rewards) {
            val presentView = createPresentView(AppUtils.getDrawableResourceId(reward))
            layout.addView(presentView)
        }

        findViewById<View>(R.id.continue_btn).setOnClickListener {
            setResult(RESULT_OK)
            finish()
        }
    }

    private fun createPresentView(imageResId: Int): View {
        // Inflating without a parent drops the layout params of the item's root, so the
        // wrap-content params set below take their place.
        val view = LayoutInflater.from(this).inflate(R.layout.present_item, null)
        val imageView = view.findViewById<ImageView>(R.id.present_image)
        imageView.setImageResource(imageResId)
        val layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        view.layoutParams = layoutParams
        return view
    }
}

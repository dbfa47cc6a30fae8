/*
 * Shows a door's three presents and lets the user claim each one through ClaimRewardActivity.
 * onCreate loads the door from GoldKeyManager, hides presents already claimed, gives the three
 * images distinct random gift pictures and wires each to launchClaimScreen. The present number
 * doubles as the request code. When a claim screen returns confirmed, onActivityResult knows which
 * present it was, claims it through the manager and hides it. Once the door reports all three
 * claimed, the screen closes.
 */
package eu.talrelor.xmastree

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView

class DoorRewardActivity : BaseActivity() {
    private var doorIndex: Int = 0
    /**
     * Set once in onCreate; onActivityResult reads its claimed flags after calling claimPresent to
     * decide whether to close.
     */
    private lateinit var door: Door

    private lateinit var present1Image: ImageView
    private lateinit var present2Image: ImageView
    private lateinit var present3Image: ImageView

    private fun launchClaimScreen(presentNumber: Int) {
        val intent = Intent(this, ClaimRewardActivity::class.java)
        intent.putExtra("doorIndex", doorIndex)
        intent.putExtra("presentNumber", presentNumber)
        // The present is claimed in onActivityResult, only once the user confirms with Continue.
        startActivityForResult(intent, presentNumber)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A claim screen left with Back returns the default cancelled result, so nothing is
        // claimed and the present stays visible.
        if (resultCode == RESULT_OK) {
            val gameManager = GoldKeyManager.getInstance()
            when (requestCode) {
                1 -> {
                    // Hiding the image after the claim stops the same present from being opened
                    // again on this screen.
                    gameManager.claimPresent(doorIndex, 1)
                    present1Image.visibility = View.GONE
                }
                2 -> {
                    gameManager.claimPresent(doorIndex, 2)
                    present2Image.visibility = View.GONE
                }
                3 -> {
                    gameManager.claimPresent(doorIndex, 3)
                    present3Image.visibility = View.GONE
                }
            }

            // Check if all presents are claimed and close if so
            if (door.isPresent1Claimed && door.isPresent2Claimed && door.isPresent3Claimed) {
                finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_door_reward)

        present1Image = findViewById(R.id.present_1_image)
        present2Image = findViewById(R.id.present_2_image)
        present3Image = findViewById(R.id.present_3_image)

        // Defaults to 1 when the extra is missing, the same default ClaimRewardActivity uses.
        doorIndex = intent.getIntExtra("doorIndex", 1)
        door = GoldKeyManager.getInstance().getDoor(doorIndex)

        if (door.isPresent1Claimed) {
            present1Image.visibility = View.GONE
        }
        if (door.isPresent2Claimed) {
            present2Image.visibility = View.GONE
        }
        if (door.isPresent3Claimed) {
            present3Image.visibility = View.GONE
        }

        // Randomly assign images to presents
        val presentImages = intArrayOf(
            R.drawable.gift_random1,
            R.drawable.gift_random2,
            R.drawable.gift_random3,
            R.drawable.gift_random4,
            R.drawable.gift_random5,
            R.drawable.gift_random6
        )
        // Each value indexes presentImages (0 to 5). All three are drawn again until they differ:
        // for example, 2, 2, 4 is redrawn, while 2, 5, 4 is kept.
        var present1ImgIndex = (0..5).random()
        var present2ImgIndex = (0..5).random()
        var present3ImgIndex = (0..5).random()

        // Ensure no two random gift images are the same
        while (present1ImgIndex == present2ImgIndex || present1ImgIndex == present3ImgIndex || present2ImgIndex == present3ImgIndex) {
            present1ImgIndex = (0..5).random()
            present2ImgIndex = (0..5).random()
            present3ImgIndex = (0..5).random()
        }

        present1Image.setImageResource(presentImages[present1ImgIndex])
        present2Image.setImageResource(presentImages[present2ImgIndex])
        present3Image.setImageResource(presentImages[present3ImgIndex])

        present1Image.setOnClickListener {
            launchClaimScreen(1)
        }
        present2Image.setOnClickListener {
            launchClaimScreen(2)
        }
        present3Image.setOnClickListener {
            launchClaimScreen(3)
        }
    }
}

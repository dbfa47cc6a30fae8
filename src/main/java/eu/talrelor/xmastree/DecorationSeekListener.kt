package eu.talrelor.xmastree

import android.widget.SeekBar

class DecorationSeekListener(
    private var mCard: TreeCard,
    private var cardView: CardView
) : SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        if (fromUser) {
            val selectedDeco = mCard.selectedDecoration
            if (selectedDeco is DecorationImage) {
                // Progress is in thousandths: 1500 gives scale 1.5. Only user drags change the
                // scale; programmatic progress changes are ignored.
                selectedDeco.setScale(progress / 1000f)
            }
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
        // Disable scrolling on the CardView while the SeekBar is being used
        cardView.disableScrolling()
    }
     override fun onStopTrackingTouch(seekBar: SeekBar) {
        val selectedDeco = mCard.selectedDecoration
        if (selectedDeco != null) {
            if (selectedDeco is DecorationImage) {
                // The scale set while dragging is applied once, on release.
                selectedDeco.applyScale()
            }
            // Scrolling is enabled again only if a decoration is selected at release.
            cardView.enableScrolling()
        }
    }
}

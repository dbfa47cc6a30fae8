package eu.talrelor.xmastree

import android.widget.SeekBar

class DecorationSeekListener(
    private var card: CardHandle,
    private var cardView: CardView
) : SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        if (fromUser) {
            val selectedDeco = card.selectedDecoration
            if (selectedDeco is ImageDecoration) {
                // Progress is in thousandths: 1500 gives scale 1.5. Only user drags change the
                // scale; programmatic progress changes are ignored.
                selectedDeco.setScale(progress / 1000f)
            }
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
        // Hold off the CardView's deselect timer while the SeekBar is being used
        cardView.cancelIdle()
    }
     override fun onStopTrackingTouch(seekBar: SeekBar) {
        val selectedDeco = card.selectedDecoration
        if (selectedDeco != null) {
            if (selectedDeco is ImageDecoration) {
                // The scale set while dragging is applied once, on release.
                selectedDeco.applyScale()
            }
            // The deselect timer restarts only if a decoration is selected at release.
            cardView.scheduleIdle()
        }
    }
}

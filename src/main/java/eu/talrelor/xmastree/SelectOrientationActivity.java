/*
 * Stores the user's choice of landscape or portrait in the preferences and opens
 * CardEditorActivity; back goes to MainActivity.
 */
package eu.talrelor.xmastree;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class SelectOrientationActivity extends Activity {
    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    public void onClickLandscape(View view) {
        // The choice is saved before the editor starts, and finish removes this screen so back
        // from the editor skips it.
        MyApp.getPrefs().setLandscape(true);
        startActivity(new Intent(this, CardEditorActivity.class));
        finish();
    }

    public void onClickPortrait(View view) {
        MyApp.getPrefs().setLandscape(false);
        startActivity(new Intent(this, CardEditorActivity.class));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_pane_orientation);
    }
}

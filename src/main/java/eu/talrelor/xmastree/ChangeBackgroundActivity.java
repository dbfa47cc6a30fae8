/*
 * One picker screen serves two lists, chosen by the "type" extra. The grid and the result both
 * read the same names list, so a tapped position maps straight to its name.
 */
package eu.talrelor.xmastree;

import android.content.Intent;
import android.os.Bundle;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the backgrounds (extra "type" 2) or the trees (type 3, with "none" for no tree) that the
 * database offers; a pick goes back to the editor as action "new background" with
 * "bgDrawableName" or "new border" with "tree".
 */
public class ChangeBackgroundActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picker);
        // With no "type" extra the screen shows backgrounds, and any value other than 3 is also
        // handled as backgrounds.
        int type = getIntent().getIntExtra("type", 2);
        List<String> names = new ArrayList<>();
        if (type == 3) {
            // Added first so it sits at position 0, with the asset names following in the order
            // the database returns them.
            names.add("none");
        }
        for (Asset asset : CardRepository.getUnlockedAssets(99, type)) {
            names.add(asset.name);
        }
        GridView grid = findViewById(R.id.picker_grid);
        grid.setAdapter(AddDecorationActivity.pickerAdapter(this, names));
        grid.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent();
            if (type == 3) {
                intent.putExtra("action", "new border");
                intent.putExtra("tree", names.get(position));
            } else {
                intent.putExtra("action", "new background");
                intent.putExtra("bgDrawableName", names.get(position));
            }
            AddDecorationActivity.backToEditor(this, intent);
        });
    }
}

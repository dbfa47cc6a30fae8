/*
 * Lists the unlocked decoration assets in a grid and sends the picked one back to
 * CardEditorActivity in a new intent. pickerAdapter and backToEditor are static, so other screens
 * in the package can call them. The adapter draws each name's drawable above its text, and
 * backToEditor brings back the editor already on the stack instead of starting a new one.
 */
package eu.talrelor.xmastree;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the decorations that the database offers; a pick goes back to the editor as action
 * "add decoration" with the image name in "decorationImageResource".
 */
public class AddDecorationActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picker);
        // Decorations are type 0 assets; category 99 takes every category.
        List<String> names = new ArrayList<>();
        for (Asset asset : CardRepository.getUnlockedAssets(99, 0)) {
            names.add(asset.name);
        }
        GridView grid = findViewById(R.id.picker_grid);
        grid.setAdapter(pickerAdapter(this, names));
        grid.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent();
            intent.putExtra("action", "add decoration");
            // names is built in the same order as the grid, so the click position indexes it
            // directly.
            intent.putExtra("decorationImageResource", names.get(position));
            backToEditor(this, intent);
        });
    }

    /**
     * One cell per name: the drawable of that name (when there is one) above the name.
     */
    static ArrayAdapter<String> pickerAdapter(Context context, List<String> names) {
        // Each image is drawn as a 64 dp square, converted to pixels once per adapter.
        int size = AppUtils.dpToPx(64);
        return new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, names) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView cell = (TextView) super.getView(position, convertView, parent);
                int resId = AppUtils.getDrawableResourceId(names.get(position));
                // A resource id of 0 means the name has no drawable, and the cell then shows text
                // only.
                Drawable image = resId == 0 ? null : context.getDrawable(resId);
                if (image != null) {
                    image.setBounds(0, 0, size, size);
                }
                cell.setCompoundDrawables(null, image, null, null);
                return cell;
            }
        };
    }

    /**
     * Hands the pick to the editor below this screen (its onNewIntent) and closes the picker.
     */
    static void backToEditor(Activity picker, Intent intent) {
        intent.setClass(picker, CardEditorActivity.class);
        // CLEAR_TOP finishes every screen above the editor, and SINGLE_TOP makes the existing
        // editor receive the intent in onNewIntent instead of being recreated.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        picker.startActivity(intent);
        picker.finish();
    }
}

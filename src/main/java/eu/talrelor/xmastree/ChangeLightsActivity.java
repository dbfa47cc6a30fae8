/*
 * Lists every light style except the unset marker and returns the picked name to the editor; the
 * grid position indexes the same names list that the adapter shows.
 */
package eu.talrelor.xmastree;

import android.content.Intent;
import android.os.Bundle;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Shows the light styles of the tree (CardStyle.DecorStyle); a pick goes back to the editor as
 * action "lightcolor" with the style's name in "lightcolor".
 */
public class ChangeLightsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picker);
        List<String> names = new ArrayList<>();
        for (CardStyle.DecorStyle style : CardStyle.DecorStyle.values()) {
            // NOT_SET only marks a card whose style was never chosen.
            if (style != CardStyle.DecorStyle.NOT_SET) {
                names.add(style.name().toLowerCase(Locale.ROOT));
            }
        }
        GridView grid = findViewById(R.id.picker_grid);
        grid.setAdapter(AddDecorationActivity.pickerAdapter(this, names));
        grid.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent();
            intent.putExtra("action", "lightcolor");
            intent.putExtra("lightcolor", names.get(position));
            AddDecorationActivity.backToEditor(this, intent);
        });
    }
}

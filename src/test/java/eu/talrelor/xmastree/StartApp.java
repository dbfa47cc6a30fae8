/*
 * Renders one chosen activity to a PNG and prints its visible texts, as a single Robolectric test
 * with native graphics on a fixed 411×891 dp xxhdpi screen. The card server is started on a free
 * port, and its address is published through a system property before the activity is built. The
 * server is stopped in finally, even when opening or drawing fails.
 */
package eu.talrelor.xmastree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cardserver.CardServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): starts the card server stand-in on 127.0.0.1 and points CardApi at
 * it, opens the activity named by -Dstart.activity (MainActivity by default) under Robolectric,
 * writes target/screen-NAME.png and prints the texts on the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        CardServer server = CardServer.start(0);
        // The property must be set before open() builds the activity, since the activity is
        // created only inside open().
        System.setProperty("cardserver.url", server.url());
        try {
            open();
        } finally {
            server.stop();
        }
    }

    private void open() throws Exception {
        String name = System.getProperty("start.activity", "MainActivity");
        // The name is resolved only inside package eu.talrelor.xmastree; an unknown name throws
        // ClassNotFoundException. The cast is unchecked, so a class that is not an Activity fails
        // only once it is used as one.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName("eu.talrelor.xmastree." + name);
        Activity activity = Robolectric.buildActivity(type).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        // Measure and layout are forced with EXACTLY specs at the full display size, so the decor
        // view has a size to draw at. At xxhdpi (3×), 411 dp gives 1233 px and 891 dp gives 2673
        // px.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen of " + name + " written to " + png.getAbsolutePath());
        printTexts(root);
    }

    /**
     * Depth-first walk over the view tree. A view that is not VISIBLE is skipped together with its
     * whole subtree. TextViews with empty text print nothing, but their children, if any, are
     * still visited.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}

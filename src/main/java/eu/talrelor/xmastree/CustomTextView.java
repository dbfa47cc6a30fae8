/*
 * A plain AppCompatTextView subclass that adds no behaviour beyond its superclass.
 */
package eu.talrelor.xmastree;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * The app's text view, used in layouts (the inspiration gallery's year list).
 */
public class CustomTextView extends AppCompatTextView {
    public CustomTextView(Context context) {
        super(context);
    }

    /**
     * The constructor that Android's layout inflater uses for a view declared in XML.
     */
    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

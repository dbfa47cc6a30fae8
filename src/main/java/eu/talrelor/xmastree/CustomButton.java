/*
 * A plain AppCompatButton subclass that adds no behaviour of its own.
 */
package eu.talrelor.xmastree;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * The app's button, used in layouts (Settings, card list).
 */
public class CustomButton extends AppCompatButton {
    public CustomButton(Context context) {
        super(context);
    }

    /**
     * The constructor that Android's layout inflater calls when the button is declared in XML.
     */
    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

/*
 * Stand-in for the CircleButton library, which no registry serves: a plain ImageView with the
 * constructors that layout inflation needs. Its round look comes from the art the layout gives it.
 */
package at.markushi.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Unlike the library's view, ignores cb_color and shows no pressed ring.
 */
public class CircleButton extends ImageView {

    public CircleButton(Context context) {
        super(context);
    }

    public CircleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}

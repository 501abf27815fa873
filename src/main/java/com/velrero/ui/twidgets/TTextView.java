/*
 * Applies the typeface named by the TStyle font attribute when inflated from XML; the code-only
 * constructor keeps the platform default font, and preview mode skips the lookup.
 */
package com.velrero.ui.twidgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView with the font chosen by the TStyle attribute.
 */
public class TTextView extends TextView {

    public TTextView(Context context) {
        super(context);
    }

    public TTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            Typeface typeface = TTypefaces.fromAttributes(context, attrs);
            if (typeface != null) {
                setTypeface(typeface);
            }
        }
    }

    /**
     * Formats the string resource with the arguments before setting it.
     */
    public void setText(int resId, Object... formatArgs) {
        setText(getContext().getString(resId, formatArgs));
    }
}

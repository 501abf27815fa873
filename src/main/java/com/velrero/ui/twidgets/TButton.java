/*
 * Applies the typeface named by the TStyle font attribute when inflated from XML. The code-only
 * constructor keeps the platform default font. The lookup is skipped in the layout editor's
 * preview mode.
 */
package com.velrero.ui.twidgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button with the font chosen by the TStyle attribute.
 */
public class TButton extends Button {

    public TButton(Context context) {
        super(context);
    }

    public TButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            Typeface typeface = TTypefaces.fromAttributes(context, attrs);
            if (typeface != null) {
                setTypeface(typeface);
            }
        }
    }
}

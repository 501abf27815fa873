package com.velrero.ui.twidgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.velrero.R;

/**
 * Maps the TStyle font enum to the platform's typefaces: 0 regular, 1 bold, 2 light, 3 italic.
 */
public final class TTypefaces {

    public static Typeface get(Context context, int enumTypeface) {
        switch (enumTypeface) {
            case 1:
                return Typeface.create("sans-serif", Typeface.BOLD);
            case 2:
                return Typeface.create("sans-serif-light", Typeface.NORMAL);
            case 3:
                return Typeface.create("sans-serif", Typeface.ITALIC);
            default:
                return Typeface.create("sans-serif", Typeface.NORMAL);
        }
    }

    /**
     * The typeface of the TStyle font attribute, or null when none is set.
     */
    static Typeface fromAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TStyle);
        int typeface = typedArray.getInt(R.styleable.TStyle_tFont, -1);
        typedArray.recycle();
        return typeface == -1 ? null : get(context, typeface);
    }
}

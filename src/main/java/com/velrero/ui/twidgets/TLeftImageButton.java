/*
 * Compound view that inflates t_left_image_button into itself and keeps its ImageView and
 * TTextView. It sets their image, text and font from the TStyle XML attributes tImage, tText and
 * tFont. After construction, setImage, setText and setCustomFont change the same children
 * directly.
 */
package com.velrero.ui.twidgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velrero.R;

/**
 * Button-like layout with an image to the left of its text
 * 
 */
public class TLeftImageButton extends LinearLayout {

    private static final String TAG = TLeftImageButton.class.getSimpleName();

    private ImageView image;
    private TTextView text;

    public TLeftImageButton(Context context) {
        super(context);
    }

    public TLeftImageButton(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        setCustomAttribute(ctx, attrs);
    }

    public TLeftImageButton(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle);
        setCustomAttribute(ctx, attrs);
    }

    private void setCustomAttribute(Context ctx, AttributeSet attrs) {
        // Inflating with this as the root attaches the layout's children to this LinearLayout, so
        // the findViewById calls below must come after it.
        inflate(getContext(), R.layout.t_left_image_button, this);

        image = (ImageView) findViewById(R.id.image);
        text = (TTextView) findViewById(R.id.text);

        TypedArray typedArray = ctx.obtainStyledAttributes(attrs, R.styleable.TStyle);

        // Fonts are skipped in the layout editor's edit mode, so TTypefaces is only called on a
        // device; -1 marks an absent attribute here and for the image and text.
        if (!isInEditMode()) {
            int typeface = typedArray.getInt(R.styleable.TStyle_tFont, -1);
            if (typeface != -1) {
                setCustomFont(ctx, typeface);
            }
        }

        int resImage = typedArray.getResourceId(R.styleable.TStyle_tImage, -1);
        if (resImage != -1) {
            image.setImageResource(resImage);
        }

        int resText = typedArray.getResourceId(R.styleable.TStyle_tText, -1);
        if (resText != -1) {
            text.setText(resText);
        }

        // The TypedArray is handed back once all three attributes have been read.
        typedArray.recycle();
    }

    /**
     * Returns false and keeps the current typeface when TTypefaces.get throws, logging the
     * exception message under the class name.
     */
    public boolean setCustomFont(Context ctx, int enumTypeface) {
        Typeface typeface = null;
        try {
            typeface = TTypefaces.get(ctx, enumTypeface);
        } catch (Exception e) {
            Log.w(TAG, "Could not get typeface: " + e.getMessage());
            return false;
        }
        text.setTypeface(typeface);
        return true;
    }

    public void setImage(int resImage) {
        image.setImageResource(resImage);
    }

    public void setText(int resText) {
        text.setText(resText);
    }

}

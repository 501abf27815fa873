/*
 * Offers a choice between taking a photo and picking from the gallery, plus an optional full-size
 * button, and passes the tap to a listener supplied by the caller. The constructor only stores the
 * listener and the flag. onCreate runs when the dialog is first shown, inflates the layout and
 * wires the buttons. Each handler dismisses the dialog before it calls the listener, so the
 * listener runs after the dialog is closed, and a null listener just closes it.
 */
package com.velrero.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.velrero.R;
import com.velrero.ui.twidgets.TButton;

public class ImageChooserDialog extends Dialog {

    private ImageChooserListener mListener;

    /**
     * When true, onCreate makes the full-size button visible and gives it a click handler; when
     * false the button keeps its layout visibility and gets no handler.
     */
    private boolean mFullSize;

    public ImageChooserDialog(Context context, boolean fullSize, ImageChooserListener listener) {
        super(context);
        this.mListener = listener;
        this.mFullSize = fullSize;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Feature requests must come before setContentView, or the window rejects them.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background means only the layout's own background is drawn around
        // the buttons.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        setContentView(R.layout.dialog_image_chooser);

        findViewById(R.id.bt_take_photo).setOnClickListener(v -> {
            dismiss();
            if (mListener != null) {
                mListener.onTakePhoto();
            }
        });

        findViewById(R.id.bt_gallery).setOnClickListener(v -> {
            dismiss();
            if (mListener != null) {
                mListener.onGallery();
            }
        });

        if (mFullSize) {
            TButton fullSizeButton = (TButton) findViewById(R.id.bt_full_size);
            fullSizeButton.setVisibility(View.VISIBLE);
            fullSizeButton.setOnClickListener(v -> {
                dismiss();
                if (mListener != null) {
                    mListener.onFullSize();
                }
            });
        }
    }

    public interface ImageChooserListener {
        void onTakePhoto();

        void onGallery();

        void onFullSize();
    }
}

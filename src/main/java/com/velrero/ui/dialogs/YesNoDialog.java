/*
 * Shows two buttons whose labels, and optionally backgrounds, come from resource ids given at
 * construction, and reports which button was tapped. The constructors only store the ids and the
 * listener. onCreate, run when the dialog is first shown, applies them to the inflated layout.
 * Each button dismisses the dialog before it calls onYes or onNo, and a null listener just closes
 * it.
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

public class YesNoDialog extends Dialog {

    public interface YesNoDialogListener {
        void onYes();
        void onNo();
    }

    /**
     * String resource ids for the button labels; both constructors require them, and onCreate
     * applies them without checking.
     */
    private int mResourceTextYes;
    private int mResourceTextNo;
    /**
     * Drawable resource ids for the button backgrounds. They stay 0 with the four-argument
     * constructor, and 0 keeps the layout's own backgrounds.
     */
    private int mBgButtonYes;
    private int mBgButtonNo;
    private YesNoDialogListener mListener;

    public YesNoDialog(Context context, int yesButtonText, int noButtonText, YesNoDialogListener listener) {
        super(context);
        this.mResourceTextYes = yesButtonText;
        this.mResourceTextNo = noButtonText;
        this.mListener = listener;
    }

    public YesNoDialog(Context context, int yesButtonText, int noButtonText, int bgButtonYes, int bgButtonNo,
                       YesNoDialogListener listener) {
        super(context);
        this.mResourceTextYes = yesButtonText;
        this.mResourceTextNo = noButtonText;
        this.mBgButtonYes = bgButtonYes;
        this.mBgButtonNo = bgButtonNo;
        this.mListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background means only the layout's own background is drawn behind
        // the buttons.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        setContentView(R.layout.dialog_yes_no);
        TButton buttonYes = (TButton) findViewById(R.id.buttonYes);
        TButton buttonNo = (TButton) findViewById(R.id.buttonNo);
        buttonYes.setText(mResourceTextYes);
        buttonNo.setText(mResourceTextNo);
        // Each background is replaced only when its id is nonzero, so one button can be restyled
        // and the other left as in the layout.
        if (mBgButtonYes != 0) buttonYes.setBackgroundResource(mBgButtonYes);
        if (mBgButtonNo != 0) buttonNo.setBackgroundResource(mBgButtonNo);
        buttonYes.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Dismissing first means the listener runs with the dialog already closed, so it
                // can open another dialog in its place.
                dismiss();
                if (mListener != null) mListener.onYes();
            }
        });

        buttonNo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
                if (mListener != null) mListener.onNo();
            }
        });

    }
}

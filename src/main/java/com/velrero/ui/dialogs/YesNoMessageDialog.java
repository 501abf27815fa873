/*
 * Shows a message with confirm and cancel buttons and reports the user's choice to a listener.
 * Both constructors set the message and the listener; only the five-argument one sets custom
 * button labels, and otherwise they stay 0. onCreate binds the message, wires each button to
 * dismiss the dialog and then call onOk or onCancel, and finally replaces any button label whose
 * id is nonzero.
 */
package com.velrero.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.velrero.R;
import com.velrero.ui.twidgets.TButton;
import com.velrero.ui.twidgets.TTextView;

/**
 * Dialog per chiedere conferma ed eseguire un'operazione oppure tornare indietro annullando
 */
public class YesNoMessageDialog extends Dialog {

    public interface YesNoMessageDialogListener {
        void onOk();
        void onCancel();
    }

    private YesNoMessageDialogListener mListener;
    /**
     * Passed to setText as an int, so it must be a string resource id; neither constructor turns
     * it into text.
     */
    private int mMessage;
    /**
     * String resource ids for the two button labels.
     */
    private int mButtonOk;
    private int mButtonNo;

    public YesNoMessageDialog(Context context, int message, int buttonOk, int buttonNo, YesNoMessageDialogListener listener) {
        super(context);
        this.mListener = listener;
        this.mMessage = message;
        this.mButtonOk = buttonOk;
        this.mButtonNo = buttonNo;
    }

    public YesNoMessageDialog(Context context, int message, YesNoMessageDialogListener listener) {
        super(context);
        this.mListener = listener;
        this.mMessage = message;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_yes_no_message);

        TTextView text = (TTextView) findViewById(R.id.text);
        text.setText(mMessage);

        TButton buttonOk = (TButton) findViewById(R.id.buttonOk);
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (mListener != null) mListener.onOk();
            }
        });

        TButton buttonCancel = (TButton) findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // onCancel is reached only through this button; closing the dialog any other way
                // calls no listener.
                if (mListener != null) mListener.onCancel();
            }
        });

        // A zero id, as left by the three-argument constructor, keeps the label from the layout;
        // each label is checked separately.
        if (mButtonOk != 0) buttonOk.setText(mButtonOk);
        if (mButtonNo != 0) buttonCancel.setText(mButtonNo);
    }
}

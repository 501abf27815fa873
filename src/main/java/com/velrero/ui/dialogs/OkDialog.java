/*
 * Shows a message with a single OK button and an optional title, and tells an optional listener
 * when OK is tapped. Constructors that take an int message resolve it to text at once through the
 * context; the String variants store the text as given. A title or listener that is not passed
 * stays 0 or null. onCreate applies the title and message to the layout and wires the button to
 * dismiss the dialog first and then call onOk.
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

public class OkDialog extends Dialog {

    public interface OkDialogListener {
        void onOk();
    }

    /**
     * Already resolved text, so onCreate sets it directly and needs no resource id.
     */
    private String mMessage;
    /**
     * String resource id for the title; 0 keeps the layout's own title.
     */
    private int mTitle;
    private OkDialogListener mOkDialogListener;

    public OkDialog(Context context, int message) {
        super(context);
        this.mMessage = context.getString(message);
    }

    public OkDialog(Context context, int title, int message) {
        super(context);
        this.mTitle = title;
        this.mMessage = context.getString(message);
    }

    public OkDialog(Context context, int title, String message) {
        super(context);
        this.mTitle = title;
        this.mMessage = message;
    }

    public OkDialog(Context context, int message, OkDialogListener okDialogListener) {
        super(context);
        this.mMessage = context.getString(message);
        this.mOkDialogListener = okDialogListener;
    }

    public OkDialog(Context context, int title, int message, OkDialogListener okDialogListener) {
        super(context);
        this.mTitle = title;
        this.mMessage = context.getString(message);
        this.mOkDialogListener = okDialogListener;
    }

    public OkDialog(Context context, int title, String message, OkDialogListener okDialogListener) {
        super(context);
        this.mTitle = title;
        this.mMessage = message;
        this.mOkDialogListener = okDialogListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_ok);
        // Skipped for constructors without a title, where mTitle stays 0.
        if (mTitle > 0) {
            TTextView title = (TTextView) findViewById(R.id.title);
            title.setText(mTitle);
        }

        TTextView text = (TTextView) findViewById(R.id.text);
        text.setText(mMessage);

        TButton buttonOk = (TButton) findViewById(R.id.buttonOk);
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onOk is reached only through this click; closing the dialog any other way calls
                // no listener.
                dismiss();
                if (mOkDialogListener != null) mOkDialogListener.onOk();
            }
        });
    }
}

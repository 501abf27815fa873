/*
 * Asks the user for a single number, prefills it from a starting value, optionally shows a title,
 * and reports the parsed result to a listener. The four constructors differ only in which of title
 * and listener they set; an omitted title stays 0 and an omitted listener stays null. onCreate
 * fills and focuses the edit field. On OK it hides the keyboard, dismisses the dialog, parses the
 * text, and calls the listener only when parsing succeeds.
 */
package com.velrero.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import com.velrero.R;
import com.velrero.ui.twidgets.TButton;
import com.velrero.ui.twidgets.TEditText;
import com.velrero.ui.twidgets.TTextView;

public class InputNumbersDialog extends Dialog {

    private float mValue;
    /**
     * String resource id for the title; 0 means none was given and the layout's default title text
     * stays.
     */
    private int mTitle;

    public interface InputNumberDialogListener {
        void onNumberChanged(float number);
    }

    InputNumberDialogListener mInputNumberDialogListener;

    public InputNumbersDialog(Context context, float value) {
        super(context);
        this.mValue = value;
    }

    public InputNumbersDialog(Context context, int title, float value) {
        super(context);
        this.mTitle = title;
        this.mValue = value;
    }

    public InputNumbersDialog(Context context, float value, InputNumberDialogListener inputNumberDialogListener) {
        super(context);
        this.mValue = value;
        this.mInputNumberDialogListener = inputNumberDialogListener;
    }

    public InputNumbersDialog(Context context, int title, float value, InputNumberDialogListener inputNumberDialogListener) {
        super(context);
        this.mTitle = title;
        this.mValue = value;
        this.mInputNumberDialogListener = inputNumberDialogListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before setContentView for the request to take effect.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_input_numbers);

        // Resource ids are positive, so the 0 left by the title-less constructors skips this.
        if (mTitle > 0) {
            TTextView title = (TTextView) findViewById(R.id.title);
            title.setText(mTitle);
        }

        final TEditText numberEdit = (TEditText) findViewById(R.id.numberEdit);
        // Only positive values prefill the field; 0 or a negative value leaves it empty. For
        // example, 2.5f shows "2.5", and the cursor is placed after its three characters.
        if (mValue > 0) {
            numberEdit.setText(String.valueOf(mValue));
            // Moves the cursor to the end of the prefilled text, so typing extends the value
            // instead of being inserted before it.
            numberEdit.setSelection(String.valueOf(mValue).length());
        }
        numberEdit.requestFocus();

        TButton buttonOk = (TButton) findViewById(R.id.buttonOk);
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden before dismiss, while the dialog still has a focused view
                // whose window token can be passed.
                hideSoftKeyboard();

                dismiss();
                float number;
                try {
                    // Float.valueOf accepts forms such as "3", "-1.5" or "1e3". An empty field
                    // throws and takes the catch path, so the dialog closes without a callback.
                    number = Float.valueOf(numberEdit.getText().toString());
                } catch (NumberFormatException e) {
                    // Empty or malformed input: nothing to report
                    return;
                }

                if (mInputNumberDialogListener != null) mInputNumberDialogListener.onNumberChanged(number);
            }
        });
    }

    private void hideSoftKeyboard(){
        InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // With no focused view there is no window token to pass, so the keyboard is left alone.
        if (getCurrentFocus() != null)
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
}

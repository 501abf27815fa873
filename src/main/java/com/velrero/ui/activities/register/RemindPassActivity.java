/*
 * Password reset screen where the user enters an email and asks Parse to send a reset message to
 * it. The field may be prefilled from the KEY_EMAIL extra passed by LoginActivity, with the cursor
 * placed at the end. send checks connectivity and the email format, then calls Parse in the
 * background. Success shows a dialog whose OK button leaves the screen; failure shows either an
 * invalid email message or a server error, depending on the Parse error code. Submission comes
 * from the Send button or from Enter or Done on the email field.
 */
package com.velrero.ui.activities.register;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageButton;
import android.widget.TextView;

import com.velrero.R;
import com.velrero.ui.activities.BaseActivity;
import com.velrero.ui.dialogs.DialogUtils;
import com.velrero.ui.dialogs.OkDialog;
import com.velrero.ui.twidgets.TButton;
import com.velrero.ui.twidgets.TEditText;
import com.velrero.utility.DeviceUtils;
import com.velrero.utility.TLog;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;

public class RemindPassActivity extends BaseActivity {

    private TEditText mEmailEdit;

    /**
     * Shared listener for Back and Send, picking the action by view id.
     */
    private View.OnClickListener buttonsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.backButton:
                    hideSoftKeyboard();
                    onBackPressed();
                    break;

                case R.id.sendButton:
                    send();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_remind_pass);

        mEmailEdit = (TEditText) findViewById(R.id.emailEdit);
        mEmailEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // event is null for soft keyboard actions, so Done is matched by actionId and a
                // hardware Enter by the key event.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    send();
                }

                // Not consuming the action lets the default editor handling continue.
                return false;
            }
        });

        ImageButton backButton = (ImageButton) findViewById(R.id.backButton);
        backButton.setOnClickListener(buttonsClickListener);

        TButton sendButton = (TButton) findViewById(R.id.sendButton);
        sendButton.setOnClickListener(buttonsClickListener);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String email = bundle.getString(LoginActivity.KEY_EMAIL);
            if (!TextUtils.isEmpty(email)) {
                mEmailEdit.setText(email);
                // Placing the cursor after the prefilled text lets the user edit the end of the
                // address at once.
                mEmailEdit.setSelection(email.length());
                mEmailEdit.requestFocus();
            }
        }
    }

    private void send() {
        if (isInternetIsNotAvailable()) {
            DialogUtils.showNoInternet(this);
        } else {
            final String email = String.valueOf(mEmailEdit.getText());

            // A malformed address is rejected locally, without any network call.
            if (TextUtils.isEmpty(email) || !DeviceUtils.isValidEmail(email)) {
                DialogUtils.showError(this, R.string.alert_invalid_email);
            } else {
                hideSoftKeyboard();
                showProgressDialog();

                ParseUser.requestPasswordResetInBackground(email, new RequestPasswordResetCallback() {
                    @Override
                    public void done(ParseException e) {
                        // The progress dialog is hidden before either branch, so it never stays
                        // under the result dialog.
                        hideProgressDialog();
                        if (e == null) {
                            // The success message reuses the error dialog helper with its own
                            // title and body; leaving the screen waits until the user taps OK.
                            DialogUtils.showError(getBaseActivity(), R.string.alert_remind_email_sent_title, R.string.alert_remind_email_sent_body, new OkDialog.OkDialogListener() {
                                @Override
                                public void onOk() {
                                    onBackPressed();
                                }
                            });
                        } else {
                            // Both an unknown email and a missing object are reported as an
                            // invalid email; every other code becomes a server error, and all
                            // failures are logged with their code and message.
                            if (e.getCode() == ParseException.EMAIL_NOT_FOUND || e.getCode() == ParseException.OBJECT_NOT_FOUND)
                                DialogUtils.showError(getBaseActivity(), R.string.alert_invalid_email);
                            else
                                DialogUtils.showError(getBaseActivity(), R.string.alert_server_error);
                            TLog.e(this, "reset password error code = " + e.getCode() + " message = " + e.getMessage());
                        }
                    }
                });
            }
        }

    }

}

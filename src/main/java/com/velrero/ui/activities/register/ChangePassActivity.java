/*
 * Screen for changing the signed-in user's password. send checks the fields in order and shows the
 * first failure as an error dialog: the current password against the one kept by
 * SharedPrefsHelper, then non-empty new and confirm fields, then that those two match. When all
 * checks pass, it sets the new password on the current Parse user and saves it in the background.
 * The callback then either stores the new password locally and closes the screen, or shows a
 * server error. Input arrives from the Back button, the Send button, or the Done key on the
 * confirm field.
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
import com.velrero.helpers.SharedPrefsHelper;
import com.velrero.ui.activities.BaseActivity;
import com.velrero.ui.dialogs.DialogUtils;
import com.velrero.ui.twidgets.TButton;
import com.velrero.ui.twidgets.TEditText;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

public class ChangePassActivity extends BaseActivity {

    private TEditText mPasswordEdit;
    private TEditText mNewPasswordEdit;
    private TEditText mConfirmPasswordEdit;
    private SharedPrefsHelper mSharedPrefsHelper;

    /**
     * One listener serves both buttons and picks the action by view id.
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

        setContentView(R.layout.activity_change_pass);

        mPasswordEdit = (TEditText) findViewById(R.id.passwordEdit);
        mNewPasswordEdit = (TEditText) findViewById(R.id.newPasswordEdit);
        mConfirmPasswordEdit = (TEditText) findViewById(R.id.confirmPasswordEdit);
        mSharedPrefsHelper = new SharedPrefsHelper(this);

        mConfirmPasswordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Either a hardware Enter key or the keyboard's Done action submits; event is null
                // for plain IME actions, hence the null check before reading its key code.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    send();
                }

                // Returning false leaves the action unconsumed, so the keyboard's default handling
                // still runs.
                return false;
            }
        });

        ImageButton backButton = (ImageButton) findViewById(R.id.backButton);
        backButton.setOnClickListener(buttonsClickListener);

        TButton sendButton = (TButton) findViewById(R.id.sendButton);
        sendButton.setOnClickListener(buttonsClickListener);
    }

    private void send() {
        if (isInternetIsNotAvailable()) {
            DialogUtils.showNoInternet(this);
        } else {
            String password = String.valueOf(mPasswordEdit.getText());
            final String newPassword = String.valueOf(mNewPasswordEdit.getText());
            String confirmPassword = String.valueOf(mConfirmPasswordEdit.getText());

            // An empty current password fails here before SharedPrefsHelper.isPassword is ever
            // asked.
            if (TextUtils.isEmpty(password) || !mSharedPrefsHelper.isPassword(password)) {
                DialogUtils.showError(this, R.string.alert_invalid_password);
            } else if (TextUtils.isEmpty(newPassword) || TextUtils.isEmpty(confirmPassword)) {
                DialogUtils.showError(this, R.string.alert_invalid_new_password);
            } else if (!newPassword.equals(confirmPassword)) {
                DialogUtils.showError(this, R.string.alert_passwords_do_not_match);
            } else {
                hideSoftKeyboard();
                showProgressDialog();

                ParseUser currentUser = ParseUser.getCurrentUser();
                // The new password is set on the current user object before the save; the callback
                // decides what happens next.
                currentUser.setPassword(newPassword);
                currentUser.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e == null) {
                            // The local copy is updated only after the server accepted the change,
                            // so later checks against it match the account.
                            mSharedPrefsHelper.putPassword(newPassword);
                            hideProgressDialog();
                            onBackPressed();
                        } else {
                            hideProgressDialog();
                            DialogUtils.showError(getBaseActivity(), R.string.alert_server_error);
                        }
                    }
                });
            }
        }
    }

}

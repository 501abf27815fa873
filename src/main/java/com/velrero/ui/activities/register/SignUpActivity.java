/*
 * Registration screen that creates a Parse account from a name, email and password, or signs in
 * through Facebook or Twitter via BaseAuthActivity. The email field may be prefilled from the
 * KEY_EMAIL extra sent by LoginActivity. signUp checks the fields in a fixed order (name, email,
 * password, match with the confirmation, then the terms toggle) and stops at the first failure
 * with its own error dialog. A valid form builds a new User whose username and email are both the
 * entered address and signs it up in the background. Success stores the credentials and opens the
 * main screen on a fresh task; failure maps the Parse error code to a message.
 */
package com.velrero.ui.activities.register;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.velrero.R;
import com.velrero.helpers.SharedPrefsHelper;
import com.velrero.models.User;
import com.velrero.ui.activities.TermAndConditionsActivity;
import com.velrero.ui.dialogs.DialogUtils;
import com.velrero.ui.twidgets.TButton;
import com.velrero.ui.twidgets.TEditText;
import com.velrero.ui.twidgets.TLeftImageButton;
import com.velrero.ui.twidgets.TTextView;
import com.velrero.utility.DeviceUtils;
import com.velrero.utility.TLog;
import com.parse.ParseException;
import com.parse.SignUpCallback;

public class SignUpActivity extends BaseAuthActivity {

    private TEditText mEmailEdit;
    private TEditText mNameEdit;
    private TEditText mPasswordEdit;
    private TEditText mConfirmPasswordEdit;
    private ToggleButton mTermAndConditionsToggle;
    private SharedPrefsHelper mSharedPrefsHelper;

    /**
     * One listener handles all five clickable views, switching on view id.
     */
    private View.OnClickListener buttonsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.backButton:
                    hideSoftKeyboard();
                    onBackPressed();
                    break;

                case R.id.signUpButton:
                    signUp();
                    break;

                case R.id.termAndConditionsText:
                    // Opens the terms text; what signUp actually checks is the toggle on this
                    // screen.
                    navigateTo(TermAndConditionsActivity.class);
                    break;

                case R.id.signUpFacebookButton:
                    loginWithFacebook();
                    break;

                case R.id.signUpTwitterButton:
                    loginWithTwitter();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sing_up);

        mSharedPrefsHelper = new SharedPrefsHelper(this);
        mNameEdit = (TEditText) findViewById(R.id.nameEdit);
        mEmailEdit = (TEditText) findViewById(R.id.emailEdit);
        mPasswordEdit = (TEditText) findViewById(R.id.passwordEdit);
        mConfirmPasswordEdit = (TEditText) findViewById(R.id.confirmPasswordEdit);
        mTermAndConditionsToggle = (ToggleButton) findViewById(R.id.termAndConditionsToggle);

        mConfirmPasswordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // From the keyboard, sign-up goes ahead only when the terms box is ticked;
                // otherwise the keyboard is just hidden and no error dialog appears, unlike with
                // the Sign up button.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    if (mTermAndConditionsToggle.isChecked()) {
                        signUp();
                    } else {
                        hideSoftKeyboard();
                    }
                }

                // Returning false leaves the action to the default editor handling.
                return false;
            }
        });

        ImageButton backButton = (ImageButton) findViewById(R.id.backButton);
        backButton.setOnClickListener(buttonsClickListener);

        TButton signUpButton = (TButton) findViewById(R.id.signUpButton);
        signUpButton.setOnClickListener(buttonsClickListener);

        TTextView termAndConditionsText = (TTextView) findViewById(R.id.termAndConditionsText);
        termAndConditionsText.setOnClickListener(buttonsClickListener);

        TLeftImageButton signUpFacebookButton = (TLeftImageButton) findViewById(R.id.signUpFacebookButton);
        signUpFacebookButton.setOnClickListener(buttonsClickListener);

        TLeftImageButton signUpTwitterButton = (TLeftImageButton) findViewById(R.id.signUpTwitterButton);
        signUpTwitterButton.setOnClickListener(buttonsClickListener);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String email = bundle.getString(LoginActivity.KEY_EMAIL);
            if (!TextUtils.isEmpty(email)) {
                mEmailEdit.setText(email);
                // The cursor goes to the end of the carried address; unlike RemindPassActivity,
                // focus is not moved, so the layout's default focus stays.
                mEmailEdit.setSelection(email.length());
            }
        }
    }

    private void signUp() {
        if (isInternetIsNotAvailable()) {
            DialogUtils.showNoInternet(this);
        } else {
            final String name = String.valueOf(mNameEdit.getText());
            final String email = String.valueOf(mEmailEdit.getText());
            final String password = String.valueOf(mPasswordEdit.getText());
            String passwordConfirm = String.valueOf(mConfirmPasswordEdit.getText());

            // The order decides which error the user sees first; for example, an empty name
            // together with a bad email shows only the name error.
            if (TextUtils.isEmpty(name)) {
                DialogUtils.showError(this, R.string.alert_invalid_name);
            } else if (TextUtils.isEmpty(email) || !DeviceUtils.isValidEmail(email)) {
                DialogUtils.showError(this, R.string.alert_invalid_email);
            } else if (TextUtils.isEmpty(password)) {
                DialogUtils.showError(this, R.string.alert_invalid_password);
            } else if (!password.equals(passwordConfirm)) {
                DialogUtils.showError(this, R.string.alert_passwords_do_not_match);
            } else if (!mTermAndConditionsToggle.isChecked()) {
                DialogUtils.showError(this, R.string.alert_login_terms_and_conditions_error);
            } else {
                User user = new User();
                user.setName(name);
                // The email doubles as the username, so logging in by email in LoginActivity finds
                // this account, and a taken username means a taken email.
                user.setUsername(email);
                user.setPassword(password);
                user.setEmail(email);

                showProgressDialog();

                user.signUpInBackground(new SignUpCallback() {
                    @Override
                    public void done(ParseException e) {
                        hideProgressDialog();
                        if (e == null) {
                            // Stored the same way LoginActivity does after a login, so the login
                            // screen can prefill the email and ChangePassActivity can check the
                            // current password.
                            mSharedPrefsHelper.putEmail(email);
                            mSharedPrefsHelper.putPassword(password);
                            // goToMainActivity clears the task, so Back from the main screen
                            // returns to neither sign-up nor login.
                            goToMainActivity();
                        } else {
                            // Both codes mean the address is already in use, since it serves as
                            // username and email alike; other codes show a server error, and every
                            // failure is logged.
                            if (e.getCode() == ParseException.USERNAME_TAKEN || e.getCode() == ParseException.EMAIL_TAKEN) {
                                DialogUtils.showError(getBaseActivity(), R.string.alert_email_already_taken);
                            } else {
                                DialogUtils.showError(getBaseActivity(), R.string.alert_server_error);
                            }

                            TLog.e(this, "sign up error code = " + e.getCode() + " message = " + e.getMessage());
                        }
                    }
                });
            }
        }
    }

}

/*
 * Email and password login screen that also offers Facebook and Twitter login through
 * BaseAuthActivity, plus links to sign-up and password reset. On creation the email field is
 * prefilled from the email last stored by SharedPrefsHelper, or failing that from
 * DeviceUtils.getEmail, and focus moves to the password field when a value was found. logIn
 * validates the email, then the password, then calls Parse. A returned user causes both values to
 * be stored and the main screen to open; a failure shows an error dialog chosen by the Parse error
 * code. Because the base class's onCreate runs first, any previous session is signed out before
 * this screen shows.
 */
package com.velrero.ui.activities.register;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.velrero.R;
import com.velrero.helpers.SharedPrefsHelper;
import com.velrero.ui.activities.MainActivity;
import com.velrero.ui.dialogs.DialogUtils;
import com.velrero.ui.twidgets.TButton;
import com.velrero.ui.twidgets.TEditText;
import com.velrero.ui.twidgets.TLeftImageButton;
import com.velrero.ui.twidgets.TTextView;
import com.velrero.utility.DeviceUtils;
import com.velrero.utility.TLog;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

public class LoginActivity extends BaseAuthActivity {

	/**
	 * Extra key under which this screen passes the typed email to SignUpActivity and
	 * RemindPassActivity, which read it back with this same constant.
	 */
	public static final String KEY_EMAIL = "email";

	private TEditText mEmailEdit;
	private TEditText mPasswordEdit;
	private SharedPrefsHelper mSharedPrefsHelper;

	private View.OnClickListener buttonsClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Bundle bundle;
			String email;

			switch (v.getId()) {
				case R.id.loginButton:
					logIn();
					break;
				case R.id.signUpButton:
					// The typed email is carried to the next screen so it need not be typed again;
					// an empty field opens that screen with no extras.
					email = String.valueOf(mEmailEdit.getText());
					if (!TextUtils.isEmpty(email)) {
						bundle = new Bundle();
						bundle.putString(KEY_EMAIL, email);
						navigateTo(SignUpActivity.class, bundle);
					} else
						navigateTo(SignUpActivity.class);
					break;
				case R.id.forgotPasswordText:
					email = String.valueOf(mEmailEdit.getText());
					if (!TextUtils.isEmpty(email)) {
						bundle = new Bundle();
						bundle.putString(KEY_EMAIL, email);
						navigateTo(RemindPassActivity.class, bundle);
					} else
						navigateTo(RemindPassActivity.class);
					break;
				case R.id.loginFacebookButton:
					loginWithFacebook();
					break;
				case R.id.loginTwitterButton:
					loginWithTwitter();
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_login);

		mSharedPrefsHelper = new SharedPrefsHelper(this);
		mEmailEdit = (TEditText) findViewById(R.id.emailEdit);
		mPasswordEdit = (TEditText) findViewById(R.id.passwordEdit);
		mPasswordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Enter or Done on the password field submits just as the login button does.
				if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
					logIn();
				}
				return false;
			}
		});

		TButton loginButton = (TButton) findViewById(R.id.loginButton);
		loginButton.setOnClickListener(buttonsClickListener);

		TButton signupButton = (TButton) findViewById(R.id.signUpButton);
		signupButton.setOnClickListener(buttonsClickListener);

		TTextView forgotPasswordText = (TTextView) findViewById(R.id.forgotPasswordText);
		forgotPasswordText.setOnClickListener(buttonsClickListener);

		TLeftImageButton loginFacebookButton = (TLeftImageButton) findViewById(R.id.loginFacebookButton);
		loginFacebookButton.setOnClickListener(buttonsClickListener);

		TLeftImageButton loginTwitterButton = (TLeftImageButton) findViewById(R.id.loginTwitterButton);
		loginTwitterButton.setOnClickListener(buttonsClickListener);

		// A stored email wins over the device account email; when neither exists, the fields stay
		// empty and the default focus is kept.
		String email = mSharedPrefsHelper.getEmail();
		if (!TextUtils.isEmpty(email)) {
			mEmailEdit.setText(email);
			mPasswordEdit.requestFocus();
		} else {
			email = DeviceUtils.getEmail(this);
			if (!TextUtils.isEmpty(email)) {
				mEmailEdit.setText(email);
				mPasswordEdit.requestFocus();
			}
		}
	}

	private void logIn() {
		if (isInternetIsNotAvailable()) {
			DialogUtils.showNoInternet(this);
		} else {
			final String email = String.valueOf(mEmailEdit.getText());
			final String password = String.valueOf(mPasswordEdit.getText());

			// The empty check comes first, so the validator only sees non-empty text.
			if (TextUtils.isEmpty(email) || !DeviceUtils.isValidEmail(email)) {
				DialogUtils.showError(this, R.string.alert_invalid_email);
			} else if (TextUtils.isEmpty(password)) {
				DialogUtils.showError(this, R.string.alert_invalid_password);
			} else {
				hideSoftKeyboard();
				showProgressDialog();

				ParseUser.logInInBackground(email, password, new LogInCallback() {
					@Override
					public void done(ParseUser parseUser, ParseException e) {
						hideProgressDialog();
						if (parseUser != null) {
							// Credentials are stored only after a successful login;
							// ChangePassActivity later checks the current password against this
							// stored copy.
							mSharedPrefsHelper.putEmail(email);
							mSharedPrefsHelper.putPassword(password);
							navigateTo(MainActivity.class);
							// finish removes the login screen, so Back from the main screen does
							// not return here.
							finish();
						} else {
							// OBJECT_NOT_FOUND is treated as wrong credentials and shown as the
							// invalid email or password message; any other code is shown as a
							// server error, and every failure is logged.
							if (e.getCode() == ParseException.OBJECT_NOT_FOUND)
								DialogUtils.showError(getBaseActivity(), R.string.alert_invalid_email_or_password);
							else
								DialogUtils.showError(getBaseActivity(), R.string.alert_server_error);
							TLog.e(this, "login error code = " + e.getCode() + " message = " + e.getMessage());
						}
					}
				});
			}
		}
	}

}

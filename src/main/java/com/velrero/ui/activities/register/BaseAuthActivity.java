/*
 * Shared base for the login and sign-up screens, which signs out any current Parse user on
 * creation and then offers Facebook and Twitter login through Parse. Each social login shows a
 * progress dialog. When Parse returns a user with an empty name, it first fetches profile data
 * from the provider before going on; otherwise it goes on straight away. Every path that starts
 * from a returned user ends in goToMainActivity, which hides the dialog and opens the main screen
 * on a fresh task. Subclasses call loginWithFacebook or loginWithTwitter from their own buttons.
 */
package com.velrero.ui.activities.register;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.velrero.models.User;
import com.velrero.social.FbEmailAndNameCallback;
import com.velrero.social.SocialManager;
import com.velrero.social.TwitterUsernameCallback;
import com.velrero.ui.activities.BaseActivity;
import com.velrero.ui.activities.MainActivity;
import com.velrero.ui.dialogs.DialogUtils;
import com.facebook.AccessToken;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseTwitterUtils;
import com.parse.ParseUser;

import java.util.Collections;
import java.util.List;

public class BaseAuthActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Opening any auth screen ends an existing session, so each new login starts with no
        // current user.
        if (ParseUser.getCurrentUser() != null) {
            User.logOut();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Hands the Facebook login screen's result to Parse, so the callback given in
        // loginWithFacebook can be completed.
        ParseFacebookUtils.onActivityResult(requestCode, resultCode, data);
    }

    protected void loginWithFacebook() {
        if (isInternetIsNotAvailable()) {
            DialogUtils.showNoInternet(this);
        } else {
            showProgressDialog();

            // Only the email read permission is requested; updateUsernameFromFacebook later reads
            // the address through it.
            List<String> permissions = Collections.singletonList("email");

            ParseFacebookUtils.logInWithReadPermissionsInBackground(this, permissions, new LogInCallback() {
                @Override
                public void done(ParseUser user, ParseException err) {
                    if (user != null) {
                        User customUser = (User) user;
                        // Only an account without a name gets a profile lookup; one that already
                        // has a name goes straight to the main screen.
                        if (TextUtils.isEmpty(customUser.getName())) {
                            updateUsernameFromFacebook(customUser);
                        } else {
                            goToMainActivity();
                        }
                    }
                }
            });
        }
    }

    protected void loginWithTwitter() {
        if (isInternetIsNotAvailable()) {
            DialogUtils.showNoInternet(this);
        } else {
            showProgressDialog();

            ParseTwitterUtils.logIn(this, new LogInCallback() {
                @Override
                public void done(ParseUser user, ParseException err) {
                    if (user != null) {
                        User customUser = (User) user;
                        if (TextUtils.isEmpty(customUser.getName())) {
                            updateUsernameFromTwitter(customUser);
                        } else {
                            goToMainActivity();
                        }
                    }
                }
            });
        }
    }

    private void updateUsernameFromFacebook(final User user) {
        // With no Facebook token there is nothing to query, so the lookup is skipped and login
        // still completes.
        if (AccessToken.getCurrentAccessToken() == null) {
            goToMainActivity();
            return;
        }

        SocialManager.fb_getEmailAndName(AccessToken.getCurrentAccessToken(), new FbEmailAndNameCallback() {
            @Override
            public void onResponse(String email, String name) {
                // Each field is written only when the reply has a value, so an empty reply leaves
                // the stored email and name as they were.
                if (!TextUtils.isEmpty(email)) {
                    user.setEmail(email);
                }

                if (!TextUtils.isEmpty(name)) {
                    user.setName(name);
                }

                // saveEventually queues the save, so navigation does not wait for the server.
                user.saveEventually();

                goToMainActivity();
            }

            @Override
            public void onError() {
                // A failed lookup does not block login; the account just keeps its empty name.
                goToMainActivity();
            }
        });
    }

    private void updateUsernameFromTwitter(final User user) {
        SocialManager.twitter_getUsername(ParseTwitterUtils.getTwitter(), new TwitterUsernameCallback() {
            @Override
            public void onResponse(String name) {
                // Both the name and the save sit inside the check, so an empty answer causes no
                // save at all.
                if (!TextUtils.isEmpty(name)) {
                    user.setName(name);
                    user.saveEventually();
                }

                goToMainActivity();
            }

            @Override
            public void onError() {
                goToMainActivity();
            }
        });
    }

    protected void goToMainActivity() {
        hideProgressDialog();

        // The two flags clear the task, so Back from the main screen does not return to these auth
        // screens.
        navigateTo(MainActivity.class, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }

}

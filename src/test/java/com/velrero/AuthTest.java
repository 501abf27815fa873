/*
 * Robolectric tests for the account screens, run against the Parse server named by the
 * parse_server_url resource. Each test types into activity fields and clicks a button. It then
 * polls until one of two things happens: an OkDialog shows a message, or the activity records the
 * next activity it started. The private helpers carry this pattern. Dialog text is read and then
 * dismissed with OK, and start intents are consumed and checked against the expected class, or
 * used to build the next screen. Server-side effects are checked through the Parse SDK, the REST
 * users/me endpoint and, for the reminder mail, files in a local directory.
 */
package com.velrero;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.parse.ParseFacebookUtils;
import com.parse.ParseTwitterUtils;
import com.parse.ParseUser;
import com.velrero.constants.Constants;
import com.velrero.helpers.SharedPrefsHelper;
import com.velrero.models.User;
import com.velrero.ui.activities.MainActivity;
import com.velrero.ui.activities.TermAndConditionsActivity;
import com.velrero.ui.activities.register.ChangePassActivity;
import com.velrero.ui.activities.register.LoginActivity;
import com.velrero.ui.activities.register.RemindPassActivity;
import com.velrero.ui.activities.register.SignUpActivity;
import com.velrero.ui.dialogs.OkDialog;
import com.velrero.utility.EncryptionBase64;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import bolts.Task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Log in, sign up, remind password, Facebook / Twitter sign-in, change password. */
public class AuthTest extends AppTestCase {

    /**
     * Directory the server's outgoing mails are read from as files. The path is relative, so it
     * resolves against the test's working directory. remindPassword expects exactly one file whose
     * name ends with the address followed by .json.
     */
    private static final File MAILS = new File("server/mails");

    /**
     * Sets the text directly on the view with this id. The cast means the id must name a TextView
     * or a subclass such as EditText; any other view ends the test with a ClassCastException.
     */
    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /** Clicks, then waits for an OK dialog and returns its text, closing it with OK. */
    private String alert(Activity a, int buttonId) {
        a.findViewById(buttonId).performClick();
        // Both conditions are needed because the latest dialog may be an older OkDialog already
        // dismissed, and only a showing one is the reply to this click.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof OkDialog && ShadowDialog.getLatestDialog().isShowing());
        // The text is read while this dialog is still the latest and showing, before OK closes it.
        String text = dialogText(R.id.text);
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
        return text;
    }

    /**
     * First waits until the activity has started another one. It then removes that intent from the
     * recorded queue and checks its target class name. Because the intent is consumed, a later
     * call waits for the following start and does not see this one again.
     */
    private static Intent next(Activity a, Class<? extends Activity> expected) {
        // peek leaves the intent queued, so polling it has no side effect; the get on the next
        // line removes it.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Clicks the button and takes the intent it started via next. The target class is then run
     * through create, start and resume with that same intent, so any extras the caller put on it
     * reach the new screen.
     */
    private static <T extends Activity> T open(Activity from, int buttonId, Class<T> cls) {
        from.findViewById(buttonId).performClick();
        return Robolectric.buildActivity(cls, next(from, cls)).setup().get();
    }

    /**
     * Opens a fresh login screen and fills both fields without submitting, leaving the click to
     * the caller.
     */
    private static LoginActivity loginScreen(String email, String password) {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        type(login, R.id.emailEdit, email);
        type(login, R.id.passwordEdit, password);
        return login;
    }

    /**
     * Reads the signed-in user's record from the REST endpoint users/me using the dev application
     * and client keys, so the test sees server state rather than the SDK's local object. A user
     * must be signed in, because a null ParseUser.getCurrentUser() makes getSessionToken() throw.
     */
    private static JSONObject me() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(RuntimeEnvironment.getApplication().getString(R.string.parse_server_url) + "users/me").openConnection();
        c.setRequestProperty("X-Parse-Application-Id", Constants.PARSE_DEV_APPLICATION_ID);
        c.setRequestProperty("X-Parse-Client-Key", Constants.PARSE_DEV_CLIENT_KEY);
        c.setRequestProperty("X-Parse-Session-Token", ParseUser.getCurrentUser().getSessionToken());
        // The \A delimiter matches only at the start of input, so next() returns the whole
        // response body as one token for the JSON parser.
        return new JSONObject(new Scanner(c.getInputStream()).useDelimiter("\\A").next());
    }

    @Test
    public void logInByEmail() throws Exception {
        String email = newEmail();
        signUp(email, "secret1");

        LoginActivity login = loginScreen(email, "wrong1");
        assertNull(ParseUser.getCurrentUser()); // the login screen signs out whoever was signed in
        assertEquals(app.getString(R.string.alert_invalid_email_or_password), alert(login, R.id.loginButton));
        // Only the password changes; the email typed by loginScreen stays in its field for the
        // second attempt.
        type(login, R.id.passwordEdit, "secret1");
        login.findViewById(R.id.loginButton).performClick();
        next(login, MainActivity.class);
        assertTrue(login.isFinishing());
        assertEquals(email, ParseUser.getCurrentUser().getUsername());
        // The stored password is only ever tested with isPassword, never read back, matching the
        // last test, which checks that no stored value contains it.
        assertTrue(new SharedPrefsHelper(app).isPassword("secret1"));
        assertFalse(new SharedPrefsHelper(app).isPassword("wrong1"));
        // A login screen opened after the successful sign-in must prefill the email the first one
        // saved.
        LoginActivity again = Robolectric.setupActivity(LoginActivity.class);
        assertEquals(email, ((TextView) again.findViewById(R.id.emailEdit)).getText().toString());
    }

    /**
     * Validation stops at the first failure. An empty field and "angler@" both fail the email
     * check, and only a well-formed address moves the complaint on to the still-empty password.
     */
    @Test
    public void logInFormMistakes() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        assertEquals(app.getString(R.string.alert_invalid_email), alert(login, R.id.loginButton));
        type(login, R.id.emailEdit, "angler@");
        assertEquals(app.getString(R.string.alert_invalid_email), alert(login, R.id.loginButton));
        type(login, R.id.emailEdit, newEmail());
        assertEquals(app.getString(R.string.alert_invalid_password), alert(login, R.id.loginButton));
        // None of the three failed clicks started another activity.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void signUp() throws Exception {
        String email = newEmail();
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        type(login, R.id.emailEdit, email);
        // The email is typed only on the login screen, yet line-by-line checks below find it on
        // the server and in preferences, so the sign-up screen takes it over from login.
        SignUpActivity signUp = open(login, R.id.signUpButton, SignUpActivity.class);
        // The terms screen is only checked to open from its link; the returned activity is not
        // used further.
        open(signUp, R.id.termAndConditionsText, TermAndConditionsActivity.class);
        type(signUp, R.id.nameEdit, "Ann Angler");
        type(signUp, R.id.passwordEdit, "secret1");
        type(signUp, R.id.confirmPasswordEdit, "secret1");
        // Ticks the terms toggle, which the form requires before it submits.
        signUp.findViewById(R.id.termAndConditionsToggle).performClick();
        signUp.findViewById(R.id.signUpButton).performClick();
        next(signUp, MainActivity.class);
        // Each me() call makes its own request, so name and email are both read from the server
        // record.
        assertEquals("Ann Angler", me().getString("name"));
        assertEquals(email, me().getString("email"));
        assertEquals(email, new SharedPrefsHelper(app).getEmail());

        // After logging out, the same filled form is submitted again and the already registered
        // address gets the email-taken alert.
        ParseUser.logOut();
        assertEquals(app.getString(R.string.alert_email_already_taken), alert(signUp, R.id.signUpButton));
    }

    /**
     * Each click fills one more field, showing the order of checks: name, email format, password,
     * confirmation match, then the terms toggle. No attempt signs anyone in.
     */
    @Test
    public void signUpFormMistakes() {
        SignUpActivity signUp = Robolectric.setupActivity(SignUpActivity.class);
        assertEquals(app.getString(R.string.alert_invalid_name), alert(signUp, R.id.signUpButton));
        type(signUp, R.id.nameEdit, "Ann");
        assertEquals(app.getString(R.string.alert_invalid_email), alert(signUp, R.id.signUpButton));
        // An address without '@' fails just as the empty field did.
        type(signUp, R.id.emailEdit, "angler.example.com");
        assertEquals(app.getString(R.string.alert_invalid_email), alert(signUp, R.id.signUpButton));
        type(signUp, R.id.emailEdit, newEmail());
        assertEquals(app.getString(R.string.alert_invalid_password), alert(signUp, R.id.signUpButton));
        type(signUp, R.id.passwordEdit, "secret1");
        type(signUp, R.id.confirmPasswordEdit, "secret2");
        assertEquals(app.getString(R.string.alert_passwords_do_not_match), alert(signUp, R.id.signUpButton));
        type(signUp, R.id.confirmPasswordEdit, "secret1");
        assertEquals(app.getString(R.string.alert_login_terms_and_conditions_error), alert(signUp, R.id.signUpButton));
        assertNull(ParseUser.getCurrentUser());
    }

    @Test
    public void remindPassword() throws Exception {
        String email = newEmail();
        signUp(email, "secret1");
        ParseUser.logOut();
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        type(login, R.id.emailEdit, email);
        // The email was typed on the login screen, and the send button is clicked with no further
        // typing on the reminder screen.
        RemindPassActivity remind = open(login, R.id.forgotPasswordText, RemindPassActivity.class);
        remind.findViewById(R.id.sendButton).performClick();
        // This waits on the dialog type alone. Both its title and text are then checked before OK
        // closes it and the reminder screen finishes.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof OkDialog);
        assertEquals(app.getString(R.string.alert_remind_email_sent_title), dialogText(R.id.title));
        assertEquals(app.getString(R.string.alert_remind_email_sent_body), dialogText(R.id.text));
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
        assertTrue(remind.isFinishing());
        // The mails directory is polled until exactly one file name ends with the address plus
        // .json.
        waitFor(() -> MAILS.list((d, name) -> name.endsWith(email + ".json")).length == 1);
    }

    @Test
    public void remindPasswordForUnknownEmail() {
        // An address with no account gets the same invalid-email alert as a malformed one, and the
        // screen stays open.
        RemindPassActivity remind = Robolectric.setupActivity(RemindPassActivity.class);
        type(remind, R.id.emailEdit, newEmail());
        assertEquals(app.getString(R.string.alert_invalid_email), alert(remind, R.id.sendButton));
        assertFalse(remind.isFinishing());
    }

    @Test
    public void remindFormMistakes() {
        RemindPassActivity remind = Robolectric.setupActivity(RemindPassActivity.class);
        assertEquals(app.getString(R.string.alert_invalid_email), alert(remind, R.id.sendButton));
        // An address whose domain has no dot is refused just as the empty field is.
        type(remind, R.id.emailEdit, "angler@example");
        assertEquals(app.getString(R.string.alert_invalid_email), alert(remind, R.id.sendButton));
    }

    @Test
    public void signInWithFacebookAndTwitter() throws Exception {
        // Signs in once through the SDK, without any screen, to create a Facebook-linked user; the
        // task is polled until complete before its result is edited.
        Task<ParseUser> fb = ParseFacebookUtils.logInWithReadPermissionsInBackground(null, null, null);
        waitFor(fb::isCompleted);
        fb.getResult().remove("name"); // so the sign-in copies the name and e-mail from /me
        fb.getResult().remove("email");
        // Saved and then logged out, so the button below signs the same linked user back in with
        // name and email missing.
        fb.getResult().save();
        ParseUser.logOut();

        SignUpActivity signUp = open(Robolectric.setupActivity(LoginActivity.class), R.id.signUpButton, SignUpActivity.class);
        signUp.findViewById(R.id.signUpFacebookButton).performClick();
        next(signUp, MainActivity.class);
        User user = (User) ParseUser.getCurrentUser();
        // After the screen's sign-in, the current user must be both linked and holding a session
        // token.
        assertTrue(ParseFacebookUtils.isLinked(user) && user.getSessionToken() != null);
        assertEquals(ParseFacebookUtils.NAME, user.getName());
        assertEquals(ParseFacebookUtils.EMAIL, user.getEmail());

        ParseUser.logOut();
        // A one-element array lets the callback lambda store the user, since a lambda can only
        // capture effectively final locals.
        ParseUser[] twitter = {null};
        ParseTwitterUtils.logIn(app, (u, e) -> twitter[0] = u);
        waitFor(() -> twitter[0] != null);
        twitter[0].remove("name"); // so the sign-in asks Twitter's users/show for the name
        twitter[0].save();
        ParseUser.logOut();
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        login.findViewById(R.id.loginTwitterButton).performClick();
        next(login, MainActivity.class);
        assertTrue(ParseTwitterUtils.isLinked(ParseUser.getCurrentUser()));
        // The name may reach the server only after MainActivity starts, so the record is polled
        // until it holds the expected name. Any request failure is rethrown unchecked and ends the
        // wait.
        waitFor(() -> {
            try {
                return "Stand-in Angler".equals(me().optString("name"));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    public void changePassword() throws Exception {
        String email = newEmail();
        signUp(email, "secret1");
        ParseUser.logOut();
        // Signing in through the login screen stores the password locally, and the change screen
        // checks the current password against it; the next test seeds that value by hand instead.
        LoginActivity login = loginScreen(email, "secret1");
        login.findViewById(R.id.loginButton).performClick();
        next(login, MainActivity.class);

        ChangePassActivity change = Robolectric.setupActivity(ChangePassActivity.class);
        type(change, R.id.passwordEdit, "secret9");
        type(change, R.id.newPasswordEdit, "secret2");
        type(change, R.id.confirmPasswordEdit, "secret2");
        // A wrong current password, secret9, is rejected with invalid-password even though the new
        // pair matches.
        assertEquals(app.getString(R.string.alert_invalid_password), alert(change, R.id.sendButton));
        type(change, R.id.passwordEdit, "secret1");
        change.findViewById(R.id.sendButton).performClick();
        // The screen finishes only when the change succeeds, so isFinishing serves as the success
        // signal.
        waitFor(change::isFinishing);
        assertTrue(new SharedPrefsHelper(app).isPassword("secret2"));

        ParseUser.logOut();
        // A blocking SDK login with the new password shows the server changed too, not only the
        // local copy.
        assertEquals(email, ParseUser.logIn(email, "secret2").getUsername());
    }

    @Test
    public void changePassFormMistakes() {
        // Seeds the stored password that the current-password field is compared with; no server
        // account exists in this test.
        new SharedPrefsHelper(app).putPassword("secret1");
        ChangePassActivity change = Robolectric.setupActivity(ChangePassActivity.class);
        assertEquals(app.getString(R.string.alert_invalid_password), alert(change, R.id.sendButton));
        type(change, R.id.passwordEdit, "secret1");
        type(change, R.id.newPasswordEdit, "secret2");
        // A new password without confirmation gives invalid-new-password; a mismatch is only
        // reported once both are filled.
        assertEquals(app.getString(R.string.alert_invalid_new_password), alert(change, R.id.sendButton));
        type(change, R.id.confirmPasswordEdit, "secret3");
        assertEquals(app.getString(R.string.alert_passwords_do_not_match), alert(change, R.id.sendButton));
        assertFalse(change.isFinishing());
    }

    @Test
    public void storedEmailRoundTripsAndThePasswordCannotBeReadBack() {
        SharedPrefsHelper prefs = new SharedPrefsHelper(app);
        assertNull(prefs.getEmail());
        // A non-ASCII address checks that characters outside ASCII survive the store and reload.
        prefs.putEmail("Änn.angler@example.com");
        String password = "pa55 wörd with a long tail to pass the key length";
        prefs.putPassword(password);
        // A second helper instance reads from shared preferences, not from state held by the first
        // one.
        SharedPrefsHelper reread = new SharedPrefsHelper(app);
        assertEquals("Änn.angler@example.com", reread.getEmail());
        assertTrue(reread.isPassword(password));
        // The private static key is read by reflection so each stored value can be decrypted as
        // the helper would. The password must not appear in any value, either as stored or after
        // that decryption.
        String key = ReflectionHelpers.getStaticField(SharedPrefsHelper.class, "LOGIN_ENCRYPT");
        for (Object stored : app.getSharedPreferences(app.getPackageName(), 0).getAll().values()) {
            assertFalse(String.valueOf(stored).contains(password) || new EncryptionBase64().decrypt(key, String.valueOf(stored)).contains(password));
        }
        // Input that is not valid Base64 decrypts to an empty string instead of throwing.
        assertEquals("", new EncryptionBase64().decrypt("key", "%%% not base64"));
    }
}

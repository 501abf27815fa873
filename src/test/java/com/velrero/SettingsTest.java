/*
 * Drives the Settings tab of MainActivity under Robolectric against the server named in
 * parse_server_url. Each test signs up a fresh user, opens the tab through the bottom buttons,
 * clicks rows and picks from their dialogs, then checks row texts, started activities and what
 * reached the server. The settings field must be reloaded by tab after every tab switch, because
 * click, text and pick all work on the fragment it holds. Edits are checked on the server only
 * after switching to another tab, since the tab saves when it pauses.
 */
package com.velrero;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseFacebookUtils;
import com.parse.ParseTwitterUtils;
import com.parse.ParseUser;
import com.velrero.constants.Constants;
import com.velrero.helpers.SharedPrefsHelper;
import com.velrero.models.Settings;
import com.velrero.models.Tournament;
import com.velrero.parse.DataManager;
import com.velrero.ui.activities.MainActivity;
import com.velrero.ui.activities.PrivacyPolicyActivity;
import com.velrero.ui.activities.TermAndConditionsActivity;
import com.velrero.ui.activities.register.ChangePassActivity;
import com.velrero.ui.activities.register.LoginActivity;

import bolts.Task;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTestCase {

    /**
     * Built by openSettings or directly by a test; its shadow holds the queue of started
     * activities that nextStarted reads.
     */
    private MainActivity main;
    private Fragment settings;

    /** Starts the app as the launcher does and opens the Settings tab once the sync has shown the Log tab. */
    private void openSettings() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.content) != null);
        tab(R.id.settingsButton);
    }

    private void tab(int button) {
        main.findViewById(button).performClick();
        // Idling runs the fragment transaction the click queued, so the fragment read next is the
        // new tab's and not the old one.
        shadowOf(Looper.getMainLooper()).idle();
        settings = main.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private void click(int id) {
        settings.getView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return String.valueOf(((TextView) settings.getView().findViewById(id)).getText());
    }

    /** Clicks a row of the latest ChooserDialog or BleSearchDialog (a ListView content view). */
    private static void pick(int position) {
        // The dialog's content frame holds the list as its first child; the item click passes no
        // view and uses the position as the row id.
        ListView list = (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        list.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String nextStarted() {
        // Each call takes the next entry off the shadow's queue, so successive calls see
        // activities in the order they started; with none left it fails on a null intent.
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * The user's settings as the server has them (through REST: a query of the SDK would hand back
     * the local object with its unsaved edits), null before the first save arrives.
     */
    private JSONObject serverSettings() {
        try {
            // The where clause matches Settings rows whose user pointer is the current user; with
            // nobody signed in this line throws and the method returns null.
            String where = "{\"user\":{\"__type\":\"Pointer\",\"className\":\"_User\",\"objectId\":\"" + ParseUser.getCurrentUser().getObjectId() + "\"}}";
            URLConnection get = new URL(app.getString(R.string.parse_server_url) + "classes/Settings?where=" + URLEncoder.encode(where, "UTF-8")).openConnection();
            get.setRequestProperty("X-Parse-Application-Id", Constants.PARSE_DEV_APPLICATION_ID);
            get.setRequestProperty("X-Parse-Client-Key", Constants.PARSE_DEV_CLIENT_KEY);
            get.setRequestProperty("X-Parse-Session-Token", ParseUser.getCurrentUser().getSessionToken());
            // The \A delimiter makes Scanner return the whole body as one token, parsed as an
            // object holding a results array.
            JSONArray results = new JSONObject(new Scanner(get.getInputStream(), "UTF-8").useDelimiter("\\A").next()).getJSONArray("results");
            return results.length() == 0 ? null : results.getJSONObject(0);
        } catch (Exception e) {
            // Any failure, from network to JSON, reads as no settings, so waitFor callers keep
            // polling instead of failing at once.
            return null;
        }
    }

    /** Opens the tab and waits until the default settings made by the sync are on the server, so later saves are the tab's own. */
    private void openSettingsSaved() {
        openSettings();
        waitFor(() -> serverSettings() != null);
    }

    @Test
    public void settingsTabSavesEditsOnPauseOpensRowsAndLogsOut() throws Exception {
        signUp(newEmail(), "secret1");
        openSettingsSaved();
        // A new account shows email as its sole sign-in option and pounds as its weight unit.
        assertEquals("Test Angler", text(R.id.usernameText));
        assertEquals(app.getString(R.string.email), text(R.id.signInOptionsText));
        assertEquals(app.getString(R.string.units_pound), text(R.id.weightText));

        // Row 0 of the weight chooser is kilograms, row 1 of the tag chooser the numeric type and
        // row 2 of the live-well chooser a limit of 3, as the asserts below confirm; the GPS click
        // turns sharing off.
        click(R.id.weightItem);
        pick(0);
        click(R.id.shareGpsCheckBox);
        click(R.id.tagSetupItem);
        pick(1);
        click(R.id.liveWellLimitItem);
        pick(2);
        assertEquals(app.getString(R.string.units_kilogram), text(R.id.weightText));
        assertEquals(app.getString(R.string.cs_numeric), text(R.id.tagSetupText));
        assertEquals("3", text(R.id.liveWellLimitText));

        click(R.id.passwordItem);
        assertEquals(ChangePassActivity.class.getName(), nextStarted());
        click(R.id.termAndConditionsItem);
        assertEquals(TermAndConditionsActivity.class.getName(), nextStarted());
        click(R.id.privacyPolicyItem);
        assertEquals(PrivacyPolicyActivity.class.getName(), nextStarted());
        click(R.id.contactUsItem);
        // Contact us starts a chooser, and the mail intent itself rides in its EXTRA_INTENT.
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto", mail.getScheme());
        assertEquals(app.getString(R.string.cs_contact_us_email), mail.getData().getSchemeSpecificPart());

        // Leaving the tab pauses it and so saves; a live-well limit of 3 on the server marks the
        // save as arrived, after which the other fields are read once.
        tab(R.id.catchButton);
        waitFor(() -> serverSettings().optInt("liveWellLimit") == 3);
        JSONObject saved = serverSettings();
        assertEquals(Settings.UNIT_WEIGHT_KGS, saved.getInt("uomWeight"));
        assertFalse(saved.getBoolean("shareLocation"));
        assertEquals(Settings.LIVE_WELL_TAG_TYPE_NUMBER, saved.getInt("liveWellTagType"));

        // Returning reloads the settings field, since the logout button is in the new fragment's
        // view.
        tab(R.id.settingsButton);
        click(R.id.logoutButton);
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertNull(ParseUser.getCurrentUser());
    }

    @Test
    public void missingLocalSettingsShowAServerErrorThatSignsOut() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        signUp(newEmail(), "secret1");
        // Built by hand rather than through openSettings so the local settings can be removed
        // between the sync and the tab switch.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.content) != null);
        // Unpinning the settings the sync stored leaves the tab nothing to load, which is the case
        // under test.
        Settings.unpinAll(Collections.singletonList(DataManager.getInstance().getSettingsFromLocal()));
        tab(R.id.settingsButton);
        String error = app.getString(R.string.alert_server_error);
        assertEquals(error, dialogText(R.id.text));
        ShadowDialog.getLatestDialog().dismiss(); // closed with Back: a row shows the error again
        click(R.id.weightItem);
        assertEquals(error, dialogText(R.id.text));
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted());
        assertNull(ParseUser.getCurrentUser());
        tab(R.id.catchButton); // the tab pauses as the screen closes
    }

    /** Takes a stand-in account back from whichever user holds it (one user at most may), or from this one. */
    private static void free(String authType, String id, String token, String tokenKey) {
        Map<String, String> authData = new HashMap<>();
        authData.put("id", id);
        authData.put(tokenKey, token);
        // Logging in with this auth data finds the user it is linked to, or creates one, and makes
        // that user current.
        Task<ParseUser> holder = ParseUser.logInWithInBackground(authType, authData);
        waitFor(holder::isCompleted);
        Task<Void> unlinked = holder.getResult().unlinkFromInBackground(authType);
        waitFor(unlinked::isCompleted);
        assertNull(unlinked.getError());
    }

    @Test
    public void linkingFacebookAndTwitterAddsThemToSignInOptions() throws Exception {
        // Freed before sign-up, because free leaves its own holder as the current user.
        free("facebook", ParseFacebookUtils.ID, ParseFacebookUtils.TOKEN, "access_token");
        free("twitter", ParseTwitterUtils.ID, ParseTwitterUtils.TOKEN, "auth_token");
        signUp(newEmail(), "secret1");
        openSettings();
        // The chooser lists Facebook first and Twitter second; the row text names linked providers
        // before Email.
        click(R.id.signInOptionsItem);
        pick(0);
        waitFor(() -> text(R.id.signInOptionsText).equals("Facebook, Email"));
        click(R.id.signInOptionsItem);
        pick(1);
        waitFor(() -> text(R.id.signInOptionsText).equals("Facebook, Twitter, Email"));
        ParseUser user = ParseUser.getCurrentUser();
        // fetch reloads the user from the server, so the link check sees what was saved.
        user.fetch();
        assertTrue(user.isLinked("facebook") && user.isLinked("twitter"));
        // Leaves the stand-in accounts free for the next sign-in with them.
        free("facebook", ParseFacebookUtils.ID, ParseFacebookUtils.TOKEN, "access_token");
        free("twitter", ParseTwitterUtils.ID, ParseTwitterUtils.TOKEN, "auth_token");
    }

    @Test
    public void tagTypeAndLiveWellLimitAreLockedDuringAnActiveTournament() throws Exception {
        signUp(newEmail(), "secret1");
        // Pinned locally with a start of now and no end date, this tournament is what makes both
        // rows refuse changes.
        Tournament active = new Tournament();
        active.setUser(ParseUser.getCurrentUser());
        active.setStartDate(new Date());
        active.pin();
        openSettings();
        String locked = app.getString(R.string.cs_cant_change_during_active_tournament);
        click(R.id.tagSetupItem);
        assertEquals(locked, dialogText(R.id.text));
        ShadowDialog.getLatestDialog().dismiss();
        click(R.id.liveWellLimitItem);
        assertEquals(locked, dialogText(R.id.text));
    }

    /** The BLE rows, shown only with Bluetooth LE: auto-log (saved on pause), auto-disable time and the scale search. */
    @Test
    public void bleRowsPickOnlyAScaleAndSaveAutoLog() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        signUp(newEmail(), "secret1");
        openSettingsSaved();

        // Opening the device row starts the LE scan, registering the callbacks used below, and
        // shows the search dialog.
        click(R.id.bleDeviceItem);
        BluetoothDevice scale = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(scale).setName("Scale 1");
        BluetoothDevice other = adapter.getRemoteDevice("00:11:22:33:44:66");
        byte[] scaleRecord = {0x02, 0x01, 0x06, 0x03, 0x02, (byte) 0xE0, (byte) 0xFE, 0x05};
        byte[] otherRecord = {0x02, 0x01, 0x06, 0x03, 0x02, (byte) 0x0F, (byte) 0x18, 0x05};
        // Every registered callback gets the non-scale device first and the scale second; only the
        // scale may be listed.
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
            callback.onLeScan(other, -60, otherRecord);
            callback.onLeScan(scale, -50, scaleRecord);
        }
        shadowOf(Looper.getMainLooper()).idle();
        ListView found = (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(1, found.getAdapter().getCount());
        assertEquals("Scale 1", found.getAdapter().getItem(0));
        pick(0);
        assertEquals("Scale 1", text(R.id.bleDeviceText));
        assertEquals("00:11:22:33:44:55", new SharedPrefsHelper(app).getLastBleDeviceAddress());

        CheckBox autoLog = settings.getView().findViewById(R.id.automaticCheckBox);
        // Auto-log starts checked; the click turns it off, a change that reaches the server only
        // on pause.
        assertTrue(autoLog.isChecked());
        autoLog.performClick();
        click(R.id.autoDisableItem);
        // Row 2 of the auto-disable chooser is 30 minutes' value, written to preferences at once,
        // unlike auto-log.
        pick(2);
        assertEquals("30", text(R.id.autoDisableText));
        assertEquals(30, new SharedPrefsHelper(app).getAutoBleDisableTime());

        tab(R.id.catchButton);
        waitFor(() -> !serverSettings().optBoolean("autoLog"));
    }
}

/*
 * Drives MainActivity end to end against a Parse server reached over the network. Each test signs
 * up a fresh user and starts the activity, then checks one of these: settings sync, permission and
 * Bluetooth prompts, tab switching, the back-button confirmation, or the first pinning of catches
 * and tournaments. startMain returns only once the log tab's fragment is in the content container,
 * so assertions after it see a finished startup. serverSettings counts rows on the server rather
 * than on the phone, which tells an upload apart from a local-only copy.
 */
package com.velrero;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.velrero.constants.Constants;
import com.velrero.models.Catch;
import com.velrero.models.Settings;
import com.velrero.models.Tournament;
import com.velrero.models.User;
import com.velrero.parse.DataManager;
import com.velrero.ui.activities.MainActivity;
import com.velrero.ui.fragments.LogFragment;
import com.velrero.ui.fragments.SettingsFragment;
import com.velrero.ui.fragments.SummaryFragment;
import com.velrero.ui.fragments.TournamentFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends AppTestCase {

    /**
     * Blocks until the content container holds a LogFragment, the tab a signed-in start ends on. A
     * test that expects a different end state builds the activity itself instead.
     */
    static MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> shown(main) instanceof LogFragment);
        return main;
    }

    /**
     * R.id.content is the container the tabs swap fragments into; this returns null before any
     * fragment is attached.
     */
    static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /**
     * There is no fromLocalDatastore here, so the count comes from the server and shows whether
     * the app uploaded settings, and whether it uploaded them twice.
     */
    private static int serverSettings(User user) throws Exception {
        return ParseQuery.getQuery(Settings.class).whereEqualTo("user", user).count();
    }

    @Test
    public void signedInSyncsDefaultSettingsShowsLogTabAndPromptsForScaleOnce() throws Exception {
        // Declaring Bluetooth LE support makes the first start ask to pair a scale. Without it the
        // app says LE is unsupported, as backAsksBeforeClosingOnlyWhileAutoLogIsOn checks.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        User user = signUp(newEmail(), "secret1");
        MainActivity main = startMain();

        assertEquals(app.getString(R.string.alert_pair_device_to_start_communicate), dialogText(R.id.text));
        // The log tab is current, and the current tab's button is disabled, as
        // tabsSwapFragmentsAndTitles checks for every tab.
        assertFalse(main.findViewById(R.id.catchButton).isEnabled());
        Settings settings = DataManager.getInstance().getSettingsFromLocal();
        assertEquals(Settings.UNIT_WEIGHT_LBS, settings.getUomWeight());
        assertEquals(Settings.UNIT_LENGTH_IN, settings.getUomLength());
        assertEquals(Settings.UNIT_TEMPERATURE_F, settings.getUomTemperature());
        assertTrue(settings.isShareLocation() && settings.isAutoLog());
        // The upload runs in the background, so this polls. A query error counts as not yet, and
        // exactly one row rules out a duplicate upload.
        waitFor(() -> { try { return serverSettings(user) == 1; } catch (Exception e) { return false; } });

        // A second start reuses the server's settings and does not prompt again.
        ShadowDialog.getLatestDialog().dismiss();
        startMain();
        assertNull(dialogText(R.id.text));
        // Still one row: the second start read the existing settings instead of uploading another
        // default set.
        assertEquals(1, serverSettings(user));
    }

    /** The server refuses the settings query (a revoked session): the defaults stay on the phone and do not replace the user's own. */
    @Test
    public void settingsTheServerFailedToSendAreNotReplacedByDefaults() throws Exception {
        String email = newEmail();
        User user = signUp(email, "secret1");
        Settings own = new Settings();
        own.initForDefault();
        own.setUomWeight(Settings.UNIT_WEIGHT_KGS);
        own.setUser(user);
        own.save();
        // Posting the user's session token to the server's logout endpoint invalidates it on the
        // server while the app still holds it. As a result, the app's next settings query is
        // refused.
        HttpURLConnection logout = (HttpURLConnection) new URL(app.getString(R.string.parse_server_url) + "logout").openConnection();
        logout.setRequestMethod("POST");
        logout.setRequestProperty("X-Parse-Application-Id", Constants.PARSE_DEV_APPLICATION_ID);
        logout.setRequestProperty("X-Parse-Client-Key", Constants.PARSE_DEV_CLIENT_KEY);
        logout.setRequestProperty("X-Parse-Session-Token", user.getSessionToken());
        assertEquals(200, logout.getResponseCode());

        // After the refused query the locally created defaults stay in place, in pounds rather
        // than the saved kilograms.
        startMain();
        assertEquals(Settings.UNIT_WEIGHT_LBS, DataManager.getInstance().getSettingsFromLocal().getUomWeight());
        // Logging in again gives a valid session. The next start fetches the user's kilograms and
        // replaces the local defaults. The server still holds one row, so the defaults were never
        // uploaded over the user's own settings.
        ParseUser.logIn(email, "secret1");
        startMain();
        assertEquals(Settings.UNIT_WEIGHT_KGS, DataManager.getInstance().getSettingsFromLocal().getUomWeight());
        assertEquals(1, serverSettings(user));
    }

    @Test
    public void deniedLocationIsAskedForOnceAndTheLogTabStillLoads() throws Exception {
        signUp(newEmail(), "secret1");
        // Both location permissions are denied up front, so the activity requests them at start,
        // with fine location first in its request.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions[0]);
        controller.pause().resume(); // the user denied both in the system prompt
        // The log tab still appears even though no location can be read.
        waitFor(() -> shown(controller.get()) instanceof LogFragment);
    }

    @Test
    public void tabsSwapFragmentsAndTitles() throws Exception {
        signUp(newEmail(), "secret1");
        MainActivity main = startMain();
        TextView title = main.findViewById(R.id.titleText);
        // The three arrays are parallel: clicking buttons[i] must show fragments[i] under
        // titles[i]. The catch button comes last, so the loop ends back on the log tab.
        int[] buttons = {R.id.summaryButton, R.id.tournamentButton, R.id.settingsButton, R.id.catchButton};
        Class<?>[] fragments = {SummaryFragment.class, TournamentFragment.class, SettingsFragment.class, LogFragment.class};
        int[] titles = {R.string.summary, R.string.cs_tournament, R.string.settings, R.string.my_catch_log};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            Class<?> expected = fragments[i];
            // Copied to a local because a lambda can capture only effectively final variables, and
            // fragments[i] depends on the changing i.
            waitFor(() -> expected.isInstance(shown(main)));
            assertEquals(app.getString(titles[i]), title.getText().toString());
            // Only the clicked tab's button is disabled; every other button is enabled.
            for (int b : buttons) assertEquals(b != buttons[i], main.findViewById(b).isEnabled());
        }
    }

    @Test
    public void backAsksBeforeClosingOnlyWhileAutoLogIsOn() throws Exception {
        signUp(newEmail(), "secret1");
        MainActivity main = startMain();
        // Without Bluetooth LE the first start says so instead of asking to pair.
        assertEquals(app.getString(R.string.alert_ble_is_not_supported), dialogText(R.id.text));

        // The default settings have auto-log on, so back asks for confirmation first.
        main.onBackPressed();
        assertEquals(app.getString(R.string.alert_ou_want_to_close_app), dialogText(R.id.text));
        // Cancel keeps the activity open; OK on the next back press finishes it.
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonCancel).performClick();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
        assertTrue(main.isFinishing());

        // Turning auto-log off in the local settings before the next start makes back close the
        // app at once.
        Settings settings = DataManager.getInstance().getSettingsFromLocal();
        settings.setAutoLog(false);
        settings.saveEventually();
        MainActivity again = startMain();
        // Clears the Bluetooth-unsupported dialog the restart showed, so the null check below sees
        // only what back produced.
        ShadowDialog.reset();
        again.onBackPressed();
        assertTrue(again.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void syncPinsAllCatchesPastTheThousandRowPageAndTheLastTournament() throws Exception {
        User user = signUp(newEmail(), "secret1");
        long t = System.currentTimeMillis();
        List<Catch> catches = new ArrayList<>();
        // Creates 1001 catches, one more than a 1000-row page, a minute apart so each has its own
        // catchDate. The newest is at t and the oldest 1000 minutes earlier.
        for (int i = 0; i < 1001; i++) {
            Catch c = new Catch();
            c.initEmpty();
            c.setCatchDate(new java.util.Date(t - i * 60000L));
            c.setUser(user);
            catches.add(c);
        }
        ParseObject.saveAll(catches);
        Tournament tournament = new Tournament();
        tournament.setStartDate(new java.util.Date(t));
        tournament.setUser(user);
        tournament.save();
        startMain();
        // All 1001 are in the local datastore, so the sync read past the first page.
        assertEquals(1001, ParseQuery.getQuery(Catch.class).fromLocalDatastore().whereEqualTo("user", user).count());
        // The tournament started at t is the one DataManager reports as the last.
        assertEquals(tournament.getObjectId(), DataManager.getInstance().tournament_getLastTournament().getObjectId());
    }
}

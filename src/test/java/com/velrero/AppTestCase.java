/*
 * Base for Robolectric tests that boot the app's CSApplication with a paused main looper, so
 * posted work and SDK callbacks run only when a test idles the looper. Before each test it grants
 * permissions and clears process-wide singletons. After each test it logs out and tears down
 * Parse, so the next test can initialize the SDK again. Subclasses pump the looper with waitFor
 * until asynchronous results arrive, switch connectivity with setOnline, and drive and inspect the
 * app with the sign-up and dialog helpers.
 */
package com.velrero;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.os.Looper;
import android.widget.TextView;

import android.support.v4.content.LocalBroadcastManager;

import com.parse.ParseException;
import com.parse.ParseTestHelper;
import com.parse.ParseUser;
import com.squareup.picasso.Picasso;
import com.velrero.ble.BleConnector;
import com.velrero.models.User;
import com.velrero.parse.DataManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.UUID;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the local Parse server, with the permissions a user
 * grants at install.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTestCase {

    protected CSApplication app;

    @Before
    public void grantPermissions() {
        app = (CSApplication) RuntimeEnvironment.getApplication();
        // Only these permissions are granted, so any other permission stays denied under test.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WAKE_LOCK, Manifest.permission.BLUETOOTH);
    }

    /** Singletons outlive a test: the app's state goes, and so do the receivers of earlier tests' activities. */
    @Before
    public void resetSingletons() {
        // Each field that DataManager holds between calls is put back to its empty value; a field
        // added there and left out here carries over into the next test.
        DataManager dm = DataManager.getInstance();
        dm.clearSummaryData();
        dm.largestCatch = null;
        dm.mObjectListProcessedCatch.clear();
        dm.isBleConnected = false;
        dm.lockAutoCatchRecord = false;
        dm.draftWeight = 0;
        dm.mAlertTournamMessage = null;
        // Private fields are cleared by reflection. Nulling the static singletons makes
        // LocalBroadcastManager and Picasso create new instances bound to this test's application
        // on next use.
        ReflectionHelpers.setField(dm, "mQuickLocation", null);
        ReflectionHelpers.setStaticField(BleConnector.class, "sInstance", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(Picasso.class, "singleton", null);
    }

    @After
    public void resetParse() {
        // Logout comes before destroy, while the SDK is still initialized and can clear the
        // current user.
        ParseUser.logOut();
        ParseTestHelper.destroy();
    }

    /** Runs the main looper until the condition holds, as callbacks arrive from the SDK. */
    protected static void waitFor(BooleanSupplier condition) {
        // Gives up after 20 seconds of wall-clock time. Each round idles the paused main looper so
        // queued callbacks run, then sleeps 10 ms to let background threads progress.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Offline, or back on mobile data (on Wi-Fi, Picasso 2.5.2 grows its pool past its maximum on this JVM). */
    protected void setOnline(boolean online) {
        // Replaces the shadow's active network with a mobile one that is connected or
        // disconnected. It then broadcasts the connectivity change and idles the looper, so
        // receivers see it before the call returns.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                online ? DetailedState.CONNECTED : DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, online));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String newEmail() {
        // A random 8-character suffix keeps each sign-up unique on the shared server across runs.
        return "angler-" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
    }

    /** Signs a new user up on the server, as the sign-up screen does. */
    protected static User signUp(String email, String password) throws ParseException {
        // The address serves as both username and email; signUp blocks until the server answers
        // and throws ParseException on failure.
        User user = new User();
        user.setName("Test Angler");
        user.setUsername(email);
        user.setEmail(email);
        user.setPassword(password);
        user.signUp();
        return user;
    }

    protected static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when no dialog was shown or the latest one is closed; otherwise the id must
        // name a TextView inside that dialog.
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(((TextView) dialog.findViewById(id)).getText());
    }

}

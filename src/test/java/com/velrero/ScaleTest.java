/*
 * Exercises the scale link and automatic catch recording under Robolectric's simulated Bluetooth.
 * Before each test, phone() sets up an LE-enabled adapter, the scale's BluetoothDevice and a fresh
 * GPS fix, and registers a receiver that logs every weight and temperature broadcast into heard.
 * Once the app or a test has opened a GATT connection, scaleAnswers completes it and offers the
 * notify characteristic. frame then feeds raw bytes through the connection's callback, so it must
 * follow scaleAnswers. Weights are little-endian hundredths in bytes 1 and 2 of a 0x0a frame;
 * temperatures come from a 0x0b frame or from byte 6 of a longer weight frame.
 */
package com.velrero;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.velrero.ble.BleConnector;
import com.velrero.helpers.LocalBroadcastHelper;
import com.velrero.helpers.SharedPrefsHelper;
import com.velrero.models.Catch;
import com.velrero.models.Settings;
import com.velrero.models.Tournament;
import com.velrero.parse.DataManager;
import com.velrero.ui.activities.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The scale link (BleConnector / BleDevice) and auto-record. */
public class ScaleTest extends AppTestCase {

    /**
     * Used both to build the simulated device and as the remembered address the app reconnects to.
     */
    private static final String SCALE = "C4:BE:84:00:00:01";
    /**
     * This is the same singleton the app uses, so its isBleConnected and draftWeight show what the
     * connector did.
     */
    private final DataManager dm = DataManager.getInstance();
    /**
     * Holds each broadcast as "weight N" or "temperature N", in arrival order; -1 appears only if
     * the extra was missing.
     */
    private final List<String> heard = new ArrayList<>();
    private BluetoothDevice scale;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic characteristic;

    private final BroadcastReceiver listener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The two registered actions are told apart by suffix: anything not ending in
            // WEIGHT_RECEIVED is logged as a temperature.
            heard.add(intent.getAction().endsWith("WEIGHT_RECEIVED")
                    ? "weight " + intent.getDoubleExtra(BleConnector.EXTRA_WEIGHT, -1)
                    : "temperature " + intent.getDoubleExtra(BleConnector.EXTRA_TEMPERATURE, -1));
        }
    };

    /** A phone with Bluetooth LE on and a GPS fix. */
    @Before
    public void phone() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        scale = adapter.getRemoteDevice(SCALE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(45.5);
        here.setLongitude(-73.5);
        // Stamped ten minutes (600000 ms) ahead, so the fix still counts as fresh however long a
        // test runs.
        here.setTime(System.currentTimeMillis() + 600000); // QuickLocation reuses a fix under 60 s old (wall clock)
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // Registered for both actions before any test connects, so no early frame goes unheard.
        LocalBroadcastHelper.registerReceiver(app, listener, BleConnector.ACTION_WEIGHT_RECEIVED, BleConnector.ACTION_TEMPERATURE_RECEIVED);
    }

    @After
    public void dropLink() throws Exception {
        // The connector is a singleton, so destroying it keeps one test's connection, wake lock or
        // pending timer from reaching the next test.
        BleConnector.getInstance().destroy();
        LocalBroadcastHelper.unregisterReceiver(app, listener);
    }

    private static void idle() {
        // Runs the main-looper tasks due within the next 100 ms of simulated time. That is enough
        // for posted callbacks but far short of the 20 s auto-record wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The scale answers the connection the app opened, and offers its weight service. */
    private void scaleAnswers() {
        List<BluetoothGatt> gatts = shadowOf(scale).getBluetoothGatts();
        // Takes the last GATT opened to the scale: each reconnect adds one, so earlier entries are
        // old connections.
        gatt = gatts.get(gatts.size() - 1);
        BluetoothGattService service = new BluetoothGattService(UUID.fromString("0000fee0-0000-1000-8000-00805f9b34fb"),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic = new BluetoothGattCharacteristic(UUID.fromString("0000fee1-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        characteristic.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0));
        service.addCharacteristic(characteristic);
        shadowOf(gatt).addDiscoverableService(service);
        // The connected state change is delivered to the app's callback; idle lets the work it
        // posts run before the test checks the result.
        shadowOf(scale).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        idle();
    }

    /** One notification frame from the scale, byte by byte. */
    private void frame(int... bytes) {
        byte[] value = new byte[bytes.length];
        // Values above 0x7f, such as 0x96 or 0xf4, become negative Java bytes, but the cast keeps
        // their bit pattern.
        for (int i = 0; i < bytes.length; i++) value[i] = (byte) bytes[i];
        characteristic.setValue(value);
        // Calls the app's own GATT callback directly, in place of a notification from the scale.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
        idle();
    }

    private static List<Catch> catches(ParseUser user) {
        try {
            // Reads the phone's local datastore only, oldest catch first, so list indexes follow
            // the order in which frames were sent.
            return ParseQuery.getQuery(Catch.class).whereEqualTo("user", user).orderByAscending("catchDate").fromLocalDatastore().find();
        } catch (ParseException e) {
            // Wrapped in an unchecked exception so the method can be called inside waitFor
            // lambdas.
            throw new RuntimeException(e);
        }
    }

    private static ParseUser signedInWithAutoLog() throws Exception {
        ParseUser user = signUp(newEmail(), "secret1");
        Settings settings = new Settings();
        settings.initForDefault();
        settings.setUser(user);
        settings.setLiveWellLimit(2);
        settings.setLiveWellTagType(Settings.LIVE_WELL_TAG_TYPE_COLOR);
        // pin keeps these settings on the phone only, with no server round trip.
        settings.pin();
        return user;
    }

    @Test
    public void rememberedScaleConnectsAndAnAutoRecordedCatchAlerts() throws Exception {
        ParseUser user = signedInWithAutoLog();
        Tournament tournament = new Tournament();
        tournament.setUser(user);
        tournament.setStartDate(new Date());
        tournament.pin();
        // A remembered address makes the activity connect on launch, so the test itself never
        // calls connect.
        new SharedPrefsHelper(app).putLastBleDeviceAddress(SCALE);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.content) != null);
        controller.pause().resume(); // binds again: the launch bind can miss the settings while the sync re-pins them
        ImageView status = main.findViewById(R.id.stateImage);
        // Until the scale answers, the status icon is the off drawable.
        assertEquals(R.drawable.ble_off, shadowOf(status.getDrawable()).getCreatedFromResId());

        scaleAnswers();
        assertTrue(dm.isBleConnected);
        assertEquals(R.drawable.ble_on, shadowOf(status.getDrawable()).getCreatedFromResId());
        // Weight 0x012c = 300 hundredths = 3.0, then a temperature frame of 0x12 = 18. The pair
        // becomes one recorded catch.
        frame(0x0a, 0x2c, 0x01, 0, 0);
        frame(0x0b, 0x12, 0, 0, 0);
        waitFor(() -> "Keep and tag".equals(dialogText(R.id.text)));
        assertEquals("Cull action required", dialogText(R.id.title));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // While the activity is in the foreground the alert is a dialog, so notification 100 has
        // not been posted.
        assertNull(shadowOf(notifications).getNotification(100));
        Catch recorded = catches(user).get(0);
        assertEquals(3.0, recorded.getWeight(), 0);
        assertEquals(18.0, recorded.getAirTemp(), 0);
        assertEquals(45.5, recorded.getLocation().getLatitude(), 0);
        // assertSame holds because the local datastore returns the very tournament object pinned
        // above.
        assertSame(tournament, recorded.getTournamentRef());
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
        idle();
        // OK on the cull dialog switches to the tournament tab.
        assertEquals("Tournament", ((TextView) main.findViewById(R.id.titleText)).getText().toString());

        main.findViewById(R.id.catchButton).performClick();
        controller.pause();
        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        // Pausing the activity and marking the app's process as cached makes the app see itself as
        // in the background.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(background));
        // A long frame: weight 0x0096 = 150 hundredths = 1.5 and temperature 0x11 = 17 at offset
        // 6. Because the app is in the background, the alert arrives as notification 100 instead
        // of a dialog.
        frame(0x0a, 0x96, 0, 0, 0, 0, 0x11, 0);
        waitFor(() -> shadowOf(notifications).getNotification(100) != null);
        Notification alert = shadowOf(notifications).getNotification(100);
        assertEquals("Keep and tag", shadowOf(alert).getContentText().toString());
        // Delivering the notification's saved intent to the running activity and resuming it lands
        // on the tournament tab. That tab's button is disabled as the current tab, and both
        // catches are counted.
        controller.newIntent(shadowOf(alert.contentIntent).getSavedIntent()).resume();
        idle();
        assertEquals("Tournament", ((TextView) main.findViewById(R.id.titleText)).getText().toString());
        assertFalse(main.findViewById(R.id.tournamentButton).isEnabled());
        assertEquals(2, tournament.getTotalCatches());
    }

    @Test
    public void framesAreReadAsTheScaleSendsThem() {
        BleConnector connector = BleConnector.getInstance();
        // Created and connected by hand, with no activity and no signed-in settings, so only frame
        // parsing and the link itself are tested.
        connector.create();
        connector.connect(scale);
        scaleAnswers();
        assertTrue(dm.isBleConnected);
        // Connecting stores the address for the next launch.
        assertEquals(SCALE, new SharedPrefsHelper(app).getLastBleDeviceAddress());

        frame(0x0a, 0x1c, 0x1b, 0, 0);             // 0x1b1c hundredths, little-endian
        frame(0x0a, 0x10, 0x27, 0, 0, 0, 0x19, 0); // longer frame: temperature at offset 6
        frame(0x0a, 0x10, 0x27, 0, 0, 0, 0x19);    // 7 bytes: no room for a temperature
        frame(0x0b, 0x1e, 0x01, 0, 0);             // temperature frame, not scaled
        frame(0x0a, 0, 0, 0, 0);                   // zero weight: not reported
        frame(0x0a, 0x1c, 0x1b, 0);                // too short
        frame(0x0c, 0x1c, 0x1b, 0, 0);             // unknown command
        // Trace: 0x1b1c = 6940 gives 69.4; 0x2710 = 10000 gives 100.0, then 0x19 = 25 gives 25.0.
        // The 7-byte frame yields 100.0 only, and 0x011e = 286 stays 286.0. The zero, short and
        // 0x0c frames broadcast nothing, leaving five entries.
        assertEquals(Arrays.asList("weight 69.4", "weight 100.0", "temperature 25.0", "weight 100.0", "temperature 286.0"), heard);

        // A disconnect reported through the callback clears the connected flag.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        idle();
        assertFalse(dm.isBleConnected);
        assertEquals(1, shadowOf(scale).getBluetoothGatts().size()); // no auto-log: no reconnect
    }

    /** Bluetooth on and bond events bind again; log-out and the app's end destroy the connector. */
    @Test
    public void bindHoldsOneWakeLockAndDestroyReleasesItAndDropsThePendingWeight() throws Exception {
        signedInWithAutoLog();
        BleConnector connector = BleConnector.getInstance();
        connector.bind();
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        // A second bind must not take a second wake lock; the latest lock is still the same
        // object.
        connector.bind();
        assertSame(lock, ShadowPowerManager.getLatestWakeLock());
        connector.connect(scale);
        scaleAnswers();
        // 3.0 becomes the pending draft weight, waiting for a temperature.
        frame(0x0a, 0x2c, 0x01, 0, 0);

        connector.destroy();
        assertFalse(lock.isHeld());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        // 21 s runs past the 20 s wait with a second to spare.
        assertEquals(3.0, dm.draftWeight, 0); // the timeout is gone: no catch is saved for it
    }

    @Test
    public void eachNotificationOpensWithItsOwnId() {
        com.velrero.parse.NotificationManager.showNotification(app, "first", 1);
        // Two ids are posted back to back; the second's content intent must carry 2, not the
        // first's 1. The 0 passed to getIntExtra is returned only if the extra is absent.
        com.velrero.parse.NotificationManager.showNotification(app, "second", 2);
        Notification second = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2);
        assertEquals(2, shadowOf(second.contentIntent).getSavedIntent().getIntExtra(com.velrero.parse.NotificationManager.KEY_ID, 0));
    }

    @Test
    public void autoRecordPairsWeightWithTemperatureOrSavesTheWeightAloneAfter20s() throws Exception {
        ParseUser user = signedInWithAutoLog();
        BleConnector connector = BleConnector.getInstance();
        connector.create();
        connector.connect(scale);
        scaleAnswers();

        // 3.0 then 18 are paired and saved; the 21 s idle runs out any leftover timer before
        // polling for the save.
        frame(0x0a, 0x2c, 0x01, 0, 0);
        frame(0x0b, 0x12, 0, 0, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        waitFor(() -> catches(user).size() == 1);

        // From here on location is denied, so the next catch is saved without one.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        frame(0x0a, 0x90, 0x01, 0, 0); // 4.0, then a newer reading 5 s later starts the wait again
        // Weight 0x0190 = 400 gives 4.0; 5 s later, 0x01f4 = 500 gives 5.0, which replaces it as
        // the draft.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        frame(0x0a, 0xf4, 0x01, 0, 0);
        // 19.8 s after the 5.0 reading, which is 24.8 s after the 4.0, nothing is saved yet, so
        // the newer reading restarted the 20 s wait. 200 ms more reaches 20 s: the draft clears to
        // 0 and 5.0 is saved alone with air temperature 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(19800));
        assertEquals(5.0, dm.draftWeight, 0);
        assertEquals(1, catches(user).size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(0, dm.draftWeight, 0);
        // The save completes asynchronously, so this polls.
        waitFor(() -> catches(user).size() == 2);
        List<Catch> saved = catches(user);
        assertEquals(3.0, saved.get(0).getWeight(), 0);
        assertEquals(18.0, saved.get(0).getAirTemp(), 0);
        assertEquals(5.0, saved.get(1).getWeight(), 0);
        assertEquals(0.0, saved.get(1).getAirTemp(), 0);
        assertEquals(45.5, saved.get(0).getLocation().getLatitude(), 0);
        assertNull(saved.get(1).getLocation()); // no location permission: saved without one
        // The catch saved when the wait ran out is flagged as an auto-record catch.
        assertTrue(saved.get(1).isAutoRecordCatch());

        frame(0x0b, 0x12, 0, 0, 0); // a late temperature saves nothing more
        // With auto-log on in the pinned settings, this disconnect leads to a new connection
        // attempt, adding a second GATT.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        idle();
        assertEquals(2, catches(user).size());
        assertEquals(2, shadowOf(scale).getBluetoothGatts().size()); // auto-log on: reconnects
    }
}

/*
 * Tests the catch form, MyCatchActivity, and the screens it opens, against the Parse server. Most
 * tests sign up a user and run the sync task so local unit settings exist, then build the form
 * from an intent. The form is driven by typing, clicking and idling the main looper so posted work
 * runs. A child screen started for a result is built from the recorded intent with started, and
 * only then is its result passed back by hand with returnResult. Checks cover base units stored on
 * the server, values shown in the user's units, offline pinning, scale broadcasts, sharing
 * intents, photo picking and full-size display, and location choice and errors.
 */
package com.velrero;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseQuery;
import com.velrero.helpers.LocalBroadcastHelper;
import com.velrero.helpers.QuickLocation;
import com.velrero.models.Catch;
import com.velrero.models.Tournament;
import com.velrero.models.User;
import com.velrero.parse.tasks.SyncMainTask;
import com.velrero.ui.activities.AddLocationActivity;
import com.velrero.ui.activities.MyCatchActivity;
import com.velrero.ui.activities.PhotoFullscreenActivity;
import com.velrero.ui.activities.choosers.ListChooserActivity;
import com.velrero.utility.UnitsUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Date;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CatchTest extends AppTestCase {

    /** A signed-in user whose local settings the main screen's sync made (lbs, inches, Fahrenheit). */
    private User signedIn() throws Exception {
        User user = signUp(newEmail(), "secret1");
        sync();
        return user;
    }

    private void sync() {
        // Runs the sync task with no second argument and polls its status until it finishes, so
        // the settings it writes exist before a screen opens.
        SyncMainTask sync = new SyncMainTask(app, null);
        sync.execute();
        waitFor(() -> sync.getStatus() == AsyncTask.Status.FINISHED);
    }

    private static MyCatchActivity openCatch(String id) {
        // Opens an existing catch by id; the offline test passes a local id here, so the extra
        // accepts either kind.
        return start(MyCatchActivity.class, new Intent(RuntimeEnvironment.getApplication(), MyCatchActivity.class).putExtra("objectId", id));
    }

    private static MyCatchActivity newCatch() {
        // Without an objectId extra the form starts a new catch.
        return start(MyCatchActivity.class, new Intent(RuntimeEnvironment.getApplication(), MyCatchActivity.class));
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume, so it is in front when the
        // test drives it.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling the main looper runs whatever the click posted, such as showing a dialog.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        // String.valueOf turns a null text into "null" rather than throwing.
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }

    private static void clickDialog(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        idle();
    }

    /** Whether the dialog in front shows this message. */
    private boolean shows(int message) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A missing or dismissed dialog counts as not showing the message, so shows can be polled
        // before any dialog appears.
        TextView text = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.text);
        return text != null && app.getString(message).equals(String.valueOf(text.getText()));
    }

    /** Picks an item of the latest ChooserDialog. */
    private static void choose(int position) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((ListView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(null, position, position);
        idle();
    }

    /** Runs the activity the given one started for a result and hands its result back. */
    private static <T extends Activity> T started(Activity caller, Class<T> type) {
        // Only peeks at the started intent and leaves it queued; returnResult consumes it, so
        // started must come before returnResult for the same start.
        return start(type, shadowOf(caller).peekNextStartedActivity());
    }

    private static void returnResult(Activity caller, Activity called) {
        // The request intent lets receiveResult match the caller's pending request; the code and
        // data come from the called activity.
        Intent request = shadowOf(caller).getNextStartedActivityForResult().intent;
        shadowOf(caller).receiveResult(request, shadowOf(called).getResultCode(), shadowOf(called).getResultIntent());
        idle();
    }

    /** Taps the photo tile, letting the app write pictures as a user would. */
    private void tapPhoto(Activity activity) {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(activity, R.id.addPhotoLayout);
    }

    private static byte[] writeJpeg(File file) throws IOException {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A blank 64x48 RGB image is encoded as JPEG in memory. The bytes are returned even when
        // no file is given, because the sharing test uploads them directly.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        if (file != null) {
            // Parent folders are created first, since the media store path may point into a
            // directory that does not exist yet.
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), jpeg.toByteArray());
        }
        return jpeg.toByteArray();
    }

    /** Lets a device app handle the intent; returns the request the photo chooser's button made with it. */
    private Intent appFor(Intent intent, Activity activity, int button) {
        // A handler activity is registered for this exact intent so the package manager can
        // resolve it; the chooser button then starts the intent for a result.
        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new ActivityInfo();
        handler.activityInfo.packageName = "com.example.photos";
        handler.activityInfo.name = "com.example.photos.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, handler);
        tapPhoto(activity);
        clickDialog(button);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Only the action is compared, so the app may add extras or flags to the request.
        assertEquals(intent.getAction(), request.getAction());
        return request;
    }

    /** Picks a real JPEG from the gallery (the media store) through the photo tile's chooser. */
    private String pickGalleryPhoto(Activity activity) throws Exception {
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DISPLAY_NAME, "fish.jpg");
        row.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // Inserting a row yields a content URI whose DATA column names the file behind it. A real
        // JPEG is written to that file so loading it succeeds.
        Uri picked = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        Cursor cursor = app.getContentResolver().query(picked, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        cursor.moveToFirst();
        File jpeg = new File(cursor.getString(0));
        cursor.close();
        writeJpeg(jpeg);
        Intent request = appFor(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), activity, R.id.bt_gallery);
        // The picked content URI is delivered as the gallery's result.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(picked));
        idle();
        // The file path is returned so tests can compare it with the stored local URL or the
        // full-size photo URL.
        return jpeg.getAbsolutePath();
    }

    @Test
    public void recordsNewCatchOnlineThenOffersSharing() throws Exception {
        User user = signedIn();
        MyCatchActivity activity = newCatch();
        // The sync settings make weight show in lb.
        assertEquals("lb", text(activity, R.id.weightUnitsText));

        // Values are typed in the user's units: 5 lb, 10 in, 68 °F air and 50 °F water.
        type(activity, R.id.weightEdit, "5");
        type(activity, R.id.lengthEdit, "10");
        type(activity, R.id.airTempEdit, "68");
        type(activity, R.id.waterTempEdit, "50");
        type(activity, R.id.waterwayEdit, "Lake Erie");
        type(activity, R.id.commentEdit, "Early morning");
        click(activity, R.id.releasedCheckBox);

        click(activity, R.id.filterTypeText);
        ListChooserActivity species = started(activity, ListChooserActivity.class);
        ListView list = species.findViewById(R.id.listView);
        // Position 4 of the species list reads Walleye and is stored as species 4.
        list.performItemClick(null, 4, 4);
        returnResult(activity, species);
        assertEquals("Walleye", text(activity, R.id.filterTypeText));

        click(activity, R.id.baitLureText);
        // Bait option 3 and technique option 1 are stored as those indexes; technique 1 reads
        // Trolling.
        choose(3);
        click(activity, R.id.fishingTechniqueText);
        choose(1);
        assertEquals("Trolling", text(activity, R.id.fishingTechniqueText));

        pickGalleryPhoto(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.photoImageView).getVisibility());

        click(activity, R.id.addLocationLayout);
        AddLocationActivity location = started(activity, AddLocationActivity.class);
        SupportMapFragment map = (SupportMapFragment) location.getSupportFragmentManager().findFragmentById(R.id.map);
        // The map's click listener is called directly; the tapped point becomes the catch location
        // once OK returns it.
        map.getMap().onMapClickListener.onMapClick(new LatLng(41.7, -82.5));
        click(location, R.id.okButton);
        returnResult(activity, location);

        click(activity, R.id.submitButton);
        // The share question appears after the save, so the query below runs once the catch exists
        // on the server.
        waitFor(() -> shows(R.string.alert_would_you_like_to_share_on_fb_or_twitter));

        Catch saved = ParseQuery.getQuery(Catch.class).whereEqualTo("user", user).getFirst();
        // Stored in base units: 5 / 2.205 ≈ 2.268 for weight, 10 in = 25.4 cm, (68 − 32) × 5/9 =
        // 20 and (50 − 32) × 5/9 = 10.
        assertEquals(5 / 2.205, saved.getWeight(), 0.001);
        assertEquals(25.4, saved.getLength(), 0.01);
        assertEquals(20, saved.getAirTemp(), 0.01);
        assertEquals(10, saved.getWaterTemp(), 0.01);
        assertEquals(4, saved.getSpecies());
        assertEquals(3, saved.getBait());
        assertEquals(1, saved.getFishingTecht());
        assertTrue(saved.isReleased());
        // The weight was typed rather than received from a scale, so weightAuto is false.
        assertFalse(saved.isWeightAuto());
        assertEquals("Lake Erie", saved.getWaterway());
        assertEquals("Early morning", saved.getComment());
        assertEquals(41.7, saved.getLocation().getLatitude(), 1e-6);
        assertEquals(-82.5, saved.getLocation().getLongitude(), 1e-6);
        assertNotNull(saved.getPhoto().getUrl());

        // OK on the share question reveals the social buttons and sets RESULT_OK, while the screen
        // stays open.
        clickDialog(R.id.buttonOk);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.socialLayout).getVisibility());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void offlineSubmitPinsWithLocalIdAndUploadsOnceOnline() throws Exception {
        User user = signedIn();
        setOnline(false);
        MyCatchActivity activity = newCatch();
        String path = pickGalleryPhoto(activity);
        type(activity, R.id.weightEdit, "10");
        click(activity, R.id.submitButton);
        // An offline submit finishes the screen without the share question and still reports
        // RESULT_OK.
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        // The catch exists only locally, with no objectId and no uploaded photo, just the picked
        // file's path.
        Catch pinned = ParseQuery.getQuery(Catch.class).fromLocalDatastore().getFirst();
        assertNull(pinned.getObjectId());
        assertNull(pinned.getPhoto());
        assertEquals(path, pinned.getLocalUrl());
        // Reopening by local id loads the pinned copy, including its photo read from the file.
        MyCatchActivity reopened = openCatch(pinned.getLocalId());
        waitFor(() -> "10".equals(text(reopened, R.id.weightEdit)));
        ImageView photo = reopened.findViewById(R.id.photoImageView);
        waitFor(() -> {
            // Each poll moves the clock on 100 ms so delayed image delivery can run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return photo.getDrawable() != null;
        });
        assertEquals(View.VISIBLE, photo.getVisibility());
        // Back on an unedited catch finishes at once without asking.
        reopened.onBackPressed();
        assertTrue(reopened.isFinishing());

        setOnline(true);
        // Once online, the queued save reaches the server, checked by counting the user's catches
        // there.
        waitFor(() -> {
            try {
                return ParseQuery.getQuery(Catch.class).whereEqualTo("user", user).count() == 1;
            } catch (ParseException e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    public void emptySubmitIsRefusedAndBackAsksBeforeDiscardingEdits() throws Exception {
        signedIn();
        MyCatchActivity activity = newCatch();
        click(activity, R.id.submitButton);
        // With no fields filled, submit refuses with the required-field alert.
        assertTrue(shows(R.string.alert_required_field_is_empty));
        clickDialog(R.id.buttonOk);

        type(activity, R.id.commentEdit, "Lost it at the boat");
        // Back after an edit asks first. No keeps the screen; after the second back, the Yes
        // button, labelled discard, finishes it.
        activity.onBackPressed();
        idle();
        clickDialog(R.id.buttonNo);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        idle();
        assertEquals(app.getString(R.string.discard), String.valueOf(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.buttonYes)).getText()));
        clickDialog(R.id.buttonYes);
        assertTrue(activity.isFinishing());
    }

    private static void scale(String action, String extra, double value) {
        // Sends one reading as a local broadcast under the action prefixed with com.velrero.ble.,
        // keyed by extra, then idles so receivers run.
        Bundle reading = new Bundle();
        reading.putDouble(extra, value);
        LocalBroadcastHelper.sendNotification(RuntimeEnvironment.getApplication(), "com.velrero.ble." + action, reading);
        idle();
    }

    @Test
    public void scaleReadingsFillTheFormOnlyWhileItIsInFront() throws Exception {
        User user = signedIn();
        ActivityController<MyCatchActivity> controller = Robolectric.buildActivity(MyCatchActivity.class,
                new Intent(app, MyCatchActivity.class)).setup();
        MyCatchActivity activity = controller.get();
        scale("ACTION_WEIGHT_RECEIVED", "weight", 2.0);
        scale("ACTION_TEMPERATURE_RECEIVED", "temperature", 20.0);
        // Readings arrive in base units and are shown in the user's units. The 2.0 weight shows as
        // 4.4 lb, and 20 °C becomes 20 × 9/5 + 32 = 68 °F.
        assertEquals("4.4", text(activity, R.id.weightEdit));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.weightUnitsText).getVisibility());
        assertEquals("68", text(activity, R.id.airTempEdit));

        // While paused, the form ignores the 3.0 reading, so after resume the weight is still 4.4.
        controller.pause();
        scale("ACTION_WEIGHT_RECEIVED", "weight", 3.0);
        controller.resume();
        assertEquals("4.4", text(activity, R.id.weightEdit));

        click(activity, R.id.submitButton);
        waitFor(() -> shows(R.string.alert_would_you_like_to_share_on_fb_or_twitter));
        Catch saved = ParseQuery.getQuery(Catch.class).whereEqualTo("user", user).getFirst();
        // A scale-filled weight sets weightAuto while autoRecordCatch stays false; the air
        // temperature is saved in base units as 20.
        assertTrue(saved.isWeightAuto());
        assertFalse(saved.isAutoRecordCatch());
        assertEquals(20, saved.getAirTemp(), 0.01);
    }

    @Test
    public void formStoresBaseUnitsAndShowsThemBackInTheUsersUnits() throws Exception {
        User user = signedIn();
        Tournament tournament = new Tournament();
        tournament.setUser(user);
        // A start one minute in the past puts the pinned tournament under way when the catch is
        // saved.
        tournament.setStartDate(new Date(System.currentTimeMillis() - 60000));
        tournament.pin();
        MyCatchActivity activity = newCatch();
        type(activity, R.id.weightEdit, "3.456");
        type(activity, R.id.lengthEdit, "15.75");
        type(activity, R.id.airTempEdit, "59");
        type(activity, R.id.waterTempEdit, "41");
        click(activity, R.id.submitButton);
        waitFor(() -> shows(R.string.alert_would_you_like_to_share_on_fb_or_twitter));

        Catch saved = ParseQuery.getQuery(Catch.class).whereEqualTo("user", user).getFirst();
        // Stored in base units: 3.456 / 2.205, 15.75 / 0.3937, (59 − 32) × 5/9 = 15 and (41 − 32)
        // × 5/9 = 5.
        assertEquals(3.456 / 2.205, saved.getWeight(), 0.0001);
        assertEquals(15.75 / 0.3937, saved.getLength(), 0.0001);
        assertEquals(15, saved.getAirTemp(), 0.0001);
        assertEquals(5, saved.getWaterTemp(), 0.0001);

        MyCatchActivity reopened = openCatch(saved.getObjectId());
        waitFor(() -> text(reopened, R.id.weightEdit).length() > 0);
        // Converted back, the weight is cut to two decimals rather than rounded, so it shows as
        // 3.45, not 3.46.
        assertEquals("3.45", text(reopened, R.id.weightEdit));
        assertEquals("15.75", text(reopened, R.id.lengthEdit));
        assertEquals("59", text(reopened, R.id.airTempEdit));
        assertEquals("41", text(reopened, R.id.waterTempEdit));
        assertEquals("in", text(reopened, R.id.lengthUnitsText));
        assertEquals("°F", text(reopened, R.id.waterTempUnitsText));

        type(reopened, R.id.weightEdit, "6.2");
        // Submitting an edit to an existing catch finishes the screen without the share question;
        // fetch then reloads the server copy.
        click(reopened, R.id.submitButton);
        waitFor(reopened::isFinishing);
        saved.fetch();
        assertEquals(6.2 / 2.205, saved.getWeight(), 0.0001);
        MyCatchActivity again = openCatch(saved.getObjectId());
        waitFor(() -> text(again, R.id.weightEdit).length() > 0);
        assertEquals("6.2", text(again, R.id.weightEdit));
        // The active tournament counted the new catch once and took the edited weight in place of the first.
        assertEquals(1, saved.getCatchNo());
        assertEquals(1, tournament.getTotalCatches());
        assertEquals(6.2 / 2.205, tournament.getTotalWeight(), 0.0001);
    }

    /** Shown values keep up to two decimals as they are, longer ones are cut, either sign. */
    @Test
    public void shownValuesKeepTwoDecimalsAndCutLongerOnes() {
        assertEquals("8.7", UnitsUtils.roundValueToString(8.7));
        assertEquals("4.1", UnitsUtils.roundValueForStatistic(4.1));
        assertEquals("-8.7", UnitsUtils.roundValueToString(-8.7));
        // 2.349 becomes 2.34 rather than 2.35, and 3.0 is shown with no decimal part.
        assertEquals("2.34", UnitsUtils.roundValueToString(2.349));
        assertEquals("-2.34", UnitsUtils.roundValueToString(-2.349));
        assertEquals("3", UnitsUtils.roundValueToString(3.0));
    }

    @Test
    public void sharesSavedCatchToFacebookTwitterAndInstagramAndShowsItsPhotoFullSize() throws Exception {
        User user = signUp(newEmail(), "secret1");
        // Only the bytes are needed here; they are uploaded as a ParseFile so the catch has a
        // server photo URL.
        byte[] jpeg = writeJpeg(null);
        ParseFile photo = new ParseFile("photo.jpg", jpeg);
        photo.save();
        Catch recorded = new Catch();
        recorded.initEmpty();
        recorded.setWeight(2);
        recorded.setSpecies(0);
        recorded.setPhoto(photo);
        recorded.setUser(user);
        recorded.save();
        // Sync runs after the catch is saved and before the screen opens it.
        sync();
        ComponentName instagram = new ComponentName("com.instagram.android", "com.instagram.android.Main");
        // Registering a launcher activity under the Instagram package makes that app resolvable as
        // installed.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(instagram);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(instagram, launcher);

        MyCatchActivity activity = openCatch(recorded.getObjectId());
        // Species 0 at base weight 2 shows as 4.4 lb, and a saved catch shows the social buttons
        // at once.
        waitFor(() -> "4.4".equals(text(activity, R.id.weightEdit)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.socialLayout).getVisibility());
        String caption = "4.4 lb Largemouth bass logged with Fishing Log";

        click(activity, R.id.facebookButton);
        // Facebook sharing is a plain ACTION_SEND with a header line, the caption and the photo
        // URL on separate lines.
        Intent facebook = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, facebook.getAction());
        assertEquals("New catch\n" + caption + "\n" + photo.getUrl(), facebook.getStringExtra(Intent.EXTRA_TEXT));

        click(activity, R.id.twitterButton);
        // Twitter is started for a result under TWEETER_REQUEST_CODE, with " - " joining header
        // and caption.
        ShadowActivity.IntentForResult twitter = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MyCatchActivity.TWEETER_REQUEST_CODE, twitter.requestCode);
        assertEquals("New catch - " + caption + "\n" + photo.getUrl(), twitter.intent.getStringExtra(Intent.EXTRA_TEXT));
        // Cleared so the Instagram wait below sees only the intent that button starts.
        shadowOf(activity).clearNextStartedActivities();

        click(activity, R.id.instagramButton);
        // The Instagram intent appears after a delay, so it is polled for; it carries the photo as
        // a file stream.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent post = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.instagram.android", post.getPackage());
        assertEquals("New catch - " + caption, post.getStringExtra(Intent.EXTRA_TEXT));
        File shared = new File(((Uri) post.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // The file behind EXTRA_STREAM must hold exactly the uploaded JPEG bytes.
        assertArrayEquals(jpeg, Files.readAllBytes(shared.toPath()));

        tapPhoto(activity);
        clickDialog(R.id.bt_full_size);
        assertShownFullSize(activity, photo.getUrl());
    }

    private static void assertShownFullSize(Activity activity, String photo) {
        // Builds the full-screen viewer from the recorded intent, checks its photo URL extra, then
        // waits for the image to load.
        PhotoFullscreenActivity full = started(activity, PhotoFullscreenActivity.class);
        assertEquals(photo, full.getIntent().getStringExtra(PhotoFullscreenActivity.PHOTO_URL));
        ImageView image = full.findViewById(R.id.iv_photo);
        // Picasso hands results over after a 200 ms batch delay, so the clock has to move on.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return image.getDrawable() != null;
        });
    }

    @Test
    public void fullSizeShowsPhotoPickedFromGallery() throws Exception {
        signedIn();
        MyCatchActivity activity = newCatch();
        // A photo that was picked but never saved is shown full size from its local file path.
        String path = pickGalleryPhoto(activity);
        tapPhoto(activity);
        clickDialog(R.id.bt_full_size);
        assertShownFullSize(activity, path);
    }

    private static void deviceFix(LocationManager locations) {
        // A set GPS position is fed through the shadow location manager, and the looper is idled
        // so listeners receive it.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.50172);
        fix.setLongitude(-73.56731);
        shadowOf(locations).simulateLocation(fix);
        idle();
    }

    @Test
    public void picksLocationFromDeviceOrTypedAndRefusesInvalidOnes() throws Exception {
        signedIn();
        LocationManager locations = app.getSystemService(LocationManager.class);
        // The GPS provider is enabled so the location screen can receive device positions.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MyCatchActivity activity = newCatch();
        click(activity, R.id.addLocationLayout);
        AddLocationActivity location = started(activity, AddLocationActivity.class);
        deviceFix(locations);
        // The position is shown rounded to three decimals: 45.50172 becomes 45.502, not 45.501,
        // and -73.56731 becomes -73.567.
        assertEquals("45.502", text(location, R.id.latEdit));
        assertEquals("-73.567", text(location, R.id.lngEdit));

        // A longitude of -190, outside -180 to 180, is refused with an alert and the screen stays
        // open.
        type(location, R.id.lngEdit, "-190");
        click(location, R.id.okButton);
        assertTrue(shows(R.string.alert_invalid_location));
        clickDialog(R.id.buttonOk);
        assertFalse(location.isFinishing());

        type(location, R.id.latEdit, "46.25");
        type(location, R.id.lngEdit, "-73.5");
        // Typed values replace the device position and are returned as latitude and longitude
        // extras with RESULT_OK.
        click(location, R.id.okButton);
        assertTrue(location.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(location).getResultCode());
        assertEquals(46.25, shadowOf(location).getResultIntent().getDoubleExtra("latitude", 0), 0);
        assertEquals(-73.5, shadowOf(location).getResultIntent().getDoubleExtra("longitude", 0), 0);
    }

    @Test
    public void deviceFixKeepsATappedPointAndLocationErrorsAreReported() {
        LocationManager locations = app.getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        AddLocationActivity location = start(AddLocationActivity.class, new Intent(app, AddLocationActivity.class));
        idle();
        SupportMapFragment map = (SupportMapFragment) location.getSupportFragmentManager().findFragmentById(R.id.map);
        // A point tapped on the map before the device position arrives is kept; the later position
        // does not overwrite the fields.
        map.getMap().onMapClickListener.onMapClick(new LatLng(13.923, 21.094));
        deviceFix(locations);
        assertEquals("13.923", text(location, R.id.latEdit));
        assertEquals("21.094", text(location, R.id.lngEdit));

        // A caller still waiting when the connection fails hears of it.
        boolean[] failed = {false};
        QuickLocation waiting = new QuickLocation();
        waiting.init(app);
        // The callback is registered after init and before the failure, so it is still pending
        // when onConnectionFailed runs with an empty ConnectionResult; onSuccess is left empty
        // because only the failure flag is checked.
        waiting.getLocation(new QuickLocation.LocationCallback() {
            @Override
            public void onSuccess(Location location) {
            }

            @Override
            public void onError() {
                failed[0] = true;
            }
        });
        waiting.onConnectionFailed(new ConnectionResult());
        assertTrue(failed[0]);

        // With both location permissions denied, a newly opened location screen shows the
        // turn-on-location-sharing alert.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        start(AddLocationActivity.class, new Intent(app, AddLocationActivity.class));
        idle();
        assertTrue(shows(R.string.alert_please_turn_on_device_location_sharing));
    }
}

/*
 * Tests the catch log list on the main screen. Catches are saved to the Parse server and pinned
 * locally, the log is opened, and the shown weights are polled until they match an expected list
 * in order. Sorting and filtering are driven through chooser dialogs and through
 * ListChooserActivity, whose result is handed back to the main activity by hand. Other tests cover
 * long-press deletion offline and online, a waterway chooser typed into before its list loads, and
 * a photo of a catch saved offline reaching the server once online. openLog sets the shared fields
 * that every row and click helper reads, so it must run first.
 */
package com.velrero;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.velrero.models.Catch;
import com.velrero.models.User;
import com.velrero.parse.DataManager;
import com.velrero.ui.activities.MainActivity;
import com.velrero.ui.activities.MyCatchActivity;
import com.velrero.ui.activities.choosers.ListChooserActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class CatchLogTest extends AppTestCase {

    /**
     * Both fields are replaced on each openLog call, so helpers always act on the latest main
     * screen.
     */
    private MainActivity main;
    private ListView list;

    /** A catch as the catch screen submits it online: saved, then pinned. */
    private static Catch newCatch(ParseUser user, int species, int bait, String waterway, double weight, int daysAgo) throws ParseException {
        Catch c = new Catch();
        c.initEmpty();
        c.setSpecies(species);
        c.setBait(bait);
        c.setWaterway(waterway);
        c.setWeight(weight);
        // The L suffix makes the product a long; for 3 days this gives 259,200,000 ms back from
        // now, and an int product would overflow after 24 days.
        c.setCatchDate(new Date(System.currentTimeMillis() - daysAgo * 86400000L));
        c.setUser(user);
        // Saved before pinning, so the pinned copy carries the objectId that tests compare
        // against.
        c.save();
        c.pin();
        return c;
    }

    private void openLog() {
        // Starts a fresh main activity each time; the photo test calls it again after the catch
        // has synced.
        main = MainScreenTest.startMain();
        list = main.findViewById(R.id.listView);
    }

    private List<Double> rows() {
        // The ListView wraps its adapter for headers, so the inner adapter is read. Null items are
        // skipped, leaving only catch weights in display order.
        ListAdapter adapter = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        List<Double> weights = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) != null) weights.add(((Catch) adapter.getItem(i)).getWeight());
        }
        return weights;
    }

    private void waitForRows(Double... weights) {
        // Passes only when the shown weights equal the arguments exactly, order included, so a
        // stale or partly loaded list keeps the wait going.
        waitFor(() -> rows().equals(Arrays.asList(weights)));
    }

    private void click(int id) {
        main.findViewById(id).performClick();
    }

    /** Picks an item in the latest chooser dialog. */
    private static void choose(int position) {
        // The chooser's ListView is found by searching the dialog's whole view tree; the same
        // index is passed as both position and id.
        findList(ShadowDialog.getLatestDialog().getWindow().getDecorView()).performItemClick(null, position, position);
    }

    /**
     * Depth-first search returning the first ListView met, or null when the tree has none.
     */
    private static ListView findList(android.view.View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Opens the filter value chooser, picks the item with that text and hands the result back. */
    private void pickFilterValue(int listType, String text) {
        click(R.id.filterValueText);
        Intent request = shadowOf(main).getNextStartedActivity();
        // The chooser must be asked for the list type this filter expects; the extra reads as 0
        // when absent.
        assertEquals(listType, request.getIntExtra(ListChooserActivity.KEY_LIST_TYPE, 0));
        ListChooserActivity chooser = Robolectric.buildActivity(ListChooserActivity.class, request).setup().get();
        ListView options = chooser.findViewById(R.id.listView);
        // Options load after setup, so the list is polled until it has entries before searching.
        waitFor(() -> options.getAdapter().getCount() > 0);
        int position = 0;
        while (!options.getAdapter().getItem(position).equals(text)) position++;
        options.performItemClick(null, position, position);
        // The chooser's result intent is delivered to main with RESULT_OK whatever code the
        // chooser itself set.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
    }

    @Test
    public void listsOwnPinnedCatchesWithFiltersSortsAndOpensThem() throws Exception {
        // The first user's 9.0 catch appears in no expected row list, since the log shows only the
        // signed-in user's own catches.
        newCatch(signUp(newEmail(), "secret1"), 0, 0, "Other Pond", 9, 0);
        User user = signUp(newEmail(), "secret1");
        newCatch(user, 0, 2, "Lake B", 2, 3);
        Catch b = newCatch(user, 1, 0, "River A", 5, 1);
        newCatch(user, 0, 1, "River A", 1, 2);
        openLog();
        // Default order is newest first: 5.0 is one day old, 1.0 two days and 2.0 three days.
        waitForRows(5.0, 1.0, 2.0);

        // The sort icon reverses the direction, giving oldest first: 2.0, 1.0, 5.0.
        click(R.id.sortImageView);
        waitForRows(2.0, 1.0, 5.0);
        click(R.id.sortLabelView);
        // Sort option 3 orders by weight, here ascending: 1.0, 2.0, 5.0.
        choose(3);
        waitForRows(1.0, 2.0, 5.0);

        click(R.id.filterTypeText);
        choose(0);
        // Filter type 0 with the first species keeps the two species-0 catches, 1.0 and 2.0, still
        // sorted by weight.
        pickFilterValue(ListChooserActivity.REQUEST_FISHING_SPECIES, app.getResources().getStringArray(R.array.fishing_species)[0]);
        waitForRows(1.0, 2.0);
        // Choosing a new filter type clears the previous value, so all three rows return before
        // the next value is picked.
        click(R.id.filterTypeText);
        choose(1);
        waitForRows(1.0, 2.0, 5.0);
        pickFilterValue(ListChooserActivity.REQUEST_BAIT_LURE, app.getResources().getStringArray(R.array.bait_lure)[0]);
        // Only catch b has bait 0, leaving the single 5.0 row.
        waitForRows(5.0);
        click(R.id.filterTypeText);
        choose(2);
        waitForRows(1.0, 2.0, 5.0);
        // Waterway River A matches catch b and the 1.0 catch.
        pickFilterValue(ListChooserActivity.REQUEST_WATERWAY, "River A");
        waitForRows(1.0, 5.0);

        // Position 1 maps to catch b in this list, and the MyCatchActivity it starts gets b's
        // objectId.
        list.performItemClick(null, 1, 1);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(MyCatchActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(b.getObjectId(), open.getStringExtra("objectId"));
        click(R.id.addButton);
        // The add button starts the same screen with no objectId extra.
        assertNull(shadowOf(main).getNextStartedActivity().getStringExtra("objectId"));
    }

    @Test
    public void waterwayChooserTakesTypingBeforeItsListHasLoaded() throws Exception {
        User user = signUp(newEmail(), "secret1");
        newCatch(user, 0, 0, "River A", 1, 0);
        newCatch(user, 0, 0, "Lake B", 2, 0);
        Intent request = new Intent(app, ListChooserActivity.class).putExtra(ListChooserActivity.KEY_LIST_TYPE, ListChooserActivity.REQUEST_WATERWAY);
        // Only create() runs, so the list may still be loading when text goes into numberEdit. The
        // test passes once both of the user's waterways are listed.
        ListChooserActivity chooser = Robolectric.buildActivity(ListChooserActivity.class, request).create().get();
        ((TextView) chooser.findViewById(R.id.numberEdit)).setText("river");
        ListView options = chooser.findViewById(R.id.listView);
        waitFor(() -> options.getAdapter().getCount() == 2);
    }

    @Test
    public void longPressDeletesOnlyOnline() throws Exception {
        User user = signUp(newEmail(), "secret1");
        Catch kept = newCatch(user, 0, 0, "Lake", 1, 1);
        Catch gone = newCatch(user, 0, 0, "Lake", 2, 0);
        openLog();
        // Newest first, so row 0 is the 2.0 catch named gone.
        waitForRows(2.0, 1.0);

        setOnline(false);
        // The long-click listener is called directly with a null view. Confirming with Yes while
        // offline shows the offline message instead of deleting.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonYes).performClick();
        assertEquals(app.getString(R.string.can_not_delete_in_offline_mode), dialogText(R.id.text));

        setOnline(true);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonYes).performClick();
        // Back online, the same long-press and Yes remove row 0, and the server queries confirm
        // that only that catch was deleted.
        waitForRows(1.0);
        assertEquals(0, ParseQuery.getQuery(Catch.class).whereEqualTo("objectId", gone.getObjectId()).count());
        assertEquals(1, ParseQuery.getQuery(Catch.class).whereEqualTo("objectId", kept.getObjectId()).count());
    }

    @Test
    public void photoOfCatchSavedOfflineUploadsOnceOnline() throws Exception {
        User user = signUp(newEmail(), "secret1");
        setOnline(false);
        // A real 64x48 JPEG is written to app storage so the catch has a local photo file to
        // upload.
        File photo = new File(app.getFilesDir(), "catch.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // As the catch screen submits offline: local photo path and local id, pinned, saved eventually.
        Catch c = new Catch();
        c.initEmpty();
        c.setWeight(3);
        c.setUser(user);
        c.setLocalUrl(photo.getPath());
        c.setLocalId(String.valueOf(System.currentTimeMillis()));
        c.pin();
        c.saveEventually();

        openLog();
        waitForRows(3.0);
        // Offline, the catch has only its local path and no uploaded photo.
        assertNull(c.getPhoto());

        setOnline(true);
        // The eventual save runs once online, and the assigned objectId marks it as done.
        waitFor(() -> c.getObjectId() != null);
        // The log is opened again after the save. The server is then polled until the catch has a
        // photo and no localURL, showing the file was uploaded and the path cleared.
        openLog();
        waitFor(() -> {
            try {
                return ParseQuery.getQuery(Catch.class).whereEqualTo("objectId", c.getObjectId())
                        .whereExists("photo").whereDoesNotExist("localURL").count() == 1;
            } catch (ParseException e) {
                return false;
            }
        });
        assertFalse(c.getPhoto().getUrl().isEmpty());

        Catch elsewhere = new Catch(); // saved from another phone: not in this one's datastore
        elsewhere.initEmpty();
        elsewhere.setUser(user);
        elsewhere.save();
        // The photo load for a catch with no local copy must return without throwing; nothing else
        // is checked.
        DataManager.getInstance().catch_LoadPhoto(elsewhere);
    }
}

/*
 * Drives the Tournament tab of MainActivity under Robolectric and checks the keep, cull and
 * release rules of the shared DataManager. Each UI test signs up a new user and builds the
 * activity. It pins kilogram Settings with a live-well limit and tag type, then starts a
 * tournament by setting dm.isBleConnected and tapping start/stop. Catches arrive through
 * dm.saveCatch and are kept, tagged, culled or released with the keep button and the chooser
 * activities, whose results are handed back to the tab by hand. The last test calls DataManager
 * directly on pinned Settings, Tournament and Catch objects, without the UI.
 */
package com.velrero;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.velrero.constants.KeepActionType;
import com.velrero.entity.KeepAction;
import com.velrero.helpers.SharedPrefsHelper;
import com.velrero.models.Catch;
import com.velrero.models.ColorReference;
import com.velrero.models.Settings;
import com.velrero.models.Tournament;
import com.velrero.parse.DataManager;
import com.velrero.ui.activities.MainActivity;
import com.velrero.ui.activities.choosers.ColorChooserActivity;
import com.velrero.ui.activities.choosers.NumberChooserActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Tournament tab, and the keep / cull / release rules of DataManager. */
public class TournamentTest extends AppTestCase {

    /**
     * The tests and the app under test share this one instance, so setting its isBleConnected flag
     * stands in for a connected scale.
     */
    private final DataManager dm = DataManager.getInstance();
    /**
     * Only openTournamentTab assigns this, so every view helper below needs that call to run
     * first.
     */
    private MainActivity main;

    /** Signs up, starts the app, sets the tournament settings as the Settings tab would, opens the Tournament tab. */
    private Settings openTournamentTab(int limit, int tagType) throws Exception {
        signUp(newEmail(), "secret1");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits until a fragment fills R.id.content, so the tab buttons exist before the settings
        // change and the tab click.
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.content) != null);
        Settings settings = dm.getSettingsFromLocal();
        settings.setUomWeight(Settings.UNIT_WEIGHT_KGS);
        settings.setLiveWellLimit(limit);
        settings.setLiveWellTagType(tagType);
        // Pinned to the local store so that DataManager sees these values when start is tapped.
        settings.pin();
        click(R.id.tournamentButton);
        assertEquals("Tournament", text(R.id.titleText));
        return settings;
    }

    private void click(int id) {
        main.findViewById(id).performClick();
        // Runs whatever the click posted to the main looper, so the caller can read the screen
        // straight after.
        idle();
    }

    /** Start / stop ignores taps within 2 s of the last one: tap again until the screen answers. */
    private void press(int id, BooleanSupplier answered) {
        // Each try idles 100 ms, so a tap within the 2 s guard takes about 20 tries before the
        // clock has moved far enough.
        waitFor(() -> {
            click(id);
            return answered.getAsBoolean();
        });
    }

    private static void idle() {
        // Advances the paused main-looper clock by 100 ms and runs the tasks due in that time.
        // Tasks due later stay queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private String cell(int listId, int row, int id) {
        RecyclerView list = main.findViewById(listId);
        // getChildAt counts only the rows laid out on screen, so row must be one that is visible.
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    private static void dialogButton(int id) {
        // Acts on the most recently shown dialog, so the caller must have made it appear first.
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        idle();
    }

    /** A weighed catch arrives as the scale's auto-record saves it; waits for the keep button to offer the action. */
    private void weigh(double kg, String keepLabel) {
        // The saved catch reaches the tab through posted work, so the label and enabled state are
        // polled rather than read at once.
        dm.saveCatch(kg, 0, null);
        waitFor(() -> text(R.id.bt_keep_and_cull).equals(keepLabel) && main.findViewById(R.id.bt_keep_and_cull).isEnabled());
    }

    /** The chooser the tab opened offers ten tags; taps on the taken ones do nothing; the item at position goes back to the tab. */
    private void choose(Class<? extends Activity> chooserClass, int position, int... taken) {
        // Takes the intent the tab just started, so each choose call needs a new chooser launch.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(chooserClass.getName(), intent.getComponent().getClassName());
        // The chooser is built with that same intent, so it receives the extras the tab sent.
        Activity chooser = Robolectric.buildActivity(chooserClass, intent).setup().get();
        RecyclerView items = chooser.findViewById(R.id.recyclerView);
        waitFor(() -> {
            idle();
            // Needs at least position + 1 rows laid out, because getChildAt is used below.
            return items.getChildCount() > position;
        });
        assertEquals(10, items.getAdapter().getItemCount());
        // Clicking a taken tag must not finish the chooser, as the check after the loop confirms.
        for (int t : taken) items.getChildAt(t).findViewById(R.id.item).performClick();
        assertFalse(chooser.isFinishing());
        items.getChildAt(position).findViewById(R.id.item).performClick();
        assertTrue(chooser.isFinishing());
        // Hands the chooser's result code and data back to main, as onActivityResult would receive
        // it for that intent.
        shadowOf(main).receiveResult(intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        idle();
    }

    @Test
    public void startKeepAndTagByColourThenStop() throws Exception {
        openTournamentTab(2, Settings.LIVE_WELL_TAG_TYPE_COLOR);
        dm.isBleConnected = true;
        click(R.id.bt_start_stop);
        Tournament tournament = dm.tournament_getActiveTournament();
        assertEquals("Stop", text(R.id.bt_start_stop));

        weigh(2.0, "Keep and tag");
        assertEquals("Current catch #1", text(R.id.tv_current_catch_number));
        click(R.id.bt_keep_and_cull);
        // With colour tags, position 0 comes back as Red.
        choose(ColorChooserActivity.class, 0);

        List<Catch> liveWell = dm.tournament_getLiveWell(tournament);
        assertEquals(1, liveWell.size());
        assertEquals("Red", liveWell.get(0).getColorTagRef().getName());
        assertEquals("#1", cell(R.id.rv_live_well, 0, R.id.tv_number));
        assertEquals("1", cell(R.id.rv_stats, 0, R.id.tv_value));
        assertEquals("2", cell(R.id.rv_stats, 1, R.id.tv_value));
        // Once the catch is kept, the button stays disabled until the next catch arrives.
        assertFalse(main.findViewById(R.id.bt_keep_and_cull).isEnabled());

        // The stop comes within 2 s of the start, so a single click would be ignored.
        press(R.id.bt_start_stop, () -> text(R.id.bt_start_stop).equals("Start"));
        assertTrue(tournament.isStoped());
        assertEquals(View.VISIBLE, main.findViewById(R.id.bt_clear_results).getVisibility());
    }

    @Test
    public void startNeedsSettingsAndScaleThenResumeStartNewAndClear() throws Exception {
        // A limit and tag type of 0 leave the settings unset, so the start is refused with a
        // dialog and no tournament is made.
        Settings settings = openTournamentTab(0, 0);
        press(R.id.bt_start_stop, () -> "Set the live well limit and tag type in Settings first.".equals(dialogText(R.id.text)));
        ShadowDialog.getLatestDialog().dismiss();
        settings.setLiveWellLimit(2);
        // These values are set without pinning again, yet the next start accepts them.
        settings.setLiveWellTagType(Settings.LIVE_WELL_TAG_TYPE_NUMBER);
        press(R.id.bt_start_stop, () -> "Connect the scale to use this.".equals(dialogText(R.id.text)));
        ShadowDialog.getLatestDialog().dismiss();
        // Neither refused start created a tournament.
        assertNull(dm.tournament_getLastTournament());

        dm.isBleConnected = true;
        press(R.id.bt_start_stop, () -> text(R.id.bt_start_stop).equals("Stop"));
        Tournament first = dm.tournament_getActiveTournament();
        press(R.id.bt_start_stop, () -> text(R.id.bt_start_stop).equals("Start"));
        // A start after a stop asks whether to resume, so the wait is for any dialog text.
        press(R.id.bt_start_stop, () -> dialogText(R.id.text) != null);
        assertEquals("A tournament was stopped. Resume it or start a new one?", dialogText(R.id.text));
        dialogButton(R.id.buttonOk); // resume current
        assertSame(first, dm.tournament_getActiveTournament());

        press(R.id.bt_start_stop, () -> text(R.id.bt_start_stop).equals("Start"));
        dm.isBleConnected = false;
        press(R.id.bt_start_stop, () -> dialogText(R.id.text) != null);
        // Choosing a new tournament while disconnected ends in the scale dialog instead of a
        // start.
        dialogButton(R.id.buttonCancel); // start new, without the scale
        assertEquals("Connect the scale to use this.", dialogText(R.id.text));
        ShadowDialog.getLatestDialog().dismiss();
        dm.isBleConnected = true;
        press(R.id.bt_start_stop, () -> dialogText(R.id.text) != null);
        dialogButton(R.id.buttonCancel);
        Tournament second = dm.tournament_getActiveTournament();
        assertNotSame(first, second);
        assertTrue(first.isStoped());
        // The new tournament takes its limit of 2 from the settings that were set after the first
        // refusal.
        assertEquals(2, second.getLiveWellLimit());

        press(R.id.bt_start_stop, () -> text(R.id.bt_start_stop).equals("Start"));
        click(R.id.bt_clear_results);
        assertEquals("Clear the tournament results?", dialogText(R.id.text));
        dialogButton(R.id.buttonOk);
        assertEquals(View.GONE, main.findViewById(R.id.bt_clear_results).getVisibility());
        assertEquals("", cell(R.id.rv_stats, 0, R.id.tv_value));
        // Clearing hides the button, blanks the stats and records the clean in shared preferences.
        assertTrue(new SharedPrefsHelper(app).getIsTournamentCleaned());
    }

    @Test
    public void releaseCullRetagAndRemoveWithNumberTags() throws Exception {
        openTournamentTab(1, Settings.LIVE_WELL_TAG_TYPE_NUMBER);
        dm.isBleConnected = true;
        click(R.id.bt_start_stop);
        Tournament tournament = dm.tournament_getActiveTournament();

        weigh(2.0, "Keep and tag");
        click(R.id.bt_keep_and_cull);
        // Number positions start at 0, so position 2 is tag #3.
        choose(NumberChooserActivity.class, 2); // tag #3
        assertEquals("3", cell(R.id.rv_live_well, 0, R.id.tv_mark));

        // The limit is 1 and the well already holds a 2.0 kg fish, so a lighter 1.0 kg catch is
        // offered for release.
        weigh(1.0, "Release");
        click(R.id.bt_keep_and_cull);
        assertFalse(main.findViewById(R.id.bt_keep_and_cull).isEnabled());
        // On the server too, the released catch is no longer linked to the tournament.
        ParseQuery<Catch> released = ParseQuery.getQuery(Catch.class).whereEqualTo("user", ParseUser.getCurrentUser())
                .whereEqualTo("released", true);
        waitFor(() -> {
            try {
                return released.count() == 1;
            } catch (ParseException e) {
                throw new RuntimeException(e);
            }
        });
        // whereDoesNotExist narrows the same query, so this counts released catches that also lack
        // tournamentRef.
        assertEquals(1, released.whereDoesNotExist("tournamentRef").count());

        // 3.0 kg beats the 2.0 kg fish wearing #3, so the button offers to cull it.
        weigh(3.0, "Keep and cull #3");
        // Kept before the click so the culled fish's tag can be checked afterwards.
        Catch tagged = dm.tournament_getLiveWell(tournament).get(0);
        click(R.id.bt_keep_and_cull);
        List<Catch> liveWell = dm.tournament_getLiveWell(tournament);
        assertEquals(1, liveWell.size());
        assertEquals(3.0, liveWell.get(0).getWeight(), 0);
        assertEquals(3, liveWell.get(0).getNumericTag());
        // The tag moves to the new fish, and the culled one is left with numeric tag 0.
        assertEquals(0, tagged.getNumericTag());
        assertEquals(1, tournament.getCulledCatches());
        assertEquals(2.0, tournament.getCulledWeight(), 0);
        assertEquals(3.0, tournament.getLiveWellWeight(), 0);
        assertEquals("3", cell(R.id.rv_stats, 0, R.id.tv_value));
        assertEquals("6", cell(R.id.rv_stats, 5, R.id.tv_value));

        ((RecyclerView) main.findViewById(R.id.rv_live_well)).getChildAt(0).performClick();
        // Position 2 (#3) is held by this fish itself and does nothing, while position 4 retags it
        // as #5.
        choose(NumberChooserActivity.class, 4, 2); // #3 is taken; retag #5
        assertEquals("5", cell(R.id.rv_live_well, 0, R.id.tv_mark));
        // A retag is not a cull, so the culled count stays 1.
        assertEquals(1, tournament.getCulledCatches());

        ((RecyclerView) main.findViewById(R.id.rv_live_well)).getChildAt(0).performLongClick();
        dialogButton(R.id.buttonYes);
        assertTrue(dm.tournament_getLiveWell(tournament).isEmpty());
        // These match the three weighings (2.0 + 1.0 + 3.0 kg) less the removed 3.0 kg catch.
        assertEquals(2, tournament.getTotalCatches());
        assertEquals(3.0, tournament.getTotalWeight(), 0);
        assertEquals(0.0, tournament.getLiveWellWeight(), 0);
    }

    private KeepAction action(List<Catch> liveWell, double kg) {
        // An unsaved catch carrying only a weight is enough for the decision.
        Catch next = new Catch();
        next.setWeight(kg);
        return dm.tournament_getActionForKeepCatch(liveWell, next);
    }

    @Test
    public void keepCullReleaseDecisionsAndTotals() throws Exception {
        ParseUser user = signUp(newEmail(), "secret1");
        Settings settings = new Settings();
        settings.setUser(user);
        settings.setLiveWellLimit(3);
        // Only the limit is set; the tag type stays unset for this test.
        settings.pin();
        Tournament tournament = new Tournament();
        tournament.setUser(user);
        // Started a minute ago with no end date, so the tournament counts as running until an end
        // date is set near the end.
        tournament.setStartDate(new Date(System.currentTimeMillis() - 60000));
        tournament.pin();
        // Ordering by ColorID gives the three catches distinct colour tags: index 1 goes on the
        // 1.2 kg fish.
        List<ColorReference> colours = ParseQuery.getQuery(ColorReference.class).orderByAscending("ColorID").find();
        double[] weights = {2.0, 1.2, 3.5};
        for (int i = 0; i < 3; i++) {
            Catch tagged = new Catch();
            tagged.initEmpty();
            tagged.setUser(user);
            tagged.setWeight(weights[i]);
            tagged.setColorTagRef(colours.get(i));
            tagged.pin();
        }

        List<Catch> liveWell = dm.tournament_getLiveWell(tournament);
        assertEquals(3, liveWell.size());
        // The well is full at 3, and 3.0 kg beats both 2.0 and 1.2 kg, so the lightest (1.2) is
        // the one offered.
        KeepAction cull = action(liveWell, 3.0); // 2.0 and 1.2 are lighter: the lightest goes
        assertEquals(KeepActionType.KEEP_AND_CULL, cull.type);
        assertEquals(1.2, cull.catchForExchange.getWeight(), 0);
        // A catch equal to the lightest one is released, not used to cull.
        assertEquals(KeepActionType.RELEASE, action(liveWell, 1.2).type);
        // A null live well is treated as having room.
        assertEquals(KeepActionType.KEEP_AND_TAG, action(null, 1.0).type);
        settings.setLiveWellLimit(4);
        // Raising the limit to 4 leaves room for a fourth fish, even without pinning again.
        assertEquals(KeepActionType.KEEP_AND_TAG, action(liveWell, 1.0).type);
        settings.setLiveWellLimit(3);

        Catch fresh = new Catch();
        fresh.initEmpty();
        fresh.setWeight(2.5);
        // A new catch with previous weight 0 adds one catch and 2.5 kg to the running tournament
        // and gets catch number 1.
        assertTrue(dm.tournament_processCatch(fresh, 0));
        assertEquals(1, tournament.getTotalCatches());
        assertEquals(2.5, tournament.getTotalWeight(), 0);
        assertEquals(1, fresh.getCatchNo());
        assertSame(tournament, fresh.getTournamentRef());
        // 2.5 kg beats the 1.2 kg fish, which wears colours.get(1), so the alert names that tag.
        assertEquals("Keep and cull Orange", dm.mAlertTournamMessage);

        fresh.setObjectId("editedCatch");
        fresh.setWeight(3.25);
        // An edit, passing the old weight 2.5, keeps the count and replaces the weight: 2.5 − 2.5
        // + 3.25 = 3.25.
        assertTrue(dm.tournament_processCatch(fresh, 2.5));
        assertEquals(1, tournament.getTotalCatches());
        assertEquals(3.25, tournament.getTotalWeight(), 0);

        fresh.setWeight(0);
        // A zero weight is refused.
        assertFalse(dm.tournament_processCatch(fresh, 3.25));
        tournament.setEndDate(new Date());
        fresh.setWeight(1);
        // After the end date is set, a catch is refused and the totals stay at 3.25 kg.
        assertFalse(dm.tournament_processCatch(fresh, 0));
        assertEquals(3.25, tournament.getTotalWeight(), 0);
    }
}

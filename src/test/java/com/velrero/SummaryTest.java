/*
 * Drives the Summary tab under Robolectric: each test signs up a user, saves catches built by fish
 * with dates from day, opens the tab and waits for totals, largest catch, map markers and charts
 * to reflect them. Totals are compared as one joined string so one wait covers all three fields.
 * The chart test reads DataManager's computed groups and monthly list directly, and reaches the
 * month dialog and the list chooser through the activity's shadow.
 */
package com.velrero;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.velrero.models.Catch;
import com.velrero.models.Settings;
import com.velrero.parse.DataManager;
import com.velrero.ui.activities.MainActivity;
import com.velrero.ui.activities.MyCatchActivity;
import com.velrero.ui.custom.PieChartView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class SummaryTest extends AppTestCase {

    private final DataManager dm = DataManager.getInstance();
    private Fragment summary;

    /**
     * Weight is in kilograms; a null waterway or location leaves what initEmpty set, so such a
     * catch groups under a null waterway and adds no map marker.
     */
    private static Catch fish(double kg, int species, int bait, String waterway, Date date, ParseGeoPoint at) {
        Catch c = new Catch();
        c.initEmpty();
        c.setUser(ParseUser.getCurrentUser());
        c.setWeight(kg);
        c.setSpecies(species);
        c.setBait(bait);
        if (waterway != null) c.setWaterway(waterway);
        c.setCatchDate(date);
        if (at != null) c.setLocation(at);
        return c;
    }

    /**
     * The month is Calendar's zero-based field, so callers pass Calendar.JULY; the time is noon
     * and the milliseconds keep the current instant's.
     */
    private static Date day(int year, int month, int day) {
        Calendar cal = Calendar.getInstance();
        cal.set(year, month, day, 12, 0, 0);
        return cal.getTime();
    }

    /** Starts the app as the launcher does and opens the Summary tab once the sync has shown the Log tab. */
    private MainActivity openSummary() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.content) != null);
        main.findViewById(R.id.summaryButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        summary = main.getSupportFragmentManager().findFragmentById(R.id.content);
        return main;
    }

    private String text(int id) {
        return String.valueOf(((TextView) summary.getView().findViewById(id)).getText());
    }

    /** Waits for the totals: count, total weight and average weight. */
    private void waitForTotals(String count, String weight, String average) {
        String want = count + " " + weight + " " + average;
        try {
            waitFor(() -> want.equals(totals()));
        } catch (AssertionError timedOut) {
            assertEquals(want, totals());
        }
    }

    private String totals() {
        return text(R.id.totalCatchesText) + " " + text(R.id.totalWeightText) + " " + text(R.id.averageWeightText);
    }

    @Test
    public void summaryTabShowsTotalsLargestCatchAndMarkers() throws Exception {
        signUp(newEmail(), "secret1");
        Date now = new Date();
        // Only the two catches dated now have locations, which gives the two markers awaited
        // below.
        Catch big = fish(5.0, 2, 1, "River B", now, new ParseGeoPoint(45.01, -93.01));
        ParseObject.saveAll(Arrays.asList(fish(2.0, 0, 1, "Lake A", now, new ParseGeoPoint(45.0, -93.0)), big,
                fish(1.0, 0, 1, "Lake A", day(2023, Calendar.JULY, 15), null)));

        MainActivity main = openSummary();
        // Default settings of a new user weigh in pounds: 8 kg and 8/3 kg, truncated to two places.
        waitForTotals("3", "17.63", "5.87");
        String lb = app.getString(R.string.units_pound_short);
        assertEquals("(" + lb + ")", text(R.id.unitsTotalWeightText));
        // The 5 kg catch shows as 11.02 lb beside the name of species 2.
        assertEquals("11.02 " + lb + " " + app.getResources().getStringArray(R.array.fishing_species)[2], text(R.id.titleText));
        SupportMapFragment map = (SupportMapFragment) summary.getChildFragmentManager().findFragmentByTag("map");
        waitFor(() -> map.getMap().markers.size() == 2);

        summary.getView().findViewById(R.id.largeCatchView).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(MyCatchActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(big.getObjectId(), open.getStringExtra("objectId"));

        // A long click offers deletion; after Yes, 3 kg gives 6.61 lb and the 1.5 kg average 3.3
        // lb, and the 2 kg catch of species 0, 4.4 lb, becomes the largest.
        summary.getView().findViewById(R.id.largeCatchView).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonYes).performClick();
        waitForTotals("2", "6.61", "3.3");
        assertEquals("4.4 " + lb + " " + app.getResources().getStringArray(R.array.fishing_species)[0], text(R.id.titleText));
    }

    /** Counts per species, bait and waterway, the tie rule of the largest catch, the month picker and the totals filters. */
    @Test
    public void chartsCountsMonthPickerAndFilters() throws Exception {
        signUp(newEmail(), "secret1");
        // Kilogram settings saved with the catches keep the totals below in kg.
        Settings kilograms = new Settings();
        kilograms.initForDefault();
        kilograms.setUomWeight(Settings.UNIT_WEIGHT_KGS);
        kilograms.setUser(ParseUser.getCurrentUser());
        Date now = new Date();
        // Both weigh 4 kg and later must win the tie; earlier has species -1 and no waterway,
        // later bait -1.
        Catch earlier = fish(4.0, -1, 1, null, day(2023, Calendar.JULY, 15), null);
        Catch later = fish(4.0, 3, -1, "Lake A", day(2023, Calendar.JULY, 20), null);
        ParseObject.saveAll(Arrays.asList(kilograms, fish(2.0, 0, 1, "Lake A", now, null), fish(3.0, 0, 2, "River B", now, null), earlier, later));

        MainActivity main = openSummary();
        // 2 + 3 + 4 + 4 = 13 kg over four catches averages 3.25.
        waitForTotals("4", "13", "3.25");
        assertEquals(later.getObjectId(), dm.largestCatch.getObjectId());
        // Species 0 holds the two catches dated now, bait 1 the 2 kg catch and earlier, Lake A the
        // 2 kg catch and later.
        assertCounts(dm.catchesBySpecies, 0, 2, -1, 1, 3, 1);
        assertCounts(dm.catchesByBait, 1, 2, 2, 1, -1, 1);
        assertCounts(dm.catchesByWaterway, "Lake A", 2, "River B", 1, null, 1);
        waitFor(() -> dm.mMonthlyChart.size() > 0);
        Calendar today = Calendar.getInstance();
        // One entry per day of the current month; today's counts the two catches dated now.
        assertEquals(today.getActualMaximum(Calendar.DAY_OF_MONTH), dm.mMonthlyChart.size());
        assertEquals(2, (int) dm.mMonthlyChart.get(today.get(Calendar.DAY_OF_MONTH) - 1));

        pickMonth(Calendar.JULY, 2023);
        // The 15th and 20th are indexes 14 and 19, and the two July catches are the month's only
        // ones.
        waitFor(() -> dm.mMonthlyChart.size() == 31 && dm.mMonthlyChart.get(14) == 1);
        assertEquals(1, (int) dm.mMonthlyChart.get(19));
        assertEquals(2, dm.mMonthlyChart.stream().mapToInt(Integer::intValue).sum());
        assertEquals(app.getResources().getStringArray(R.array.month_array)[Calendar.JULY], text(R.id.monthText));
        assertEquals("2023", text(R.id.yearText));
        // As on the 31st of a month: a shorter month picked then is shown, not the one after it.
        ((Calendar) ReflectionHelpers.getField(summary, "mCalendarMonthlyChart")).set(Calendar.DAY_OF_MONTH, 31);
        pickMonth(Calendar.JUNE, 2023);
        assertEquals(app.getResources().getStringArray(R.array.month_array)[Calendar.JUNE], text(R.id.monthText));

        // Each filter replaces the last: species 0 gives 2 + 3 = 5 kg, bait 1 then gives 2 + 4 = 6
        // kg, not the 2 kg both together would leave, and River B gives its single 3 kg catch.
        filter(main, 0, "itemId", 0);
        waitForTotals("2", "5", "2.5");
        filter(main, 1, "itemId", 1);
        waitForTotals("2", "6", "3");
        filter(main, 2, "itemText", "River B");
        waitForTotals("1", "3", "3");
        filter(main, 0, "itemId", 5); // no catch of that species
        waitForTotals("0", "0", "0");
    }

    private void pickMonth(int month, int year) {
        summary.getView().findViewById(R.id.monthFilterView).performClick();
        Dialog date = ShadowDialog.getLatestDialog();
        // Read by position: the content's first child holds the month and year pickers, its second
        // the confirm button.
        ViewGroup content = (ViewGroup) ((ViewGroup) date.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup pickers = (ViewGroup) content.getChildAt(0);
        ((NumberPicker) pickers.getChildAt(0)).setValue(month);
        ((NumberPicker) pickers.getChildAt(1)).setValue(year);
        content.getChildAt(1).performClick();
    }

    /** Ten slices (one colour more than the chart has), labels with no room beside a narrow chart, and a share that a medium slice cannot give. */
    @Test
    public void pieChartDrawsAnySlicesAndKeepsToAFullCircle() {
        PieChartView chart = new PieChartView(app);
        ArrayList<String> labels = new ArrayList<>();
        ArrayList<Integer> counts = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            labels.add("Species " + i);
            counts.add(1);
        }
        chart.setData(labels, counts);
        // A 10-pixel width leaves labels no room beside the chart; the draw has only to finish
        // without throwing.
        chart.layout(0, 0, 10, 300);
        chart.draw(new Canvas(Bitmap.createBitmap(10, 300, Bitmap.Config.ARGB_8888)));

        // Counts 1, 100 and 10 of 111 must still scale to slices summing to 360 degrees within
        // 0.01.
        chart.setData(new ArrayList<>(Arrays.asList("tiny", "large", "medium")), new ArrayList<>(Arrays.asList(1, 100, 10)));
        float degrees = 0;
        for (float slice : (float[]) ReflectionHelpers.getField(chart, "mScaledValues")) degrees += slice;
        assertEquals(360, degrees, 0.01);
    }

    /** Key, count pairs; the largest group comes first, as the pie charts take them. */
    private static void assertCounts(Map<?, Integer> counts, Object... expected) {
        Map<Object, Object> want = new HashMap<>();
        // Expected values alternate key and count; HashMap equality ignores order, so the next
        // check asserts that the map's first value is the first expected count.
        for (int i = 0; i < expected.length; i += 2) want.put(expected[i], expected[i + 1]);
        assertEquals(want, new HashMap<>(counts));
        assertEquals(expected[1], counts.values().iterator().next());
    }

    /** Picks the filter type in its chooser, then returns the value as the list chooser does. */
    private void filter(MainActivity main, int type, String key, Object value) {
        // The type is picked by row position; the value row starts the list chooser for a result,
        // answered directly instead of being run.
        summary.getView().findViewById(R.id.filterTypeText).performClick();
        ListView types = (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        types.performItemClick(null, type, type);
        summary.getView().findViewById(R.id.filterValueText).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        Intent result = value instanceof Integer ? new Intent().putExtra(key, (Integer) value) : new Intent().putExtra(key, (String) value);
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();
    }
}

/*
 * Builds a catch summary screen for the current Parse user: weight totals, three pie charts, a
 * per-day chart for one chosen month, a card for the heaviest catch, and a map of catch locations.
 * Every figure comes from a background Parse query against the local datastore. Each query's
 * callback writes its results into the shared DataManager singleton and then redraws views from
 * it, so cached values outlive this fragment. onResume calls initData, which either runs
 * loadChartsData to fill that cache or redraws from an already loaded cache. Filter choices go
 * through loadTotalData, which recomputes only the three totals, while the map is added once in
 * onActivityCreated and gets its markers in onMapReady.
 */
package com.velrero.ui.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import com.velrero.R;
import com.velrero.ble.BleConnector;
import com.velrero.constants.Constants;
import com.velrero.helpers.LocalBroadcastHelper;
import com.velrero.models.Catch;
import com.velrero.models.Settings;
import com.velrero.parse.DataManager;
import com.velrero.ui.activities.MyCatchActivity;
import com.velrero.ui.activities.choosers.ListChooserActivity;
import com.velrero.ui.custom.MonthlyChartView;
import com.velrero.ui.custom.PieChartView;
import com.velrero.ui.custom.TouchableWrapper;
import com.velrero.ui.dialogs.ChooserDialog;
import com.velrero.ui.dialogs.DateDialog;
import com.velrero.ui.dialogs.DialogUtils;
import com.velrero.ui.dialogs.YesNoDialog;
import com.velrero.ui.picasso.MapTransform;
import com.velrero.ui.twidgets.TTextView;
import com.velrero.utility.StringUtils;
import com.velrero.utility.TLog;
import com.velrero.utility.UnitsUtils;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Implements OnMapReadyCallback so that showMap can hand this fragment to getMapAsync and receive
 * the ready map in onMapReady.
 */
public class SummaryFragment extends BaseFragment implements OnMapReadyCallback {

    /**
     * Simple class name, returned by getFragmentTag.
     */
    private static final String TAG = SummaryFragment.class.getSimpleName();

    /**
     * Read once in onCreateView and used by every later display step for the weight and length
     * units, including inside query callbacks that run after it is set.
     */
    private Settings mSettings;

    private TTextView mFilterTypeText;
    private TTextView mFilterValueText;
    private TTextView mFilterMonthText;
    private TTextView mFilterYearText;
    /**
     * Waterway name chosen as the filter value. Waterways are free text rather than array indexes,
     * so they cannot use mFilterValueId. Null or empty means no waterway filter.
     */
    private String mFilterValueTextId;
    private LinearLayout mMonthFilterView;
    private PieChartView mChartBySpecies;
    private PieChartView mChartByBait;
    private PieChartView mChartByWaterway;
    private MonthlyChartView mMonthlyChartView;
    private TTextView mTitleText;
    private TTextView mLengthText;
    private TTextView mLureText;
    private TTextView mBottomText;
    private ImageView mPhotoImageView;
    private ImageView mMapImageView;
    private ProgressBar mPhotoProgressBar;
    private ProgressBar mMapProgressBar;
    private FrameLayout largeCatchView;
    /**
     * Holds the month and year shown by the monthly chart. It starts at the current time and is
     * moved only through the month dialog, which also pins the day to 1.
     */
    private Calendar mCalendarMonthlyChart;
    private TTextView mTotalCatchesText;
    private TTextView mTotalWeightText;
    private TTextView mAverageWeightText;
    private FrameLayout mTopHolderPhoto;

    /**
     * Catch field that the totals filter applies to. ALL adds no filter clause in loadTotalData.
     */
    private enum FILTER_TYPE {
        SPECIES,
        BAIT,
        WATERWAY,
        ALL,
    }

    /**
     * Shared cache of totals, chart maps, largest catch and monthly data that the query callbacks
     * fill and the show methods read.
     */
    private DataManager mDataManager = DataManager.getInstance();
    /**
     * Index into the fishing_species or bait_lure string array, depending on mFilterTypeId; -1
     * means no value chosen. Species and bait share this field, so changing the filter type clears
     * it.
     */
    private int mFilterValueId = -1;
    private FILTER_TYPE mFilterTypeId = FILTER_TYPE.ALL;

    @Override
    public String getFragmentTag() {
        return TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Created before the views so that updateMonthlyFilter at the end of this method can read
        // the current month and year.
        mCalendarMonthlyChart = Calendar.getInstance();
        View v = inflater.inflate(R.layout.fragment_summary, container, false);

        // Must be loaded before the unit label below reads getUomWeight.
        mSettings = mDataManager.getSettingsFromLocal();

        mFilterTypeText = (TTextView) v.findViewById(R.id.filterTypeText);
        mFilterTypeText.setOnClickListener(clickListener);
        mFilterValueText = (TTextView) v.findViewById(R.id.filterValueText);
        mFilterValueText.setOnClickListener(clickListener);

        mFilterMonthText = (TTextView) v.findViewById(R.id.monthText);
        mFilterYearText = (TTextView) v.findViewById(R.id.yearText);
        mMonthFilterView = (LinearLayout) v.findViewById(R.id.monthFilterView);
        mMonthFilterView.setOnClickListener(clickListener);

        mTotalCatchesText = (TTextView) v.findViewById(R.id.totalCatchesText);
        mAverageWeightText = (TTextView) v.findViewById(R.id.averageWeightText);
        TTextView unitsAverageWeightText = (TTextView) v.findViewById(R.id.unitsAverageWeightText);
        mTotalWeightText = (TTextView) v.findViewById(R.id.totalWeightText);
        TTextView unitsTotalWeightText = (TTextView) v.findViewById(R.id.unitsTotalWeightText);
        // Built once and shared by both unit labels. For example, if the short unit text were
        // "kg", both labels would read "(kg)".
        String unitWeight = "(" + getString(UnitsUtils.getUnitWeightShortText(mSettings.getUomWeight())) + ")";
        unitsAverageWeightText.setText(unitWeight);
        unitsTotalWeightText.setText(unitWeight);

        mChartBySpecies = (PieChartView) v.findViewById(R.id.chartBySpecies);
        mChartByBait = (PieChartView) v.findViewById(R.id.chartByBait);
        mChartByWaterway = (PieChartView) v.findViewById(R.id.chartByWaterway);
        mMonthlyChartView = (MonthlyChartView) v.findViewById(R.id.monthlyChart);

        // The same card opens the catch on click and offers deletion on long click.
        largeCatchView = (FrameLayout) v.findViewById(R.id.largeCatchView);
        largeCatchView.setOnClickListener(clickListener);
        largeCatchView.setOnLongClickListener(onItemLongClickListener);
        mTitleText = (TTextView) v.findViewById(R.id.titleText);
        mLengthText = (TTextView) v.findViewById(R.id.lengthText);
        mLureText = (TTextView) v.findViewById(R.id.lureText);
        mBottomText = (TTextView) v.findViewById(R.id.bottomText);
        mPhotoImageView = (ImageView) v.findViewById(R.id.photoImageView);
        mPhotoProgressBar = (ProgressBar) v.findViewById(R.id.photoProgressBar);
        mMapImageView = (ImageView) v.findViewById(R.id.mapImageView);
        mMapProgressBar = (ProgressBar) v.findViewById(R.id.mapProgressBar);

        mTopHolderPhoto = (FrameLayout) v.findViewById(R.id.topHolderPhoto);

        ScrollView scrollView = (ScrollView) v.findViewById(R.id.scrollView);
        // The map sits inside a scroll view. On ACTION_DOWN the scroll view is told not to
        // intercept, so drags pan the map instead of scrolling the page. ACTION_UP and
        // ACTION_CANCEL give interception back, so page scrolling resumes after the finger lifts.
        TouchableWrapper touchableWrapper = (TouchableWrapper) v.findViewById(R.id.mapTouchWrapper);
        touchableWrapper.setOnTouchableWrapperListener(new TouchableWrapper.OnTouchableWrapperListener() {
            @Override
            public void onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        scrollView.requestDisallowInterceptTouchEvent(true);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        scrollView.requestDisallowInterceptTouchEvent(false);
                        break;
                    default:
                        break;
                }
            }
        });

        // Sets only the month and year labels here; the chart data is loaded later by initData in
        // onResume.
        updateMonthlyFilter();
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs here rather than in onCreateView so the child fragment manager is ready; showMap
        // checks the tag so a map is added only once.
        showMap();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws from the cache or loads it on every resume. The receiver is registered only
        // between onResume and onPause, so auto-recorded catch broadcasts sent while paused never
        // reach this fragment.
        initData();
        LocalBroadcastHelper.registerReceiver(getBaseActivity(), mBleReceiver, BleConnector.ACTION_NEW_CATCH_WAS_AUTO_RECORDED);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastHelper.unregisterReceiver(getBaseActivity(), mBleReceiver);
    }

    /**
     * Handles the three ListChooserActivity requests. Species and bait return an array index
     * through KEY_ITEM_ID, while waterway returns text through KEY_ITEM_TEXT. A returned -1 or
     * empty text means "all". A result other than RESULT_OK leaves the filter untouched; each
     * accepted result reruns loadTotalData.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case ListChooserActivity.REQUEST_FISHING_SPECIES:
                if (resultCode == Activity.RESULT_OK) {
                    mFilterValueId = data.getIntExtra(ListChooserActivity.KEY_ITEM_ID, -1);
                    if (mFilterValueId != -1) {
                        // The returned id is used directly as a position in fishing_species, so
                        // the chooser's ids must match that array's order.
                        mFilterValueText.setText(getResources().getStringArray(R.array.fishing_species)[mFilterValueId]);
                    } else {
                        mFilterValueText.setText(R.string.all);
                    }
                    loadTotalData();
                }
                break;
            case ListChooserActivity.REQUEST_BAIT_LURE:
                if (resultCode == Activity.RESULT_OK) {
                    mFilterValueId = data.getIntExtra(ListChooserActivity.KEY_ITEM_ID, -1);
                    if (mFilterValueId != -1) {
                        mFilterValueText.setText(getResources().getStringArray(R.array.bait_lure)[mFilterValueId]);
                    } else {
                        mFilterValueText.setText(R.string.all);
                    }
                    loadTotalData();
                }
                break;
            case ListChooserActivity.REQUEST_WATERWAY:
                if (resultCode == Activity.RESULT_OK) {
                    // Only the text field is set here; mFilterValueId was already reset to -1 when
                    // the waterway chooser was opened.
                    mFilterValueTextId = data.getStringExtra(ListChooserActivity.KEY_ITEM_TEXT);
                    if (!TextUtils.isEmpty(mFilterValueTextId)) {
                        mFilterValueText.setText(mFilterValueTextId);
                    } else {
                        mFilterValueText.setText(R.string.all);
                    }
                    loadTotalData();
                }
                break;
        }
    }

    /**
     * Restores the filter labels from the saved fields after a fresh view, then shows the cached
     * largest catch, whose card is hidden when it is null. If the cache is not yet loaded,
     * everything is queried. Otherwise the pies are redrawn from cache and only the month chart is
     * queried again, because its data depends on the selected month.
     */
    private void initData() {
        if (mFilterTypeId == FILTER_TYPE.SPECIES) {
            mFilterTypeText.setText(R.string.species);
            if (mFilterValueId != -1) {
                mFilterValueText.setText(getResources().getStringArray(R.array.fishing_species)[mFilterValueId]);
            }
        } else if (mFilterTypeId == FILTER_TYPE.BAIT) {
            mFilterTypeText.setText(R.string.bait_lure);
            if (mFilterValueId != -1) {
                mFilterValueText.setText(getResources().getStringArray(R.array.bait_lure)[mFilterValueId]);
            }
        } else if (mFilterTypeId == FILTER_TYPE.WATERWAY) {
            mFilterTypeText.setText(R.string.waterway);
            if (!TextUtils.isEmpty(mFilterValueTextId)) {
                mFilterValueText.setText(mFilterValueTextId);
            }
        }
        showLargestCatch();

        // isSummaryDataLoaded is set true only at the end of a successful loadChartsData callback.
        if (!mDataManager.isSummaryDataLoaded) {
            loadChartsData();
        } else {
            showPieChart();
            loadMonthChart();
        }
    }

    /**
     * month_array is indexed by Calendar.MONTH, which runs 0 to 11, so the array needs twelve
     * names starting with January; for example, March reads index 2.
     */
    private void updateMonthlyFilter() {
        String stringMonth = getResources().getStringArray(R.array.month_array)[mCalendarMonthlyChart.get(Calendar.MONTH)];
        mFilterMonthText.setText(stringMonth);
        mFilterYearText.setText(String.valueOf(mCalendarMonthlyChart.get(Calendar.YEAR)));
    }

    /**
     * Counts catches and sums weights for the current user, adding an equality clause on species,
     * bait or waterway only when the filter type has a value set. With type ALL or no value, the
     * totals cover all catches. Results overwrite the shared totals in DataManager, including the
     * overall totals written by loadChartsData.
     */
    private void loadTotalData() {
        ParseQuery<Catch> query = ParseQuery.getQuery("Catch");
        query.whereEqualTo("user", ParseUser.getCurrentUser());
        query.orderByDescending("catchDate");
        if (mFilterTypeId == FILTER_TYPE.SPECIES) {
            if (mFilterValueId != -1) {
                query.whereEqualTo("species", mFilterValueId);
            }
        } else if (mFilterTypeId == FILTER_TYPE.BAIT) {
            if (mFilterValueId != -1) {
                query.whereEqualTo("bait", mFilterValueId);
            }
        } else if (mFilterTypeId == FILTER_TYPE.WATERWAY) {
            if (!TextUtils.isEmpty(mFilterValueTextId)) {
                query.whereEqualTo("waterway", mFilterValueTextId);
            }
        }
        // At most 1000 catches are read, so totals cover at most that many.
        query.setLimit(1000);
        query.fromLocalDatastore();

        query.findInBackground(new FindCallback<Catch>() {
            @Override
            public void done(List<Catch> objects, ParseException e) {
                // When the query returns null, the stored totals and their views are left as they
                // were.
                if (objects != null) {
                    int totalCatches = 0;
                    double totalWeight = 0;
                    for (Catch aCatch : objects) {
                        totalCatches++;
                        totalWeight += aCatch.getWeight();
                    }
                    // A filter that matches nothing shows zero totals.
                    mDataManager.totalCatches = totalCatches;
                    mDataManager.totalWeight = totalWeight;
                    // Example: three catches weighing 2.0, 1.5 and 0.5 base units give total 4.0
                    // and average 4.0 / 3 ≈ 1.333; conversion to the user's unit happens only in
                    // initTotalData.
                    mDataManager.averageWeight = totalCatches == 0 ? 0 : totalWeight / totalCatches;
                    initTotalData();
                }
            }
        });
    }

    /**
     * DataManager keeps weights in base units; they are converted to the user's weight unit and
     * rounded only for display.
     */
    private void initTotalData() {
        mTotalCatchesText.setText(String.valueOf(mDataManager.totalCatches));
        double totalWeight = UnitsUtils.convertWeightFromBaseUnits(mDataManager.totalWeight, mSettings.getUomWeight());
        mTotalWeightText.setText(UnitsUtils.roundValueForStatistic(totalWeight));
        double averageWeight = UnitsUtils.convertWeightFromBaseUnits(mDataManager.averageWeight, mSettings.getUomWeight());
        mAverageWeightText.setText(UnitsUtils.roundValueForStatistic(averageWeight));
    }

    /**
     * Makes one unfiltered pass over up to 1000 catches. The pass builds counts per species, bait
     * and waterway, the overall totals and the heaviest catch. Afterwards the count maps are
     * re-sorted by descending count, stored in DataManager, and the loaded flag is set. The month
     * chart and pies are then drawn. On a query error nothing is stored and the flag stays unset.
     */
    private void loadChartsData() {
        // Fresh maps on each call, final so the callback can fill them.
        final HashMap<Integer, Integer> catchesBySpecies = new HashMap<>();
        final HashMap<Integer, Integer> catchesByBait = new HashMap<>();
        final HashMap<String, Integer> catchesByWaterway = new HashMap<>();
        ParseQuery<Catch> query = ParseQuery.getQuery("Catch");
        query.whereEqualTo("user", ParseUser.getCurrentUser());
        query.orderByDescending("catchDate");
        query.setLimit(1000);
        query.fromLocalDatastore();
        query.findInBackground(new FindCallback<Catch>() {
            public void done(List<Catch> results, ParseException e) {
                if (e == null) {
                    int totalCatches = 0;
                    double totalWeight = 0;
                    Catch largestCatch = null;
                    for (Catch catchItem : results) {
                        totalCatches++;
                        totalWeight += catchItem.getWeight();

                        // Each field gets its own try block, so a failure reading one field skips
                        // only that count and leaves the catch's other counts and its totals in
                        // place.
                        try {
                            int species = catchItem.getSpecies();
                            if (catchesBySpecies.containsKey(species)) {
                                // Example: species ids 4, 4, 2 over three catches give {4=2, 2=1}.
                                catchesBySpecies.put(species, catchesBySpecies.get(species) + 1);
                            } else {
                                catchesBySpecies.put(species, 1);
                            }
                        } catch (Exception ex) {
                            TLog.e(this, "loadTotalData() error message = " + ex.getMessage());
                        }

                        try {
                            int bait = catchItem.getBait();
                            if (catchesByBait.containsKey(bait)) {
                                catchesByBait.put(bait, catchesByBait.get(bait) + 1);
                            } else {
                                catchesByBait.put(bait, 1);
                            }
                        } catch (Exception ex) {
                            TLog.e(this, "loadTotalData() error message = " + ex.getMessage());
                        }

                        try {
                            String waterway = catchItem.getWaterway();
                            if (catchesByWaterway.containsKey(waterway)) {
                                catchesByWaterway.put(waterway, catchesByWaterway.get(waterway) + 1);
                            } else {
                                catchesByWaterway.put(waterway, 1);
                            }
                        } catch (Exception ex) {
                            TLog.e(this, "loadTotalData() error message = " + ex.getMessage());
                        }

                        // Strict less-than keeps the first catch on equal weights; results arrive
                        // newest catchDate first, so a tie resolves to the most recent catch.
                        if (largestCatch == null) {
                            largestCatch = catchItem;
                        } else {
                            if (largestCatch.getWeight() < catchItem.getWeight()) {
                                largestCatch = catchItem;
                            }
                        }
                    }
                    // With no catches the previous DataManager totals are kept, and initTotalData
                    // then shows those values.
                    if (totalCatches != 0) {
                        mDataManager.totalCatches = totalCatches;
                        mDataManager.totalWeight = totalWeight;
                        mDataManager.averageWeight = totalWeight / totalCatches;
                    }
                    initTotalData();
                    // An active filter keeps its own totals.
                    if (mFilterValueId != -1 || !TextUtils.isEmpty(mFilterValueTextId)) {
                        // Runs after the overall totals are shown; its callback later overwrites
                        // them with the filtered totals.
                        loadTotalData();
                    }
                    mDataManager.largestCatch = largestCatch;
                    showLargestCatch();

                    // The comparators read counts from the unsorted maps, so the TreeMaps iterate
                    // keys from most to fewest catches.
                    ValueComparator speciesComparator = new ValueComparator(catchesBySpecies);
                    ValueComparator baitComparator = new ValueComparator(catchesByBait);
                    ValueComparatorString waterwayComparator = new ValueComparatorString(catchesByWaterway);

                    TreeMap<Integer, Integer> sortedBySpecies = new TreeMap<>(speciesComparator);
                    TreeMap<Integer, Integer> sortedByBait = new TreeMap<>(baitComparator);
                    TreeMap<String, Integer> sortedByWaterway = new TreeMap<>(waterwayComparator);

                    // putAll comes after counting has finished, because the comparator looks up
                    // each key's count in the base map at insertion time.
                    sortedBySpecies.putAll(catchesBySpecies);
                    sortedByBait.putAll(catchesByBait);
                    sortedByWaterway.putAll(catchesByWaterway);

                    mDataManager.catchesBySpecies = sortedBySpecies;
                    mDataManager.catchesByBait = sortedByBait;
                    mDataManager.catchesByWaterway = sortedByWaterway;
                    // Set only after all three maps are stored, so initData switches to the cached
                    // path only once a full load has finished.
                    mDataManager.isSummaryDataLoaded = true;

                    loadMonthChart();
                    showPieChart();
                } else {
                    TLog.e(this, "loadChartsData() error code = " + e.getCode() + " message = " + e.getMessage());
                }
            }
        });
    }

    /**
     * One counter per day of the selected month; for example, February of a leap year gives 29
     * entries. An Integer array starts as nulls, so it is zero-filled. Arrays.asList gives a
     * fixed-size list whose elements can still be set.
     */
    private void loadMonthChart() {
        Integer[] numbers = new Integer[mCalendarMonthlyChart.getActualMaximum(Calendar.DAY_OF_MONTH)];
        Arrays.fill(numbers, 0);
        List<Integer> monthlyChartData = Arrays.asList(numbers);

        // Works on a copy so computing the range does not change the selected month.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(mCalendarMonthlyChart.getTimeInMillis());
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        // minDate is day 1 at 00:00:00 of the selected month.
        Date minDate = cal.getTime();

        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        // maxDate is the last day of the same month at 23:59:59; both bounds are inclusive in the
        // query below.
        Date maxDate = cal.getTime();

        // One reusable calendar, used by the callback only to read the day of each catch date.
        final Calendar calTemp = Calendar.getInstance();
        ParseQuery<Catch> query = ParseQuery.getQuery("Catch");
        query.whereEqualTo("user", ParseUser.getCurrentUser());
        query.orderByDescending("catchDate");
        query.whereGreaterThanOrEqualTo("catchDate", minDate);
        query.whereLessThanOrEqualTo("catchDate", maxDate);
        query.setLimit(1000);
        query.fromLocalDatastore();
        query.findInBackground(new FindCallback<Catch>() {
            @Override
            public void done(List<Catch> list, ParseException e) {
                // Example: a catch on the 15th increments index 14.
                for (Catch catchItem : list) {
                    calTemp.setTime(catchItem.getCatchDate());
                    int day = calTemp.get(Calendar.DAY_OF_MONTH);
                    monthlyChartData.set(day - 1, monthlyChartData.get(day - 1) + 1);
                }
                // The list is also kept in DataManager alongside the other cached chart data.
                mMonthlyChartView.setData(monthlyChartData);
                mDataManager.mMonthlyChart = monthlyChartData;
            }
        });

    }

    /**
     * Refreshes the totals first. Then, for each count map in its sorted order, the first
     * MAX_NUMBER_SLICE_ON_PIE_CHART entries become slices and the remaining counts go into one
     * "other" slice. Example: if the limit were 5 and seven species had counts 9, 6, 4, 3, 2, 2,
     * 1, the result would be five slices plus an "other" slice of 3.
     */
    private void showPieChart() {
        initTotalData();
        final String otherString = getString(R.string.other);
        final String unknownString = getString(R.string.unknown);
        int count = 0;
        int howMore = 0;
        String[] speciesArray = getResources().getStringArray(R.array.fishing_species);

        ArrayList<Integer> dataPoints = new ArrayList<>();
        ArrayList<String> dataText = new ArrayList<>();
        for (Map.Entry<Integer, Integer> entry : mDataManager.catchesBySpecies.entrySet()) {
            Integer key = entry.getKey();
            Integer value = entry.getValue();

            if (count < Constants.MAX_NUMBER_SLICE_ON_PIE_CHART) {
                dataPoints.add(value);
                // A key of Catch.ENUM_DEFAULT_ID is labelled unknown rather than used as an index
                // into the species array.
                if (key == Catch.ENUM_DEFAULT_ID) {
                    dataText.add(unknownString);
                } else {
                    // Species keys are used as positions in fishing_species, so they must stay
                    // within that array.
                    dataText.add(speciesArray[key]);
                }
            } else {
                howMore += value;
            }
            count++;
        }
        if (howMore > 0) {
            dataPoints.add(howMore);
            dataText.add(otherString);
        }

        // An empty map is drawn as one "no data" slice of weight 1, so the chart still shows a
        // full circle.
        if (dataPoints.size() == 0) {
            mChartBySpecies.setDataPoints(new float[]{1});
            mChartBySpecies.setDataLabels(new String[]{getString(R.string.no_data)});
        } else {
            mChartBySpecies.setData(dataText, dataPoints);
        }

        String[] baitArray = getResources().getStringArray(R.array.bait_lure);
        count = 0;
        howMore = 0;
        dataPoints = new ArrayList<>();
        dataText = new ArrayList<>();
        for (Map.Entry<Integer, Integer> entry : mDataManager.catchesByBait.entrySet()) {
            Integer key = entry.getKey();
            Integer value = entry.getValue();

            if (count < Constants.MAX_NUMBER_SLICE_ON_PIE_CHART) {
                dataPoints.add(value);
                if (key == Catch.ENUM_DEFAULT_ID) {
                    dataText.add(unknownString);
                } else {
                    // Bait keys index bait_lure the same way species keys index fishing_species.
                    dataText.add(baitArray[key]);
                }
            } else {
                howMore += value;
            }
            count++;
        }
        if (howMore > 0) {
            dataPoints.add(howMore);
            dataText.add(otherString);
        }
        if (dataPoints.size() == 0) {
            mChartByBait.setDataPoints(new float[]{1});
            mChartByBait.setDataLabels(new String[]{getString(R.string.no_data)});
        } else {
            mChartByBait.setData(dataText, dataPoints);
        }

        count = 0;
        howMore = 0;
        dataPoints = new ArrayList<>();
        dataText = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : mDataManager.catchesByWaterway.entrySet()) {
            String key = entry.getKey();
            Integer value = entry.getValue();

            if (count < Constants.MAX_NUMBER_SLICE_ON_PIE_CHART) {
                dataPoints.add(value);
                // A null or empty waterway is labelled unknown; any other waterway text is used as
                // its own label.
                if (TextUtils.isEmpty(key)) {
                    dataText.add(unknownString);
                } else {
                    dataText.add(key);
                }
            } else {
                howMore += value;
            }
            count++;
        }
        if (howMore > 0) {
            dataPoints.add(howMore);
            dataText.add(otherString);
        }
        if (dataPoints.size() == 0) {
            mChartByWaterway.setDataPoints(new float[]{1});
            mChartByWaterway.setDataLabels(new String[]{getString(R.string.no_data)});
        } else {
            mChartByWaterway.setData(dataText, dataPoints);
        }
    }

    /**
     * Fills the heaviest-catch card from DataManager.largestCatch. The title holds weight, unit
     * and species; the other lines hold length, lure, and date with waterway. A photo and a static
     * map image are loaded asynchronously. A null catch hides the card.
     */
    private void showLargestCatch() {
        if (mDataManager.largestCatch == null) {
            largeCatchView.setVisibility(View.GONE);
        } else {
            largeCatchView.setVisibility(View.VISIBLE);
            Catch largestCatch = mDataManager.largestCatch;
            StringBuilder stringBuilder = new StringBuilder();
            // A zero weight is written as "0" without conversion or rounding.
            if (largestCatch.getWeight() == 0) {
                stringBuilder.append("0");
            } else {
                stringBuilder.append(UnitsUtils.roundValueToString(UnitsUtils.convertWeightFromBaseUnits(largestCatch.getWeight(), mSettings.getUomWeight())));
            }
            stringBuilder.append(" ");
            stringBuilder.append(getString(UnitsUtils.getUnitWeightShortText(mSettings.getUomWeight())));

            String species = " - ";
            try {
                stringBuilder.append(" ");
                // A species index outside the array, or a failing getter, is caught and the
                // species name is left out of the title.
                species = getResources().getStringArray(R.array.fishing_species)[largestCatch.getSpecies()];
                stringBuilder.append(species);
            } catch (Exception ex) {
            }
            mTitleText.setText(stringBuilder.toString());

            stringBuilder = new StringBuilder();
            // A zero length is shown as " - " with no unit.
            if (largestCatch.getLength() == 0) {
                stringBuilder.append(" - ");
            } else {
                stringBuilder.append(UnitsUtils.roundValueToString(UnitsUtils.convertLengthFromBaseUnits(largestCatch.getLength(), mSettings.getUomLength())));
                stringBuilder.append(" ");
                stringBuilder.append(getString(UnitsUtils.getUnitLengthShortText(mSettings.getUomLength())));
            }
            mLengthText.setText(stringBuilder.toString());

            String lure = " - ";
            try {
                // A bait index that cannot be read from bait_lure leaves the lure text as " - ".
                lure = getResources().getStringArray(R.array.bait_lure)[largestCatch.getBait()];
            } catch (Exception ex) {
            }
            mLureText.setText(lure);

            stringBuilder = new StringBuilder();
            // The separator is added only when both parts exist, giving "<date>  |  <waterway>";
            // either part alone appears without it.
            if (largestCatch.getCatchDate() != null) {
                stringBuilder.append(StringUtils.buildFriendlyDate(largestCatch.getCatchDate()));
            }
            if (!TextUtils.isEmpty(largestCatch.getWaterway())) {
                if (stringBuilder.length() > 0) {
                    stringBuilder.append("  |  ");
                }
                stringBuilder.append(largestCatch.getWaterway());
            }
            mBottomText.setText(stringBuilder.toString());

            // The photo holder stays hidden unless the image finishes loading; failure and
            // cancellation fall back to the no_photo drawable.
            mTopHolderPhoto.setVisibility(View.GONE);
            if (largestCatch.getPhoto() == null || TextUtils.isEmpty(largestCatch.getPhoto().getUrl())) {
                mPhotoImageView.setImageResource(R.drawable.no_photo);
            } else {
                mPhotoProgressBar.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage(largestCatch.getPhoto().getUrl(), mPhotoImageView, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        mPhotoProgressBar.setVisibility(View.GONE);
                        mPhotoImageView.setImageResource(R.drawable.no_photo);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        mPhotoProgressBar.setVisibility(View.GONE);
                        mTopHolderPhoto.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        mPhotoProgressBar.setVisibility(View.GONE);
                        mPhotoImageView.setImageResource(R.drawable.no_photo);
                    }
                });
            }

            // Without a location the card shows no_pin. Otherwise the static map URL is loaded
            // with Picasso through MapTransform, with the image hidden behind a progress bar until
            // success or error; on error it is shown again with no_pin.
            if (largestCatch.getLocation() == null) {
                mMapImageView.setImageResource(R.drawable.no_pin);
            } else {
                String staticUrl = Constants.getStaticMapUrl(largestCatch.getLocation().getLatitude(), largestCatch.getLocation().getLongitude());
                mMapImageView.setVisibility(View.GONE);
                mMapProgressBar.setVisibility(View.VISIBLE);
                Picasso.with(getBaseActivity()).load(staticUrl).transform(new MapTransform(getBaseActivity())).into(mMapImageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        mMapImageView.setVisibility(View.VISIBLE);
                        mMapProgressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError() {
                        mMapImageView.setVisibility(View.VISIBLE);
                        mMapImageView.setImageResource(R.drawable.no_pin);
                        mMapProgressBar.setVisibility(View.GONE);
                    }
                });
            }
        }
    }

    /**
     * Tag for finding the child map fragment again, so showMap adds it at most once.
     */
    private static final String MAP_FRAGMENT_TAG = "map";

    /**
     * Creates a terrain map with the compass and tilt off and zoom controls on, then adds it to
     * mapContainer under MAP_FRAGMENT_TAG. When a fragment with that tag already exists, nothing
     * is done.
     */
    private void showMap() {
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
        if (null == mapFragment) {
            GoogleMapOptions options = new GoogleMapOptions()
                    .compassEnabled(false)
                    .mapType(GoogleMap.MAP_TYPE_TERRAIN)
                    .rotateGesturesEnabled(true)
                    .scrollGesturesEnabled(true)
                    .tiltGesturesEnabled(false)
                    .zoomControlsEnabled(true)
                    .zoomGesturesEnabled(true);
            mapFragment = SupportMapFragment.newInstance(options);
            // The callback is registered before the transaction commits; onMapReady is delivered
            // later, once the map is ready.
            mapFragment.getMapAsync(this);
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.mapContainer, mapFragment, MAP_FRAGMENT_TAG);
            fragmentTransaction.commit();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        showMarkersOnMap(googleMap);
    }

    /**
     * Adds one marker for each located catch, up to 1000, and builds bounds around them. The
     * bounds are then widened by points 200 m north-east and south-west of their center, so a
     * single catch or a tight cluster is not zoomed to a point. The camera animates to fit the
     * bounds with the padding dimension. On an error or an empty result the camera is left alone.
     */
    private void showMarkersOnMap(final GoogleMap googleMap) {
        ParseQuery<Catch> query = ParseQuery.getQuery("Catch");
        query.whereEqualTo("user", ParseUser.getCurrentUser());
        query.orderByDescending("catchDate");
        query.whereExists("location");
        query.setLimit(1000);
        query.fromLocalDatastore();
        query.findInBackground(new FindCallback<Catch>() {
            @Override
            public void done(List<Catch> list, ParseException e) {
                if ((e == null) && (list != null) && (list.size() > 0)) {
                    LatLngBounds.Builder builderPosition = new LatLngBounds.Builder();
                    for (Catch catchItem : list) {
                        MarkerOptions markerOptions =
                                new MarkerOptions()
                                        .position(new LatLng(catchItem.getLocation().getLatitude(), catchItem.getLocation().getLongitude()));
                        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.main_icon_map_mark));
                        Marker marker = googleMap.addMarker(markerOptions);
                        builderPosition.include(marker.getPosition());
                    }
                    LatLngBounds bounds = builderPosition.build();

                    LatLng center = bounds.getCenter();
                    // Example at the equator: 200 m north is 200 / 6366198 ≈ 3.14e-5 rad ≈
                    // 0.0018°; at latitude 60° the east offset doubles to about 0.0036° because
                    // cos 60° = 0.5.
                    LatLng northEast = move(center, 200, 200);
                    LatLng southWest = move(center, -200, -200);
                    builderPosition.include(southWest);
                    builderPosition.include(northEast);
                    bounds = builderPosition.build();
                    CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, (int)getResources().getDimension(R.dimen.summary_map_markers_padding));
                    googleMap.animateCamera(cu);
                }
            }
        });
    }

    /**
     * Radius in meters, used by both conversions below, which treat Earth as a sphere.
     */
    private static final double EARTHRADIUS = 6366198;
    // By doing some approximations, you can convert any distance in meters into Latitude and Longitude

    private static LatLng move(LatLng startLL, double toNorth, double toEast){
        // Positive offsets move north and east, negative ones south and west. The longitude step
        // depends on the starting latitude, while the latitude step does not.
        double lonDiff = meterToLongitude(toEast, startLL.latitude);
        double latDiff = meterToLatitude(toNorth);
        return new LatLng(startLL.latitude + latDiff, startLL.longitude + lonDiff);
    }

    /**
     * Divides the eastward distance by the radius of the circle of latitude, R·cos(latitude), so
     * the same distance spans more degrees of longitude farther from the equator, growing without
     * bound toward the poles.
     */
    private static double meterToLongitude(double meterToEast, double latitude){
        double latArc = Math.toRadians(latitude);
        double radius = Math.cos(latArc) * EARTHRADIUS;
        double rad = meterToEast / radius;
        return Math.toDegrees(rad);
    }

    /**
     * Distance along a meridian divided by the Earth radius, converted from radians to degrees.
     */
    private static double meterToLatitude(double meterToNorth){
        double rad = meterToNorth / EARTHRADIUS;
        return Math.toDegrees(rad);
    }

    /**
     * Asks for confirmation with delete and keep buttons, then deletes the catch in the background
     * behind a progress dialog. The catch is captured when the long click happens, so the one
     * deleted is the one shown at that moment. On error a server error dialog appears and the
     * cached data stays as it was.
     */
    private View.OnLongClickListener onItemLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            final Catch myCatch = mDataManager.largestCatch;
            DialogUtils.showYesNo(getActivity(), R.string.delete, R.string.keep, new YesNoDialog.YesNoDialogListener() {
                        @Override
                        public void onYes() {
                            getBaseActivity().showProgressDialog();
                            myCatch.deleteInBackground(new DeleteCallback() {
                                @Override
                                public void done(ParseException e) {
                                    getBaseActivity().hideProgressDialog();
                                    if (e == null) {
                                        // The cache is cleared after a successful delete so that
                                        // initData rebuilds charts and totals without the removed
                                        // catch.
                                        mDataManager.clearSummaryData();
                                        initData();
                                    } else {
                                        DialogUtils.showError(getBaseActivity(), R.string.alert_server_error);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onNo() {
                        }
                    });
            // Returning true consumes the long click, so the ordinary click handler does not also
            // open the catch.
            return true;
        }
    };

    /**
     * Dispatches by view id: the filter type chooser, the filter value chooser, the month picker
     * and opening the largest catch.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Bundle bundle = null;
            switch (v.getId()) {
                case R.id.filterTypeText:
                    // Marks the current type in the chooser; ALL leaves -1 so no item is marked.
                    // Id 3, shown with the cancel label, switches the filter type to ALL.
                    int selectedItem = -1;
                    if (mFilterTypeId == FILTER_TYPE.SPECIES) {
                        selectedItem = 0;
                    } else if (mFilterTypeId == FILTER_TYPE.BAIT) {
                        selectedItem = 1;
                    } else if (mFilterTypeId == FILTER_TYPE.WATERWAY) {
                        selectedItem = 2;
                    }
                    DialogUtils.showChooser(getActivity(), new String[]{getString(R.string.species), getString(R.string.bait_lure),
                                    getString(R.string.waterway), getString(R.string.cancel)},
                            new int[]{0, 1, 2, 3}, selectedItem, new ChooserDialog.OnChooserDialogListener() {
                                @Override
                                public void onItemId(String text, int id) {
                                    switch (id) {
                                        case 0:
                                            mFilterTypeId = FILTER_TYPE.SPECIES;
                                            mFilterTypeText.setText(R.string.species);
                                            break;
                                        case 1:
                                            mFilterTypeId = FILTER_TYPE.BAIT;
                                            mFilterTypeText.setText(R.string.bait_lure);
                                            break;
                                        case 2:
                                            mFilterTypeId = FILTER_TYPE.WATERWAY;
                                            mFilterTypeText.setText(R.string.waterway);
                                            break;
                                        case 3:
                                            mFilterTypeId = FILTER_TYPE.ALL;
                                            mFilterTypeText.setText(R.string.all);
                                            break;
                                    }
                                    // Any choice, including the same type again, resets the value
                                    // label to "all". Totals are reloaded only when a value was
                                    // set, and both value fields are cleared first so
                                    // loadTotalData runs without a filter.
                                    mFilterValueText.setText(R.string.all);
                                    if (!TextUtils.isEmpty(mFilterValueTextId) || (mFilterValueId != -1)) {
                                        mFilterValueId = -1;
                                        mFilterValueTextId = null;
                                        loadTotalData();
                                    }
                                }
                            }
                    );
                    break;
                case R.id.filterValueText:
                    // The list type sent to ListChooserActivity equals the request code, which
                    // onActivityResult uses to tell results apart. With type ALL the click does
                    // nothing.
                    if (mFilterTypeId == FILTER_TYPE.SPECIES) {
                        bundle = new Bundle();
                        bundle.putInt(ListChooserActivity.KEY_LIST_TYPE, ListChooserActivity.REQUEST_FISHING_SPECIES);
                        navigateForResult(ListChooserActivity.class, ListChooserActivity.REQUEST_FISHING_SPECIES, bundle);
                    } else if (mFilterTypeId == FILTER_TYPE.BAIT) {
                        bundle = new Bundle();
                        bundle.putInt(ListChooserActivity.KEY_LIST_TYPE, ListChooserActivity.REQUEST_BAIT_LURE);
                        navigateForResult(ListChooserActivity.class, ListChooserActivity.REQUEST_BAIT_LURE, bundle);
                    } else if (mFilterTypeId == FILTER_TYPE.WATERWAY) {
                        mFilterValueId = -1;
                        bundle = new Bundle();
                        bundle.putInt(ListChooserActivity.KEY_LIST_TYPE, ListChooserActivity.REQUEST_WATERWAY);
                        navigateForResult(ListChooserActivity.class, ListChooserActivity.REQUEST_WATERWAY, bundle);
                    }
                    break;
                case R.id.monthFilterView:
                    // The dialog opens at the currently selected month and year.
                    DateDialog dateDialog = new DateDialog(getBaseActivity(), mCalendarMonthlyChart.get(Calendar.MONTH), mCalendarMonthlyChart.get(Calendar.YEAR), new DateDialog.DateDialogListener() {
                        @Override
                        public void onNewDate(int month, int year) {
                            // Day 1 first, so a shorter month does not roll over into the next one.
                            mCalendarMonthlyChart.set(Calendar.DAY_OF_MONTH, 1);
                            mCalendarMonthlyChart.set(Calendar.MONTH, month);
                            mCalendarMonthlyChart.set(Calendar.YEAR, year);
                            // Updates the labels, then queries the newly selected month; the pies
                            // and totals do not depend on the month and stay as they are.
                            updateMonthlyFilter();
                            loadMonthChart();
                        }
                    });
                    dateDialog.show();
                    break;
                case R.id.largeCatchView:
                    bundle = new Bundle();
                    // REQUEST_CODE_ADD_CATCH has no case in onActivityResult, so the result of
                    // MyCatchActivity is not handled here.
                    bundle.putString(MyCatchActivity.KEY_OBJECT_ID, mDataManager.largestCatch.getObjectId());
                    navigateForResult(MyCatchActivity.class, MyCatchActivity.REQUEST_CODE_ADD_CATCH, bundle);
                    break;
            }
        }
    };

    /**
     * Orders keys by their counts in the base map, highest first; for example, with {3=5, 7=2},
     * key 3 sorts before 7. With equal counts, the key passed as the first argument sorts first.
     */
    class ValueComparator implements Comparator<Integer> {
        /**
         * Must already hold every key the TreeMap will receive, because a missing key makes get
         * return null and unboxing it throws.
         */
        Map<Integer, Integer> base;

        public ValueComparator(Map<Integer, Integer> base) {
            this.base = base;
        }

        // Note: this comparator imposes orderings that are inconsistent with equals.
        @Override
        public int compare(Integer a, Integer b) {
            if (base.get(a) >= base.get(b)) {
                return -1;
            } else {
                return 1;
            } // returning 0 would merge keys
        }
    }

    /**
     * Same descending-count ordering as ValueComparator, for waterway name keys.
     */
    class ValueComparatorString implements Comparator<String> {
        Map<String, Integer> base;

        public ValueComparatorString(Map<String, Integer> base) {
            this.base = base;
        }

        // Note: this comparator imposes orderings that are inconsistent with equals.
        @Override
        public int compare(String a, String b) {
            if (base.get(a) >= base.get(b)) {
                return -1;
            } else {
                return 1;
            } // returning 0 would merge keys
        }
    }

    /**
     * Reacts only to ACTION_NEW_CATCH_WAS_AUTO_RECORDED by rerunning initData. With the cache
     * already loaded, that redraws from the cache and queries only the month chart again.
     */
    private BroadcastReceiver mBleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BleConnector.ACTION_NEW_CATCH_WAS_AUTO_RECORDED.equals(action)) {
                initData();
            }
        }
    };
}

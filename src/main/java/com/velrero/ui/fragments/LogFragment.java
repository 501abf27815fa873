/*
 * Shows the signed-in user's Catch records from the Parse local datastore in a list, with a filter
 * bar, a sort bar and a button that adds a catch. The filter and sort choices live in fields that
 * the adapter's query factory reads each time it builds a query, so the list follows a choice when
 * a field is changed and then reloadData() or reloadListAdapter() runs. Value pickers report back
 * through onActivityResult(), tapping a row or the add button opens MyCatchActivity, and a long
 * press deletes a record while online. While the fragment is resumed, a local broadcast about an
 * auto-recorded catch also reloads the list.
 */
package com.velrero.ui.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.velrero.R;
import com.velrero.ble.BleConnector;
import com.velrero.helpers.LocalBroadcastHelper;
import com.velrero.models.Catch;
import com.velrero.models.Settings;
import com.velrero.parse.DataManager;
import com.velrero.ui.activities.MyCatchActivity;
import com.velrero.ui.activities.choosers.ListChooserActivity;
import com.velrero.ui.adapters.LogAdapter;
import com.velrero.ui.dialogs.ChooserDialog;
import com.velrero.ui.dialogs.DialogUtils;
import com.velrero.ui.dialogs.YesNoDialog;
import com.velrero.ui.twidgets.TTextView;
import com.velrero.utility.InternetUtils;
import com.velrero.utility.TLog;
import com.parse.DeleteCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;
import com.parse.ParseUser;

import java.util.List;

@SuppressWarnings("FieldCanBeLocal")
public class LogFragment extends BaseFragment {
    private static final String TAG = LogFragment.class.getSimpleName();

    /**
     * Shared data manager: it supplies the locally stored settings and its summary data is cleared
     * after a delete.
     */
    private DataManager mDataManager = DataManager.getInstance();

    private TTextView mFilterTypeText;
    private TTextView mFilterValueText;
    private ImageView mSortImageView;
    private TTextView mSortValueView;
    private TTextView mEmptyText;
    private ProgressBar mListProgressBar;
    private ListView mListView;
    private LogAdapter<Catch> mAdapter;
    /**
     * Replaced with a new query each time the factory's create() runs, so it only ever holds the
     * most recent query.
     */
    private ParseQuery mQuery;
    /**
     * Read once in onCreateView and handed to every LogAdapter that reloadListAdapter() builds.
     */
    private Settings settings;

    /**
     * Index of the chosen species or bait, used both as the query value and as an index into the
     * matching string array; -1 means no value is chosen, so no constraint is added.
     */
    private int mFilterValueId = -1;
    /**
     * Waterway filter value, matched as text; null or empty means no waterway constraint.
     */
    private String mFilterValueTextId;
    private FILTER_TYPE mFilterTypeId = FILTER_TYPE.ALL;
    private SORT_TYPE mSortType = SORT_TYPE.DATE;
    /**
     * With the default DATE sort this orders by catchDate descending, so the newest catches come
     * first.
     */
    private boolean isSortDescending = true;

    /**
     * Keeps the progress bar, list and empty text in step with the adapter's load cycle; it only
     * acts while it is attached to the current adapter.
     */
    private ParseQueryAdapter.OnQueryLoadListener<Catch> onQueryLoadListener = new ParseQueryAdapter.OnQueryLoadListener<Catch>() {
        @Override
        public void onLoading() {
            // While a load runs, only the progress bar is visible, so a stale list or empty
            // message is never shown at the same time.
            mListProgressBar.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
            mEmptyText.setVisibility(View.GONE);
        }

        @Override
        public void onLoaded(List<Catch> objects, Exception e) {
            // Hide loading
            mListProgressBar.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
            // The listener is one-shot: it removes itself after each load, so a caller that wants
            // the progress bar and empty text updated for a later load must add it again, as
            // reloadData() does. The removal is posted: the adapter is still iterating its
            // listeners here, and removing one during that loop throws.
            final LogAdapter<Catch> loadedAdapter = mAdapter;
            mListView.post(() -> loadedAdapter.removeOnQueryLoadListener(onQueryLoadListener));
            // Show empty text view on no data
            if (mAdapter.getCount() == 0)
                mEmptyText.setVisibility(View.VISIBLE);
            else
                mEmptyText.setVisibility(View.GONE);
        }
    };

    @Override
    public String getFragmentTag() {
        return TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Root view
        View v = inflater.inflate(R.layout.fragment_log, container, false);
        // Floating Action Button
        FloatingActionButton addButton = (FloatingActionButton) v.findViewById(R.id.addButton);
        addButton.setOnClickListener(clickListener);
        // No data view
        mEmptyText = (TTextView) v.findViewById(R.id.tv_empty);
        // Settings must be loaded before reloadListAdapter() at the end of this method, because
        // each adapter is built with them. The list view and progress bar must also be assigned by
        // then, since the adapter is set on the list and the load listener touches both.
        settings = mDataManager.getSettingsFromLocal();

        // Sort bar
        TTextView sortLabelView = (TTextView) v.findViewById(R.id.sortLabelView);
        sortLabelView.setOnClickListener(clickListener);
        mSortValueView = (TTextView) v.findViewById(R.id.sortValueView);
        mSortValueView.setOnClickListener(clickListener);
        mSortImageView = (ImageView) v.findViewById(R.id.sortImageView);
        mSortImageView.setOnClickListener(clickListener);

        // Filter bar
        mFilterTypeText = (TTextView) v.findViewById(R.id.filterTypeText);
        mFilterTypeText.setOnClickListener(clickListener);
        mFilterValueText = (TTextView) v.findViewById(R.id.filterValueText);
        mFilterValueText.setOnClickListener(clickListener);
        // Setup list view
        mListView = (ListView) v.findViewById(R.id.listView);
        View footerView = getActivity().getLayoutInflater().inflate(R.layout.footer_catch_log, mListView, false);
        // The footer is not selectable, so taps on it do not reach onItemClickListener.
        mListView.addFooterView(footerView, null, false);
        mListView.setOnItemLongClickListener(onItemLongClickListener);
        mListView.setOnItemClickListener(onItemClickListener);
        // ProgressBar
        mListProgressBar = (ProgressBar) v.findViewById(R.id.listProgressBar);
        // Create list adapter
        reloadListAdapter(true);
        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The chooser request codes are also sent as KEY_LIST_TYPE to ListChooserActivity, so the
        // chooser and these cases must use the same numbers.
        switch (requestCode) {
            // MyCatch activity - force update list
            case MyCatchActivity.REQUEST_CODE_ADD_CATCH:
                // Both the add button and a row tap use this request code, so a successful save
                // after either one reloads the list.
                if (resultCode == Activity.RESULT_OK) {
                    reloadData();
                    mAdapter.notifyDataSetChanged();
                }
                break;

            // ListChooser - Species
            case ListChooserActivity.REQUEST_FISHING_SPECIES:
                if (resultCode == Activity.RESULT_OK) {
                    // The chooser returns a position in the string array, and the code maps it
                    // straight onto that array. For example, an id of 2 shows the third entry of
                    // fishing_species and filters on species == 2, while -1 shows "all" and leaves
                    // the query without a species constraint.
                    mFilterValueId = data.getIntExtra(ListChooserActivity.KEY_ITEM_ID, -1);
                    if (mFilterValueId != -1)
                        mFilterValueText.setText(getResources().getStringArray(R.array.fishing_species)[mFilterValueId]);
                    else
                        mFilterValueText.setText(R.string.all);
                    reloadData();
                }
                break;
            // List Chooser - Bait
            case ListChooserActivity.REQUEST_BAIT_LURE:
                if (resultCode == Activity.RESULT_OK) {
                    mFilterValueId = data.getIntExtra(ListChooserActivity.KEY_ITEM_ID, -1);
                    if (mFilterValueId != -1)
                        mFilterValueText.setText(getResources().getStringArray(R.array.bait_lure)[mFilterValueId]);
                    else
                        mFilterValueText.setText(R.string.all);
                    reloadData();
                }
                break;
            // List Chooser - Waterway
            case ListChooserActivity.REQUEST_WATERWAY:
                if (resultCode == Activity.RESULT_OK) {
                    // Waterways are returned and filtered as text rather than as an index.
                    mFilterValueTextId = data.getStringExtra(ListChooserActivity.KEY_ITEM_TEXT);
                    if (!TextUtils.isEmpty(mFilterValueTextId))
                        mFilterValueText.setText(mFilterValueTextId);
                    else
                        mFilterValueText.setText(R.string.all);
                    reloadData();
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Force reload data
        if (mAdapter != null) {
            // Here the load is started without adding onQueryLoadListener again, unlike
            // reloadData().
            mAdapter.loadObjects();
            mAdapter.notifyDataSetChanged();
        }

        // Refresh labels
        refreshFilterLabels();
        refreshSortLabels();
        // Paired with the unregister call in onPause, so auto-recorded catches refresh the list
        // only while the fragment is resumed.
        LocalBroadcastHelper.registerReceiver(getBaseActivity(), mBleReceiver, BleConnector.ACTION_NEW_CATCH_WAS_AUTO_RECORDED);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastHelper.unregisterReceiver(getBaseActivity(), mBleReceiver);
    }

    /**
     * Refresh filter labels
     */
    private void refreshFilterLabels() {
        // Restores the labels after the views come back. When no value is chosen (-1 or empty
        // text), the value label is left as it is.
        if (mFilterTypeId == FILTER_TYPE.SPECIES) {
            mFilterTypeText.setText(R.string.species);
            if (mFilterValueId != -1)
                mFilterValueText.setText(getResources().getStringArray(R.array.fishing_species)[mFilterValueId]);
        } else if (mFilterTypeId == FILTER_TYPE.BAIT) {
            mFilterTypeText.setText(R.string.bait_lure);
            if (mFilterValueId != -1)
                mFilterValueText.setText(getResources().getStringArray(R.array.bait_lure)[mFilterValueId]);
        } else if (mFilterTypeId == FILTER_TYPE.WATERWAY) {
            mFilterTypeText.setText(R.string.waterway);
            if (!TextUtils.isEmpty(mFilterValueTextId))
                mFilterValueText.setText(mFilterValueTextId);
        } else {
            mFilterTypeText.setText(R.string.all);
            mFilterValueText.setText(R.string.all);
        }
    }

    /**
     * Refresh sort labels
     */
    private void refreshSortLabels() {
        if (mSortType == SORT_TYPE.SPECIES) {
            mSortValueView.setText(R.string.species);
        } else if (mSortType == SORT_TYPE.BAIT) {
            mSortValueView.setText(R.string.bait_lure);
        } else if (mSortType == SORT_TYPE.WATERWAY) {
            mSortValueView.setText(R.string.waterway);
        } else if (mSortType == SORT_TYPE.WEIGHT) {
            mSortValueView.setText(R.string.weight);
        } else {
            mSortValueView.setText(R.string.date);
        }
    }

    /**
     * Query factory - load data from local datastore
     */
    private void reloadListAdapter(boolean loadListener) {
        // The factory reads the filter and sort fields each time create() runs, so every
        // loadObjects() on this adapter uses the current choices without the adapter being
        // rebuilt.
        mAdapter = new LogAdapter<>(getActivity(), settings, new ParseQueryAdapter.QueryFactory<Catch>() {
            @Override
            public ParseQuery<Catch> create() {
                mQuery = new ParseQuery<>("Catch");
                // Only records already in the local datastore are queried; nothing is fetched from
                // the server here.
                mQuery.fromLocalDatastore();
                // Set limit to 300 items
                mQuery.setLimit(300);
                // Filter by
                if (mFilterTypeId == FILTER_TYPE.SPECIES) {
                    // A SPECIES filter with no chosen value adds no constraint and lists every
                    // species; BAIT and WATERWAY behave the same way.
                    if (mFilterValueId != -1)
                        mQuery.whereEqualTo("species", mFilterValueId);
                } else if (mFilterTypeId == FILTER_TYPE.BAIT) {
                    if (mFilterValueId != -1)
                        mQuery.whereEqualTo("bait", mFilterValueId);
                } else if (mFilterTypeId == FILTER_TYPE.WATERWAY) {
                    if (!TextUtils.isEmpty(mFilterValueTextId))
                        mQuery.whereEqualTo("waterway", mFilterValueTextId);
                }
                // Order by
                if (mSortType == SORT_TYPE.SPECIES) {
                    if (isSortDescending)
                        mQuery.orderByDescending("species");
                    else
                        mQuery.orderByAscending("species");
                } else if (mSortType == SORT_TYPE.BAIT) {
                    if (isSortDescending)
                        mQuery.orderByDescending("bait");
                    else
                        mQuery.orderByAscending("bait");
                } else if (mSortType == SORT_TYPE.WATERWAY) {
                    if (isSortDescending)
                        mQuery.orderByDescending("waterway");
                    else
                        mQuery.orderByAscending("waterway");
                } else if (mSortType == SORT_TYPE.WEIGHT) {
                    if (isSortDescending)
                        mQuery.orderByDescending("weight");
                    else
                        mQuery.orderByAscending("weight");
                } else if (mSortType == SORT_TYPE.DATE) {
                    if (isSortDescending)
                        mQuery.orderByDescending("catchDate");
                    else
                        mQuery.orderByAscending("catchDate");
                }

                // Every query is limited to records whose user field is the current Parse user,
                // whatever filter is set.
                mQuery.whereEqualTo("user", ParseUser.getCurrentUser());
                return mQuery;
            }
        });
        // Set adapter
        mListView.setAdapter(mAdapter);
        // Add query listener
        if (loadListener)
            mAdapter.addOnQueryLoadListener(onQueryLoadListener);
    }

    /**
     * Force reload data
     */
    public void reloadData() {
        // Force reload data
        if (mAdapter != null) {
            mAdapter.loadObjects();
            // Adds the one-shot listener again so that, when this load finishes, the progress bar
            // is hidden and the empty text matches the result.
            mAdapter.addOnQueryLoadListener(onQueryLoadListener);
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // ListChooser bundle
            Bundle bundle;

            switch (view.getId()) {
                // Filter
                case R.id.filterTypeText:
                    // Show list chooser
                    int checkedItem = -1;
                    // Selects the current type in the dialog. For example, a BAIT filter
                    // preselects item 1, and ALL leaves it at -1, so nothing is checked.
                    if (mFilterTypeId == FILTER_TYPE.SPECIES) checkedItem = 0;
                    else if (mFilterTypeId == FILTER_TYPE.BAIT) checkedItem = 1;
                    else if (mFilterTypeId == FILTER_TYPE.WATERWAY) checkedItem = 2;
                    // The fourth entry carries the cancel label, yet picking it runs case 3, which
                    // sets the filter type to ALL.
                    DialogUtils.showChooser(getActivity(), new String[]{getString(R.string.species), getString(R.string.bait_lure), getString(R.string.waterway), getString(R.string.cancel)}, new int[]{0, 1, 2, 3}, checkedItem, new ChooserDialog.OnChooserDialogListener() {
                        @Override
                        public void onItemId(String title, int itemId) {
                            switch (itemId) {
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
                            // Reset filter value and reload data if it was set
                            mFilterValueText.setText(R.string.all);
                            // The value label is always reset to "all". A reload happens only if a
                            // value was set, because with no value the query had no filter
                            // constraint and its result would not change.
                            if (!TextUtils.isEmpty(mFilterValueTextId) || mFilterValueId != -1) {
                                mFilterValueId = -1;
                                mFilterValueTextId = null;
                                reloadData();
                            }
                        }
                    });

                    break;
                // Start list chooser activities
                case R.id.filterValueText:
                    // With the ALL filter type, tapping the value label does nothing.
                    if (mFilterTypeId == FILTER_TYPE.SPECIES) {
                        bundle = new Bundle();
                        bundle.putInt(ListChooserActivity.KEY_LIST_TYPE, ListChooserActivity.REQUEST_FISHING_SPECIES);
                        navigateForResult(ListChooserActivity.class, ListChooserActivity.REQUEST_FISHING_SPECIES, bundle);
                    } else if (mFilterTypeId == FILTER_TYPE.BAIT) {
                        bundle = new Bundle();
                        bundle.putInt(ListChooserActivity.KEY_LIST_TYPE, ListChooserActivity.REQUEST_BAIT_LURE);
                        navigateForResult(ListChooserActivity.class, ListChooserActivity.REQUEST_BAIT_LURE, bundle);
                    } else if (mFilterTypeId == FILTER_TYPE.WATERWAY) {
                        // Drops any leftover species or bait index, so only mFilterValueTextId
                        // holds the waterway choice.
                        mFilterValueId = -1;
                        bundle = new Bundle();
                        bundle.putInt(ListChooserActivity.KEY_LIST_TYPE, ListChooserActivity.REQUEST_WATERWAY);
                        navigateForResult(ListChooserActivity.class, ListChooserActivity.REQUEST_WATERWAY, bundle);
                    }
                    break;

                // Sorting
                case R.id.sortLabelView:
                    int index = -1;
                    // Marks the current sort in the dialog; the positions 0 to 4 match the cases
                    // handled in onItemId below.
                    if (mSortType == SORT_TYPE.SPECIES) index = 0;
                    else if (mSortType == SORT_TYPE.BAIT) index = 1;
                    else if (mSortType == SORT_TYPE.WATERWAY) index = 2;
                    else if (mSortType == SORT_TYPE.WEIGHT) index = 3;
                    else if (mSortType == SORT_TYPE.DATE) index = 4;
                    DialogUtils.showChooser(getActivity(), new String[]{getString(R.string.species), getString(R.string.bait_lure), getString(R.string.waterway), getString(R.string.weight), getString(R.string.date)}, new int[]{0, 1, 2, 3, 4}, index, new ChooserDialog.OnChooserDialogListener() {
                        @Override
                        public void onItemId(String value, int itemId) {
                            switch (itemId) {
                                case 0:
                                    mSortType = SORT_TYPE.SPECIES;
                                    mSortValueView.setText(R.string.species);
                                    break;
                                case 1:
                                    mSortType = SORT_TYPE.BAIT;
                                    mSortValueView.setText(R.string.bait_lure);
                                    break;
                                case 2:
                                    mSortType = SORT_TYPE.WATERWAY;
                                    mSortValueView.setText(R.string.waterway);
                                    break;
                                case 3:
                                    mSortType = SORT_TYPE.WEIGHT;
                                    mSortValueView.setText(R.string.weight);
                                    break;
                                case 4:
                                    mSortType = SORT_TYPE.DATE;
                                    mSortValueView.setText(R.string.date);
                                    break;
                            }
                            // Force reload data
                            reloadData();
                        }
                    });
                    break;
                // Toggle sort direction up/down
                case R.id.sortValueView:
                    // Toggle sort direction
                    toggleSortDirection();
                    break;
                case R.id.sortImageView:
                    // Toggle sort direction
                    toggleSortDirection();
                    break;

                // Add new Catch
                case R.id.addButton:
                    // No bundle is passed, which MyCatchActivity receives as a new catch rather
                    // than an existing one.
                    navigateForResult(MyCatchActivity.class, MyCatchActivity.REQUEST_CODE_ADD_CATCH);
                    break;
            }
        }
    };

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The adapter's item at the tapped position is used; a null item is ignored.
            Catch myCatch = (Catch) mAdapter.getItem(position);
            if (myCatch != null) {
                String idCatch;
                Bundle bundle = new Bundle();
                // The server objectId is used when the record has one, and the local id otherwise,
                // so records that have not been synced can still be opened.
                if (!TextUtils.isEmpty(myCatch.getObjectId())) {
                    idCatch = myCatch.getObjectId();
                } else if (!TextUtils.isEmpty(myCatch.getLocalId())) {
                    idCatch = myCatch.getLocalId();
                } else {
                    // A record with neither id gets the current time in milliseconds as its local
                    // id (for example "1700000000000"), and saveEventually() stores it so the id
                    // can be passed on.
                    myCatch.setLocalId(String.valueOf(System.currentTimeMillis()));
                    myCatch.saveEventually();
                    idCatch = myCatch.getLocalId();
                }
                TLog.d(this, "onItemClick() idCatch = " + idCatch);
                bundle.putString(MyCatchActivity.KEY_OBJECT_ID, idCatch);
                navigateForResult(MyCatchActivity.class, MyCatchActivity.REQUEST_CODE_ADD_CATCH, bundle);
            }
        }
    };

    private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // Declared final because the dialog and delete callbacks use it after this method
            // returns.
            final Catch myCatch = (Catch) mAdapter.getItem(position);
            if (myCatch != null) {
                DialogUtils.showYesNo(getActivity(), R.string.delete, R.string.keep, new YesNoDialog.YesNoDialogListener() {
                    @Override
                    public void onYes() {
                        // Deletion only goes ahead while online; offline, an error dialog is shown
                        // and the record stays.
                        if (InternetUtils.isOnline(getActivity())) {
                            getBaseActivity().showProgressDialog();
                            // Delete in background
                            myCatch.deleteInBackground(new DeleteCallback() {
                                @Override
                                public void done(ParseException e) {
                                    getBaseActivity().hideProgressDialog();
                                    if (e == null) {
                                        // Cached summary data is cleared after a successful delete
                                        // so that it is not served from before the record was
                                        // removed.
                                        mDataManager.clearSummaryData();
                                        reloadData();
                                        mAdapter.notifyDataSetChanged();
                                    } else {
                                        DialogUtils.showError(getBaseActivity(), R.string.alert_server_error);
                                    }
                                }
                            });
                        } else {
                            DialogUtils.showError(getBaseActivity(), R.string.can_not_delete_in_offline_mode);
                        }
                    }

                    @Override
                    public void onNo() {
                    }
                });
            }
            // Returning true consumes the long press, so the row's normal click does not also open
            // MyCatchActivity.
            return true;
        }
    };

    /**
     * Registered only between onResume and onPause, for the auto-recorded catch action only.
     */
    private BroadcastReceiver mBleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Refresh list when a new catch was auto recorded
            if (BleConnector.ACTION_NEW_CATCH_WAS_AUTO_RECORDED.equals(action)) {
                // Reloads with onQueryLoadListener added again, so the empty text follows the new
                // rows.
                reloadData();
                mAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Sorting
     */
    private void toggleSortDirection() {
        // The arrow shows the new direction: up for ascending and down for descending.
        if (isSortDescending) {
            mSortImageView.setImageResource(R.drawable.main_filter_up);
            isSortDescending = false;
        } else {
            mSortImageView.setImageResource(R.drawable.main_filter_down);
            isSortDescending = true;
        }

        // Reload data in list
        reloadListAdapter(true);
        // reloadListAdapter() has already set the new adapter, whose query factory reads the
        // flipped isSortDescending.
        mListView.setAdapter(mAdapter);
    }

    /**
     * ALL means no filter constraint in the query and the "all" label in the filter bar.
     */
    private enum FILTER_TYPE {
        SPECIES, BAIT, WATERWAY, ALL
    }

    /**
     * DATE sorts on the catchDate field; each of the other values sorts on the field of the same
     * name.
     */
    private enum SORT_TYPE {
        SPECIES, BAIT, WATERWAY, WEIGHT, DATE
    }
}

/*
 * Shows a list of colors for a caller to pick from and returns the picked id, ignoring ids the
 * caller marks as taken. Callers open it through showForResult, which passes the taken ids as an
 * Integer list extra; onCreate reads them and then calls loadData. loadData queries the Parse
 * server only when the cached copy is stale and the device is online: it replaces the local
 * datastore copy with the fetched list and stamps the update time in the default shared
 * preferences. Otherwise it reads the local datastore. Both paths end in initRecyclerView, which
 * binds the adapter and returns a tapped free id through setResult before closing.
 */
package com.velrero.ui.activities.choosers;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import com.velrero.R;
import com.velrero.models.ColorReference;
import com.velrero.ui.activities.BaseActivity;
import com.velrero.ui.adapters.ColorAdapter;
import com.velrero.ui.dialogs.DialogUtils;
import com.velrero.ui.twidgets.TTextView;
import com.velrero.utility.InternetUtils;
import com.velrero.utility.TLog;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.List;

public class ColorChooserActivity extends BaseActivity {
    private static final String KEY_LAST_TIME_UPDATE = "last_time_colors_update";
    /**
     * isDataRelevant adds this to a millisecond timestamp, so cached data counts as fresh for only
     * 1 ms after an update; in practice an online launch almost always queries the server.
     */
    private static final long TIME_DATA_RELEVANT = 1;
    public static final String KEY_CHOOSED = "choosed_id";
    public static final String KEY_NOT_FREE_COLOR_ID = "color_id";
    private String mCatchObjectId;
    private List<Integer> mNotFreeId;
    private RecyclerView mRecyclerView;
    private ProgressBar mProgressBar;

    public static void showForResult(Fragment fragment, int requestCode, ArrayList<Integer> notFreeColorId) {
        Intent intent = new Intent(fragment.getContext(), ColorChooserActivity.class);
        intent.putIntegerArrayListExtra(KEY_NOT_FREE_COLOR_ID, notFreeColorId);
        fragment.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_color_chooser);

        findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        ((TTextView) findViewById(R.id.titleText)).setText(R.string.cs_choose_tag_color);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setHasFixedSize(true);

        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        // The extra must be present, because the list is dereferenced in the log call below and in
        // the click listener. getIntegerArrayListExtra returns null when the activity was started
        // without showForResult.
        mNotFreeId = getIntent().getIntegerArrayListExtra(KEY_NOT_FREE_COLOR_ID);
        TLog.d(this, "mNotFreeId = " + mNotFreeId.toString());

        loadData();
    }

    private void initRecyclerView(final List<ColorReference> colorList) {
        // A null or empty list from either the server path or the local path shows the server
        // error dialog instead of a list.
        if (colorList != null && colorList.size() != 0) {
            ColorAdapter colorAdapter = new ColorAdapter(colorList, mNotFreeId);
            mRecyclerView.setAdapter(colorAdapter);

            colorAdapter.setColorItemClickListener(new ColorAdapter.ColorItemClickListener() {
                @Override
                public void onClick(int id) {
                    TLog.d(ColorChooserActivity.this, "click item id = " + id);
                    // Taps on taken ids do nothing and the activity stays open. Only a free id is
                    // returned, with RESULT_OK, under KEY_CHOOSED.
                    if (!mNotFreeId.contains(id)) {
                        Intent intent = new Intent();
                        intent.putExtra(KEY_CHOOSED, id);
                        setResult(RESULT_OK, intent);
                        TLog.d(ColorChooserActivity.this, "click RESULT_OK");
                        ColorChooserActivity.this.onBackPressed();
                    }
                }
            });
        } else {
            DialogUtils.showError(this, R.string.alert_server_error);
        }
    }

    private void loadData() {
        TLog.d(ColorChooserActivity.this, "load data");

        final ParseQuery<ColorReference> query = ParseQuery.getQuery("ColorReference");
        // The server path needs both conditions. A fresh cache, or no connection, goes straight to
        // the local datastore.
        if (!isDataRelevant() && InternetUtils.isOnline(this)) {
            mProgressBar.setVisibility(View.VISIBLE);
            query.findInBackground(new FindCallback<ColorReference>() {
                @Override
                public void done(final List<ColorReference> list, ParseException e) {
                    // A failed query or an empty result falls back to whatever was pinned locally
                    // on an earlier run.
                    if (e == null && list != null && list.size() > 0) {
                        // Unpinning runs before pinning, so the local datastore ends up holding
                        // the fetched objects in place of the old copies. The list is shown and
                        // the time is stamped once the pin callback runs, whatever exception it
                        // receives.
                        ParseObject.unpinAllInBackground(list, new DeleteCallback() {
                            @Override
                            public void done(ParseException e) {
                                ParseObject.pinAllInBackground(list, new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        mProgressBar.setVisibility(View.GONE);
                                        initRecyclerView(list);
                                        updateLastTime();
                                    }
                                });
                            }
                        });
                    } else {
                        loadDataFromLocal(query);
                    }
                }
            });
        } else {
            loadDataFromLocal(query);
        }
    }

    private void loadDataFromLocal(ParseQuery<ColorReference> query) {
        // With fromLocalDatastore set, find reads only pinned objects and runs synchronously on
        // the calling thread. A ParseException is logged and shown as the server error dialog.
        query.fromLocalDatastore();
        try {
            initRecyclerView(query.find());
        } catch (ParseException e) {
            TLog.e(this, e.getMessage());
            DialogUtils.showError(this, R.string.alert_server_error);
        }
    }

    public void updateLastTime() {
        TLog.d(this, "updateLastTime");
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // Stores wall-clock milliseconds, which isDataRelevant later reads back.
        sp.edit().putLong(KEY_LAST_TIME_UPDATE, System.currentTimeMillis()).apply();
    }

    public boolean isDataRelevant() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // The default of 0 means no update has been recorded, so the check below fails and
        // loadData goes to the server when online.
        long lastUpdateTime = sp.getLong(KEY_LAST_TIME_UPDATE, 0);

        boolean isDataRelevant = false;
        // Example: with a last update at 1000 ms, a check at 1000 ms gives 1001 > 1000, so the
        // data is relevant; a check at 1001 ms makes it stale.
        if(lastUpdateTime + TIME_DATA_RELEVANT > System.currentTimeMillis()) {
            isDataRelevant = true;
            TLog.d(this, "updateLastTime data is relevant");
        } else {
            TLog.d(this, "updateLastTime data is't relevant");
        }

        return isDataRelevant;
    }
}

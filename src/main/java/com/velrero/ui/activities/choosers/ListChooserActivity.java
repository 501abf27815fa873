/*
 * Lets the user pick one string from a list selected by an int list-type extra, filter the list by
 * typing, and return the pick. The three fixed types load string arrays from resources. The
 * waterway type collects distinct non-empty waterway names from the current user's catches in the
 * local Parse datastore. mValues holds the full list and mFilteredValues holds the rows the inner
 * adapter shows. The text watcher rebuilds the filtered list on every edit, and a row tap maps the
 * shown text back to its index in mValues, returning that index and the text. Cancel returns id -1
 * with RESULT_OK, while the back button sets no result.
 */
package com.velrero.ui.activities.choosers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;

import com.velrero.R;
import com.velrero.models.Catch;
import com.velrero.ui.activities.BaseActivity;
import com.velrero.ui.twidgets.TButton;
import com.velrero.ui.twidgets.TEditText;
import com.velrero.ui.twidgets.TTextView;
import com.velrero.utility.TLog;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class ListChooserActivity extends BaseActivity {
    private ListView mListView;
    private ChooserDialogAdapter mAdapter;
    /**
     * The full list. A string's index here is the item id returned to the caller.
     */
    private ArrayList<String> mValues = new ArrayList<>();
    /**
     * The rows currently shown. The adapter reads this field on every call, so each change must be
     * followed by notifyDataSetChanged.
     */
    private ArrayList<String> mFilteredValues = new ArrayList<>();

    /**
     * These request codes also serve as the list-type values the caller passes under
     * KEY_LIST_TYPE.
     */
    public static final int REQUEST_FISHING_SPECIES = 12341;
    public static final int REQUEST_FISHING_TECHNIQUE = 12342;
    public static final int REQUEST_BAIT_LURE = 12343;
    public static final int REQUEST_WATERWAY = 12344;

    public static final String KEY_LIST_TYPE = "listType";
    public static final String KEY_ITEM_ID = "itemId";
    public static final String KEY_ITEM_TEXT = "itemText";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_chooser);

        ImageButton backButton = (ImageButton) findViewById(R.id.backButton);
        backButton.setOnClickListener(buttonsClickListener);

        TButton cancelButton = (TButton) findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(buttonsClickListener);

        TTextView titleText = (TTextView) findViewById(R.id.titleText);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null){
            int listType = bundle.getInt(KEY_LIST_TYPE);
            // An unknown type leaves both lists empty, and the adapter then shows no rows.
            switch (listType){
                case REQUEST_FISHING_SPECIES:
                    titleText.setText(R.string.species);
                    // Both lists are copied into ArrayLists because the filter clears and refills
                    // mFilteredValues, which a fixed-size Arrays.asList view would not allow.
                    // Keeping mFilteredValues a separate copy also leaves mValues intact while
                    // filtering.
                    mValues = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.fishing_species)));
                    mFilteredValues = new ArrayList<>(mValues);
                    break;
                case REQUEST_FISHING_TECHNIQUE:
                    titleText.setText(R.string.fishing_technique);
                    mValues = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.fishing_technique)));
                    mFilteredValues = new ArrayList<>(mValues);
                    break;
                case REQUEST_BAIT_LURE:
                    titleText.setText(R.string.bait_lure);
                    mValues = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.bait_lure)));
                    mFilteredValues = new ArrayList<>(mValues);
                    break;
                case REQUEST_WATERWAY:
                    titleText.setText(R.string.waterway);
                    // Fills the lists asynchronously. Until the query returns, both lists are empty
                    // and the list shows nothing.
                    loadListWaterway();
                    break;
            }
        }

        mListView = (ListView) findViewById(R.id.listView);
        mAdapter = new ChooserDialogAdapter(this);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the filtered rows, so the loop looks up the first equal string
                // in mValues to get the full-list index. Example: for [Carp, Pike, Perch] filtered
                // by "pe", the only row is Perch, so tapping position 0 returns KEY_ITEM_ID 2.
                // Duplicate strings always map to the first occurrence.
                String text = mFilteredValues.get(position);
                int idItem = 0;
                for (String s : mValues) {
                    if (s.equals(text)){
                        Intent intent = new Intent();
                        intent.putExtra(KEY_ITEM_ID, idItem);
                        intent.putExtra(KEY_ITEM_TEXT, s);
                        setResult(RESULT_OK, intent);
                        onBackPressed();
                        break;
                    }
                    idItem++;
                }
            }
        });

        TEditText numberEdit = (TEditText) findViewById(R.id.numberEdit);
        numberEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence cs, int start, int before, int count) {
                // When user changed the Text
                int textlength = cs.length();
                // Filtering is a case-insensitive substring match that keeps the order of mValues.
                // The length check only skips strings too short to contain the query. Empty text
                // restores every value.
                mFilteredValues.clear();
                for (String s : mValues) {
                    if (textlength <= s.length()) {
                        if (s.toLowerCase().contains(cs.toString().toLowerCase())) {
                            mFilteredValues.add(s);
                        }
                    }
                }
                mAdapter.notifyDataSetChanged();
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    public void loadListWaterway() {
        // The HashSet drops repeated names, so each waterway appears once. Because its iteration
        // order is unspecified, the resulting list is not ordered by catch date.
        final HashSet<String> catchesByWaterway = new HashSet<>();

        ParseQuery<Catch> query = ParseQuery.getQuery("Catch");
        query.whereEqualTo("user", ParseUser.getCurrentUser());
        query.orderByDescending("catchDate");
        // At most the 1000 newest catches are read, so a waterway that appears only in older
        // catches is left out.
        query.setLimit(1000);
        // Reads only objects pinned on the device; no network request is made.
        query.fromLocalDatastore();
        query.findInBackground(new FindCallback<Catch>() {
            @Override
            public void done(List<Catch> catchList, ParseException e) {
                if (e == null) {
                    TLog.e(this, "RRRRR = " + catchList.size());

                    for (Catch catchItem : catchList){
                        // A catch that throws while its waterway is read is logged and skipped,
                        // and the rest are still collected.
                        try {
                            String waterway = catchItem.getWaterway();
                            if (!TextUtils.isEmpty(waterway)) {
                                catchesByWaterway.add(waterway);
                            }
                        } catch (Exception ex) {
                            TLog.e(this, "loadTotalData() error message = " + ex.getMessage());
                        }
                    }

                    // Fresh lists replace the fields the adapter reads. Text typed before the
                    // query returned is not reapplied, so every waterway is shown until the next
                    // edit.
                    mValues = new ArrayList<>(catchesByWaterway);
                    mFilteredValues = new ArrayList<>(mValues);
                    mAdapter.notifyDataSetChanged();
                } else {
                    // On a query error both lists stay empty.
                    TLog.e(this, "loadChartsData() error code = " + e.getCode() + " message = " + e.getMessage());
                }
            }
        });
    }

    private View.OnClickListener buttonsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // Back sets no result, so the caller receives the activity's default result with
                // no data.
                case R.id.backButton:
                    hideSoftKeyboard();
                    ListChooserActivity.this.onBackPressed();
                    break;
                case R.id.cancelButton:
                    // Cancel reports RESULT_OK with id -1, which the caller can tell apart from a
                    // real pick because picked indexes start at 0.
                    Intent intent = new Intent();
                    intent.putExtra(KEY_ITEM_ID, -1);
                    setResult(RESULT_OK, intent);
                    hideSoftKeyboard();
                    ListChooserActivity.this.onBackPressed();
                    break;
            }
        }
    };

    /**
     * Reads mFilteredValues from the outer activity directly instead of holding its own copy.
     */
    class ChooserDialogAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public ChooserDialogAdapter(Context context) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // A null list reports zero rows.
            return (mFilteredValues == null) ? 0 : mFilteredValues.size();
        }

        @Override
        public String getItem(int position) {
            return (mFilteredValues == null) ? null : mFilteredValues.get(position);
        }

        @Override
        public long getItemId(int position) {
            // This is the position among the filtered rows, not the full-list index returned to
            // the caller.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            // A new row is inflated only when no recycled view is offered. Its ViewHolder is
            // stored as the tag so recycled rows skip findViewById.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_list_chooser, parent, false);
                holder = new ViewHolder();
                assert convertView != null;
                holder.text = (TTextView) convertView.findViewById(R.id.text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.text.setText(mFilteredValues.get(position));

            return (convertView);
        }

        class ViewHolder {
            TTextView text;
        }
    }
}

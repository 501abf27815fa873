/*
 * Lets the user pick a number from 1 to 10, ignoring numbers the caller marks as taken, and
 * returns the pick. Callers open it through showForResult, which passes the taken numbers as an
 * Integer list extra. It reuses the color chooser layout and the same extra keys. onCreate builds
 * the numbers in memory and hands them to NumberAdapter, whose click callback returns a free
 * number through setResult.
 */
package com.velrero.ui.activities.choosers;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.velrero.R;
import com.velrero.ui.activities.BaseActivity;
import com.velrero.ui.adapters.NumberAdapter;
import com.velrero.ui.twidgets.TTextView;
import com.velrero.utility.TLog;

import java.util.ArrayList;
import java.util.List;

public class NumberChooserActivity extends BaseActivity {
    public static final String KEY_CHOOSED = "choosed_id";
    public static final String KEY_NOT_FREE_COLOR_ID = "color_id";
    private List<Integer> mNotFreeId;
    private RecyclerView mRecyclerView;

    public static void showForResult(Fragment fragment, int requestCode, ArrayList<Integer> notFreeColorId) {
        Intent intent = new Intent(fragment.getContext(), NumberChooserActivity.class);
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

        ((TTextView) findViewById(R.id.titleText)).setText(R.string.cs_choose_tag_number);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setHasFixedSize(true);

        // The extra must be present: without it this is null, and both the log call below and the
        // click listener dereference it.
        mNotFreeId = getIntent().getIntegerArrayListExtra(KEY_NOT_FREE_COLOR_ID);
        TLog.d(this, "mNotFreeId = " + mNotFreeId.toString());


        // The loop runs i from 0 to 9 and adds i+1, giving the values 1 through 10.
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < 10; i ++) {
            list.add(i+1);
        }

        NumberAdapter numberAdapter = new NumberAdapter(list, mNotFreeId);
        mRecyclerView.setAdapter(numberAdapter);

        numberAdapter.setItemClickListener(new NumberAdapter.ItemClickListener() {
            @Override
            public void onClick(int id) {
                TLog.d(NumberChooserActivity.this, "click item id = " + id);
                // Taps on taken numbers do nothing. A free number is returned under KEY_CHOOSED
                // with RESULT_OK, and the activity closes.
                if (!mNotFreeId.contains(id)) {
                    Intent intent = new Intent();
                    intent.putExtra(KEY_CHOOSED, id);
                    setResult(RESULT_OK, intent);
                    TLog.d(NumberChooserActivity.this, "click RESULT_OK");
                    NumberChooserActivity.this.onBackPressed();
                }
            }
        });
    }
}

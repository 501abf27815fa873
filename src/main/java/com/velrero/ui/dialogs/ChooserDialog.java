/*
 * Shows a title-less single-choice list built from the items array, reports the first tap and then
 * closes. The optional ids array runs parallel to items, so when given it must be at least as
 * long; the reported id is ids[position], otherwise the position itself.
 */
package com.velrero.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * A single-choice list. The listener gets the picked text and its entry of ids, or its position
 * when no ids are given. checked is a position; -1 preselects nothing.
 */
public class ChooserDialog extends Dialog {

    public interface OnChooserDialogListener {
        void onItemId(String text, int id);
    }

    private String[] mItems;
    private int[] mIds;
    private int mChecked;
    private OnChooserDialogListener mListener;

    public ChooserDialog(Context context, String[] items, int[] ids, int checked, OnChooserDialogListener listener) {
        super(context);
        this.mItems = items;
        this.mIds = ids;
        this.mChecked = checked;
        this.mListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        ListView listView = new ListView(getContext());
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_single_choice, mItems));
        // An out-of-range checked value, such as -1 or items.length, leaves no row preselected
        // instead of failing.
        if (mChecked >= 0 && mChecked < mItems.length) {
            listView.setItemChecked(mChecked, true);
        }
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // Dismisses before the callback. Example: items {"A","B"} with ids {10,20}, a tap on B
            // gives ("B", 20); with null ids it gives ("B", 1).
            dismiss();
            if (mListener != null) mListener.onItemId(mItems[position], mIds == null ? position : mIds[position]);
        });
        setContentView(listView);
    }
}

/*
 * Renders StatisticLabel rows, each with a value string, an optional label and an optional units
 * caption. The owner builds labels from resource ids, fills values with setValue, then passes the
 * list to addItems, which rebinds every row. A resource id of 0 means the part is absent. That
 * view is set INVISIBLE rather than GONE, so it keeps its space in the row layout.
 */
package com.velrero.ui.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velrero.R;
import com.velrero.ui.twidgets.TTextView;

import java.util.List;

public class StatisticAdapter extends RecyclerView.Adapter<StatisticAdapter.StatsViewHolder> {

    private Context mContext;

    private List<StatisticLabel> mList;

    public StatisticAdapter(Context context) {
        mContext = context;
    }

    /**
     * Replaces the list by reference. Until the first call the list is null and getItemCount
     * reports zero rows.
     */
    public void addItems(List<StatisticLabel> list) {
        mList = list;
        notifyDataSetChanged();
    }

    @Override
    public StatsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_statistic, parent, false);
        return new StatsViewHolder(v);
    }

    @Override
    public void onBindViewHolder(StatsViewHolder holder, int position) {
        final StatisticLabel item = mList.get(position);

        // A null or empty value gives blank text. Both branches set text so a recycled row never
        // shows an old value.
        if (!TextUtils.isEmpty(item.getValue())) {
            holder.valueText.setText(item.getValue());
        } else {
            holder.valueText.setText("");
        }

        // Android never assigns resource id 0, which lets 0 stand for "no label" here.
        if (item.getLabelResId() != 0) {
            holder.labelText.setVisibility(View.VISIBLE);
            holder.labelText.setText(item.getLabelResId());
        } else {
            holder.labelText.setVisibility(View.INVISIBLE);
        }

        if (item.getUnitsResId() != 0) {
            holder.unitsText.setVisibility(View.VISIBLE);
            // The units resource is resolved to a string first. It is then passed with the
            // cs_stats_units_mask resource to TTextView's setText.
            holder.unitsText.setText(R.string.cs_stats_units_mask, mContext.getString(item.getUnitsResId()));
        } else {
            holder.unitsText.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return mList == null ? 0 : mList.size();
    }

    public static class StatsViewHolder extends RecyclerView.ViewHolder {

        TTextView valueText;
        TTextView labelText;
        TTextView unitsText;

        StatsViewHolder(View itemView) {
            super(itemView);
            valueText = (TTextView) itemView.findViewById(R.id.tv_value);
            labelText = (TTextView) itemView.findViewById(R.id.tv_label);
            unitsText = (TTextView) itemView.findViewById(R.id.tv_units);
        }
    }

    /**
     * One statistic row's data. value stays null until setValue is called, and onBindViewHolder
     * shows a null value as blank text.
     */
    public static class StatisticLabel {
        private String value;
        private int labelResId;
        private int unitsResId;

        /**
         * Label-only constructor: unitsResId stays 0, so the units view is hidden for this row.
         */
        public StatisticLabel(int resID) {
            labelResId = resID;
        }

        /**
         * stringID is the units string resource, shown through the units mask when the row is
         * bound.
         */
        public StatisticLabel(int resID, int stringID) {
            labelResId = resID;
            unitsResId = stringID;
        }

        public String getValue() {
            return value;
        }

        public int getLabelResId() {
            return labelResId;
        }

        public int getUnitsResId() {
            return unitsResId;
        }

        public void setValue(String value) {
            this.value = value;
        }


        /**
         * Changes take effect only when the adapter rebinds, for example through another addItems
         * call.
         */
        public void setLabelResId(int labelResId) {
            this.labelResId = labelResId;
        }

        public void setUnitsResId(int unitsResId) {
            this.unitsResId = unitsResId;
        }
    }
}

/*
 * Lists catches in a RecyclerView, showing each catch's number, its weight in the chosen units and
 * a tag cell. The tag cell is a color swatch or a numeric label. The owner supplies data through
 * addItems, which swaps in the list and units code and rebinds every row. Until then the list is
 * null and no rows are reported. Taps and long presses pass the bound Catch to an optional
 * ItemClickListener.
 */
package com.velrero.ui.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velrero.R;
import com.velrero.models.Catch;
import com.velrero.ui.twidgets.TTextView;

import java.util.List;

public class LiveWellAdapter extends RecyclerView.Adapter<LiveWellAdapter.ViewHolder> {

    private Context mContext;

    private List<Catch> mList;

    /**
     * Units code handed to Catch.getWeight_forShow, which decides how the weight text looks.
     */
    private int mUnitsType;

    private ItemClickListener mItemClickListener;

    public LiveWellAdapter(Context context) {
        mContext = context;
    }

    /**
     * Replaces the list by reference instead of appending. notifyDataSetChanged rebinds all
     * visible rows, so a units change alone also reaches every row.
     */
    public void addItems(List<Catch> list, int unitsType) {
        mList = list;
        mUnitsType = unitsType;
        notifyDataSetChanged();
    }

    @Override
    public LiveWellAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_live_well, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final Catch item = mList.get(position);

        holder.numberText.setText(R.string.cs_number_mask, item.getCatchNo());
        holder.weightText.setText(item.getWeight_forShow(mUnitsType, mContext));

        // A color tag takes precedence: the cell gets that color and empty text. Otherwise it
        // falls back to the primary color with the numeric tag as text. Both branches set
        // background and text, so a recycled row never keeps the previous catch's tag.
        if (item.getColorTagRef() == null) {
            holder.markText.setBackgroundResource(R.color.cs_primary);
            holder.markText.setText(String.valueOf(item.getNumericTag()));
        } else {
            holder.markText.setBackgroundColor(item.getColorTagRef().getColorInt());
            holder.markText.setText("");
        }
        holder.view.setOnClickListener(view -> {
            if (mItemClickListener != null) {
                mItemClickListener.onClick(item);
            }
        });
        // Returning true consumes the long press even when no listener is set, so Android does not
        // also fire a click after it.
        holder.view.setOnLongClickListener(view -> {
            if (mItemClickListener != null) {
                mItemClickListener.onLongClick(item);
            }
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return mList == null ? 0 : mList.size();
    }

    public void setItemClickListener(LiveWellAdapter.ItemClickListener itemClickListener) {
        mItemClickListener = itemClickListener;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        View view;
        TTextView weightText;
        TTextView numberText;
        TTextView markText;

        ViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            numberText = (TTextView) itemView.findViewById(R.id.tv_number);
            weightText = (TTextView) itemView.findViewById(R.id.tv_weight);
            markText = (TTextView) itemView.findViewById(R.id.tv_mark);
        }
    }

    /**
     * Receives the Catch object itself, not its position, so callers need no lookup in the
     * adapter's list.
     */
    public interface ItemClickListener {
        void onClick(Catch item);

        void onLongClick(Catch item);
    }
}

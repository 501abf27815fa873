/*
 * Shows a list of integers as tappable cells in a RecyclerView. Numbers found in the not-free list
 * get a selected marker image. A tap passes the number itself, not its position, to an optional
 * listener. Both lists are held by reference and read on each bind.
 */
package com.velrero.ui.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.velrero.R;
import com.velrero.ui.twidgets.TTextView;

import java.util.List;

public class NumberAdapter extends RecyclerView.Adapter<NumberAdapter.NumberViewHolder> {

    public interface ItemClickListener {
        void onClick(int numberId);
    }

    private List<Integer> mNumberList;
    private ItemClickListener mItemClickListener;
    private List<Integer> mNotFreeId;

    /**
     * A null numberList gives zero rows. notFreeId must be non-null whenever there are rows, since
     * every bind calls contains on it.
     */
    public NumberAdapter(List<Integer> numberList, List<Integer> notFreeId) {
        mNumberList = numberList;
        mNotFreeId = notFreeId;
    }

    @Override
    public NumberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_number, parent, false);
        return new NumberViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final NumberViewHolder holder, final int position) {
        holder.text.setText(String.valueOf(mNumberList.get(position)));
        // contains compares the boxed Integers with equals, so matching is by value. Visibility is
        // set in both branches so a recycled cell drops an earlier marker.
        if (mNotFreeId.contains(mNumberList.get(position))) {
            holder.selectedItem.setVisibility(View.VISIBLE);
        } else {
            holder.selectedItem.setVisibility(View.GONE);
        }
        // The lambda captures the bind-time position and looks up the number only when tapped. If
        // the list changes without a rebind, the tap reports whatever value is now at that index.
        holder.item.setOnClickListener(view -> {
            if (mItemClickListener != null) {
                mItemClickListener.onClick(mNumberList.get(position));
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return mNumberList == null ? 0 : mNumberList.size();
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        mItemClickListener = itemClickListener;
    }

    public static class NumberViewHolder extends RecyclerView.ViewHolder {

        FrameLayout item;
        ImageView selectedItem;
        TTextView text;

        NumberViewHolder(View itemView) {
            super(itemView);
            item = (FrameLayout) itemView.findViewById(R.id.item);
            selectedItem = (ImageView) itemView.findViewById(R.id.selectedItem);
            text = (TTextView) itemView.findViewById(R.id.textItem);
        }
    }
}

/*
 * Shows a list of color swatches in a RecyclerView. Each row's frame is painted with its
 * ColorReference's color, and a marker image appears when the color's id is in the not-free list.
 * Taps pass the color id to an optional listener. Both lists are read on every bind, so changes to
 * them show only after the owner makes the rows rebind.
 */
package com.velrero.ui.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.velrero.R;
import com.velrero.models.ColorReference;

import java.util.List;

public class ColorAdapter extends RecyclerView.Adapter<ColorAdapter.ColorViewHolder> {

    public interface ColorItemClickListener {
        void onClick(int colorId);
    }

    private List<ColorReference> mColorList;
    private ColorItemClickListener mColorItemClickListener;
    /**
     * Ids that get the marker. This must be non-null once any row is bound, because
     * onBindViewHolder calls contains on it without a null check.
     */
    private List<Integer> mNotFreeId;

    /**
     * Both lists are stored as references. A null colorList gives zero rows, so notFreeId is then
     * never read.
     */
    public ColorAdapter(List<ColorReference> colorList, List<Integer> notFreeId) {
        mColorList = colorList;
        mNotFreeId = notFreeId;
    }

    @Override
    public ColorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_color, parent, false);
        return new ColorViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ColorViewHolder holder, int position) {
        final ColorReference colorReference = mColorList.get(position);
        holder.item.setBackgroundColor(colorReference.getColorInt());
        // Visibility is set in both branches because holders are recycled. Without the GONE
        // branch, a reused row would keep the previous color's marker.
        if (mNotFreeId.contains(colorReference.getId())) {
            holder.selectedItem.setVisibility(View.VISIBLE);
        } else {
            holder.selectedItem.setVisibility(View.GONE);
        }
        // The listener field is read at tap time, so a listener set after binding still works. The
        // captured colorReference makes the id the one bound to this row.
        holder.item.setOnClickListener(view -> {
            if (mColorItemClickListener != null) {
                mColorItemClickListener.onClick(colorReference.getId());
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty rather than failing.
        return mColorList == null ? 0 : mColorList.size();
    }

    public void setColorItemClickListener(ColorAdapter.ColorItemClickListener colorItemClickListener) {
        mColorItemClickListener = colorItemClickListener;
    }

    public static class ColorViewHolder extends RecyclerView.ViewHolder {

        FrameLayout item;
        ImageView selectedItem;

        ColorViewHolder(View itemView) {
            super(itemView);
            item = (FrameLayout) itemView.findViewById(R.id.item);
            selectedItem = (ImageView) itemView.findViewById(R.id.selectedItem);
        }
    }
}

package com.velrero.ui.custom;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;

/**
 * Swallows drags, so the RecyclerView it is added to does not scroll; taps still reach its items.
 */
public class RecyclerViewDisabler implements RecyclerView.OnItemTouchListener {

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        return e.getAction() == MotionEvent.ACTION_MOVE;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}

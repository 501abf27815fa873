/*
 * Lets a listener observe raw touch events on a container without consuming them. Each event goes
 * to the listener first and is then dispatched to the children as usual, so the listener cannot
 * block or change normal handling.
 */
package com.velrero.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Reports every touch that reaches its children to a listener, before they handle it.
 */
public class TouchableWrapper extends FrameLayout {

    public interface OnTouchableWrapperListener {
        void onTouch(View v, MotionEvent event);
    }

    private OnTouchableWrapperListener mListener;

    public TouchableWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnTouchableWrapperListener(OnTouchableWrapperListener listener) {
        mListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (mListener != null) {
            mListener.onTouch(this, event);
        }
        return super.dispatchTouchEvent(event);
    }
}

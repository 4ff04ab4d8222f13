/*
 * A RecyclerView that gives up its adapter whenever it is detached from a window, removing and
 * recycling the item views it was showing.
 */
package com.garsaZa;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The base detach runs first, and the adapter is left null, so one must be set again if this
     * view is attached once more.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Call swapAdapter with removeAndRecycleExistingViews set to true
        swapAdapter(null, true);
    }
}

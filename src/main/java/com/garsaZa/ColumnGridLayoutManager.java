package com.garsaZa;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Enhances GridLayoutManager with the ability to dynamically compute the span count
 * from the width of the attached RecyclerView.
 *
 */

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Mirrors the last value passed to setSpanCount.
     */
    protected int spanCount;
    /**
     * The span count given to the constructor. Recomputation starts from it, so the preferred
     * width is always shared by the same number of columns.
     */
    protected final int initialSpanCount;
    /**
     * Weak, so this manager does not keep a RecyclerView alive. It is emptied on detach, and
     * computeSpanCount then returns its input unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
    /**
     * Default constructor for GridLayoutManager that lays out items in a grid.
     *
     * @param context                the current context, usually the {@link android.app.Activity} that is using the RecyclerView
     * @param initialSpanCount       the initial number of columns for the grid
     */
    public ColumnGridLayoutManager(Context context, int initialSpanCount) {
        super(context, initialSpanCount);
        this.initialSpanCount = initialSpanCount;
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // Must be set before computeSpanCount, which reads it.
        this.recyclerViewRef = new WeakReference<RecyclerView>(view);
        // Now that a view is attached, compute the span count
        this.setSpanCount(this.computeSpanCount(this.initialSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    /**
     * This computes the span count that gives columns as close to
     * the preferred width as possible, trying up to 9 span counts
     * starting at the initial one.
     *
     * @param initialSpanCount The initial span count to use as basis for determining the answer
     * @return The optimal span count
     */
    protected final int computeSpanCount(final int initialSpanCount) {
        // Returned unchanged when no view is attached, when the width is still 0, or when there is
        // no preferred width.
        int computed = initialSpanCount;
        final RecyclerView view = this.recyclerViewRef.get();
        if (view == null) return computed;
        // The view doesn't have an actual width at this point, so this hook makes the setSpanCount
        // happen as soon as it has a chance to do so (before it is shown)
        if (view.getWidth() == 0) {
            final ViewTreeObserver gridViewTreeObserver = view.getViewTreeObserver();
            // The listener removes itself on the first layout, so it fires once per registration.
            gridViewTreeObserver.addOnGlobalLayoutListener(new SpanCountUpdater(view));
        } else {
            // With a real view width, we can now decide on the optimal span count and
            // set it at the earliest opportunity
            final Context context = view.getContext();
            if (ScreenUtils.hasPreferredWidth(context)) {
                final int width = view.getWidth();
                // initialSpanCount must be positive. Example: a preferred width of 1200 with 3
                // spans gives 400. In a 2000 px view, 3 spans give a delta of 266, 4 give 100, 5
                // give 0 and 6 give 67; the delta rises at 6, so the loop stops and the result is
                // 5.
                final int preferredColumnWidth = ScreenUtils.getPreferredWidth(context) / initialSpanCount;
                int lastSpanCount = initialSpanCount;
                int minDelta = Integer.MAX_VALUE;
                int previousDelta = Integer.MAX_VALUE;
                // Tries initialSpanCount through initialSpanCount + 8. The result never drops
                // below the initial count.
                for (int i = 0; i < 9; i++) {
                    lastSpanCount = initialSpanCount + i;
                    int columnWidth = width / lastSpanCount;
                    int delta = Math.abs(columnWidth - preferredColumnWidth);
                    if (delta < minDelta) {
                        minDelta = delta;
                        computed = lastSpanCount;
                    } else {
                        // This assumes deltas will decrease to a minimum and then increase again
                        if (delta > previousDelta) {
                            break;
                        }
                    }
                    // Equal deltas do not stop the loop.
                    previousDelta = delta;
                }
            }
        }
        return computed;
    }

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;
        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }
        /**
         * removeOnGlobalLayoutListener exists from API 16. Older versions use the deprecated
         * removeGlobalOnLayoutListener.
         */
        @TargetApi(16)
        @Override
        public final void onGlobalLayout() {
            RecyclerView view = this.recyclerView;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            GridLayoutManager layoutManager = ((GridLayoutManager)this.recyclerView.getLayoutManager());
            // If the view is still 0 wide, computeSpanCount registers a fresh updater and keeps
            // the initial count.
            layoutManager.setSpanCount(ColumnGridLayoutManager.this.computeSpanCount(ColumnGridLayoutManager.this.initialSpanCount));
        }
    }
}

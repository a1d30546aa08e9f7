package com.miletia.cricketssounds;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/** For use with column-based grid layouts. */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * A weak reference, so that holding the view does not keep it in memory after it is detached.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    /** The span count last passed to setSpanCount(). */
    protected int spanCount;


    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }


    /** Returns the span count to use, scaled to the recyclerview's width if active. */
    protected final int computeSpanCount(final int defaultSpanCount) {
        // If not attached to a recyclerview, keep the default.
        int resultSpanCount = defaultSpanCount;
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView != null) {
            // A zero width means the view has not been measured yet. The listener repeats this
            // calculation after layout. Each call made before layout adds another listener.
            if (recyclerView.getWidth() == 0) {
                // Not laid out yet, so recompute once layout is done.
                recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                        new LayoutListener(recyclerView));
            } else {
                Context context = recyclerView.getContext();
                if (DisplayUtils.isPortrait(context)) {
                    // Choose the span count whose item width is closest to the screen
                    // width divided by the default span count.
                    final int recyclerViewWidth = recyclerView.getWidth();
                    final int deviceWidth = DisplayUtils.getScreenWidth(context);
                    final int columns = defaultSpanCount;
                    // For example, a screen width of 1080 with 3 columns gives a target item width
                    // of 360.
                    final int styleItemWidth = deviceWidth / columns;

                    // Spans of [columns .. columns + 8]
                    int bestSpanCount = columns;
                    int previousWidthDiff = Integer.MAX_VALUE;
                    int minWidthDiff = Integer.MAX_VALUE;
                    // Tries span counts from columns to columns + 8 and stops early once the
                    // difference starts growing. For example, a width of 1000 and a target of 360
                    // gives diffs of 27, 110 and so on, so the count stays at 3.
                    for (int offset = 0; offset < 9; offset++) {
                        int spanCount = columns + offset;
                        int itemWidth = recyclerViewWidth / spanCount;
                        // Find the diff between the item width and the column width.
                        int grossWidthDiff = Math.abs(itemWidth - styleItemWidth);
                        if (grossWidthDiff < minWidthDiff) {
                            // Closest so far.
                            bestSpanCount = spanCount;
                            minWidthDiff = grossWidthDiff;
                            previousWidthDiff = grossWidthDiff;
                        } else if (grossWidthDiff > previousWidthDiff) {
                            // The diff is increasing, so stop.
                            break;
                        }
                        previousWidthDiff = grossWidthDiff;
                    }
                    resultSpanCount = bestSpanCount;
                } else {
                    // In landscape the default span count is kept.
                }
            }
        }
        return resultSpanCount;
    }


    @Override public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        // Uses the last requested count, not the count already scaled, so scaling starts again
        // from the original value.
        int resultSpanCount = computeSpanCount(spanCount);
        // Set the span count with a possibly adjusted value.
        this.setSpanCount(resultSpanCount);
    }

    @Override public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);

        // Remember the requested span count.
        this.spanCount = spanCount;
    }


    /** Sets the recyclerview span count after layout. */
    protected final class LayoutListener
            implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;


        public LayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }


        @SuppressWarnings("deprecation")
        @Override public final void onGlobalLayout() {
            // Run only once.
            // removeOnGlobalLayoutListener() is only available from API 16, so older versions use
            // the deprecated method.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver()
                        .removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Scale the span count now that the view has a width.
            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            // The result is applied through the view's own layout manager, which may not be this
            // instance.
            int resultSpanCount = computeSpanCount(spanCount);
            layoutManager.setSpanCount(resultSpanCount);
        }
    }
    
}

package com.music.davidpsalms1;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * On large screens this widens the grid by adding columns. The goal is columns close to the
 * display width divided by the span count given to the constructor.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    protected WeakReference<RecyclerView> recyclerViewRef;
    /**
     * Mirrors the superclass span count. setSpanCount keeps it in sync.
     */
    protected int spanCount;
    /**
     * The span count given to the constructor; each recompute starts from it, so columns added
     * on one attach are not added again on the next.
     */
    private final int baseSpanCount;


    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        baseSpanCount = spanCount;
        recyclerViewRef = new WeakReference<>(null);
    }


    protected final int computeSpanCount(int spanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return spanCount;
        }
        int measuredWidth = recyclerView.getWidth();
        // Width is 0 before the first layout. A one-shot listener recomputes once the view has
        // been measured.
        if (measuredWidth == 0) {
            // not laid out yet, recompute once the layout is done
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                new SpanUpdateListener(recyclerView)
            );
            return spanCount;
        }
        Context context = recyclerView.getContext();
        if (DisplayUtils.isLargeScreen(context)) {
            int displayWidth = DisplayUtils.getDisplayWidth(context);
            // Example: display 1200, span 3 gives a target of 400. For a recycler width of 1000, 3
            // columns are 333 wide (diff 67) and 4 columns are 250 wide (diff 150). The diff
            // grows, so 3 is kept.
            int approximateColumnWidth = displayWidth / spanCount;
            int thisDiff = Integer.MAX_VALUE;
            int lastDiff;
            int bestSpanCount = spanCount;
            int bestDiff = Integer.MAX_VALUE;
            // Only span counts from spanCount to spanCount + 8 are tried, so the result never
            // drops below spanCount.
            for (int i = 0; i < 9; ++i) {
                lastDiff = thisDiff;
                thisDiff = Math.abs(
                    measuredWidth / (spanCount + i) - approximateColumnWidth
                );
                if (thisDiff < bestDiff) {
                    bestDiff = thisDiff;
                    bestSpanCount = spanCount + i;
                } else if (thisDiff > lastDiff) {  // we are not any more approximating the optimum
                    return bestSpanCount;
                }
            }
            return bestSpanCount;
        } else {
            return spanCount;
        }
    }


    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<>(recyclerView);
        setSpanCount(
                computeSpanCount(baseSpanCount)
        );
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }


    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;
        public SpanUpdateListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }
        @Override
        public final void onGlobalLayout() {
            //
            // Remove this listener from the tree (a one shot job)
            //
            // removeOnGlobalLayoutListener only exists from API 16; older versions need the
            // deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver()
                        .removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver()
                        .removeOnGlobalLayoutListener(this);
            }
            GridLayoutManager gridLayoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            gridLayoutManager.setSpanCount(
                    computeSpanCount(baseSpanCount)
            );

        }
    }

}

/*
 * Recomputes a grid's column count from the attached RecyclerView's width so that each column
 * stays close to a reference column width. Attaching stores a weak reference to the view and
 * applies the calculated count. If the view has no width yet, a one-shot global layout listener
 * repeats the calculation after layout. Detaching clears the reference, so later calculations
 * return the given count unchanged.
 */
package com.bravorio.lagumegizoffln;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Weak, so the manager does not keep the view alive; it holds null while detached.
     */
    protected WeakReference<RecyclerView> recyclerViewRef;
    /**
     * Mirrors the last value passed to setSpanCount.
     */
    protected int spanCount;
    /**
     * The span count given to the constructor, the starting point for each recalculation.
     */
    private final int initialSpanCount;

    public ColumnGridLayoutManager(final Context context, final int spanCount) {
        super(context, spanCount);
        initialSpanCount = spanCount;
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    /**
     * Returns spanCount unchanged when no view is attached, when the view's width is still zero,
     * or when ScreenUtils reports that columns are not adjustable.
     */
    protected final int calculateSpanCount(final int spanCount) {

        int closestSpanCount = spanCount;

        final RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return  closestSpanCount;
        } else if (recyclerView.getWidth() == 0) {
            final ViewTreeObserver observer = recyclerView.getViewTreeObserver();
            // The listener calls this method again after layout and applies the result.
            observer.addOnGlobalLayoutListener(new SpanUpdateListener(recyclerView));
            return  closestSpanCount;
        }

        final Context context = recyclerView.getContext();
        if (ScreenUtils.isColumnAdjustable(context)) {
            final int recyclerViewWidth = recyclerView.getWidth();
            final int minColumnWidth = ScreenUtils.getReferenceWidth(context) / spanCount;
            int closestAbsDiff = Integer.MAX_VALUE;
            int prevAbsDiff = closestAbsDiff;
            // Pick the span count whose column width comes closest to the reference column width
            for (int spanCountAttempt = spanCount; spanCountAttempt < spanCount + 9; spanCountAttempt++) {
                final int absDiff = Math.abs(recyclerViewWidth / spanCountAttempt - minColumnWidth);
                if (absDiff < closestAbsDiff) {
                    closestSpanCount = spanCountAttempt;
                    closestAbsDiff = absDiff;
                } else if (absDiff > prevAbsDiff) {
                    break;
                }
                prevAbsDiff = absDiff;
            }
        }
        return  closestSpanCount;
    }

    @Override
    public void onAttachedToWindow(final RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        // Starts from the constructor's count, not the current one, so repeated attaches do not
        // compound.
        setSpanCount(calculateSpanCount(initialSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(final int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanUpdateListener(final RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // Removing itself first makes the listener run only once; before Jelly Bean the
                // method has a different name.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(calculateSpanCount(initialSpanCount));
        }
    }
}

/*
 * A RecyclerView that drops its adapter when it leaves the window, so a detached list no longer
 * holds the adapter or the views it bound.
 */
package com.bravorio.lagumegizoffln;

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

    @Override
    public void onDetachedFromWindow() {
        // detach the RecyclerView adapter
        super.onDetachedFromWindow();
        // Passing true removes and recycles the existing item views as well; after reattachment
        // the list stays empty until an adapter is set again.
        swapAdapter(null, true);
    }
}

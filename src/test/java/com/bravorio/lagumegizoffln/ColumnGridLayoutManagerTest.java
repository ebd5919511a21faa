/*
 * Robolectric tests check how a grid layout manager sets its span count from the width of the
 * RecyclerView it is attached to, and that a detaching RecyclerView lets go of its adapter when it
 * leaves the window. setUp gives each test an activity whose content is a FrameLayout. add puts a
 * view into that root, and layout drains the main looper so pending measure and layout passes run.
 * Widths and span counts only reflect a view's final size after layout has been called.
 */
package com.bravorio.lagumegizoffln;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ColumnGridLayoutManagerTest {
    private Activity activity;
    private FrameLayout root;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so views added to its
        // content can be laid out.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new FrameLayout(activity);
        activity.setContentView(root);
    }

    private <V extends View> V add(V view) {
        // A fixed 1600 px width is wider than the 1080 px screen (360dp at xxhdpi), so the span
        // count cannot simply follow the screen.
        root.addView(view, new FrameLayout.LayoutParams(1600, ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    private static void layout() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void attachToLaidOutView_fitsSpansToWidth() {
        RecyclerView view = add(new RecyclerView(activity));
        layout();
        assertEquals(1600, view.getWidth());
        // With a 1600 px view, a 1080 px reference width and 2 passed to the constructor, the
        // manager is expected to report 3 spans.
        assertEquals(1080, ScreenUtils.getReferenceWidth(activity));
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        view.setLayoutManager(manager);
        assertEquals(3, manager.getSpanCount());
        // attached again at the same width, it keeps the same span count
        root.removeView(view);
        // Removing and re-adding the view detaches and re-attaches the manager, which runs its
        // attach path a second time.
        add(view);
        layout();
        assertEquals(3, manager.getSpanCount());
    }

    @Test
    public void attachBeforeFirstLayout_updatesSpansOnLayout() {
        RecyclerView view = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        view.setLayoutManager(manager);
        add(view);
        // The view has not been laid out yet, so its width is still 0.
        assertEquals(0, view.getWidth());
        // With no width to measure, the manager keeps the span count passed to its constructor.
        assertEquals(2, manager.getSpanCount());
        layout();
        assertEquals(1600, view.getWidth());
        assertEquals(3, manager.getSpanCount());
    }

    @Test
    public void detachingRecyclerView_dropsAdapterWhenRemoved() {
        // The adapter below reports one item so that layout has a child to bind.
        RecyclerView view = add(new DetachingRecyclerView(activity));
        view.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
        view.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { }

            @Override
            public int getItemCount() {
                return 1;
            }
        });
        layout();
        assertNotNull(view.getAdapter());
        root.removeView(view);
        // Removing the view from the window is enough for the adapter to be null again.
        assertNull(view.getAdapter());
    }
}

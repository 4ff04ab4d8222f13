/*
 * Robolectric tests for the track list's view classes, each test building its views on one
 * activity. ColumnGridLayoutManager is expected to derive its span count from the list's width
 * once attached, or after the first global layout when the width is still zero.
 * DetachingRecyclerView must clear its adapter when removed from its parent.
 * MaxTextureSizeLinearLayout must store canvas limits in static MaxTextureSize fields on an
 * accelerated draw.
 */
package com.garsaZa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackListViewsTest {

	/**
	 * JUnit builds a new test instance per method, so each test gets a fresh activity to use as
	 * the views' context.
	 */
	private final Activity activity = Robolectric.setupActivity(Activity.class);

	private int spanCountAtWidth(int width) {
		final RecyclerView view = new RecyclerView(activity);
		final ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 1);
		view.setLayoutManager(manager);
		// The layout must come before the attach call so the manager sees a nonzero width; the
		// manager starts with a span count of 1.
		view.layout(0, 0, width, 100);
		manager.onAttachedToWindow(view);
		return manager.getSpanCount();
	}

	@Test
	public void spanCountFollowsTheWidthAndThePreferredWidth() {
		// the preferred width is 300 px at the default density
		assertEquals(300, ScreenUtils.getPreferredWidth(activity));
		// These widths pin the column count against the 300 px preferred width, so any change to
		// that rule fails here.
		assertEquals(1, spanCountAtWidth(400));
		assertEquals(3, spanCountAtWidth(1000));
		assertEquals(7, spanCountAtWidth(2000));
	}

	@Test
	public void reattachingAtTheSameWidthKeepsTheSpanCount() {
		final RecyclerView view = new RecyclerView(activity);
		final ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 1);
		view.setLayoutManager(manager);
		view.layout(0, 0, 1000, 100);
		manager.onAttachedToWindow(view);
		// The detach call passes a null recycler, so the manager must cope with that.
		manager.onDetachedFromWindow(view, null);
		manager.onAttachedToWindow(view);
		assertEquals(3, manager.getSpanCount());
	}

	@Test
	public void spanCountWaitsForTheFirstLayoutWhileTheViewHasNoWidth() {
		final RecyclerView view = new RecyclerView(activity);
		final ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 1);
		view.setLayoutManager(manager);
		// Nothing has laid the view out yet, so its width is zero and the initial span count of 1
		// stays.
		manager.onAttachedToWindow(view);
		assertEquals(1, manager.getSpanCount());

		view.layout(0, 0, 1000, 100);
		// The manager only sees the 1000 px width once this global layout event is dispatched.
		view.getViewTreeObserver().dispatchOnGlobalLayout();
		assertEquals(3, manager.getSpanCount());
	}

	@Test
	public void detachingTheListDropsItsAdapter() {
		final DetachingRecyclerView list = new DetachingRecyclerView(activity);
		list.setLayoutManager(new ColumnGridLayoutManager(activity, 1));
		// An empty adapter is enough, since the test only checks that the reference is cleared.
		list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup group, int viewType) {
				return null;
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			}

			@Override
			public int getItemCount() {
				return 0;
			}
		});
		final FrameLayout parent = new FrameLayout(activity);
		// The list must sit in the activity's content so that removing it detaches it from the
		// window.
		activity.setContentView(parent);
		parent.addView(list);

		parent.removeView(list);
		assertNull(list.getAdapter());
	}

	@Test
	public void layoutRecordsTheMaximumTextureSizeOnItsFirstAcceleratedDraw() {
		final MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(activity, null);
		assertFalse(layout.willNotDraw());

		// A plain canvas is not accelerated, so drawing gets turned off and no size is stored,
		// leaving maxWidth at 0.
		layout.onDraw(new Canvas());
		assertTrue(layout.willNotDraw());
		assertEquals(0, MaxTextureSize.maxWidth);

		// Calling onDraw directly gets past the willNotDraw flag, and this accelerated canvas's
		// 4096 by 2048 limits get stored.
		layout.onDraw(new Canvas() {
			@Override
			public boolean isHardwareAccelerated() {
				return true;
			}

			@Override
			public int getMaximumBitmapWidth() {
				return 4096;
			}

			@Override
			public int getMaximumBitmapHeight() {
				return 2048;
			}
		});
		assertEquals(4096, MaxTextureSize.maxWidth);
		assertEquals(2048, MaxTextureSize.maxHeight);
	}
}

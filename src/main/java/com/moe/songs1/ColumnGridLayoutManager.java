/*
 * Lays out a RecyclerView grid whose column count, on large screens, is raised when the view is
 * attached so each column's width is close to the screen width divided by the base count. If the
 * view has no width yet, a one-time global layout listener does the computation again after
 * layout. setSpanCount is overridden to remember the last count, which becomes the base for the
 * next computation.
 */
package com.moe.songs1;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

	/**
	 * Weak, so the manager does not keep a view alive; detaching clears it, and computeSpanCount
	 * then returns the base count unchanged.
	 */
	protected WeakReference<RecyclerView> recyclerViewRef
		= new WeakReference<RecyclerView>(null);

	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
	}

	protected int spanCount;


	protected final class SpanUpdateListener implements  android.view.ViewTreeObserver.OnGlobalLayoutListener {
		private RecyclerView recyclerView;

		public SpanUpdateListener(RecyclerView view) {
			this.recyclerView = view;
		}

		@Override
		public final void onGlobalLayout() {
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN)
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			else
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			((GridLayoutManager)(recyclerView.getLayoutManager())).setSpanCount(computeSpanCount(spanCount));
		}
	}

	/**
	 * Tries at most nine counts, from spanCount to spanCount+8, and stops once the gap starts to
	 * grow. Example: screen 1200 and base 2 give a target of 600; a view 1800 wide gives 900 (gap
	 * 300) for 2 and 600 (gap 0) for 3. Then 450 (gap 150) for 4 stops the loop, and 3 is
	 * returned.
	 */
	protected final int computeSpanCount(final int spanCount) {
		RecyclerView recycler = recyclerViewRef.get();
		if (recycler == null) {
			return spanCount;
		}

		// A width of 0 means the view has not been laid out yet.
		if (recycler.getWidth() == 0) {
			recycler.getViewTreeObserver().addOnGlobalLayoutListener(new SpanUpdateListener(recycler));
			return spanCount;
		}

		Context ctx = recycler.getContext();

		if (DeviceUtils.isLargeScreen(ctx)) {
			// Pick the column count whose width is closest to the
			// screen width divided by the requested span count.

			int extentW = recycler.getWidth();

			int deviceW = DeviceUtils.getScreenWidth(ctx);

			int nc = spanCount;

			int pw = deviceW / nc;

			int best_delta = Integer.MAX_VALUE;
			int old_delta = Integer.MAX_VALUE;
			int best_nc = spanCount;

			for (int i = 0; i < 9; i += 1) {
				nc = spanCount + i;
				int w = extentW / nc;
				int delta = Math.abs(w - pw);
				if (delta < best_delta) {
					best_delta = delta;
					best_nc = nc;
				} else if ( delta > old_delta ) {
					break;
				}
				old_delta = delta;
			}

			return best_nc;

		} else {
			return spanCount;

		}
	}

	@Override
	public void onAttachedToWindow(RecyclerView recycler) {
		super.onAttachedToWindow(recycler);
		recyclerViewRef = new WeakReference<RecyclerView>(recycler);
		// The remembered count is the base here, so after an earlier adjustment it is the adjusted
		// value.
		setSpanCount(computeSpanCount(spanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView recycler, RecyclerView.Recycler recyclerRecycler) {
		super.onDetachedFromWindow(recycler, recyclerRecycler);
		recyclerViewRef = new WeakReference<RecyclerView>(null);
	}


	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		this.spanCount = spanCount;
	}
}

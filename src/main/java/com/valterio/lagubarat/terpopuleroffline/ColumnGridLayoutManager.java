package com.valterio.lagubarat.terpopuleroffline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A {@link GridLayoutManager} which adjusts its number of columns to the
 * width of its host {@link RecyclerView}. The span count set on it serves
 * as the reference value for the calculation.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
	
	// Span count last set, used as the reference for recalculation
	protected int spanCount;
	
	// Current recyclerview
	protected WeakReference<RecyclerView> recyclerView =
			new WeakReference<RecyclerView>(null);

	

	/**
	 * Constructor using {@link GridLayoutManager} constructor.
	 */
	public ColumnGridLayoutManager(Context context, int spanCount) {
		// The super constructor calls the overridden setSpanCount, which records the reference
		// value. Giving the spanCount field an initializer would overwrite it after that call.
		super(context, spanCount);
	}

	
	
	/**
	 * Records the span count as the reference value.
	 */
	@Override
    public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		
		// The recalculated counts below go to super.setSpanCount, so the reference stays the
		// count set from outside.
		this.spanCount = spanCount;
	}

	
	
	/**
	 * Captures the host RecyclerView and recalculates the span count.
	 */
	@Override
	public void onAttachedToWindow(RecyclerView view) {
		super.onAttachedToWindow(view);
		// A weak reference keeps the manager from holding the view alive.
		recyclerView = new WeakReference<RecyclerView>(view);
		super.setSpanCount(calculateSpanCount(spanCount));
	}
	
	
	
	/**
	 * Clears the host RecyclerView.
	 */
	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		recyclerView = new WeakReference<RecyclerView>(null);
	}
	
	
	/**
	 * Calculates the number of columns for this layout from the width of
	 * the host RecyclerView.
	 * @param spanCount the number of columns to start from; up to eight
	 * more columns are tried.
	 * @return the number of columns to use
	 */
	protected final int calculateSpanCount(int spanCount) {
		// Default span count
		int columnCount = spanCount;
		// Without a recyclerview keep the given span count
		RecyclerView recyclerView = this.recyclerView.get();
		if (recyclerView == null) {
			return columnCount;
		}

		// If the width is still zero, recalculate once the recyclerview
		// has been laid out
		final int recyclerWidth = recyclerView.getWidth();
		// The width is 0 before the first layout. The listener recalculates once the real width is
		// known.
		if (recyclerWidth == 0) {
			ViewTreeObserver vto = recyclerView.getViewTreeObserver();
			vto.addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
			return columnCount;
		}

		Context context = recyclerView.getContext();
		if (ThemeUtils.useDynamicColumns(context)) {
			// Determine ideal column width
			// spanCount must be at least 1, or the ideal width divides by zero.
			int bestDiff = Integer.MAX_VALUE;
			// Example: screen 1080 with spanCount 3 gives an ideal width of 360.
			int idealWidth = ThemeUtils.getScreenWidth(context) / spanCount;
			int oldDiff = Integer.MAX_VALUE;
			// The loop tries spanCount through spanCount + 8. Example: recycler 1920 and ideal 360
			// give diffs 280, 120, 24 for 3, 4, 5 columns. Six columns give 40, which is larger,
			// so the loop stops at 5.
			for (int i = 0; i < 9; i++) {
				int newColumns = spanCount + i;
				int w = recyclerWidth / newColumns;
				int newDiff = Math.abs(w - idealWidth);
				// A strict comparison means a tie keeps the smaller column count.
				if (newDiff < bestDiff) {
					bestDiff = newDiff;
					columnCount = newColumns;
				} else if (newDiff > oldDiff) {
					// Beyond the ideal width
					break;
				}
				oldDiff = newDiff;
			}
		}
		
		return columnCount;
	}
	
	
	/**
	 * Recalculates the span count once the RecyclerView has been laid out.
	 */

	protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
		
		private RecyclerView recyclerView;
		
		
		public ColumnLayoutListener(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}
		
		/**
		 * Callback method to be invoked when the global layout state or the
		 * visibility of views within the view tree changes.
		 */
		@SuppressWarnings("deprecation") // For removeGlobalOnLayoutListener
		@Override
		public final void onGlobalLayout() {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				// removeOnGlobalLayoutListener exists only from JELLY_BEAN on. Removing the
				// listener first makes it fire once.
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			// This uses the outer manager's reference span count.
			int suggestedSpanCount = calculateSpanCount(spanCount);
			ColumnGridLayoutManager.super.setSpanCount(suggestedSpanCount);
		}
	}
		
}

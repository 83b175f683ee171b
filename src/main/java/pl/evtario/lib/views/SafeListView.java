/*
 * A DragSortListView that retries scrolls the list could not yet reach, limits and halves vertical
 * overscroll, and springs back to the first item when pulled past the top. Scroll and overscroll
 * events go to a listener when it is an OnSafeScrollListener. The context is wrapped in
 * EdgeEffectContextWrapper before it reaches the superclass.
 */
package pl.evtario.lib.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewTreeObserver;

import com.mobeta.android.dslv.DragSortListView;

import pl.gov.tornetix.view.EdgeEffectContextWrapper;

public class SafeListView
		extends DragSortListView {

	/**
	 * In dp; initOverscrollListView turns it into pixels, so at density 2 the limit is 200 px.
	 */
	private static final int MAX_Y_OVERSCROLL_DISTANCE = 100;
	private int mMaxYOverscrollDistance;
	/**
	 * -1 means no pending target on that axis.
	 */
	private int desiredScrollX = -1;
	private int desiredScrollY = -1;
	private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;
	private OnSafeScrollListener onScrollEventListener;
	private int mOverscrollDistance = MAX_Y_OVERSCROLL_DISTANCE;
	private boolean customOverscrollEnabled = false;
	/**
	 * Set on every overScrollBy call from isTouchEvent and passed to the overscroll callback.
	 */
	private boolean pointerDown;

	public SafeListView(Context context, AttributeSet attrs) {
		super(new EdgeEffectContextWrapper(context), attrs);
		initOverscrollListView();
	}

	public SafeListView(Context context, AttributeSet attrs, int defStyle) {
		super(new EdgeEffectContextWrapper(context), attrs); // the library list has no style constructor
		initOverscrollListView();
	}

	private void initOverscrollListView() {
		// Must run after construction, since it needs the context's display metrics.
		mMaxYOverscrollDistance = (int) (getContext().getResources().getDisplayMetrics().density * mOverscrollDistance);
	}

	public void scrollToSafe(int x, int y) {
		scrollTo(x, y);
		// scrollTo can fall short, for example before content is laid out; only the axes that
		// missed are kept for a retry.
		if (!(getScrollX() == x) || !(getScrollY() == y)) {
			desiredScrollX = (getScrollX() == x) ? -1 : x;
			desiredScrollY = (getScrollY() == y) ? -1 : y;

			// The listener is added once and removes itself after its retry, so a list taken off the
			// screen is not kept by the window's observer.
			if (globalLayoutListener == null) {
				// Calls made before the next layout only update the targets, so the latest call
				// wins.
				globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						// An axis with no pending target keeps its current scroll.
						int toX = (desiredScrollX == -1) ? getScrollX() : desiredScrollX;
						int toY = (desiredScrollY == -1) ? getScrollY() : desiredScrollY;
						desiredScrollX = -1;
						desiredScrollY = -1;
						scrollTo(toX, toY);
						getViewTreeObserver().removeOnGlobalLayoutListener(this);
						globalLayoutListener = null;
					}
				};
				getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
			}
		}
	}

	@Override
	public final void setOnScrollListener(OnScrollListener l) {
		super.setOnScrollListener(l);
		// Only OnSafeScrollListener instances get the extra callbacks; a plain listener leaves an
		// earlier safe listener in place.
		if (l instanceof OnSafeScrollListener) {
			onScrollEventListener = (OnSafeScrollListener) l;
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (onScrollEventListener != null) {
			onScrollEventListener.onScrollChanged(this, l, t, oldl, oldt);
		}
	}

	@Override
	protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
		super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
		if (onScrollEventListener != null) {
			onScrollEventListener.onOvercroll(this, scrollX, scrollY, clampedX, clampedY, pointerDown);
		}
		// A negative scrollY means the list is pulled past the top, so it scrolls back to the
		// first item.
		if (scrollY < 0) {
			smoothScrollToPosition(0);
		}
	}

	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
		pointerDown = isTouchEvent;
		int correctedMaxOverScrollY = maxOverScrollY;
		if (customOverscrollEnabled) {
			if (isTouchEvent) {
				correctedMaxOverScrollY = mMaxYOverscrollDistance;
			}
			else {
				// Without touch, the limit is 85% of the current overscroll: at scrollY −100 it
				// becomes 85.
				correctedMaxOverScrollY = (int) (0.85f * Math.abs(scrollY));
			}
		}
		// deltaY is always halved, so a 30 px drag moves the list by 15.
		return super.overScrollBy(deltaX, deltaY / 2, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, correctedMaxOverScrollY, isTouchEvent);
	}

	public void cancelOverscroll() {
		final long now = System.currentTimeMillis();
		// A synthetic ACTION_CANCEL ends the current gesture, and with it any overscroll the touch
		// was holding.
		final MotionEvent event = MotionEvent.obtain(0, now, MotionEvent.ACTION_CANCEL, 0, 0, 0);
		dispatchTouchEvent(event);
		event.recycle();
	}

	public int getMaxYOverscrollDistance() {
		return mMaxYOverscrollDistance;
	}

	public void setCustomOverscrollEnabled(boolean enabled) {
		customOverscrollEnabled = enabled;
	}

	public boolean isPointerDown() {
		return pointerDown;
	}

	public static interface OnSafeScrollListener
			extends OnScrollListener {

		/**
		 * pointerDown tells whether the last overScrollBy call came from a touch.
		 */
		void onOvercroll(final SafeListView view, final int scrollX, final int scrollY, final boolean clampedX, final boolean clampedY, boolean pointerDown);

		void onScrollChanged(final SafeListView view, final int l, final int t, final int oldl, final int oldt);
	}
}

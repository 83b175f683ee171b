/*
 * Animates its own layout height between zero and a remembered full height, and reports when a run
 * finishes. onSizeChanged records the last nonzero size seen outside an animation as the target
 * for expand. expand and collapse start a ValueAnimator whose evaluator writes each value into the
 * layout params. While a run is active, touches are intercepted and child layout is skipped. When
 * a listener is set, a finished collapse makes the view GONE before the listener is told.
 */
package pl.evtario.lib.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.RelativeLayout;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.IntEvaluator;
import com.nineoldandroids.animation.ValueAnimator;

public class CollapsableLinearLayout
		extends RelativeLayout {

	private Interpolator interpolator = new AccelerateDecelerateInterpolator();
	private boolean expanded = true;
	private ValueAnimator animator;
	private long duration = 300;
	private int expandedHeight;
	private boolean animating;
	private OnCollapseChangeListener onCollapseChangeListener;

	public CollapsableLinearLayout(Context context) {
		super(context);
	}

	public CollapsableLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CollapsableLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnCollapseChangeListener(OnCollapseChangeListener onCollapseChangeListener) {
		this.onCollapseChangeListener = onCollapseChangeListener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning true while animating keeps children from getting touches while the height
		// changes under them.
		if (animating)
			return true;
		else
			return super.onInterceptTouchEvent(ev);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w != oldw || h != oldh) {
			// Heights seen mid-run or at zero are ignored, so expandedHeight keeps the full size;
			// a frame at 120 of 300 does not replace 300.
			if (!animating && h != 0)
				expandedHeight = h;
		}
	}

	public void setAnimationDuration(long duration) {
		this.duration = duration;
	}

	public long getAnimationDuration() {
		return this.duration;
	}

	public void setInterpolator(Interpolator interpolator) {
		this.interpolator = interpolator;
	}

	public Interpolator getInterpolator() {
		return interpolator;
	}

	public void expand() {
		// The test is on the current height, not the expanded flag, and the run always starts from
		// 0; a reversal mid-run is aligned by play time in animateHeight.
		if (getHeight() != expandedHeight)
			animateHeight(0, expandedHeight);
	}

	public void collapse() {
		if (getHeight() != 0)
			animateHeight(expandedHeight, 0);
	}

	/**
	 * Jumps straight to the height with no animation, and leaves expanded and the listener
	 * untouched.
	 */
	public void setCollapsed(boolean collapsed) {
		final ViewGroup.LayoutParams params = getLayoutParams();
		params.height = collapsed ? 0 : expandedHeight;
		setLayoutParams(params);
	}

	public boolean isExpanded() {
		return expanded;
	}

	private void animateHeight(int start, final int end) {
		long currentPlayTime = -1;

		// Keeps the elapsed time of the run being replaced so the new run can pick up from a
		// matching point.
		if (animator != null && animator.isRunning()) {
			currentPlayTime = animator.getCurrentPlayTime();
			animator.cancel();
		}

		// HeightEvaluator applies each value to the layout params as it computes it, so the
		// animator needs no update listener.
		animator = ValueAnimator.ofObject(new HeightEvaluator(), start, end);
		animator.setInterpolator(interpolator);
		animator.setDuration(duration);
		animator.addListener(new AnimatorListenerAdapter() {
			private boolean cancelled;

			@Override
			public void onAnimationStart(Animator animation) {
				CollapsableLinearLayout.this.setVisibility(VISIBLE);
				animating = true;
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				// The run that takes over reports its own target state.
				cancelled = true;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if (cancelled) {
					return;
				}
				animating = false;
				// The state comes from the target height: ending at 0 means collapsed.
				expanded = end != 0;
				if (onCollapseChangeListener != null) {
					if (!expanded) {
						CollapsableLinearLayout.this.setVisibility(GONE);
					}
					onCollapseChangeListener.onCollapseStateChanged(!expanded);
				}
			}
		});
		animator.start();
		// Moves the new run forward by the time left in the replaced one. With 300 ms, a collapse
		// cancelled at 100 ms becomes an expand starting at 200 ms, near the same height.
		if (currentPlayTime != -1)
			animator.setCurrentPlayTime(duration - currentPlayTime);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Skipping layout while animating or at zero height keeps children at their full-size
		// positions instead of re-laying them out each frame.
		if (animating || t == b) {
			return;
		}
		super.onLayout(changed, l, t, r, b);
	}

	private class HeightEvaluator extends IntEvaluator {
		@Override
		public Integer evaluate(float fraction, Integer start, Integer end) {
			final Integer height = super.evaluate(fraction, start, end);
			final ViewGroup.LayoutParams params = getLayoutParams();
			params.height = height;
			setLayoutParams(params);
			return height;
		}
	}

	/**
	 * collapsed is true when the finished run ended at height 0.
	 */
	public interface OnCollapseChangeListener {

		void onCollapseStateChanged(boolean collapsed);
	}
}

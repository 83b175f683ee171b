/*
 * Holds two views and an alignment, and gives a vertical segment between them in their parent's
 * coordinates. The segment runs from the bottom of the first view, less its bottom padding, to the
 * top of the second view. Its x is taken from the first view by alignment.
 */
package pl.evtario.lib.views;

import android.view.View;

import com.nineoldandroids.view.ViewHelper;

public class Line {

	public static final int ALIGN_LEFT = 0;
	public static final int ALIGN_CENTER = 1;
	public static final int ALIGN_RIGHT = 2;
	private View firstView;
	private View secondView;
	private int align;

	public Line(View firstView, View secondView, int align) {
		this.firstView = firstView;
		this.secondView = secondView;
		this.align = align;
	}

	public View getFirstView() {
		return firstView;
	}

	public View getSecondView() {
		return secondView;
	}

	public float getLineX() {
		switch (align) {
			case ALIGN_LEFT:
				return ViewHelper.getX(firstView) + firstView.getPaddingLeft();
			case ALIGN_CENTER:
				// A first view at x 40 with width 100 gives a line at 90.
				return ViewHelper.getX(firstView) + (firstView.getMeasuredWidth() / 2.0f);
			case ALIGN_RIGHT:
				return ViewHelper.getX(firstView) + firstView.getMeasuredWidth() - firstView.getPaddingRight();
			// Any other align value puts the line at x 1.
			default:
				return 1;
		}
	}

	public float getLineYStart() {
		return ViewHelper.getY(firstView) + firstView.getMeasuredHeight() - firstView.getPaddingBottom();
	}

	public float getLineYEnd() {
		return ViewHelper.getY(secondView);
	}
}

/*
 * A ViewPager that keeps a fixed aspect ratio when one is given in the attributes, deriving one
 * side from the other so its pages are measured against that size.
 */
package pl.evtario.lib.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import pl.gov.tornetix.R;

public class ProportionalViewPager
		extends ViewPager {

	public static final float ASPECT_RATIO = -1f;
	public static final int DIMENSION_WIDTH = 1;
	public static final int DIMENSION_HEIGHT = 2;
	/**
	 * -1 disables the ratio, and the pager keeps its first-pass size.
	 */
	public float aspectRatio = ASPECT_RATIO;
	private int autoDimension;

	public ProportionalViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ProportionalView, 0, 0);
		// Reads the same styleable as ProportionalView.
		aspectRatio = a.getFloat(R.styleable.ProportionalView_pv_ratio, ASPECT_RATIO);
		// The default derives the width from the measured height.
		autoDimension = a.getInt(R.styleable.ProportionalView_pv_autoDimension, DIMENSION_WIDTH);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (aspectRatio == ASPECT_RATIO) {
			return;
		}
		int newWidth;
		int newHeight;
		int viewWidth = getMeasuredWidth();
		int viewHeight = getMeasuredHeight();
		// DIMENSION_HEIGHT gives height = width × ratio, e.g. 1080 × 0.5 = 540; otherwise width =
		// height × ratio, truncated to int.
		if (autoDimension == DIMENSION_HEIGHT) {
			newWidth = viewWidth;
			newHeight = (int) (viewWidth * aspectRatio);
		}
		else {
			newWidth = (int) (viewHeight * aspectRatio);
			newHeight = viewHeight;
		}
		// The second pass with EXACTLY specs fixes the pager's size and remeasures its pages to
		// match.
		super.onMeasure(View.MeasureSpec.makeMeasureSpec(newWidth,
				View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(newHeight,
						View.MeasureSpec.EXACTLY));
	}
}

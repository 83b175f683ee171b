/*
 * An ImageView that, when a ratio attribute is given, remeasures itself so one side is derived
 * from the other.
 */
package pl.evtario.lib.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import pl.gov.tornetix.R;

public class ProportionalImageView
		extends ImageView {

	public static final float ASPECT_RATIO = -1f;
	public static final int DIMENSION_WIDTH = 1;
	public static final int DIMENSION_HEIGHT = 2;
	/**
	 * -1 means no ratio, and the size stays as the first measure pass left it.
	 */
	public float aspectRatio = ASPECT_RATIO;
	private int autoDimension;

	public ProportionalImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ProportionalView, 0, 0);
		aspectRatio = a.getFloat(R.styleable.ProportionalView_pv_ratio, ASPECT_RATIO);
		// The default derives the width from the height.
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
		// DIMENSION_HEIGHT gives height = width × ratio, e.g. 300 × 0.5 = 150; otherwise width =
		// height × ratio. The int cast truncates.
		if (autoDimension == DIMENSION_HEIGHT) {
			newWidth = viewWidth;
			newHeight = (int) (viewWidth * aspectRatio);
		}
		else {
			newWidth = (int) (viewHeight * aspectRatio);
			newHeight = viewHeight;
		}
		// A second pass with EXACTLY specs fixes both sides at the computed sizes, whatever the
		// parent allowed.
		super.onMeasure(View.MeasureSpec.makeMeasureSpec(newWidth,
				View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(newHeight,
						View.MeasureSpec.EXACTLY));
	}
}

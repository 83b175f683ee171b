/*
 * Keeps one matrix that maps the drawable into the view, with zoom tracking the scale relative to
 * the fitted size. Touches go to the scale detector first, and to the gesture detector only while
 * no pinch is in progress: scrolls pan, and a double tap toggles between fitted and 2.5 times.
 * Each pan or zoom ends in keepInside, which shifts the matrix back into bounds. A new bitmap or a
 * new view size resets to the fitted state.
 */
package pl.gov.tornetix.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image fitted to the view that the user zooms with two fingers or a double tap and pans with
 * one finger, never past its edges.
 */
public class TouchImageView extends ImageView {
	private static final float MIN_ZOOM = 1f;
	private static final float MAX_ZOOM = 4f;
	private static final float DOUBLE_TAP_ZOOM = 2.5f;

	private final Matrix imageMatrix = new Matrix();
	/**
	 * Relative to the fitted scale: 1 is fitted and 4 is the most, so the on-screen scale is the
	 * fit scale times zoom.
	 */
	private float zoom = MIN_ZOOM;
	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;

	public TouchImageView(Context context) {
		super(context);
		init(context);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Claiming the down event lets the detector keep receiving the gesture, so it can
				// report scrolls and double taps.
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// Scroll distances are the old position minus the new one, so they are negated to
				// move the image with the finger.
				imageMatrix.postTranslate(-distanceX, -distanceY);
				keepInside();
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// Any zoom above 1 goes straight back to fitted; only a fitted image zooms in,
				// around the tapped point.
				if (zoom > MIN_ZOOM) {
					fitImage();
				} else {
					zoomBy(DOUBLE_TAP_ZOOM, e.getX(), e.getY());
				}
				return true;
			}
		});
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		// Skipping the gesture detector during a pinch keeps a two-finger move from also panning
		// the image.
		if (!scaleDetector.isInProgress()) {
			gestureDetector.onTouchEvent(event);
		}
		return true;
	}

	/**
	 * The whole image, centred, at zoom 1.
	 */
	private void fitImage() {
		Drawable d = getDrawable();
		// Zoom is reset before the early return, so a later zoomBy starts from 1 even when no
		// matrix could be set.
		zoom = MIN_ZOOM;
		if (d == null || d.getIntrinsicWidth() <= 0 || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		// Example: a 400x300 view and an 800x400 image give min(0.5, 0.75) = 0.5, so the image
		// becomes 400x200 and is shifted by (0, 50).
		float scale = Math.min((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight());
		imageMatrix.setScale(scale, scale);
		imageMatrix.postTranslate((getWidth() - d.getIntrinsicWidth() * scale) / 2f,
				(getHeight() - d.getIntrinsicHeight() * scale) / 2f);
		setImageMatrix(imageMatrix);
	}

	private void zoomBy(float factor, float focusX, float focusY) {
		// The clamp keeps zoom in 1..4, and only the ratio is posted: from zoom 2 with factor 3
		// the target is 4, so the matrix scales by 2 around the focus; already at 4, the ratio is
		// 1 and nothing changes.
		float target = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom * factor));
		imageMatrix.postScale(target / zoom, target / zoom, focusX, focusY);
		zoom = target;
		keepInside();
	}

	/**
	 * An image smaller than the view stays centred; a larger one leaves no gap at its edges.
	 */
	private void keepInside() {
		Drawable d = getDrawable();
		if (d == null) {
			return;
		}
		RectF bounds = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		// mapRect turns the image's own bounds into its current rectangle in view coordinates.
		imageMatrix.mapRect(bounds);
		imageMatrix.postTranslate(correction(bounds.left, bounds.right, getWidth()),
				correction(bounds.top, bounds.bottom, getHeight()));
		setImageMatrix(imageMatrix);
	}

	private static float correction(float start, float end, int size) {
		if (end - start <= size) {
			// An image no wider than the view is centred: size 400 with start 10 and end 210 gives
			// (400 - 200) / 2 - 10 = 90, moving the start to 100.
			return (size - (end - start)) / 2f - start;
		}
		// A larger image is pulled back so no gap shows: a start of 20 gives -20, and an end of
		// 380 in a size of 400 gives +20.
		if (start > 0) {
			return -start;
		}
		if (end < size) {
			return size - end;
		}
		return 0;
	}
}

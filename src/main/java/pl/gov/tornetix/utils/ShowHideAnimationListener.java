package pl.gov.tornetix.utils;

import android.view.View;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;

/**
 * Sets a view's visibility around a fade: VISIBLE at the start of a show, the given hidden state at
 * the end of a hide. A hide that is cancelled leaves the view as the next animation sets it.
 */
public class ShowHideAnimationListener extends AnimatorListenerAdapter {
	private final View view;
	private final int visibility;
	private boolean canceled;

	public ShowHideAnimationListener(View view, int visibility) {
		this.view = view;
		this.visibility = visibility;
	}

	@Override
	public void onAnimationStart(Animator animation) {
		if (visibility == View.VISIBLE) {
			view.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onAnimationCancel(Animator animation) {
		canceled = true;
	}

	@Override
	public void onAnimationEnd(Animator animation) {
		if (visibility != View.VISIBLE && !canceled) {
			view.setVisibility(visibility);
		}
	}
}

package pl.gov.tornetix.view;

import android.content.Context;
import android.content.ContextWrapper;

/**
 * The context a list is built with, so that the list's own overscroll is drawn by the app.
 */
public class EdgeEffectContextWrapper extends ContextWrapper {

	public EdgeEffectContextWrapper(Context base) {
		super(base);
	}
}

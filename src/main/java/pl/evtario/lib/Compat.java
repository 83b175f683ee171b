/*
 * Removes a global layout listener through the view's current ViewTreeObserver each time.
 */
package pl.evtario.lib;

import android.view.View;
import android.view.ViewTreeObserver;

public class Compat {

	
	public static void removeOnGlobalLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener l) {
		view.getViewTreeObserver().removeOnGlobalLayoutListener(l);
	}
}

/*
 * Base activity that CustomLinkMovementMethod calls with the URL of a tapped link.
 */
package pl.evtario.lib;

import androidx.fragment.app.FragmentActivity;

public abstract class AbstractActivity extends FragmentActivity {
	public abstract void handleUrlClick(String url);
}

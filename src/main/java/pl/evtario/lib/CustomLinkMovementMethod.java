/*
 * Moves keyboard focus between links in a TextView and opens them, on top of normal scrolling.
 * Arrow keys walk the selection through the clickable spans in the visible part of the text. Enter
 * or the D-pad centre opens the single selected span, and a touch selects a link on press and
 * opens it on release. Opening goes through linkClicked, which hands URLSpan targets to the
 * activity's handleUrlClick on the UI thread.
 */
package pl.evtario.lib;

import android.os.AsyncTask;
import android.text.Layout;
import android.text.NoCopySpan;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.TextView;

public class CustomLinkMovementMethod extends ScrollingMovementMethod {
	private final AbstractActivity mainActivity;
	/**
	 * Modes for action: open the selection, select the previous link, or select the next link.
	 */
	private static final int CLICK = 1;
	private static final int UP = 2;
	private static final int DOWN = 3;

	public CustomLinkMovementMethod(AbstractActivity mainActivity) {
		this.mainActivity = mainActivity;
	}

	@Override
	public boolean onKeyDown(TextView widget, Spannable buffer, int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			// Key repeats are ignored, so holding Enter opens a link once; with no selected link
			// the key falls through to scrolling.
			if (event.getRepeatCount() == 0 && 
				action(CLICK, widget, buffer)) {
				return true;
			}

			break;
		}

		return super.onKeyDown(widget, buffer, keyCode, event);
	}


	@Override
	public boolean onKeyUp(TextView widget, Spannable buffer, int keyCode, KeyEvent event) {
		// Key-up events are never consumed.
		return false;
	}

	@Override
	protected boolean up(TextView widget, Spannable buffer) {
		if (action(UP, widget, buffer)) {
			return true;
		}

		return super.up(widget, buffer);
	}

	@Override
	protected boolean down(TextView widget, Spannable buffer) {
		if (action(DOWN, widget, buffer)) {
			return true;
		}

		return super.down(widget, buffer);
	}

	@Override
	protected boolean left(TextView widget, Spannable buffer) {
		// Left and right walk the links the same way as up and down.
		if (action(UP, widget, buffer)) {
			return true;
		}

		return super.left(widget, buffer);
	}

	@Override
	protected boolean right(TextView widget, Spannable buffer) {
		if (action(DOWN, widget, buffer)) {
			return true;
		}

		return super.right(widget, buffer);
	}

	/**
	 * Works only on text visible in the widget. Example: scrollY 0, height 500 and total vertical
	 * padding 20 give areabot 480. The lines at 0 and 480 bound the character range [first, last]
	 * that is searched for links.
	 */
	private boolean action(int what, TextView widget, Spannable buffer) {
		Layout layout = widget.getLayout();
		
		int padding = widget.getTotalPaddingTop() +
			      widget.getTotalPaddingBottom();
			int areatop = widget.getScrollY();
			int areabot = areatop + widget.getHeight() - padding;

		int linetop = layout.getLineForVertical(areatop);
		
			int linebot = layout.getLineForVertical(areabot);
		
		int first = layout.getLineStart(linetop);
		int last = layout.getLineEnd(linebot);

		ClickableSpan[] candidates = buffer.getSpans(first, last, ClickableSpan.class);

		int a = Selection.getSelectionStart(buffer);
		int b = Selection.getSelectionEnd(buffer);

		int selStart = Math.min(a, b);
		int selEnd = Math.max(a, b);

		// With no selection, if focus came from below, the search starts at the end of the text so
		// that UP picks the last visible link.
		if (selStart < 0) {
			if (buffer.getSpanStart(FROM_BELOW) >= 0) {
				selEnd = selStart = buffer.length();
			}
		}

		// A selection scrolled out of view collapses outside the range. Because it is then empty,
		// UP takes the last visible link and DOWN takes the first.
		if (selStart > last) {
			selEnd = selStart = Integer.MAX_VALUE;
		}
		if (selEnd < first) {
			selEnd = selStart = -1;
		}

		switch (what) {
		case CLICK:
			// An empty selection, or one covering zero or several spans, is not a click.
			if (selStart == selEnd) {
				return false;
			}

			ClickableSpan[] link = buffer.getSpans(selStart, selEnd,
					ClickableSpan.class);

			if (link.length != 1)
				return false;

			linkClicked(widget, link[0]);
			break;

		case UP:
			int bestStart, bestEnd;

			bestStart = -1;
			bestEnd = -1;

			for (int i = 0; i < candidates.length; i++) {
				int end = buffer.getSpanEnd(candidates[i]);

				// Takes the link that ends latest before the selection end. Example: selection
				// [10, 15] with links ending at 8, 12 and 30 picks the link ending at 12. With an
				// empty selection every candidate qualifies.
				if (end < selEnd || selStart == selEnd) {
					if (end > bestEnd) {
						bestStart = buffer.getSpanStart(candidates[i]);
						bestEnd = end;
					}
				}
			}

			if (bestStart >= 0) {
				// The anchor is set at the end and the cursor at the start, so the selection runs
				// backwards.
				Selection.setSelection(buffer, bestEnd, bestStart);
				return true;
			}

			break;

		case DOWN:
			bestStart = Integer.MAX_VALUE;
			bestEnd = Integer.MAX_VALUE;

			for (int i = 0; i < candidates.length; i++) {
				int start = buffer.getSpanStart(candidates[i]);

				// Mirror of UP: takes the link starting soonest after selStart, or the first
				// visible link when nothing is selected.
				if (start > selStart || selStart == selEnd) {
					if (start < bestStart) {
						bestStart = start;
						bestEnd = buffer.getSpanEnd(candidates[i]);
					}
				}
			}

			if (bestEnd < Integer.MAX_VALUE) {
				Selection.setSelection(buffer, bestStart, bestEnd);
				return true;
			}

			break;

		}

		return false;
	}

	@Override
	public boolean onTouchEvent(TextView widget, Spannable buffer,
				    MotionEvent event) {
		int action = event.getAction();

		if (action == MotionEvent.ACTION_UP ||
		    action == MotionEvent.ACTION_DOWN) {
			int x = (int) event.getX();
			int y = (int) event.getY();

			// Turns view coordinates into layout coordinates by removing padding and adding
			// scroll, then into a character offset.
			x -= widget.getTotalPaddingLeft();
			y -= widget.getTotalPaddingTop();

			x += widget.getScrollX();
			y += widget.getScrollY();

			Layout layout = widget.getLayout();
			int line = layout.getLineForVertical(y);
			int off = layout.getOffsetForHorizontal(line, x);

			ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

			// A press selects the link and a release opens it, and both are consumed. A touch away
			// from any link clears the selection and scrolls as usual.
			if (link.length != 0) {
				if (action == MotionEvent.ACTION_UP) {
					linkClicked(widget, link[0]);
				}
				else if (action == MotionEvent.ACTION_DOWN) {
					Selection.setSelection(buffer,
							       buffer.getSpanStart(link[0]),
							       buffer.getSpanEnd(link[0]));
				}

				return true;
			}
			else {
				Selection.removeSelection(buffer);
			}
		}

		return super.onTouchEvent(widget, buffer, event);
	}

	@Override
	public void initialize(TextView widget, Spannable text) {
		// Starts each new text with no selection and no FROM_BELOW marker.
		Selection.removeSelection(text);
		text.removeSpan(FROM_BELOW);
	}

	@Override
	public void onTakeFocus(TextView view, Spannable text, int dir) {
		Selection.removeSelection(text);

		// Focus arriving backwards plants the zero-width FROM_BELOW marker that action reads.
		if ((dir & View.FOCUS_BACKWARD) != 0) {
			text.setSpan(FROM_BELOW, 0, 0, Spannable.SPAN_POINT_POINT);
		}
		else {
			text.removeSpan(FROM_BELOW);
		}
	}
	
	/**
	 * The empty background step only defers the handling to onPostExecute on the UI thread. Only
	 * URLSpan targets play the click sound and reach handleUrlClick; other clickable spans are
	 * ignored.
	 */
	private void linkClicked(final TextView widget, final ClickableSpan clickableSpan) {
		new AsyncTask<Void, Void, Void>() {

			
			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}

			
			@Override
			protected void onPostExecute(Void result) {
				if (clickableSpan instanceof URLSpan) {
					widget.playSoundEffect(SoundEffectConstants.CLICK);
					URLSpan urlSpan = (URLSpan) clickableSpan;
					mainActivity.handleUrlClick(urlSpan.getURL());
				}
			}
			
		}.execute();

	}

	/**
	 * Zero-width marker span; being a NoCopySpan, it is not carried along when the text is copied.
	 */
	private static Object FROM_BELOW = new NoCopySpan.Concrete();
}

/*
 * Handles tags the stock Html parser skips: strike tags become a StrikethroughSpan over their
 * text, and li items get tab-indented bullets or numbers and a closing newline; the last ul or ol
 * tag seen decides the numbering.
 */
package pl.evtario.lib;

import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.style.StrikethroughSpan;

import org.xml.sax.XMLReader;

public class HTMLTagHandler implements Html.TagHandler {

	@Override
	public void handleTag(final boolean opening, final String tag, final Editable output,
			final XMLReader xmlReader) {
		// "strike" matches in any case, "s" only in lower case.
		if (tag.equalsIgnoreCase("strike") || tag.equals("s")) {
			processStrike(opening, output);
		}

		// Both opening and closing list tags reset the counter to 1.
		if (tag.equals("ul")) {
			listOrdered = false;
			listCounter = 1;
		} else if (tag.equals("ol")) {
			listOrdered = true;
			listCounter = 1;
		}

		if (tag.equals("li")) {
			if (opening) {
				if (listOrdered) {
					// The number is right-aligned in two columns: counter 3 gives "\t 3.  " and 12
					// gives "\t12.  ".
					output.append("\t" + String.format("%2d", listCounter) + ".  ");
					listCounter++;
				} else {
					output.append("\t\u2022  ");
				}
			} else {
				output.append("\n");
			}
		}
	}

	private boolean listOrdered;

	private int listCounter;

	private void processStrike(final boolean opening, final Editable output) {
		final int len = output.length();
		if (opening) {
			// A zero-width mark records where the struck text starts; the closing tag replaces it.
			output.setSpan(new StrikethroughSpan(), len, len, Spannable.SPAN_MARK_MARK);
		} else {
			final Object obj = getLast(output, StrikethroughSpan.class);
			final int where = output.getSpanStart(obj);

			output.removeSpan(obj);

			// Skipped when nothing was appended between the tags.
			if (where != len) {
				output.setSpan(new StrikethroughSpan(), where, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
	}

	private Object getLast(final Editable text, @SuppressWarnings("rawtypes") final Class kind) {
		   /*
		    * This knows that the last returned object from getSpans()
		    * will be the most recently added.
		    */
		   final Object[] objs = text.getSpans(0, text.length(), kind);

		   if (objs.length == 0) {
		       return null;
		   }

		   // Newest first; finished EXCLUSIVE_EXCLUSIVE spans from earlier strike tags are
		   // skipped.
		   for(int i = objs.length; i > 0; i--) {
		       if (text.getSpanFlags(objs[i-1]) == Spannable.SPAN_MARK_MARK) {
		           return objs[i-1];
		       }
		   }
		   return null;

	}

}

package pl.evtario.lib;

import androidx.fragment.app.DialogFragment;

/**
 * -4 and -5 stay clear of the DialogInterface.BUTTON_* values -1 to -3.
 */
public interface DialogEventListener {
	public static final int DISMISS = -4;
	public static final int CANCEL = -5;

	/**
	 * Mechanizm eventów dialogów
	 * @param source
	 * @param eventType typ eventu, patrz stałe (DISMISS, CANCEL)<br>
	 * Jeśli event obsłużyliśmy metoda powinna zwrócić true.
	 * @param whichButton
	 */
	public boolean onDialogEvent(DialogFragment source, int eventType, int whichButton);
}

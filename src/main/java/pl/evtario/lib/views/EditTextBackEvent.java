/*
 * An EditText that tells a listener when the back key is released before the input method handles
 * it, and passes the current text along; the key still goes on to the default handling.
 */
package pl.evtario.lib.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class EditTextBackEvent
		extends EditText {

	private EditTextImeBackListener mOnImeBack;

	public EditTextBackEvent(Context context) {
		super(context);
	}

	public EditTextBackEvent(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EditTextBackEvent(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// Only the ACTION_UP half calls the listener, so one press gives one call, and the
			// event is never consumed here.
			if (event.getAction() == KeyEvent.ACTION_UP && mOnImeBack != null) {
				mOnImeBack.onImeBack(this, getText().toString());
			}
		}
		return super.onKeyPreIme(keyCode, event);
	}

	public void setOnEditTextImeBackListener(EditTextImeBackListener listener) {
		mOnImeBack = listener;
	}

	public interface EditTextImeBackListener {

		void onImeBack(EditTextBackEvent ctrl, String text);
	}
}

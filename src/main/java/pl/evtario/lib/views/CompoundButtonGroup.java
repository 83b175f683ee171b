package pl.evtario.lib.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the compound buttons inside it mutually exclusive, also those nested in rows, which a
 * RadioGroup can't. Buttons are counted in layout order.
 */
public class CompoundButtonGroup extends LinearLayout {

	public interface OnCheckedChangeListener {
		void onCheckedChanged(View checkedButton);
	}

	private OnCheckedChangeListener onCheckedChangeListener;
	private boolean updating;

	private final CompoundButton.OnCheckedChangeListener childListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton button, boolean isChecked) {
			if (updating || !isChecked) {
				return;
			}
			setChecked(button);
			if (onCheckedChangeListener != null) {
				onCheckedChangeListener.onCheckedChanged(button);
			}
		}
	};

	public CompoundButtonGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		for (CompoundButton button : getButtons()) {
			button.setOnCheckedChangeListener(childListener);
		}
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		this.onCheckedChangeListener = listener;
	}

	/**
	 * Checks the button at this index in layout order; an index out of range, such as -1, clears
	 * the group. The listener hears only the user's choices.
	 */
	public void check(int index) {
		List<CompoundButton> buttons = getButtons();
		setChecked(index >= 0 && index < buttons.size() ? buttons.get(index) : null);
	}

	public View getCheckedView() {
		for (CompoundButton button : getButtons()) {
			if (button.isChecked()) {
				return button;
			}
		}
		return null;
	}

	private void setChecked(CompoundButton checked) {
		updating = true;
		for (CompoundButton button : getButtons()) {
			button.setChecked(button == checked);
		}
		updating = false;
	}

	private List<CompoundButton> getButtons() {
		List<CompoundButton> buttons = new ArrayList<CompoundButton>();
		collectButtons(this, buttons);
		return buttons;
	}

	private static void collectButtons(ViewGroup group, List<CompoundButton> buttons) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof CompoundButton) {
				buttons.add((CompoundButton) child);
			} else if (child instanceof ViewGroup) {
				collectButtons((ViewGroup) child, buttons);
			}
		}
	}
}

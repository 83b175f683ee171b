/*
 * A FrameLayout that reports touches to a listener, then passes each event on unchanged. A down
 * event reports true, and an up or cancel reports false. Moves and secondary-pointer actions are
 * not reported.
 */
package pl.gov.tornetix.view;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class UserTouchableWrapper extends FrameLayout {

    private OnMapUserInteraction onMapUserInteraction;

    public UserTouchableWrapper(Context context, OnMapUserInteraction onMapUserInteraction) {
        super(context);
        this.onMapUserInteraction = onMapUserInteraction;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                onMapUserInteraction.onMapUserInteraction(true);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                onMapUserInteraction.onMapUserInteraction(false);
                break;
        }
        // The event is always dispatched normally, so wrapped children still receive it whatever
        // the listener does.
        return super.dispatchTouchEvent(event);
    }

    public interface OnMapUserInteraction {
        void onMapUserInteraction(boolean isUserInteraction);
    }
}

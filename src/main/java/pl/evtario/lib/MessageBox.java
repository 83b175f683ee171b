/*
 * Shows alert dialogs as DialogFragments and routes every button press, cancel and dismiss back to
 * the hosting activity through DialogEventListener.onDialogEvent, tagged with the caller's request
 * code. The show overloads build an AlertFragmentDialog whose texts travel in its arguments
 * Bundle, so they are restored when the fragment is recreated; the error helpers pick localized
 * texts and a one- or two-button layout. The hosting FragmentActivity must implement
 * DialogEventListener, or the first event throws.
 */
package pl.evtario.lib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import pl.gov.tornetix.R;

public class MessageBox {

    /**
     * The single button goes into the neutral slot, so its press reports BUTTON_NEUTRAL.
     */
    public static AlertFragmentDialog show(FragmentActivity activity, int requestCode, String title, String msg,
                                           String okButton) {
        return show(activity, requestCode, title, msg, null, okButton, null);
    }

    public static AlertFragmentDialog show(FragmentActivity activity, int requestCode, String title, String msg,
                                           String okButton, String cancelButton) {
        // okButton becomes the positive button and cancelButton the negative one, with no neutral
        // button.
        return show(activity, requestCode, title, msg, okButton, null, cancelButton);
    }

    public static AlertFragmentDialog show(FragmentActivity activity, int requestCode, String title, String msg,
                                           String okButton, String yesButton, String noButton) {
        // Any Throwable from building or showing the dialog is printed and null is returned, so
        // callers must handle a null dialog.
        try {
            AlertFragmentDialog dialog = AlertFragmentDialog.newInstance(requestCode, title, msg, okButton, yesButton, noButton);
            dialog.show(activity.getSupportFragmentManager(), "MessageBox");
            return dialog;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            return null;
        }
    }

    /**
     * These helpers are static synchronized, so they lock on the MessageBox class.
     */
    public static synchronized AlertFragmentDialog showUnexpectedError(FragmentActivity activity, final int requestCode, Throwable error) {
        return showUnexpectedError(activity, requestCode, error, false);
    }

    public static synchronized AlertFragmentDialog showUnexpectedError(FragmentActivity activity, final int requestCode,
                                                                       Throwable error, boolean canRetry) {
        // Without a connection the no-internet message is shown instead, and the passed error is
        // neither printed nor shown.
        if (!InternetMonitor.haveInternet(activity)) {
            return showNoInternetError(activity, requestCode, canRetry);
        } else {
            String tmp = activity.getString(R.string.error_unexpected);
            if (error != null) {
                error.printStackTrace();
                // For example, an IOException with message "timeout" appends a blank line and
                // "java.io.IOException: timeout" to the text.
                tmp += "\n\n" + error.toString();
            }

            // With canRetry, the retry text is positive and cancel negative; otherwise a single OK
            // sits in the neutral slot.
            if (canRetry) {
                return MessageBox.show(activity, requestCode, activity.getString(R.string.error), tmp, activity.getString(R.string.retry), activity.getString(R.string.cancel));
            } else {
                return MessageBox.show(activity, requestCode, activity.getString(R.string.error),
                        tmp, activity.getString(R.string.ok));
            }
        }
    }

    public static synchronized AlertFragmentDialog showNoInternetError(FragmentActivity activity, final int requestCode, boolean canRetry) {
        if (canRetry) {
            return MessageBox.show(activity, requestCode, activity.getString(R.string.error),
                    activity.getString(R.string.error_no_internet), activity.getString(R.string.retry), activity.getString(R.string.cancel));
        } else {
            return MessageBox.show(activity, requestCode, activity.getString(R.string.error),
                    activity.getString(R.string.error_no_internet), activity.getString(R.string.ok));
        }
    }

    public static synchronized AlertFragmentDialog showUnexpectedError(FragmentActivity activity, final int requestCode) {
        return showUnexpectedError(activity, requestCode, null);
    }

    public static synchronized AlertFragmentDialog showNotImplemented(FragmentActivity activity, final int requestCode) {
        return MessageBox.show(activity, requestCode, activity.getString(R.string.error), "Not implemented yet.", activity.getString(R.string.ok));
    }

    /**
     * Fragment wrapper around an AlertDialog; its texts come from the arguments set by
     * newInstance, and a null button text leaves that button out.
     */
    public static class AlertFragmentDialog extends DialogFragment implements DialogInterface.OnClickListener {
        private String title;
        private String message;
        private String positiveButton;
        private String neutralButton;
        private String negativeButton;
        private int requestCode;


        private AlertDialog alertDialog;
        private View view;

        public static AlertFragmentDialog newInstance(int requestCode, String title, String message, String positiveButton, String neutralButton, String negativeButton) {
            AlertFragmentDialog dialog = new AlertFragmentDialog();

            // Values go through the arguments Bundle, which the fragment framework restores after
            // recreation; onCreate reads them back into the fields.
            Bundle args = new Bundle();
            args.putInt("requestCode", requestCode);
            args.putString("title", title);
            args.putString("message", message);
            args.putString("positiveButton", positiveButton);
            args.putString("neutralButton", neutralButton);
            args.putString("negativeButton", negativeButton);

            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Requires an instance made by newInstance, since only it sets the arguments.
            requestCode = getArguments().getInt("requestCode");
            title = getArguments().getString("title");
            message = getArguments().getString("message");
            positiveButton = getArguments().getString("positiveButton");
            neutralButton = getArguments().getString("neutralButton");
            negativeButton = getArguments().getString("negativeButton");
        }

        @Override
        public AlertDialog getDialog() {
            return alertDialog;
        }


        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Built with no buttons first; setButton below adds only those with text.
            alertDialog = new AlertDialog.Builder(getActivity()).create();
            alertDialog.setTitle(title);
            alertDialog.setMessage(message);
            // Touches outside the dialog do not close it; Back still cancels it.
            alertDialog.setCanceledOnTouchOutside(false);

            // Every button uses this fragment as its listener, so onClick receives the AlertDialog
            // BUTTON_* code.
            if (positiveButton != null) alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, positiveButton, this);
            if (neutralButton != null) alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, neutralButton, this);
            if (negativeButton != null) alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, negativeButton, this);

            alertDialog.setView(view);

            return alertDialog;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // which is BUTTON_POSITIVE (-1), BUTTON_NEGATIVE (-2) or BUTTON_NEUTRAL (-3). These
            // never collide with the DISMISS and CANCEL codes below.
            postButtonPress(which);
        }


        @Override
        public void onDismiss(DialogInterface dialog) {
            // Every close reports DISMISS, so a button press gives two events: for example
            // BUTTON_POSITIVE, then DISMISS.
            super.onDismiss(dialog);
            postButtonPress(DialogEventListener.DISMISS);

            Debug.warn("MessageBox onDismiss()");
        }


        @Override
        public void onCancel(DialogInterface dialog) {
            // Back or cancel reports CANCEL, and the dismiss that follows reports DISMISS.
            super.onCancel(dialog);
            postButtonPress(DialogEventListener.CANCEL);
        }

        private void postButtonPress(int button) {
            // When the fragment is detached, getActivity() is null and the event is dropped
            // silently.
            FragmentActivity activity = getActivity();
            if (activity != null) {
                // The check runs on every event, so a host activity lacking the interface fails on
                // the first button, cancel or dismiss.
                if (!(activity instanceof DialogEventListener))
                    throw new IllegalStateException("Main Activity must implement DialogEventListener");
                ((DialogEventListener) activity).onDialogEvent(this, requestCode, button);
            }
        }

    }
}

/*
 * Base fragment for the app's pages. On attach it caches the hosting MainActivity, the application
 * with its Content and Settings, and the event bus. It stays registered on the default EventBus
 * from onCreate to onDestroy, so subclasses receive Event posts through onEvent. Subclasses supply
 * refreshScreen, onTopBarClick and getName. Back presses and dialog events default to unhandled
 * (false), and onEvent ignores everything here. Helpers turn transition animations off, hide and
 * show the soft keypad, and inflate layouts with retries after garbage collection.
 */
package pl.gov.tornetix.pages;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;

import pl.gov.tornetix.Content;
import pl.gov.tornetix.Event;
import pl.gov.tornetix.MainActivity;
import pl.gov.tornetix.Settings;
import pl.gov.tornetix.TheApplication;
import pl.evtario.lib.DialogEventListener;
import pl.evtario.lib.Utils;

public abstract class AbstractFragment extends Fragment implements DialogEventListener {

  protected EventBus eventBus;
  protected TheApplication theApp;
  protected MainActivity theActivity;
  protected Content theContent;
  protected Settings theSettings;
  /**
   * True only while hideKeypad is issuing its hide calls, then reset to false.
   */
  protected boolean artificialKeypadEvent;
  protected boolean disableFragmentAnimations = false;
  protected boolean isTablet;
  private WeakReference<MainActivity> weakActivity;

  public abstract void refreshScreen();

  public abstract boolean onTopBarClick(View view);

  public abstract String getName();

  public boolean onBackPressed() {
    return false;
  }

  public boolean onBackToHomePressed() {
    return false;
  }

  /**
   * One Gson instance taken from the application and shared by every page subclass.
   */
  protected static Gson gson = TheApplication.getGson();

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The fragment stays registered from onCreate to onDestroy, so event handlers can run while
    // its view does not exist.
    EventBus.getDefault().register(this);
  }

  @Override public void onDestroy() {
    EventBus.getDefault().unregister(this);
    super.onDestroy();
  }

  /**
   * Called when the fragment attaches to the context
   */
  @Override public void onAttach(Activity context) {
    super.onAttach(context);
    if (context instanceof MainActivity) {
      theActivity = (MainActivity) context;
      weakActivity = new WeakReference<MainActivity>((MainActivity) context);
    }
    theApp = (TheApplication) theActivity.getApplication();
    theContent = theApp.getContent();
    theSettings = theApp.getSettings();
    eventBus = EventBus.getDefault();
  }

  @Override public void onDetach() {
    super.onDetach();
    // Only the strong reference is dropped. weakActivity still points at the activity, and
    // safeGetActivity falls back on it.
    theActivity = null;
  }

  /**
   * Returns the attached activity. After onDetach it returns whatever the weak reference still
   * holds, which becomes null once the activity is collected. It returns null if the fragment was
   * never attached to a MainActivity.
   */
  public MainActivity safeGetActivity() {
    if (theActivity != null) {
      return theActivity;
    } else if (weakActivity != null) {
      return weakActivity.get();
    }

    return null;
  }

  @Override public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
    if (disableFragmentAnimations || TheApplication.disableAllFragmentAnimations) {
      // A zero-duration empty animation makes the transition finish at once instead of playing
      // nextAnim. Either the per-page flag or the application-wide flag triggers it.
      Animation a = new Animation() {
      };
      a.setDuration(0);
      return a;
    } else {
      return super.onCreateAnimation(transit, enter, nextAnim);
    }
  }

  public void onEvent(Event e) {
  }

  @Override public boolean onDialogEvent(DialogFragment fragment, int dialogId, int which) {
    return false;
  }

  public void setDisableFragmentAnimations(boolean disable) {
    disableFragmentAnimations = disable;
  }

  /**
   * Cancelling a please-wait dialog that uses this listener behaves like pressing Back in the
   * activity.
   */
  protected DialogInterface.OnCancelListener backOnPleaseWaitCanceled = new DialogInterface.OnCancelListener() {
    @Override public void onCancel(DialogInterface dialog) {
      theActivity.onBackPressed();
    }
  };

  protected void hideKeypad(View ignore) {
    artificialKeypadEvent = true;
    InputMethodManager imm = (InputMethodManager) theActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
    // The given view loses focus and its window's keypad is hidden first. Then the view the
    // activity still focuses is handled too, which covers focus held by a different view.
    if (ignore != null) {
      ignore.clearFocus();
      imm.hideSoftInputFromWindow(ignore.getWindowToken(), 0);
    }
    if (theActivity != null && theActivity.getCurrentFocus() != null) {
      imm.hideSoftInputFromWindow(theActivity.getCurrentFocus().getWindowToken(), 0);
    }
    artificialKeypadEvent = false;
  }

  protected void showKeypad(TextView v) {
    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    // Forces the keypad up through a toggle, then gives v focus as if touched.
    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    v.requestFocusFromTouch();
  }


  /**
   * Tries the inflation up to four times: directly, after System.gc(), after criticalMemoryLevel()
   * and another gc, and finally after a one-second sleep and a last gc. Only the final attempt's
   * exception reaches the caller. The view is never attached to root, which only supplies layout
   * params.
   */
  protected View safeInflate(LayoutInflater inflater, int resource, ViewGroup root) {
    try {
      return inflater.inflate(resource, root, false);
    } catch (Throwable e) {
      // first memory error handling
      System.gc();
      try {
        return inflater.inflate(resource, root, false);
      } catch (Throwable e1) {
        // more memory handling
        criticalMemoryLevel();
        System.gc();
        try {
          return inflater.inflate(resource, root, false);
        } catch (Throwable e2) {
          // last chance
          Utils.sleep(1000);
          System.gc();
          return inflater.inflate(resource, root, false);
        }
      }
    }
  }

  /**
   * Hook run between the second and third inflation attempts of safeInflate. It is empty here, and
   * subclasses may override it.
   */
  protected void criticalMemoryLevel() {
    // do something to make more space for inflater.
  }
}

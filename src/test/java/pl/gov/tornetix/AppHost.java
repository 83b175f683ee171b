package pl.gov.tornetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import de.greenrobot.event.EventBus;
import server.BorderServer;

/**
 * Does the host's part in tests: the stand-in server on this machine (one per run, the app pointed
 * at it before its first request), the launcher start, and the main looper.
 */
public final class AppHost {
    private static BorderServer server;

    private AppHost() {
    }

    public static synchronized BorderServer server() {
        if (server == null) {
            try {
                server = new BorderServer(new File("stubs/server/border-data.json"), 0);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            server.start();
            System.setProperty("tornetix.api", server.apiUrl());
            System.setProperty("tornetix.weather", server.weatherUrl());
        }
        return server;
    }

    /**
     * The settings a user left on an earlier run, read as the app reads them when it starts; the
     * host has granted the location permissions.
     */
    public static void returningUser(String language, Content.Country country, int vehicleType) {
        TheApplication app = TheApplication.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        app.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE).edit()
                .putString("language", language)
                .putString("country", country == null ? null : country.name())
                .putInt("myVehicleType", vehicleType)
                .putBoolean("isGPSAllowed", true)
                .putBoolean("isPolitykaAllowed", true)
                .putBoolean("isTutorialAlreadyShown", true)
                .commit();
        app.getSettings().initialize();
        app.updateAppLanguage();
    }

    /** The list page's rows, once the page shows them with the server's queues. */
    public static java.util.List<String> listRows(MainActivity main) {
        waitFor(() -> page(main) instanceof pl.gov.tornetix.pages.CheckpointListPage
                && !TheApplication.getApplication().getTaskQueue().containsTask("GetQueuesTask"));
        idle();
        return rows(page(main).getView().findViewById(R.id.list_view));
    }

    /** The view of a list's row as its adapter made it, without the drag-sort list's frame. */
    public static View row(android.widget.ListView list, int index) {
        View child = list.getChildAt(index);
        return child instanceof com.mobeta.android.dslv.DragSortItemView ? ((android.view.ViewGroup) child).getChildAt(0) : child;
    }

    /** The texts of the list's rows as the user sees them, one "name | wait" a row. */
    public static java.util.List<String> rows(android.widget.ListView list) {
        java.util.List<String> rows = new java.util.ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.checkpoint_name);
            TextView wait = list.getChildAt(i).findViewById(R.id.checkpoint_wait_time);
            if (name != null) {
                rows.add(name.getText() + " | " + wait.getText());
            }
        }
        return rows;
    }

    /** The launcher intent to IntroActivity, the splash, then the MainActivity it starts. */
    public static ActivityController<MainActivity> launch() {
        server();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("pl.gov.tornetix");
        installProviders();
        ActivityController<IntroActivity> intro = Robolectric.buildActivity(IntroActivity.class, launcher).setup();
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = Shadows.shadowOf(intro.get()).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next[0]).setup();
        idle();
        return main;
    }

    /** A device creates the content providers of the app's manifest when its process starts. */
    private static void installProviders() {
        TheApplication app = TheApplication.getApplication();
        try {
            android.content.pm.ProviderInfo[] providers = app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), android.content.pm.PackageManager.GET_PROVIDERS).providers;
            for (android.content.pm.ProviderInfo p : providers) {
                Robolectric.setupContentProvider(Class.forName(p.name).asSubclass(android.content.ContentProvider.class), p.authority);
            }
        } catch (ReflectiveOperationException | android.content.pm.PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until the condition holds, while the app's background work goes on. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.nanoTime() + 20_000_000_000L;
        while (true) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.nanoTime() > end) {
                throw new AssertionError("condition not met in time");
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Opens the side menu with its top-bar icon and picks this entry. */
    public static void sideMenu(MainActivity main, int entryId) {
        click(main.findViewById(R.id.top_bar_menu_icon));
        frames(main, 600);
        click(main.findViewById(entryId));
        frames(main, 600);
    }

    /** A finger's tap on the middle of the view, for controls that react only to a touch. */
    public static void tap(View view) {
        view.requestRectangleOnScreen(new android.graphics.Rect(0, 0, view.getWidth(), view.getHeight()), true);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        View root = view.getRootView();
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    public static void click(View view) {
        assertTrue(view.isShown());
        view.performClick();
        idle();
    }

    /**
     * The screen's part: draws frames of the window for the given time, so animations that run
     * while drawing (the drawer's slide) go on.
     */
    public static void frames(android.app.Activity activity, int millis) {
        View root = activity.getWindow().getDecorView();
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(
                Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), android.graphics.Bitmap.Config.ARGB_8888));
        for (int t = 0; t < millis; t += 16) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
            root.draw(canvas);
        }
    }

    /** Lets the app's background work in flight finish, running what it posts back. */
    public static void idleBackground() {
        waitFor(() -> TheApplication.getApplication().getTaskQueue().getAllTaskCount() == 0);
        for (int i = 0; i < 10; i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    public static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    public static Fragment page(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * A device process starts with a new event bus and no running animations; tests share one JVM,
     * so the last test's are dropped.
     */
    public static void endProcess() {
        try {
            Field bus = EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            bus.set(null, null);
            com.nineoldandroids.animation.ValueAnimator.clearAllAnimations();
            Field handler = com.nineoldandroids.animation.ValueAnimator.class.getDeclaredField("sAnimationHandler");
            handler.setAccessible(true);
            handler.set(null, new ThreadLocal<>());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}

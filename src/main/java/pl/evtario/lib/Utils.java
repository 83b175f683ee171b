/*
 * Small static Android helpers, each standing alone: dimming a view while pressed, choosing an
 * image URL with a screen-density suffix, reading and packing the app version, null-like string
 * checks, sleeping that swallows interrupts, creating parent directories, enlarging a button's
 * touch area and a screen scale factor.
 */
package pl.evtario.lib;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;

import com.nineoldandroids.view.ViewHelper;

import java.io.File;

public class Utils
{
	public static void addPressedStateEffect(View v)
	{
		v.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
				{
					ViewHelper.setAlpha(v, 1);
				}
				else if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					ViewHelper.setAlpha(v, 0.5f);
				}
				// Returning false leaves the event unconsumed, so the view's own click and press
				// handling still runs.
				return false;
			}
		});
	}

	public static void removePressedStateEffect(View v)
	{
		// Clearing the listener also drops any other touch listener set on the view.
		v.setOnTouchListener(null);
	}

	/**
	 * Wybiera najlepszy url do obrazu zależnie od rozmiaru i gęstości ekranu
	 * @param imageUrl
	 */
	public static String getImageUrl(Context context, String imageUrl)
	{
		if (imageUrl == null || imageUrl.length() <= 0 || context == null)
			return imageUrl;

		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		int realWidth = metrics.widthPixels;
		int realHeight = metrics.heightPixels;

		String suffix = "xhdpi";
		String densitySuffix;

		switch (metrics.densityDpi)
		{
			case DisplayMetrics.DENSITY_LOW:
				densitySuffix = "ldpi";
				break;

			case DisplayMetrics.DENSITY_HIGH:
				densitySuffix = "hdpi";
				break;

			case DisplayMetrics.DENSITY_XHIGH:
			case DisplayMetrics.DENSITY_XXHIGH:
				densitySuffix = "xhdpi";
				break;

			case DisplayMetrics.DENSITY_MEDIUM:
			default:
				densitySuffix = "mdpi";
				break;
		}

		// mniejsze ekrany według gęstości, większe (np. 7 cali) i tak dostają xhdpi
		if (realWidth < 1000 && realHeight < 1000)
			suffix = densitySuffix;

		// E.g. on a 480x800 hdpi screen "a/b.png" becomes "a/b_hdpi.png", while at 720x1280 the
		// height is not under 1000, so it becomes "a/b_xhdpi.png"; the suffix goes before the last
		// dot.
		int lastIdx = imageUrl.lastIndexOf(".");
		if (lastIdx != -1)
		{
			return imageUrl.substring(0, lastIdx) + "_" + suffix + imageUrl.substring(lastIdx);
		}

		return imageUrl;
	}

	public static String getApplicationVersion(Context context)
	{
		String version = null;
		try
		{
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			version = pInfo.versionName;

		}
		catch (PackageManager.NameNotFoundException e)
		{
			Debug.debugMore(e.getMessage());
		}
		return version;
	}

	/**
	 * Przekształca numer wersji aplikacji na int. Zepsujesz - bierz kable i sie wieszaj
	 * @param versionName np. 2.1.5
	 * @return int np. 2010500
	 */
	public static int parseAppVersionAsInt(String versionName)
	{
		int ret = 0;

		// rozdziel po kropce i potem użyj potęgi dla kolejnych liczb
		String[] split = versionName.split("\\.");
		for (int idx = 0; idx < split.length; idx++)
		{
			// Each part is weighted by 100 to the power 3 minus its index, so "2.1.5" gives
			// 2*1000000 + 1*10000 + 5*100 = 2010500; a non-numeric part makes parseInt throw.
			ret += Integer.parseInt(split[idx]) * Math.pow(100, 3 - idx);
		}

		Debug.debug("App version int: " + ret);
		return ret;
	}

	public static boolean isStringNull(String val)
	{
		// The literal text "null" counts as null too.
		return val == null || val.length() == 0 || val.equals("null");
	}


	public static void sleep(long i)
	{
		try
		{
			// Negative durations are clamped to zero.
			Thread.sleep(Math.max(i, 0));
		}
		catch (Throwable e)
		{
			// przerwanie snu ignorujemy
		}
	}

	public static void sleepSeconds(float seconds)
	{
		sleep( (long) (seconds * 1000));
	}

	public static void createDirsForFile(String pathname)
	{
		File f = new File(pathname);
		// Parent existence is rechecked after each mkdirs; after 102 failed attempts it throws.
		for (int i = 0; !f.getParentFile().exists(); i++)
		{
			f.getParentFile().mkdirs();
			// w razie czego zeby nie przycielić filesystemu
			if (i > 100) throw new IllegalStateException("Cannot create dirs for " + pathname);
		}
	}


	/**
	 * Powiększa obszar dotyku przycisku o podany margines z każdej strony
	 *
	 * @param button
	 * @param margin
	 */
	public static void extendButtonsTouchArea(final View button, final int margin)
	{
		final View parent = (View) button.getParent();
		// Posting to the parent lets the hit rect be read after layout; the new TouchDelegate
		// replaces any the parent already had, so only one button per parent is extended.
		parent.post(new Runnable()
		{
			@Override
			public void run()
			{
				Rect bounds = new Rect();
				button.getHitRect(bounds);

				bounds.top -= margin;
				bounds.bottom += margin;
				bounds.left -= margin;
				bounds.right += margin;

				TouchDelegate touchDelegate = new TouchDelegate(bounds, button);

				parent.setTouchDelegate(touchDelegate);
			}
		});
	}

	public static float getScreenScale(Context context)
	{
		// Scale relative to a 320-pixel height, e.g. 1280 pixels gives 4.0.
		return context.getResources().getDisplayMetrics().heightPixels / 320.0f;
	}

	public static int compare(int x, int y)
	{
		return (x < y) ? -1 : ((x == y) ? 0 : 1);
	}
}

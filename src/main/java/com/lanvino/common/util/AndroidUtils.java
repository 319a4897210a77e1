package com.lanvino.common.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.RawRes;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Small helpers around the Android framework.
 */
public final class AndroidUtils {

	private static final String TAG = "AndroidUtils";

	/** {@link #getDeviceType} of a phone. */
	private static final int DEVICE_TYPE_PHONE = 1;
	/** {@link #getDeviceType} of a tablet. */
	private static final int DEVICE_TYPE_TABLET = 2;
	/** {@link #getDeviceType} of a phone with a screen smaller than normal. */
	private static final int DEVICE_TYPE_SMALL_PHONE = 3;

	private AndroidUtils() {
	}

	/** Screen size and kind. */
	public static final class Screen {

		private Screen() {
		}

		/** A tablet has a smallest screen width of at least 600 dp. */
		public static boolean isTablet(Context context) {
			return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
		}

		public static boolean isPhone(Context context) {
			return !isTablet(context);
		}

		/** The size of the screen in pixels. */
		public static Point getScreenSize(Context context) {
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			return new Point(metrics.widthPixels, metrics.heightPixels);
		}
	}

	/** One of {@link #DEVICE_TYPE_PHONE}, {@link #DEVICE_TYPE_TABLET}, {@link #DEVICE_TYPE_SMALL_PHONE}. */
	public static int getDeviceType(Context context) {
		if (Screen.isTablet(context)) return DEVICE_TYPE_TABLET;
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size == Configuration.SCREENLAYOUT_SIZE_SMALL ? DEVICE_TYPE_SMALL_PHONE : DEVICE_TYPE_PHONE;
	}

	public static boolean isThisMainThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	public static Drawable getDrawable(Context context, @DrawableRes int resId) {
		return ContextCompat.getDrawable(context, resId);
	}

	/** Two drawables are equal if they are the same or share their constant state. */
	public static boolean drawableEquals(Drawable a, Drawable b) {
		if (a == b) return true;
		if (a == null || b == null) return false;
		Drawable.ConstantState stateA = a.getConstantState();
		return stateA != null && stateA.equals(b.getConstantState());
	}

	/** Starts a service, as a foreground service where the system requires that. */
	public static void startServiceCompat(Context context, Intent intent, String tag) {
		try {
			ContextCompat.startForegroundService(context, intent);
		} catch (RuntimeException e) {
			Log.e(tag, "Could not start service " + intent, e);
		}
	}

	public static Locale getCurrentLocale(Context context) {
		return context.getResources().getConfiguration().getLocales().get(0);
	}

	/** Whether the raw resource has no content (or cannot be read). */
	public static boolean isRawResourceEmpty(Context context, @RawRes int resId) {
		try (InputStream in = context.getResources().openRawResource(resId)) {
			return in.read() == -1;
		} catch (IOException | RuntimeException e) {
			Log.w(TAG, "Could not read raw resource " + resId, e);
			return true;
		}
	}

	/** Whether the app is exempted from battery optimizations (doze mode). */
	public static boolean checkDozeModeWhitelist(Context context) {
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		return powerManager != null && powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
	}

	public static void setHtml(TextView textView, String html) {
		textView.setText(HtmlCompat.fromHtml(html == null ? "" : html, HtmlCompat.FROM_HTML_MODE_LEGACY));
	}

	public static void setPadding(View view, int padding) {
		view.setPadding(padding, padding, padding, padding);
	}

	public static float convertDpsToPixels(Context context, int dps) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dps, context.getResources().getDisplayMetrics());
	}

	public static void copyTextToClipboard(Context context, String text, String label) {
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		if (clipboard != null) clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
	}

	/**
	 * If the text names a string resource ("name" or "@string/name"), returns that string in the
	 * current language; otherwise returns the text.
	 */
	public static String replaceStringResource(Context context, String text) {
		if (text == null) return null;
		String name = text.startsWith("@string/") ? text.substring("@string/".length()) : text;
		int id = name.isEmpty() ? 0 : context.getResources().getIdentifier(name, "string", context.getPackageName());
		return id != 0 ? context.getString(id) : text;
	}

	public static boolean canHandleIntent(Intent intent, Context context) {
		return intent.resolveActivity(context.getPackageManager()) != null;
	}

	public static boolean isActivityLiving(Activity activity) {
		return activity != null && !activity.isFinishing() && !activity.isDestroyed();
	}

	public static boolean isLandscape(Context context) {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	public static boolean isInPictureInPictureMode(Activity activity) {
		return activity != null && activity.isInPictureInPictureMode();
	}

	public static boolean isInMultiWindowMode(Activity activity) {
		return activity.isInMultiWindowMode();
	}
}

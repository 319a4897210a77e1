package com.lanvino.common.util;

import android.content.Context;

import androidx.annotation.StringRes;

/**
 * Strings with the build's branding filled in: the placeholders ${appName}, ${brandName},
 * ${version} and ${versionCode} are replaced by the application's own values.
 */
public final class LocalString {

	private LocalString() {
	}

	/** The text with its branding placeholders replaced; null stays null. */
	public static String getBrandedString(Context context, String text) {
		if (text == null || !text.contains("${")) return text;
		return text.replace("${appName}", Utils.Build.getApplicationName(context))
				.replace("${brandName}", Utils.Build.getBrandName(context))
				.replace("${version}", Utils.Build.getVersion(context))
				.replace("${versionCode}", Utils.Build.getVersionCode(context));
	}

	/** The string resource, branded (see {@link #getBrandedString}). */
	public static String getExtStr(Context context, @StringRes int resId) {
		return getBrandedString(context, context.getString(resId));
	}
}

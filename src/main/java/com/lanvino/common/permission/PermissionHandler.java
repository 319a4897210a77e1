package com.lanvino.common.permission;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;

import androidx.core.content.ContextCompat;

import java.util.HashSet;
import java.util.Set;

/**
 * Checks of Android run-time permissions.
 */
public final class PermissionHandler {

	private PermissionHandler() {
	}

	/** Whether the application holds the permission. */
	public static boolean checkPermission(Context context, String permission) {
		return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Whether the application holds the permission or another permission of its group (the platform
	 * grants a group's permissions together).
	 */
	public static boolean checkPermissionForGroup(Context context, String permission) {
		if (checkPermission(context, permission)) {
			return true;
		}
		PackageManager packageManager = context.getPackageManager();
		try {
			String group = packageManager.getPermissionInfo(permission, 0).group;
			if (group == null) {
				return false;
			}
			for (PermissionInfo info : packageManager.queryPermissionsByGroup(group, 0)) {
				if (checkPermission(context, info.name)) {
					return true;
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		return false;
	}

	/**
	 * Tells the user that an action needs the permission, which the application does not hold
	 * (from code without a screen, which cannot ask for it): the explanation is shown.
	 */
	public static void notify(String permission, int requestCode, String explanation) {
		com.lanvino.common.util.Log.w("PermissionHandler", "Missing " + permission + " (request " + requestCode + ")");
		com.lanvino.common.modules.BriaGraph.INSTANCE.getToaster().toastLongWhenInBackgroundOrForeground(explanation);
	}

	/** The permissions of the set that the application does not hold. */
	public static Set<String> checkMultiplePermissions(Context context, Set<String> permissions) {
		Set<String> missing = new HashSet<>();
		for (String permission : permissions) {
			if (!checkPermission(context, permission)) {
				missing.add(permission);
			}
		}
		return missing;
	}
}

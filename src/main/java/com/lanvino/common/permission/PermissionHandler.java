package com.lanvino.common.permission;

import android.content.Context;
import android.content.pm.PackageManager;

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

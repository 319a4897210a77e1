/*
 * Gathers device, memory, network, camera, permission, notification and settings state and writes
 * each piece as info lines under one tag. Most methods log through the app's Log, so the lines
 * also reach the log files while file logging is on; logSettingsToLog alone writes straight to
 * android.util.Log. The settings methods build their lines through describeSettings, describe and
 * valueOf, and describe masks any value whose setting name contains password, secret or token. The
 * methods share no state besides the tag, so they can be called in any order or on their own.
 */
package com.lanvino.common.util;

import android.Manifest;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Debug;

import androidx.core.content.ContextCompat;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.core.types.AbstractSettingValue;
import com.lanvino.common.modules.BriaGraph;

import java.util.List;
import java.util.Locale;

/**
 * Writes diagnostic information (device, memory, network, permissions, settings, ...) to the log,
 * so that a sent log shows the state the app was in. Passwords, secrets and tokens are never
 * written.
 */
public final class LogUtils {

    private static final String TAG = "LogUtils";

    private LogUtils() {
    }

    /**
     * When the package lookup fails, the version stays "?" and the app line is still written.
     */
    public static void logGeneralInfo(Context context) {
        String version = "?";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Version name followed by the long version code in parentheses, e.g. name "6.1" and
            // code 3021 give "6.1 (3021)".
            version = info.versionName + " (" + info.getLongVersionCode() + ")";
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "Package info not found", e);
        }
        Log.i(TAG, "App: " + context.getPackageName() + " " + version);
        Log.i(TAG, "Device: " + Build.MANUFACTURER + " " + Build.MODEL + " (" + Build.DEVICE + "), Android "
                + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");
        Log.i(TAG, "Locale: " + Locale.getDefault());
    }

    /**
     * Available and total memory are in bytes, the app limit is in MB, and the heap line is in
     * bytes.
     */
    public static void logMemoryInfo(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(info);
            Log.i(TAG, "Memory: available " + info.availMem + ", total " + info.totalMem + ", low " + info.lowMemory
                    + ", app limit " + am.getMemoryClass() + " MB");
        }
        // Used heap is total minus free, e.g. total 64 MB with 20 MB free logs about 44 MB, in
        // bytes.
        Runtime runtime = Runtime.getRuntime();
        Log.i(TAG, "Heap: used " + (runtime.totalMemory() - runtime.freeMemory()) + ", max " + runtime.maxMemory());
    }

    /**
     * Native heap figures are in bytes; Thread.activeCount counts only the threads in the calling
     * thread's group.
     */
    public static void logDebugInfo() {
        Log.i(TAG, "Native heap: allocated " + Debug.getNativeHeapAllocatedSize() + ", size " + Debug.getNativeHeapSize()
                + "; threads " + Thread.activeCount());
    }

    public static void logLoadedClasses() {
        Log.i(TAG, "Loaded classes: " + Debug.getLoadedClassCount());
    }

    public static void logNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return;
        }
        // With no default network, getActiveNetwork returns null and the line reads "Network:
        // none".
        Network network = cm.getActiveNetwork();
        NetworkCapabilities caps = network == null ? null : cm.getNetworkCapabilities(network);
        Log.i(TAG, "Network: " + (caps == null ? "none" : caps.toString()));
    }

    public static void logCamera2Info(Context context) {
        CameraManager cm = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        if (cm == null) {
            return;
        }
        // One failing camera ends the loop, so the cameras after it are not logged.
        try {
            for (String id : cm.getCameraIdList()) {
                CameraCharacteristics c = cm.getCameraCharacteristics(id);
                // Facing and hardware level are printed as the platform's integer constants.
                Log.i(TAG, "Camera " + id + ": facing " + c.get(CameraCharacteristics.LENS_FACING)
                        + ", hardware level " + c.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL));
            }
        } catch (CameraAccessException | RuntimeException e) {
            Log.w(TAG, "Camera info not available", e);
        }
    }

    public static void logPermissionsInfo(Context context) {
        String[] permissions = {
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA,
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.BLUETOOTH_CONNECT,
        };
        // All permissions go on one line, each under its short name, e.g.
        // "android.permission.CAMERA" is written as "CAMERA=true".
        StringBuilder sb = new StringBuilder("Permissions:");
        for (String permission : permissions) {
            boolean granted = ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
            sb.append(' ').append(permission.substring(permission.lastIndexOf('.') + 1)).append('=').append(granted);
        }
        Log.i(TAG, sb.toString());
    }

    public static void logAndroidConfiguration(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        Log.i(TAG, "Configuration: " + configuration);
    }

    public static void logNotificationChannelSettings(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            return;
        }
        Log.i(TAG, "Notifications enabled: " + nm.areNotificationsEnabled());
        // Only this app's channels are listed, one line each.
        for (NotificationChannel channel : nm.getNotificationChannels()) {
            Log.i(TAG, "Channel " + channel.getId() + ": importance " + channel.getImportance()
                    + ", sound " + channel.getSound() + ", vibration " + channel.shouldVibrate());
        }
    }

    /** The codecs enabled in the settings. */
    public static void logSdkCodecsInfo() {
        Log.i(TAG, "Codecs: " + describeCodecs());
    }

    /** The settings and accounts, to the system log (logcat). */
    public static void logSettingsToLog(Context context, ISettings<ESetting> settings, List<Account> accounts) {
        // These lines bypass the app's Log, so they never reach the log files and still appear
        // after Log.setEnabled(false).
        for (String line : describeSettings(settings, accounts)) {
            android.util.Log.i(TAG, line);
        }
    }

    /** The settings and accounts, to the app's own log. */
    public static void logSettingsToBriaLog(Context context, ISettings<ESetting> settings, List<Account> accounts) {
        for (String line : describeSettings(settings, accounts)) {
            // Goes through Log.i, so the lines are written to the log files while file logging is
            // on.
            Log.i(TAG, line);
        }
    }

    /** The number of device contacts (no contact details). */
    public static void logContactInfo(com.lanvino.common.controller.contacts.local.ContactsApi contactsApi) {
        Log.i(TAG, "Contacts: " + contactsApi.count());
    }

    /**
     * Picks settings by the "Provisioning" prefix of the enum constant name; masking through
     * describe still applies.
     */
    public static void logProvisioningInfo(ISettings<ESetting> settings) {
        for (ESetting setting : ESetting.values()) {
            if (setting.name().startsWith("Provisioning")) {
                Log.i(TAG, describe(setting.name(), settings.getSettingValue(setting)));
            }
        }
    }

    /**
     * Reads the settings from BriaGraph rather than from a passed object, and does not mask
     * values. Entries are joined by spaces and trim drops the trailing one; with no codec settings
     * the result is empty.
     */
    private static String describeCodecs() {
        StringBuilder sb = new StringBuilder();
        for (ESetting setting : ESetting.values()) {
            if (setting.name().startsWith("Codec")) {
                sb.append(setting.name()).append('=').append(valueOf(BriaGraph.INSTANCE.getSettings().getSettingValue(setting))).append(' ');
            }
        }
        return sb.toString().trim();
    }

    /**
     * Global settings come first in enum order, then every account setting of each account
     * prefixed with the account id. A null account list yields the global lines only.
     */
    private static List<String> describeSettings(ISettings<ESetting> settings, List<Account> accounts) {
        List<String> lines = new java.util.ArrayList<>();
        for (ESetting setting : ESetting.values()) {
            lines.add("Setting " + describe(setting.name(), settings.getSettingValue(setting)));
        }
        if (accounts != null) {
            for (Account account : accounts) {
                for (EAccountSetting setting : EAccountSetting.values()) {
                    lines.add("Account " + account.getId() + " " + describe(setting.name(), account.getSettingValue(setting)));
                }
            }
        }
        return lines;
    }

    private static String describe(String name, AbstractSettingValue<?> value) {
        // Lower-casing with Locale.US makes the match case-insensitive, so "SipPassword" or
        // "AUTH_TOKEN" both come out as "name=(hidden)". Only the name is checked, never the
        // value.
        String lower = name.toLowerCase(Locale.US);
        if (lower.contains("password") || lower.contains("secret") || lower.contains("token")) {
            return name + "=(hidden)";
        }
        return name + "=" + valueOf(value);
    }

    private static String valueOf(AbstractSettingValue<?> value) {
        // A missing setting value prints "(none)"; a present value holding null prints "null".
        return value == null ? "(none)" : String.valueOf(value.getValue());
    }
}

package com.lanvino.common.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Debug;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.util.device.Device;
import com.lanvino.common.suainterface.jni.NativeLibraries;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

/**
 * General helpers: build and brand facts, device facts, text, files, and debugging aids.
 */
public final class Utils {

	private static final String TAG = "Utils";

	private static final String PREFERENCES_NAME = "utils";
	private static final String PREF_AUTO_SEND_LOG = "auto_send_log";
	private static final int MAX_CRASH_LOG_LINES = 10000;

	private Utils() {
	}

	//region Build
	// ================================================================================================

	/** Facts about the application: its brand, build type and revision. */
	public static final class Build {

		private Build() {
		}

		/** The brand the application is made for: its product flavor. */
		public static String getBrandName(Context context) {
			return com.lanvino.common.BuildConfig.FLAVOR;
		}

		/** The vendor's name: the application names none, so empty. */
		public static String getVendorName(Context context) {
			return "";
		}

		/** The application's label. */
		public static String getApplicationName(Context context) {
			return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
		}

		public static String getBuildType(Context context) {
			return com.lanvino.common.BuildConfig.BUILD_TYPE;
		}

		/** The source revision that the build was made from. */
		public static String getRevision(Context context) {
			return String.valueOf(com.lanvino.common.BuildConfig.SVN_VERSION);
		}

		/** The SIP SDK's build stamp: none is recorded, so empty. */
		public static String getSdkBuildStamp(Context context) {
			return "";
		}

		/** The name of the job that made the package: none is recorded, so empty. */
		public static String getBuildJobName(Context context) {
			return "";
		}

		/**
		 * The date ("yyyy-MM-dd") of the installed package file, i.e. of the build that is
		 * running; 1970-01-01 if it cannot be found.
		 */
		public static String getBuildDate(Context context) {
			long time = 0;
			String sourceDir = context.getApplicationInfo().sourceDir;
			if (sourceDir != null) time = new File(sourceDir).lastModified();
			if (time == 0) {
				PackageInfo info = getPackageInfo(context);
				if (info != null) time = info.lastUpdateTime;
			}
			return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(time));
		}

		/** Whether the SDK's native libraries installed with the app are 64-bit. */
		public static boolean isSdk64bit(Context context) {
			String nativeLibraryDir = context.getApplicationInfo().nativeLibraryDir;
			return nativeLibraryDir != null && nativeLibraryDir.endsWith("64");
		}

		/** The version name, e.g. "6.4.2.2". */
		public static String getVersion(Context context) {
			PackageInfo info = getPackageInfo(context);
			return info != null && info.versionName != null ? info.versionName : "";
		}

		/** The version code, as text. */
		public static String getVersionCode(Context context) {
			PackageInfo info = getPackageInfo(context);
			return info != null ? String.valueOf(info.getLongVersionCode()) : "";
		}

		/** Version name, version code and revision, e.g. "6.4.2.2 build 906 r128860". */
		public static String getFullVersion(Context context) {
			return getVersion(context) + " build " + getVersionCode(context) + " r" + getRevision(context);
		}

		public static boolean isDebug(Context context) {
			return com.lanvino.common.BuildConfig.DEBUG;
		}

		/** A build for tablets: the application serves both, so it follows the device. */
		public static boolean isTabletBuild(Context context) {
			return AndroidUtils.Screen.isTablet(context);
		}

		/** A Good Dynamics build carries the Good Dynamics SDK. */
		public static boolean isGoodDynamicsBuild(Context context) {
			return hasClass("com.good.gd.GDAndroid");
		}

		/** A Honeywell build carries the Honeywell SDK. */
		public static boolean isHoneywellBuild(Context context) {
			return hasClass("com.honeywell.osservice.sdk.DeviceManager");
		}

		/** AppCenter is on when the build has an AppCenter app secret (a UUID). */
		public static boolean isAppCenterEnabled(Context context) {
			int id = context.getResources().getIdentifier("app_appcenter_id", "string", context.getPackageName());
			if (id == 0) return false;
			try {
				UUID.fromString(context.getString(id).trim());
				return true;
			} catch (IllegalArgumentException e) {
				return false;
			}
		}

		/** Native crashes are caught (Breakpad) where they can be sent, i.e. with AppCenter. */
		public static boolean isNdkCrashHandlerEnabled(Context context) {
			return isAppCenterEnabled(context);
		}

		/** The app's own handler of uncaught exceptions is always installed. */
		public static boolean isCpcCrashHandlerEnabled(Context context) {
			return true;
		}

		private static boolean hasClass(String className) {
			try {
				Class.forName(className, false, Utils.class.getClassLoader());
				return true;
			} catch (ClassNotFoundException e) {
				return false;
			}
		}

		private static PackageInfo getPackageInfo(Context context) {
			try {
				return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
				Log.e(TAG, "Package info not found", e);
				return null;
			}
		}
	}

	/** Checks for the brands that behave differently. */
	public static final class Brands {

		private Brands() {
		}

		public static boolean isMetaswitchBrand(Context context) {
			return "Metaswitch".equals(Build.getBrandName(context));
		}

		public static boolean isLuckyMobileBrand(Context context) {
			return "LuckyMobile".equals(Build.getBrandName(context));
		}

		public static boolean isBriaTeamsBrand(Context context) {
			return "BriaTeams".equals(Build.getBrandName(context));
		}
	}

	//endregion

	//region System
	// ================================================================================================

	/** Facts about the device. */
	public static final class System {

		private System() {
		}

		/** Chrome OS devices run Android apps through ARC. */
		public static boolean isChromebook(Context context) {
			PackageManager pm = context.getPackageManager();
			return pm.hasSystemFeature("org.chromium.arc") || pm.hasSystemFeature("org.chromium.arc.device_management");
		}

		public static boolean is64Bit() {
			return Process.is64Bit();
		}

		/** The device's Android id. */
		@SuppressLint("HardwareIds")
		public static String getDeviceId(Context context) {
			String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			return id != null ? id : "";
		}

		/** SHA-256 of the device id, in hex. */
		public static String getHashedDeviceId(Context context) {
			try {
				MessageDigest digest = MessageDigest.getInstance("SHA-256");
				byte[] hash = digest.digest(getDeviceId(context).getBytes(StandardCharsets.UTF_8));
				StringBuilder sb = new StringBuilder(hash.length * 2);
				for (byte b : hash) sb.append(String.format(Locale.US, "%02x", b));
				return sb.toString();
			} catch (NoSuchAlgorithmException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	//endregion

	//region Text
	// ================================================================================================

	public static final class Text {

		private Text() {
		}

		/** "AutoAnswerCalls" gives "Auto Answer Calls". */
		public static String splitCamelCase(String text) {
			return text.replaceAll("(?<=[a-z0-9])(?=[A-Z])|(?<=[A-Z])(?=[A-Z][a-z])", " ");
		}

		/** The text repeated count times. */
		public static String repeatString(String text, int count) {
			StringBuilder sb = new StringBuilder(Math.max(0, text.length() * count));
			for (int i = 0; i < count; i++) sb.append(text);
			return sb.toString();
		}
	}

	/** Null-safe equality. */
	public static boolean equals(Object a, Object b) {
		return Objects.equals(a, b);
	}

	//endregion

	//region Time
	// ================================================================================================

	/** Seconds since boot, for measuring time spans. */
	public static double getTimer() {
		return SystemClock.elapsedRealtime() / 1000.0;
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	//endregion

	//region Files
	// ================================================================================================

	/** The app's directory on external storage (for recordings, dumps and traces). */
	public static String getExternalAppStorageDir(Context context) {
		File dir = context.getExternalFilesDir(null);
		if (dir == null) dir = context.getFilesDir();
		return dir.getAbsolutePath();
	}

	public static boolean fileExists(String path) {
		return path != null && new File(path).exists();
	}

	public static boolean deleteFile(String path) {
		return path != null && new File(path).delete();
	}

	/** The lines of a text file, or null if it cannot be read. */
	public static ArrayList<String> loadTextFileToArray(String path) {
		ArrayList<String> lines = new ArrayList<>();
		try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
			String line;
			while ((line = reader.readLine()) != null) lines.add(line);
			return lines;
		} catch (IOException e) {
			Log.e(TAG, "Could not read " + path, e);
			return null;
		}
	}

	/** Writes the text to the file, replacing it. */
	public static boolean saveTextFile(String path, String text) {
		try (Writer writer = new FileWriter(path, false)) {
			writer.write(text);
			return true;
		} catch (IOException e) {
			Log.e(TAG, "Could not write " + path, e);
			return false;
		}
	}

	//endregion

	//region Crashes and logs
	// ================================================================================================

	/**
	 * The anonymized system log with the kept fatal message, to be attached to a crash report;
	 * empty if the system log cannot be saved.
	 */
	public static String getCrashDescription(Context context) {
		if (!Log.saveSystemLog(context, MAX_CRASH_LOG_LINES)) return "";
		String path = new File(context.getFilesDir(), Log.getSystemFileName()).getPath();
		List<String> lines = loadTextFileToArray(path);
		if (lines == null) return "";
		Log.appendFatalMessageToLines(context, lines);
		return LogAnonymizer.anonymizeLinesToString(lines);
	}

	/** Whether the log is sent automatically at the next start. */
	public static void setAutoSendLog(Context context, boolean autoSendLog) {
		context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
				.putBoolean(PREF_AUTO_SEND_LOG, autoSendLog).apply();
	}

	/** Loads the SIP SDK's native libraries. */
	public static void loadCPLibraries(Context context) {
		NativeLibraries.load(context);
	}

	/** The device the application runs on. */
	public static Device getDevice(Context context) {
		return new Device();
	}

	/** The help page's address (HelpServerUrl, branded); empty if there is none. */
	public static String getHelpUrl(Context context, ISettingsReader<ESetting> settings) {
		return LocalString.getBrandedString(context, settings.getStr(ESetting.HelpServerUrl));
	}

	/** The ringtone the app plays where the system has none of its own (Chromebooks). */
	public static String getAppRingtoneUriStr(Context context) {
		return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString();
	}

	//endregion

	//region Debugging aids
	// ================================================================================================

	/** A trivial method for the method call benchmark. */
	public static int testMethod1(int value) {
		return value + 1;
	}

	/**
	 * After delaySeconds, a background thread allocates chunkMegabytes at a time, on the Java heap
	 * or (direct) outside of it, until memory runs out.
	 */
	public static void eatMemory(final int delaySeconds, final int chunkMegabytes, final boolean direct) {
		new Thread("EatMemory") {
			@Override
			public void run() {
				Utils.sleep(delaySeconds * 1000L);
				List<Object> eaten = new ArrayList<>();
				int chunk = chunkMegabytes * 1024 * 1024;
				while (true) {
					eaten.add(direct ? ByteBuffer.allocateDirect(chunk) : new byte[chunk]);
					Log.d(TAG, "eatMemory: " + eaten.size() * chunkMegabytes + " MB");
				}
			}
		}.start();
	}

	/** Writes a heap dump to the external app storage dir. */
	public static void createHeapDump(Context context) {
		String path = getExternalAppStorageDir(context) + File.separator + "heap_dump.hprof";
		try {
			Debug.dumpHprofData(path);
			Log.d(TAG, "Heap dump written to " + path);
		} catch (IOException e) {
			Log.e(TAG, "Heap dump failed", e);
		}
	}

	/** Starts method tracing into the external app storage dir. */
	public static void startMethodTracing(Context context) {
		Debug.startMethodTracing(getExternalAppStorageDir(context) + File.separator + "method_trace");
	}

	public static void stopMethodTracing() {
		Debug.stopMethodTracing();
	}

	//endregion
}

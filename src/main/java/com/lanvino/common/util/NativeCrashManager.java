/*
 * Finds native crash dumps (.dmp files) in the app's files directory, writes a text log for each
 * one, and posts the dump, the log and an optional anonymized system log as a multipart request to
 * a crash-report upload endpoint on a background thread. initFromContext must run first, because
 * every path is built from the static sFilesPath, and the dump search returns nothing while it is
 * null. Two static flags record whether the system log has been saved and anonymized, so repeated
 * handleDumpFiles calls reuse that work. A successful upload deletes the dump and its log. When no
 * dumps are found, the saved system log is removed and Log.deleteFatalMessage is called.
 */
package com.lanvino.common.util;

import android.content.Context;

import com.lanvino.common.mdm.Factories;
import com.lanvino.common.util.http.HttpBasicUtility;
import com.lanvino.common.util.http.v2.CpcHttpConnection;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;

public class NativeCrashManager {
	private final static String LOG_TAG = "NativeCrashManager";
	private final static String CRASH_DUMP_EXT = ".dmp";
	private final static String CRASH_LOG_EXT = ".faketrace";
	/**
	 * Line limit passed to Log.saveSystemLog when the system log is captured for a crash
	 * description.
	 */
	private final static int MAX_CRASH_LOG_LINES = 10000;
	
	/**
	 * Set only by initFromContext. It stays null if that call never ran or the files dir was
	 * unavailable.
	 */
	private static String sFilesPath;
	/**
	 * The one upload thread. While it is non-null and alive, isUploadingCrashes reports true,
	 * which blocks new uploads and bulk deletion.
	 */
	private static Thread sUploadThread;
	/**
	 * These two flags form one state. Saved but not anonymized means a raw log is on disk. Both
	 * true means the anonymized log is ready to attach. Both false means nothing is usable.
	 */
	private static boolean sSystemLogSaved;
	private static boolean sSystemLogAnonymized;

	public static String getFilesPath() {
		return sFilesPath;
	}
	
	/**
	 * A null context, a null files dir or an exception leaves sFilesPath unchanged, so an earlier
	 * value survives.
	 */
	public static void initFromContext(Context context) {
		try {
			if (context != null) {
				File filesDir = context.getFilesDir();
				if (filesDir != null) sFilesPath = filesDir.getAbsolutePath();
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "Exception thrown when accessing the files dir", e);
		}
	}
	
	/**
	 * Replaces every occurrence of the extension, e.g. "123.dmp" becomes "123.faketrace". A name
	 * without ".dmp" comes back unchanged, so the log name would equal the dump name.
	 */
	public static String getCrashLogFilename(String crashDumpFilename) {
		return crashDumpFilename.replace(CRASH_DUMP_EXT, CRASH_LOG_EXT);
	}
	
	/**
	 * Builds the text body of the crash log. crashTimestamp comes from the dump's lastModified, so
	 * a value of 0 prints the epoch date.
	 */
	public static String getCrashLogStr(Context context, long crashTimestamp) {
		Date crashDate = new Date(crashTimestamp);
		Date logDate = new Date();
		
		StringBuilder sb = new StringBuilder(512);
		Utils.Build.getBrandName(context);
		Utils.Build.getVendorName(context);
		Utils.Build.getApplicationName(context);
		Utils.Build.getBuildType(context);
		sb.append("Revision: " + Utils.Build.getRevision(context)).append("\n");
		sb.append("Branch: brace_ce_v6_4_2").append("\n");
		sb.append("SDK Build: " + Utils.Build.getSdkBuildStamp(context)).append("\n");
		sb.append("Build Job: " + Utils.Build.getBuildJobName(context)).append("\n");
		sb.append("Build Date: " + Utils.Build.getBuildDate(context)).append("\n");
		sb.append("Build 64-bit: " + Utils.Build.isSdk64bit(context)).append("\n");
		sb.append("64-bit: " + Utils.System.is64Bit()).append("\n");
		sb.append("Date: " + crashDate).append("\n");
		sb.append("Reported: " + logDate).append("\n");
		sb.append("\n");
		sb.append("MinidumpContainer");
		
		return sb.toString();
	}	
	
	/**
	 * Returns the log file name, or null when the dump is missing, older than a day (then
	 * deleted), or the log could not be written. Callers treat null as "do not upload".
	 */
	public static String createCrashLogFile(Context context, String crashDumpFilename) {
		File crashDumpFile = new File(getFilesPath(), crashDumpFilename);
		if (!crashDumpFile.exists()) return null;
	
		long crashTimestamp = crashDumpFile.lastModified();
		// File.lastModified returns 0 when the time is unknown, and such dumps skip the age check
		// and are kept.
		if (crashTimestamp != 0) {
			// drop crash dumps older than one day
			long now = (new Date()).getTime();
			// 1000*60*60*24 = 86,400,000 ms, so a dump last modified 25 hours ago is deleted
			// together with its log.
			if (now - crashTimestamp > 1000 * 60 * 60 * 24) {
				deleteDumpFile(crashDumpFilename);
				return null;
			}
		}
		
		String crashLogFilename = getCrashLogFilename(crashDumpFilename);
		File crashLogFile = new File(getFilesPath(), crashLogFilename);
		// A non-empty log is reused as is. This lets handleDumpFiles call this method twice per
		// dump without rewriting the log or changing its Reported date.
		if (crashLogFile.exists() && crashLogFile.length() > 0) {
			return crashLogFilename;
		}
		
		Log.d(LOG_TAG, "Creating crash log file: " + crashLogFilename);
		String crashLogFilePath = getFilesPath() + File.separatorChar + crashLogFilename;
		try {
			BufferedWriter out = new BufferedWriter(new FileWriter(crashLogFilePath), 512);
			String logStr = getCrashLogStr(context, crashTimestamp);
			out.write(logStr);
			out.flush();
			out.close();
		}
		catch (Exception e) {
			Log.e(LOG_TAG, "Unable to create crash log file: " + crashLogFilePath, e);
			crashLogFilename = null;
		}
		
		return crashLogFilename;
	}
	
	/**
	 * Sends one dump with its log, plus the description file when given, and returns true only for
	 * status 200, 201 or 202. Every file name is resolved against the files dir.
	 */
	public static boolean uploadCrashInformation(String hockeyAppId, String crashDumpFilename, String crashLogFilename, String crashDescFilename) {
		Log.d(LOG_TAG, "Submitting crash dump: " + crashDumpFilename);
		String urlString = "https://rink.hockeyapp.net/api/2/apps/" + hockeyAppId + "/crashes/upload";
		
		CpcHttpConnection urlConnection = null;
		try {
			MultipartEntity reqEntity = new MultipartEntity();
			File attachment = new File(getFilesPath(), crashDumpFilename);
			FileBody body = new FileBody(attachment);
			reqEntity.addPart("attachment0", body);
			
			File log = new File(getFilesPath(), crashLogFilename);
			FileBody logFileBody = new FileBody(log);
			reqEntity.addPart("log", logFileBody);

			// With no anonymized system log available, the "description" part is simply left out
			// of the request.
			if (crashDescFilename != null) {
				File description = new File(getFilesPath(), crashDescFilename);
				FileBody descriptionBody = new FileBody(description);
				reqEntity.addPart("description", descriptionBody);
			}

			URL url = new URL(urlString);
			urlConnection = Factories.getHttpClientFactory().newHttpConnection(url);
			
			urlConnection.setRequestMethod("POST");
			urlConnection.setRequestProperty("Connection", "Keep-Alive");
			// The entity's Content-Type carries the multipart boundary, so it has to come from the
			// same reqEntity that writeTo serializes below.
			urlConnection.addRequestProperty(reqEntity.getContentType().getName(), reqEntity.getContentType().getValue());
			urlConnection.setDoOutput(true);
			urlConnection.setDoInput(true);
			
			OutputStream os = urlConnection.getOutputStream();
			reqEntity.writeTo(os);
			os.close();
			urlConnection.connect();

			int responseCode = urlConnection.getResponseCode();
			// On success only the dump and its log are removed. The shared description file stays
			// for the other dumps in the same batch.
			if (responseCode == 200 || responseCode == 201 || responseCode == 202) {
				Log.d(LOG_TAG, "Transmission succeeded");
			    deleteDumpFile(crashDumpFilename);
			}
			else {
				String responseBody = HttpBasicUtility.readFromInputStream(urlConnection.getInputStream());
				Log.e(LOG_TAG,
						"Unable to submit crash dump:\n" +
						"Dump file name: " + crashDumpFilename + "\n" +
						"Server response code: " + responseCode + "(" + urlConnection.getResponseMessage() + ")\n" +
						"Server response body: " + responseBody);
				return false;
			}
			return true;
		} catch (Exception e) {
			Log.e(LOG_TAG, "Unable to submit crash dump: " + crashDumpFilename, e);
			return false;
		}
		finally {
			// Runs on success, on a failed status and on an exception alike.
			if (urlConnection != null) urlConnection.disconnect();
		}
	}

	/**
	 * Returns bare file names relative to the files dir, or an empty array when the path is null
	 * or the directory can't be created.
	 */
	private static String[] searchForDumpFiles() {
		if (getFilesPath() != null) {
			Log.d(LOG_TAG, "Looking for crash dumps in: " + getFilesPath());
			File dir = new File(getFilesPath() + File.separatorChar);
			// mkdir creates the directory if it is missing. It returns false when the directory
			// already exists, so exists() decides whether to give up.
			if (!dir.mkdir() && !dir.exists()) {
				return new String[0];
			}

			String[] list = dir.list(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return name.endsWith(CRASH_DUMP_EXT);
				}
			});

			Log.d(LOG_TAG, "Found " + list.length + " crash dump(s)");
			return list;
		}
		else Log.w(LOG_TAG, "Can't search for crash dumps as file path is null.");
		return new String[0];
	}
	
	/**
	 * Synchronized so two callers can't both pass the isUploadingCrashes check and start parallel
	 * uploads over the same dumps.
	 */
	public synchronized static void handleDumpFiles(final Context context, final String appCenterId) {
		if (isUploadingCrashes()) return;
		
		final String[] crashDumpFilenames = searchForDumpFiles();
		if (crashDumpFilenames.length > 0) {
			// Captures the system log once per crash batch. Saving again clears the anonymized
			// flag so the new text is anonymized below.
			if (!sSystemLogSaved) {
				sSystemLogSaved = Log.saveSystemLog(context, MAX_CRASH_LOG_LINES);
				sSystemLogAnonymized = false;
			}
			
			if (sSystemLogSaved && !sSystemLogAnonymized) {
				String fullPath = new File(getFilesPath(), Log.getSystemFileName()).getPath();
				ArrayList<String> lines = Utils.loadTextFileToArray(fullPath);
				if (lines != null) {
					// The fatal message is added before anonymizing, so it passes through
					// LogAnonymizer with the rest of the log.
					Log.appendFatalMessageToLines(context, lines);
					
					Log.d(LOG_TAG, "Starting LogAnonymizer");
					String text = LogAnonymizer.anonymizeLinesToString(lines);
					Log.d(LOG_TAG, "Crash description (log) size: " + text.length() + " bytes, " + lines.size() + " lines");
					sSystemLogAnonymized = Utils.saveTextFile(fullPath, text);
				}
				else sSystemLogAnonymized = false;
				
				// Dropping the saved flag forces the next call to capture a fresh log instead of
				// reusing a half-processed file.
				if (!sSystemLogAnonymized) sSystemLogSaved = false;
			}

			// Null here means uploads go out without a "description" part.
			final String crashDescFilename = sSystemLogAnonymized ? Log.getSystemFileName() : null;
			
			// Logs are written on the calling thread before the upload thread starts. Stale dumps
			// are deleted at this point.
			for (String crashDumpFilename : crashDumpFilenames) {
				createCrashLogFile(context, crashDumpFilename);
			}
			
			sUploadThread = new Thread("UploadCrashes") {
				@Override
				public void run() {
					for (String crashDumpFilename : crashDumpFilenames) {
						// The second call finds the log written above and returns its name. It
						// returns null if the dump has since disappeared, and that dump is
						// skipped.
						String crashLogFilename = createCrashLogFile(context, crashDumpFilename);
						if (crashLogFilename != null) uploadCrashInformation(appCenterId, crashDumpFilename, crashLogFilename, crashDescFilename);
					}
				}
			};
			sUploadThread.start();
		}
		else {
			// No pending dumps, so leftover crash descriptions from an earlier run are cleared.
			deleteSystemLogFile(Log.getSystemFileName());
			Log.deleteFatalMessage(context);
		}
	}

	public synchronized static boolean isUploadingCrashes() {
		return sUploadThread != null && sUploadThread.isAlive();
	}
	
	/**
	 * Deletes the dump and its derived log independently. A missing file is skipped, and one
	 * failure doesn't stop the other deletion.
	 */
	public static void deleteDumpFile(String crashDumpFilename) {
		File fCrashDump = new File(getFilesPath(), crashDumpFilename);
		if (fCrashDump.exists()) {
			Log.d(LOG_TAG, "Deleting crash dump: " + crashDumpFilename);
			try {
				fCrashDump.delete();
			}
			catch (Exception e) {
				Log.e(LOG_TAG, "Unable to delete crash dump: " + crashDumpFilename, e);
			}
		}
		
		String crashLogFilename = getCrashLogFilename(crashDumpFilename);
		File fCrashLog = new File(getFilesPath(), crashLogFilename);
		if (fCrashLog.exists()) {
			Log.d(LOG_TAG, "Deleting crash log file: " + crashLogFilename);
			try {
				fCrashLog.delete();
			}
			catch (Exception e) {
				Log.e(LOG_TAG, "Unable to delete crash log file: " + crashLogFilename, e);
			}
		}
	}
	
	public static void deleteSystemLogFile(String systemLogFilename) {
		File fSystemLog = new File(getFilesPath(), systemLogFilename);
		if (fSystemLog.exists()) {
			Log.d(LOG_TAG, "Deleting system log file: " + systemLogFilename);
			try {
				fSystemLog.delete();
			}
			catch (Exception e) {
				Log.e(LOG_TAG, "Unable to delete system log file: " + systemLogFilename, e);
			}
		}
	}	
	
	/**
	 * Returns false and deletes nothing while the upload thread is alive, so files aren't removed
	 * under an in-flight request.
	 */
	public static boolean deleteAllDumpFiles() {
		boolean result = false;
		
		if (!isUploadingCrashes()) {
			result = true;
			Log.d(LOG_TAG, "Deleting all crash dump files");
			for (String crashDumpFilename : searchForDumpFiles()) {
				deleteDumpFile(crashDumpFilename);
			}		
			deleteSystemLogFile(Log.getSystemFileName());
		}
		
		return result;
	}

	public static boolean checkIfCrashed() {
		String[] crashDumpFiles = searchForDumpFiles();
		return crashDumpFiles.length > 0;
	}

	/**
	 * Removes all stale crash dump files and returns whether the app previously
	 * crashed or not.
	 */
	public static boolean checkIfCrashedAndDeleteDumpFiles() {
		boolean crashed = checkIfCrashed();
		// The return value reflects the state before deletion, even when deletion is skipped
		// because an upload is running.
		deleteAllDumpFiles();
		return crashed;
	}
	
	/**
	 * Returns true at once if a raw, not-yet-anonymized log already exists. Otherwise it captures
	 * again and clears the anonymized flag, so the next handleDumpFiles call anonymizes the new
	 * capture.
	 */
	public static boolean saveSystemLog(Context context) {
		if (sSystemLogSaved && !sSystemLogAnonymized) return true;
		
		sSystemLogSaved = Log.saveSystemLog(context, MAX_CRASH_LOG_LINES);
		sSystemLogAnonymized = false;
		return sSystemLogSaved;
	}
}

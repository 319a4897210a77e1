/*
 * Manages WAV call recordings in the app's external storage folder. A recording is first written
 * as a temp file keyed by call position (rec_temp_N.wav, with N below MAX_CALLS) and is later
 * renamed to its final rec_<id>.wav name. Every path is derived from getRecordingFolder, and File
 * objects come from the IO factory instead of direct construction. createRecordingFolder prepares
 * the folder and a .nomedia marker. Listing, deletion (including a confirmation dialog), duration
 * lookup and content URIs all act on that same folder. Most failures are logged and turn into
 * false or null results.
 */
package com.lanvino.common.util;

import android.app.AlertDialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.lanvino.common.R;
import com.lanvino.common.mdm.Factories;
import com.lanvino.common.ui.CreateDialogThreadCheck;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;

public class RecordingUtils {
	private static final String LOG_TAG = "RecordingUtils";
	/**
	 * Number of temp slots, positions 0 to 3. deleteTempFiles walks exactly these.
	 */
	private static final int MAX_CALLS = 4;
	private final static String FILE_EXT = ".wav";
	private final static String FILE_PREFIX_FINAL = "rec_";
	private final static String FILE_PREFIX_TEMP = "rec_temp_";
	/**
	 * Formats a KB count with grouping, e.g. 1500 becomes "1,500 KB". Callers divide bytes by 1024
	 * first.
	 */
	private static final DecimalFormat sSizeFmt = new DecimalFormat("###,###,### KB");
	
	private static void showNotification(Context ctx, String msg) {
		Log.d(LOG_TAG, "showNotification: " + msg);

		Toast toast = Toast.makeText(ctx, msg, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
	
	private static long getTotalSizeBytes(File[] files) {
		long totalSize = 0;
		for (File f : files)
			totalSize += f.length();
		return totalSize;
	}
	
	/**
	 * @return string describing result
	 */
	private static String deleteFiles(Context ctx, File[] files) {
		Log.d(LOG_TAG, "deleteFiles()");
		
		int countSuccess = 0;
		int countFailure = 0;
		for (File file : files) {
			String filename = file.getName();
			
			// Temp names also start with "rec_" and end with ".wav", so getRecordingFiles lists
			// them. They are filtered out here to spare recordings still in progress.
			if (filename.startsWith(FILE_PREFIX_TEMP)) continue; // do not delete temp files
			
			boolean deleted = false;
			try {
				Log.d(LOG_TAG, "Deleting file: " + file.getPath());
				deleted = file.delete();
			}
			catch (Exception e) {
				Log.e(LOG_TAG, "Unable to delete file: " + filename);
			}
			
			if (deleted) countSuccess++;
			else countFailure++;
		}
		
		StringBuilder sb = new StringBuilder();
		sb.append(String.format(ctx.getString(R.string.msgDeletedRecordings), countSuccess));
		if (countFailure != 0) {
			sb.append("\n");
			sb.append(String.format(ctx.getString(R.string.msgFailedToDeleteRecordings), countFailure));
		}
		return sb.toString();
	}
	
	/**
	 * The copy counts as successful only when transferFrom moves all size bytes in one call. With
	 * reportErrors set, exceptions are rethrown as RuntimeException; otherwise they give false.
	 */
	private static boolean copyFile(String sourceFilePath, String destFilePath, boolean copyLastModifiedDate, boolean reportErrors) {
		try {
			File sourceFile = new File(sourceFilePath);
			File destFile = new File(destFilePath);
			
			long lastModified = sourceFile.lastModified();
			
			FileChannel source = new FileInputStream(sourceFile).getChannel();
			FileChannel destination = new FileOutputStream(destFile).getChannel();
			long size = source.size();
			boolean result = (destination.transferFrom(source, 0, size) == size);
			source.close();
			destination.close();
			
			// Applied even when the transfer was short, so a partial copy can carry the source's
			// timestamp.
			if (copyLastModifiedDate) destFile.setLastModified(lastModified);
			
			if (!result && reportErrors) {
				Log.e(LOG_TAG, "Error copying file: " + sourceFilePath + " to file: " + destFilePath);
			}
			
			return result;
		}
		catch (Exception e) {
			if (reportErrors) throw new RuntimeException(e);
			return false;
		}
	}
	
	private static boolean copyFile(String sourceFilePath, String destFilePath, boolean copyLastModifiedDate) {
		return copyFile(sourceFilePath, destFilePath, copyLastModifiedDate, false);
	}
	
	private static boolean copyFile(String sourceFilePath, String destFilePath) {
		return copyFile(sourceFilePath, destFilePath, false, false);
	}
	
	private static boolean isStorageAvailable(Context ctx) {
		// False when the folder is missing or not writable, and callers then skip all deletion.
		return Factories.getIOFactory().newFile(getRecordingFolder(ctx)).canWrite();
	}
	
	/**
	 * @return file list or null
	 */
	public static File[] getRecordingFiles(String folder) {		
		FilenameFilter ff = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				if (filename.startsWith(FILE_PREFIX_FINAL) && filename.endsWith(FILE_EXT)) return true;
				return false;
			}
		};
		
		File dir = Factories.getIOFactory().newFile(folder);
		File[] result = null;		
		if (dir.isDirectory()) {
			try {
				result = dir.listFiles(ff);
			}
			catch (Exception e) {}
		}
		
		return result;
	}
	
	public static File[] getRecordingFiles(Context ctx) {
		return getRecordingFiles(getRecordingFolder(ctx));
	}
	
	public static void showErrorCannotStartRecording(Context ctx) {
		showNotification(ctx, ctx.getString(R.string.tCannotStartRecording));
	}
	
	public static String getRecordingFolder(Context ctx) {
		return Utils.getExternalAppStorageDir(ctx);
	}
	
	public static String getAbsolutePath(Context ctx, String filename) {
		return getRecordingFolder(ctx) + File.separatorChar + filename;
	}
	
	/**
	 * Creates or verifies Recording folder
	 * @return true on success
	 */
	public static boolean createRecordingFolder(Context ctx) {
		boolean result;
		File fFolder = Factories.getIOFactory().newFile(getRecordingFolder(ctx));
		try {
			if (!fFolder.isDirectory()) {
				Log.d(LOG_TAG, "Creating folder: " + fFolder.getPath());
				result = fFolder.mkdir();
				if (result) result = fFolder.isDirectory();
			}
			else {
				result = true;
			}
		}
		catch (Exception e) {
			CrashInDebug.with(LOG_TAG, e);
			result = false;
		}
		if (!result) Log.e(LOG_TAG, "Unable to create or access folder: " + fFolder.getPath());
		
		// create file .nomedia to hide Recording directory from Android media scanner
		if (result) {
			File fNoMedia = Factories.getIOFactory().newFile(getRecordingFolder(ctx) + File.separator + ".nomedia");
			try {
				if (!fNoMedia.isFile()) {
					Log.d(LOG_TAG, "Creating test file: " + fNoMedia.getPath());
					
					// createNewFile returns false when the file already exists, so isFile is
					// checked only after a true result.
					result = fNoMedia.createNewFile();
					if (result) result = fNoMedia.isFile();
				}
			}
			catch (Exception e) {
				CrashInDebug.with(LOG_TAG, e);
				result = false;
			}
			if (!result) Log.e(LOG_TAG, "Unable to create or access file: " + fNoMedia.getPath());
		}
		
		return result;
	}

	/**
	 * Removes the recording folder
	 * @return true on success
	 * */
	public static boolean removeRecordingFolder(Context ctx) {
		boolean result;	
		
		File fFolder = Factories.getIOFactory().newFile(getRecordingFolder(ctx));
		try {
			if (!fFolder.isDirectory()) {
				result = true;
			}
			else {
				Log.d(LOG_TAG, "Removing folder: " + fFolder.getPath());
				result = fFolder.delete();
			}
		}
		catch (Exception e) {
			result = false;
		}
		
		if (!result) Log.e(LOG_TAG, "Unable to remove folder: " + fFolder.getPath());
		
		return result;
	}
	
	/**
	 * Asks for confirmation, then deletes all recordings and recording folder
	 * @return false if there are no recordings
	 */
	public static boolean deleteAll(final Context ctx) {
		Log.d(LOG_TAG, "deleteAll()");
		
		final File[] files = getRecordingFiles(ctx);
		final int count = (files != null) ? files.length : 0;
		if (count == 0) {
			showNotification(ctx, ctx.getString(R.string.msgNoRecordingsAvailable));
			return false;
		}		
	
		// Integer division drops the remainder, e.g. 1,537,000 bytes becomes 1500 and shows as
		// "1,500 KB".
		final String totalSize = sSizeFmt.format(getTotalSizeBytes(files)/1024);
		final String comment = String.format(ctx.getString(R.string.msgTotalRecordings), count, totalSize);
		final String areYouSure = ctx.getString(R.string.msgAreYouSureToDeleteAll);
		final String title = ctx.getString(R.string.tDeleteRecordings);
		
		// will delete on pressing Yes
		AlertDialog.Builder ad = new AlertDialog.Builder(ctx);
		ad.setTitle(title)		
			.setMessage(comment + "\n\n" + areYouSure)
			.setCancelable(true)
			.setPositiveButton(ctx.getString(R.string.tYes), (dialog, id) -> {
				// Lists the folder again at click time, because recordings may have changed while
				// the dialog was open.
				File[] files1 = RecordingUtils.getRecordingFiles(ctx);
				int count1 = (files1 != null) ? files1.length : 0;
				if (count1 != 0) {
					String result = RecordingUtils.deleteFiles(ctx, files1);
					RecordingUtils.showNotification(ctx, result);
				}
				// Runs even when no files remained, so the folder removal is attempted on every
				// Yes.
				RecordingUtils.removeRecordingFolder(ctx);
			});
		CreateDialogThreadCheck.check();
		ad.create().show();
		
		return true;
	}
	
	public static String getTempFileName(int position) {
		return FILE_PREFIX_TEMP + position + FILE_EXT;
	}
	
	public static String getTempFileAbsolutePath(Context ctx, int position) {
		return getAbsolutePath(ctx, getTempFileName(position));
	}
	
	public static String getFileNameFromCallLogId(int id) {
		return FILE_PREFIX_FINAL + id + FILE_EXT;
	}
	
	/**
	 * Moves rec_temp_<position>.wav to newFilename in the same folder. It returns false for an
	 * empty name, a missing temp file or a failed renameTo.
	 */
	public static boolean renameTempFile(Context ctx, int position, String newFilename) {
		if (TextUtils.isEmpty(newFilename)) {
			Log.e(LOG_TAG, "newFileName is empty");
			return false;
		}
		
		boolean result = false;
		try {
			File curFile = Factories.getIOFactory().newFile(getTempFileAbsolutePath(ctx, position));
			File newFile = Factories.getIOFactory().newFile(getAbsolutePath(ctx, newFilename));
			if (curFile.isFile()) {
				result = curFile.renameTo(newFile);
				if (!result) Log.e(LOG_TAG, "Unable to rename recording file: " + curFile.getName());
			}
		}
		catch (Exception e) {
			Log.e(LOG_TAG, "Unable to rename recording file", e);
		}
		
		return result;
	}
	
	// returns File for specified filename or null
	public static File getFile(Context ctx, String filename) {
		// Returns the file only when it is an existing regular file. A directory with that name or
		// an access error gives null.
		if (TextUtils.isEmpty(filename)) return null;
		
		String path = getAbsolutePath(ctx, filename);
		File f = Factories.getIOFactory().newFile(path);
		boolean exists = true;
		try {
			exists = f.isFile();
		}
		catch (Exception e) {
			exists = false;
		}
		
		return exists ? f : null;
	}	
	
	public static boolean fileExists(Context ctx, String filename) {
		if (TextUtils.isEmpty(filename)) return false;
		
		String path = getAbsolutePath(ctx, filename);
		File f = Factories.getIOFactory().newFile(path);
		boolean result = false;
		try {
			result = f.isFile();
		}
		catch (Exception e) {}
		
		return result;
	}
	
	/**
	 * Deletes only regular files. An empty name, a missing file or a directory returns false.
	 */
	public static boolean deleteFile(Context ctx, String filename) {
		if (TextUtils.isEmpty(filename)) return false;
		
		boolean result = false;		
		String path = getAbsolutePath(ctx, filename);
		
		File f = Factories.getIOFactory().newFile(path);
		try {
			if (f.isFile()) result = f.delete();
		}
		catch (Exception e) {
			result = false;
		}
		
		return result;
	}
	
	/**
	 * The folder is removed only when recording files were found, and only if removeFolder is set.
	 * An empty listing leaves the folder in place.
	 */
	public static void deleteAllRecordings(Context ctx, boolean removeFolder) {
		Log.d(LOG_TAG, "deleteAllRecordings()");

		if (!isStorageAvailable(ctx)) {
			Log.w(LOG_TAG, "Recording storage not available");
			return;
		}
		
		File[] files = getRecordingFiles(ctx);
		int count = (files != null) ? files.length : 0;		
		if (count != 0) {
			Log.d(LOG_TAG, "Deleting " + count + " recording files");
			deleteFiles(ctx, files);
			if (removeFolder) removeRecordingFolder(ctx);
		}
	}
	
	public static void deleteAllRecordings(Context ctx) {
		deleteAllRecordings(ctx, true);
	}
	
	public static void deleteTempFiles(Context ctx) {
		Log.d(LOG_TAG, "deleteTempFiles()");

		if (!isStorageAvailable(ctx)) {
			Log.w(LOG_TAG, "Recording storage not available");
			return;
		}
		
		// Deletes rec_temp_0.wav through rec_temp_3.wav. Missing slots are ignored by deleteFile.
		for (int i=0; i<MAX_CALLS; i++) {
			deleteFile(ctx, getTempFileName(i));
		}
	}
	
	/**
	 * Reads METADATA_KEY_DURATION, which is a string of milliseconds. A missing value yields 0,
	 * and a non-numeric value makes Integer.valueOf throw.
	 */
	public static int getDurationMillis(Context ctx, String filename) {
		String fileFullPath = getAbsolutePath(ctx, filename);
		
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		mmr.setDataSource(fileFullPath);
		String durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
		int duration = 0; 
		if(durationStr != null) duration = Integer.valueOf(durationStr);
		try { mmr.release(); } catch (java.io.IOException e) { Log.w(LOG_TAG, "Releasing the retriever failed", e); }
		
		return duration;
	}

	public static Uri getFileUri(Context ctx, String filename) {
		File file = Factories.getIOFactory().newFile(getAbsolutePath(ctx, filename));
		
		Uri uri;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			uri = FileProvider.getUriForFile(ctx, ctx.getPackageName(), file);
		}
		else uri = Uri.fromFile(file);
		
		return uri;
	}

	public static int getMaxCalls() {		
		return MAX_CALLS;		
	}

	public static int testMethod2(int xxx) {
		return xxx + 1;
	}
		
}

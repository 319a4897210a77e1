/*
 * Records the device screen into one MP4 file and provides the state checks and actions behind
 * start, stop, preview and delete controls. All state is static and shared across calls. The
 * caller first gets a capture intent from getCaptureIntent, which sets the file path and creates
 * the recorder and projection manager. It then passes the permission dialog result to
 * onCaptureRequest, which obtains a MediaProjection. startRecording configures the MediaRecorder
 * for the current display, creates a mirroring virtual display that draws into the recorder's
 * surface, and starts encoding. stopRecording or the projection's onStop callback stops and resets
 * the recorder and releases the virtual display and projection.
 */
package com.lanvino.common.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.lanvino.common.modules.BriaGraph;

/**
 * Implementation of screen capture.<br>
 * Screen recording is done using MediaRecorder and MediaProjection classes.<br>
 */
public class ScreenRecorder {
    
    private static final String LOG_TAG = "ScreenRecorder";

    /**
     * Joined by getFileName; the same name builds both the recording path and the preview URI, so
     * the two stay pointing at one file.
     */
    private static final String FILE_NAME = "screenrec";
    private static final String FILE_EXT = ".mp4";
    
    private static final int VIDEO_FPS = 15;
    /**
     * At 15 fps this averages about 100,000 bits per encoded frame.
     */
    private static final int VIDEO_BITRATE = 1500000; // 1.5M bitrate
    
    private static final String VIRTUAL_DISPLAY_NAME = "ScreenRecorder";
    
    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();
    static {
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }    
    
    /**
     * Obtained once in initializeRecorder; onCaptureRequest dereferences it, so getCaptureIntent
     * must have run before a capture result arrives.
     */
    private static MediaProjectionManager sProjectionManager;
    /**
     * Non-null only between a successful onCaptureRequest and the end of capture; it is cleared on
     * every stop, so each recording needs a fresh grant.
     */
    private static MediaProjection        sMediaProjection;
    
    private static VirtualDisplay         sVirtualDisplay;
    /**
     * Read from the display in setupMediaRecorder and handed to the virtual display so content
     * renders at the screen's density.
     */
    private static int                    sScreenDensity;    
    
    /**
     * One recorder reused for every recording; each stop calls reset(), which returns it to the
     * idle state that setupMediaRecorder can configure again.
     */
    private static MediaRecorder          sMediaRecorder;
    private static MediaProjectionCallback sMediaProjectionCallback;
    
    /**
     * Set only after the folder was created, so a failed attempt is retried on the next call.
     */
    private static boolean                sIsInitialized = false;
    private static boolean                sIsRecording = false;
    
    /**
     * Chosen per recording in setupMediaRecorder; the virtual display is created with the same
     * size so its frames match the encoder input.
     */
    private static int                    sVideoWidth;
    private static int                    sVideoHeight;
    
    private static String                 sRecordingFilePath;
    private static boolean                isScreenLandscape;

    /**
     * Portrait base size; setupMediaRecorder swaps the two for a landscape screen.
     */
    private static final int VIDEO_WIDTH = 1080;
    private static final int VIDEO_HEIGHT = 1920;
    
    
    
    
    /**
     * Lazy one-time setup: file path, recording folder, recorder and projection manager. Later
     * calls return true without work. If the folder cannot be created it returns false and stays
     * uninitialised.
     */
    private static boolean initializeRecorder(Activity context) {
        
        Log.d(LOG_TAG, "initializeRecorder [start]");
        if (!sIsInitialized) {
            Log.d(LOG_TAG, "Initializing screen recorder");
            initialize(context);
            final boolean folderCreated = RecordingUtils.createRecordingFolder(context);
            if (folderCreated) {
                Log.d(LOG_TAG, "Creating media recorder");
                sMediaRecorder = new MediaRecorder();
                Log.d(LOG_TAG, "Getting projection manager service");
                sProjectionManager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                sIsInitialized = true;
                Log.d(LOG_TAG, "Screen recorder initialized");
            } else {
                Log.e(LOG_TAG, "Unable to create recording folder");
                return false;
            }
        }
        Log.d(LOG_TAG, "initializeRecorder [end]");
        return sIsInitialized;
    }
    
    
 
    /**
     * Configures the shared recorder for one recording and ends with prepare(), which must succeed
     * before start(). An exception from any setter or from prepare() makes it return false.
     */
    private static boolean setupMediaRecorder(Activity context) {
        Log.d(LOG_TAG, "setupMediaRecorder [start]");
        try {
            Display display;
            // From API 30 the activity's own display is used; older versions fall back to the
            // window manager's default display.
            if (Build.VERSION.SDK_INT >= 30) {
                display = context.getDisplay();
            }else{
                WindowManager  windowManager = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
                display = windowManager.getDefaultDisplay();
            }

            if (display == null) {
                Log.e(LOG_TAG, "setupMediaRecorder() - Display is null!");
                return false;
            } else {
                final DisplayMetrics metrics = new DisplayMetrics();
                display.getMetrics(metrics);
                sScreenDensity = metrics.densityDpi;
                //---
                Log.d(LOG_TAG, "Screen width = "       + display.getWidth());
                Log.d(LOG_TAG, "Screen height = "      + display.getHeight());
                Log.d(LOG_TAG, "Screen rotation = "    + display.getRotation());
                Log.d(LOG_TAG, "Screen orientation = " + display.getOrientation());
                Log.d(LOG_TAG, "Screen refresh rate = " + display.getRefreshRate());
                Log.d(LOG_TAG, "Screen density = "     + sScreenDensity);
                //---
                final boolean isLandscape = display.getWidth() > display.getHeight();

                if (isLandscape){
                    sVideoWidth = VIDEO_HEIGHT;
                    sVideoHeight = VIDEO_WIDTH;
                }else{
                    sVideoWidth = VIDEO_WIDTH;
                    sVideoHeight = VIDEO_HEIGHT;
                }
                sMediaRecorder.setOutputFile(sRecordingFilePath);
                // SURFACE source means frames come only from getSurface(), which the virtual
                // display renders into.
                sMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
                sMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                sMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);

                sMediaRecorder.setVideoSize(sVideoWidth, sVideoHeight);
                sMediaRecorder.setVideoEncodingBitRate(VIDEO_BITRATE);
                sMediaRecorder.setVideoFrameRate(VIDEO_FPS);
                sMediaRecorder.prepare();
            }
        } catch (Exception e) {
            CrashInDebug.with(LOG_TAG, "Unable to configure media recorder", e);
            return false;
        }
        Log.d(LOG_TAG, "setupMediaRecorder [end]");
        return true;
    }
    
    /**
     * Requires a granted projection and a prepared recorder. Without a projection it resets the
     * recorder, discarding the setupMediaRecorder configuration so a later start can configure it
     * again.
     */
    private static boolean startScreenSharing(Activity context) {
        
        Log.d(LOG_TAG, "startScreenSharing [start]");
        
        final boolean canProject = sMediaProjection != null;
        if (!canProject) {
            Log.d(LOG_TAG, "Invalid state, screen capture not allowed");
            sMediaRecorder.reset();
            return false;            
        }

        // AUTO_MIRROR: the virtual display mirrors the content of the default display
        sVirtualDisplay = sMediaProjection.createVirtualDisplay(
                VIRTUAL_DISPLAY_NAME,
                sVideoWidth,
                sVideoHeight,
                sScreenDensity,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                sMediaRecorder.getSurface(),
                null,
                null
            );

        
        // The virtual display already feeds the recorder's surface; start() begins encoding those
        // frames into the file.
        Log.d(LOG_TAG, "Starting media recorder");
        sMediaRecorder.start();
        Log.d(LOG_TAG, "Media recorder started");
        sIsRecording = true;
        Log.d(LOG_TAG, "startScreenSharing [end]");
        return true;
    }

    
    /**
     * Tears down capture: releases the virtual display and, if a projection is still held,
     * unregisters the callback before stopping it. The callback's onStop calls this method itself,
     * so unregistering first keeps this stop from running the callback.
     */
    private static void stopScreenSharing() {
        
        Log.d(LOG_TAG, "stopScreenSharing [start]");
        
        // Without a virtual display the projection is left untouched.
        if (sVirtualDisplay == null) {
            Log.w(LOG_TAG, "Invalid state, virtual display not created");
            return;
        }
        
        Log.d(LOG_TAG, "Releasing virtual display");
        sVirtualDisplay.release();
        if (sMediaProjection != null) {
            Log.d(LOG_TAG, "Unregistering media projection callback");
            sMediaProjection.unregisterCallback(sMediaProjectionCallback);
            sMediaProjection.stop();
            sMediaProjection = null;
        }
        sIsRecording = false;
        Log.d(LOG_TAG, "stopScreenSharing [end]");
    }    

    
    
//=================================================================================================
// ScreenRecorder initialization
//=================================================================================================    
    
    /**
     * Registers the path for the recording file, if not registered yet.
     * @param context
     */
    public static void initialize(Context context) {
        // The path is fixed on the first call and kept by later calls, so every recording writes
        // to the same file.
        if (sRecordingFilePath == null) {
            Log.d(LOG_TAG, "initialize() context = " + context);
            sRecordingFilePath = RecordingUtils.getAbsolutePath(context, getFileName());
        }
    }

    
    
//=================================================================================================
// ScreenRecorder screen capture
//=================================================================================================    
    
    /**
     * @return true if screen capture is allowed
     */
    public static boolean isCaptureAllowed() {
        // True once onCaptureRequest received RESULT_OK and until capture ends and the projection
        // is cleared.
        return sMediaProjection != null;
    }
    
    /**
     * @return intent which is required for screen capture ({@link #onCaptureRequest(Activity, int, Intent)})
     */
    public static Intent getCaptureIntent(Activity context) {
        Log.d(LOG_TAG, "getCaptureIntent");
        initialize(context);
        // Returns null when the recording folder could not be created.
        if (initializeRecorder(context)) {
            @SuppressLint("InlinedApi") 
            final Intent captureIntent = sProjectionManager.createScreenCaptureIntent();
            return captureIntent;            
        }
        return null;
    }

    
    /**
     * Handles the result of the screen capture dialog.<br>
     * @param context calling activity
     * @param resultCode result of the screen capture dialog
     * @param data result data of screen capture dialog
     */
    public static void onCaptureRequest(Activity context, int resultCode, Intent data) {
        Log.d(LOG_TAG, "onCaptureRequest, resultCode = " + resultCode);
        // Any other result, such as the user declining, leaves the projection null, so
        // startRecording fails in startScreenSharing.
        if (resultCode == Activity.RESULT_OK) {
            Log.d(LOG_TAG, "Registering media projection callback");
            // The callback lets recording stop cleanly when the projection is ended from outside
            // this class.
            sMediaProjectionCallback = new MediaProjectionCallback();
            sMediaProjection = sProjectionManager.getMediaProjection(resultCode, data);
            sMediaProjection.registerCallback(sMediaProjectionCallback, null);
        }
    }

    
//=================================================================================================    
// ScreenRecorder buttons state    
//=================================================================================================

    /**
     * @return true if recording is in progress (started, but not stopped)
     */
    public static boolean isRecording() {
        return sIsRecording;
    }
    
    /**
     * @return true, if recording file is present
     */
    public static boolean hasRecording() {
        // A null path means neither initialize nor getCaptureIntent has run yet.
        if (sRecordingFilePath == null) {
            Log.e(LOG_TAG, "Not initialized yet!");
            return false;
        }
        return Utils.fileExists(sRecordingFilePath);
    }
    
    /**
     * @return path to current screen recording file
     */
    public static String getRecordingFilePath() {
        return sRecordingFilePath;
    }


    
    
    /**
     * @return true if Recording can be started<br>
     * Only if screen recording is not in progress.
     */
    public static boolean canStartRecording() {
        return !isRecording();
    }
    /**
     * @return true if Recording can be stopped<br>
     * Only if screen recording is in progress.
     */
    public static boolean canStopRecording() {
        return isRecording();
    }
    
    /**
     * @return true if Recording can be previewed<br>
     * Only if there is a recording, and recording is not in progress.
     */
    public static boolean canPreviewRecording() {
        // Excludes an active recording, whose file is still being written.
        return hasRecording() && !isRecording();
    }
    /**
     * @return true if Recording can be deleted<br>
     * Only if there is a recording, and recording is not in progress.
     */
    public static boolean canDeleteRecording() {
        return canPreviewRecording();
    }
    
    
//=================================================================================================
// ScreenRecorder buttons logic    
//=================================================================================================
  
    /**
     * Starts screen recording.<br>
     * @param context current activity
     * @return true on success
     */
    public static boolean startRecording(Activity context) {
        
        Log.d(LOG_TAG, "startRecording");
        // Short-circuits in order: an active recording returns false without touching the
        // recorder, then setup, then configuration, then sharing.
        if (canStartRecording() && initializeRecorder(context) && setupMediaRecorder(context)) {
            if (startScreenSharing(context)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Stops screen recording.<br>
     * @return true on success
     */
    public static boolean stopRecording() {
        
        Log.d(LOG_TAG, "stopRecording");
        boolean isRecordingStopped = false;
        
        // stop() throws a RuntimeException when no valid frames were recorded. It is caught so
        // that reset and teardown still run.
        if (canStopRecording()) {
            
            Log.d(LOG_TAG, "Stopping media recorder");
            try {
                sMediaRecorder.stop();
            } catch (RuntimeException e) {
                Log.e(LOG_TAG, "Unable to stop media recorder: " + e);
            }
            sMediaRecorder.reset();
            stopScreenSharing();
            sIsRecording = false;
            isRecordingStopped = true;
            Log.d(LOG_TAG, "Media recorder stopped");
        }
        // The stop button is hidden even when nothing was recording.
        BriaGraph.INSTANCE.getScreenRecorderUI().hideStopButton();
        return isRecordingStopped;
    }
    

    

//=================================================================================================
// ScreenRecorder preview of videofile    
//=================================================================================================    
    
    /**
     * Opens the recording in a video viewer.<br>
     * @param context
     * @return true on success
     */
    public static boolean previewRecording(Activity context) {

        Log.d(LOG_TAG, "previewRecording");
        boolean previewSuccessful = false;
        
        if (canPreviewRecording()) {
            Log.d(LOG_TAG, "Creating view intent");
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The URI is built from the file name rather than the stored path. The read grant lets
            // whichever viewer is chosen open it.
            intent.setDataAndType(RecordingUtils.getFileUri(context, getFileName()), "video/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(Intent.createChooser(intent, null));
            previewSuccessful = true;
        }
        return previewSuccessful;
    }
    
    
//=================================================================================================
// ScreenRecorder removal of videofile    
//=================================================================================================    
    
    
    /**
     * Deletes the recording.<br>
     * It will only succeed if there is a video file.<br>
     * @return true on success
     */
    public static boolean deleteRecording() {
        Log.d(LOG_TAG, "deleteRecording");
        boolean deletionSuccessful = false;
        
        if (canDeleteRecording()) {
            // Reached only when a file exists and no recording is running.
            deletionSuccessful = Utils.deleteFile(sRecordingFilePath);
            if (deletionSuccessful) {
                Log.d(LOG_TAG, "File deleted: " + sRecordingFilePath);
            } else {
                Log.e(LOG_TAG, "Unable to delete file: " + sRecordingFilePath);
            }
        }
        return deletionSuccessful;
    }

    

    

    
//=================================================================================================
// ScreenRecorder helper
//=================================================================================================    
    
    
    private static String getFileName() {
        // Always yields "screenrec.mp4".
        final String s = new String(FILE_NAME + FILE_EXT);
        return s;
    }

    
    /**
     * Runs when the projection stops. If recording, it stops and resets the recorder. It clears
     * the projection before calling stopScreenSharing, so that method only releases the virtual
     * display and does not unregister or stop the projection again.
     */
    private static class MediaProjectionCallback extends MediaProjection.Callback {
        @Override
        public void onStop() {
            Log.d(LOG_TAG, "onStop callback");
            if (sIsRecording) {
                try {
                    sMediaRecorder.stop();
                } catch (RuntimeException e) {
                    Log.e(LOG_TAG, "Unable to stop media recorder: " + e);
                }
                sMediaRecorder.reset();
                sIsRecording = false;
                Log.d(LOG_TAG, "Media recorder stopped");
            }
            sMediaProjection = null;
            stopScreenSharing();
        }
    }
}

/*
 * Sends the log in two steps on a worker thread started by sendLog. run first calls createArchive,
 * which saves the system log and zips whichever listed files exist into the cache dir, then calls
 * upload, which posts the zip as a multipart form with OkHttp and deletes it afterwards. cancel
 * may come from any thread: it sets a volatile flag, aborts the call held in mCall, and reports
 * the cancel itself, and the worker checks the flag after packing and after the response. Every
 * observer callback is posted to the main looper.
 */
package com.lanvino.common.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.Call;
import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Sends the app's log: packs the log files (the full or the simplified log, the user's description,
 * the system log, the last fatal message and, when asked, the screen recording) into a zip archive
 * and posts it to the log server (LogServerUrl, or the customer's log server); the server answers
 * with a reference id. The observer hears each step, on the main thread.
 */
public class SendLog {

    private static final String TAG = "SendLog";
    /**
     * These names must match the files that Log writes to its files dir, or the archive leaves
     * them out.
     */
    private static final String LOG_FILE_NAME = "log.txt";
    private static final String SIMPLIFIED_LOG_FILE_NAME = "log_simplified.txt";
    private static final String DESCRIPTION_FILE_NAME = "description.txt";
    private static final String FATAL_MESSAGE_FILE_NAME = "fatal_message.txt";
    /**
     * Passed to logcat as the number of last lines to keep.
     */
    private static final int SYSTEM_LOG_MAX_LINES = 5000;


    /**
     * Application context, so a SendLog running in the background does not hold an activity.
     */
    private final Context mContext;
    private final String mUsername;
    private final String mDomain;
    private final String mUserAgent;
    private final boolean mSendSimplified;
    private final boolean mSendToCustomerServer;
    private final boolean mIncludeScreenShot;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Read on the main thread when each notification runs, so setting null drops callbacks that
     * are still pending.
     */
    @Nullable
    private ISendLogObserver mObserver;
    /**
     * Stay empty unless setParams4SimplifiedLog is called; a customer upload with an empty URL
     * ends in onSendLogFailed.
     */
    private String mCustomerPostUrl = "";
    private String mCustomerDomain = "";
    private String mCustomerUser = "";
    private String mCustomerPostUsername = "";
    private String mCustomerPostPassword = "";

    /**
     * Written by cancel on the caller's thread and read by the worker, hence volatile.
     */
    private volatile boolean mCanceled;
    /**
     * Set only while the request runs and cleared in upload's finally, so cancel has a call to
     * abort only during the upload.
     */
    @Nullable
    private volatile Call mCall;

    public SendLog(Context context, String username, String domain, String userAgent, boolean sendSimplified,
                   boolean sendToCustomerServer, boolean includeScreenShot) {
        mContext = context.getApplicationContext();
        mUsername = username;
        mDomain = domain;
        mUserAgent = userAgent;
        mSendSimplified = sendSimplified;
        mSendToCustomerServer = sendToCustomerServer;
        mIncludeScreenShot = includeScreenShot;
    }

    public void setObserver(@Nullable ISendLogObserver observer) {
        mObserver = observer;
    }

    /** Where and as whom a simplified log goes (the customer's log server). */
    public void setParams4SimplifiedLog(String postUrl, String customerDomain, String customerUser,
                                        String postUsername, String postPassword) {
        mCustomerPostUrl = postUrl;
        mCustomerDomain = customerDomain;
        mCustomerUser = customerUser;
        mCustomerPostUsername = postUsername;
        mCustomerPostPassword = postPassword;
    }

    /** Packs and sends the log on a background thread. */
    public void sendLog() {
        // Resets the flag so the object can send again after a cancel; each call starts a new
        // thread.
        mCanceled = false;
        new Thread(this::run, TAG).start();
    }

    /** Stops the sending; the observer hears that it was canceled. */
    public void cancel() {
        // The flag is set before the call is aborted, so the worker takes the IOException from the
        // aborted call as a cancel and stays silent; the single onSendLogCanceled comes from here.
        mCanceled = true;
        Call call = mCall;
        if (call != null) {
            call.cancel();
        }
        notifyObserver(ISendLogObserver::onSendLogCanceled);
    }

    private void run() {
        File archive;
        try {
            archive = createArchive();
        } catch (IOException e) {
            Log.e(TAG, "Creating the log archive failed", e);
            notifyObserver(ISendLogObserver::onSendLogArchiveCreationFailed);
            return;
        }
        // A cancel during packing deletes the archive without a further callback, because cancel
        // already posted one.
        if (mCanceled) {
            archive.delete();
            return;
        }
        notifyObserver(ISendLogObserver::onSendLogArchiveCreated);
        try {
            upload(archive);
        } finally {
            archive.delete();
        }
    }

    private File createArchive() throws IOException {
        // Refreshes the system log file before it is zipped; its result is ignored, so on failure
        // an older file or none is packed.
        Log.saveSystemLog(mContext, SYSTEM_LOG_MAX_LINES);
        File dir = mContext.getFilesDir();
        List<File> files = new ArrayList<>();
        // Either the full or the simplified log goes in, never both.
        files.add(new File(dir, mSendSimplified ? SIMPLIFIED_LOG_FILE_NAME : LOG_FILE_NAME));
        files.add(new File(dir, DESCRIPTION_FILE_NAME));
        files.add(new File(dir, Log.getSystemFileName()));
        files.add(new File(dir, FATAL_MESSAGE_FILE_NAME));
        if (mIncludeScreenShot && ScreenRecorder.hasRecording()) {
            files.add(new File(ScreenRecorder.getRecordingFilePath()));
        }

        // A millisecond timestamp keeps the archive names of separate sends apart.
        File archive = new File(mContext.getCacheDir(), "log_" + System.currentTimeMillis() + ".zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
            byte[] buffer = new byte[8192];
            for (File file : files) {
                // Missing files are skipped, so the archive can hold fewer entries, or none at
                // all.
                if (!file.isFile()) {
                    continue;
                }
                zip.putNextEntry(new ZipEntry(file.getName()));
                try (InputStream in = new FileInputStream(file)) {
                    int read;
                    // Copies in chunks of up to 8192 bytes until read returns -1 at the end of the
                    // file.
                    while ((read = in.read(buffer)) > 0) {
                        zip.write(buffer, 0, read);
                    }
                }
                zip.closeEntry();
            }
        }
        return archive;
    }

    private void upload(File archive) {
        // A simplified log always goes to the customer server, e.g. sendSimplified true with
        // sendToCustomerServer false still uses the customer URL, user and domain.
        boolean toCustomer = mSendSimplified || mSendToCustomerServer;
        String url = toCustomer ? mCustomerPostUrl : Settings.get(mContext).getStr(ESetting.LogServerUrl);
        if (TextUtils.isEmpty(url)) {
            Log.e(TAG, "No log server address");
            notifyObserver(o -> o.onSendLogFailed());
            return;
        }

        MultipartBody.Builder body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("username", toCustomer ? mCustomerUser : mUsername)
                .addFormDataPart("domain", toCustomer ? mCustomerDomain : mDomain)
                .addFormDataPart("file", archive.getName(),
                        RequestBody.create(MediaType.parse("application/zip"), archive));
        Request.Builder request = new Request.Builder()
                .url(url)
                .header("User-Agent", mUserAgent == null ? "" : mUserAgent)
                .post(body.build());
        // Basic authentication is added only for the customer server, and only when a post
        // username is set.
        if (toCustomer && !TextUtils.isEmpty(mCustomerPostUsername)) {
            request.header("Authorization", Credentials.basic(mCustomerPostUsername, mCustomerPostPassword));
        }

        Call call = new OkHttpClient().newCall(request.build());
        // Published before execute so that cancel, on another thread, can abort the blocking call.
        mCall = call;
        try {
            Response response = call.execute();
            ResponseBody responseBody = response.body();
            // The trimmed body is the reference id passed to onSendLogSuccess.
            String text = responseBody == null ? "" : responseBody.string().trim();
            // After a cancel the outcome is dropped, since cancel has already told the observer.
            if (mCanceled) {
                return;
            }
            if (response.isSuccessful()) {
                notifyObserver(o -> o.onSendLogSuccess(text));
            } else {
                Log.e(TAG, "Log server answered " + response.code());
                notifyObserver(o -> o.onSendLogFailed(response.message()));
            }
        } catch (IOException e) {
            // An IOException after a cancel is the expected result of aborting the call, not a
            // failure to report.
            if (mCanceled) {
                return;
            }
            Log.e(TAG, "Sending the log failed", e);
            notifyObserver(o -> o.onSendLogFailed(e.getMessage()));
        } finally {
            mCall = null;
        }
    }

    private interface Notification {
        void deliver(ISendLogObserver observer);
    }

    /**
     * The observer is looked up when the posted runnable runs, not when it is posted.
     */
    private void notifyObserver(Notification notification) {
        mMainHandler.post(() -> {
            ISendLogObserver observer = mObserver;
            if (observer != null) {
                notification.deliver(observer);
            }
        });
    }
}

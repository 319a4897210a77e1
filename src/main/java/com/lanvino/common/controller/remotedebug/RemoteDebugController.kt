package com.lanvino.common.controller.remotedebug

import android.content.Context
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.Log
import com.lanvino.common.util.SyncObservableDelegate
import okhttp3.Credentials
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Remote debugging with the help desk: once connected, the application's log goes to the remote
 * debug server (RemoteDebugUrl) at once and then every [POST_INTERVAL_SECONDS], each time the
 * part written since the last post. When an authentication server is set (RemoteDebugAuthUrl),
 * connecting first signs in there with RemoteDebugAuthUser and RemoteDebugAuthPassword; the token
 * it answers goes with each post. Observers hear each change of the connection.
 */
class RemoteDebugController(private val context: Context, private val settings: Settings) {

    private val mObservable = SyncObservableDelegate<IRemoteDebugCtrlObserver>()

    val observable: IObservable<IRemoteDebugCtrlObserver> get() = mObservable

    @Volatile
    var status = EHdaConnectionStatus.Disconnected
        private set

    private var executor: ScheduledExecutorService? = null
    private var token = ""
    private var postedLength = 0L

    /** Whether a remote debug server is configured. */
    val isAvailable: Boolean get() = settings.getStr(ESetting.RemoteDebugUrl).isNotEmpty()

    @Synchronized
    fun connect() {
        if (status != EHdaConnectionStatus.Disconnected || !isAvailable) return
        setStatus(EHdaConnectionStatus.Connecting)
        val newExecutor = Executors.newSingleThreadScheduledExecutor()
        executor = newExecutor
        newExecutor.execute {
            val signedIn = signIn()
            synchronized(this) {
                if (executor !== newExecutor) return@execute
                if (signedIn == null) {
                    stop(EHdaConnectionStatus.Disconnected)
                    return@execute
                }
                token = signedIn
                postedLength = 0
                setStatus(EHdaConnectionStatus.Connected)
                newExecutor.scheduleWithFixedDelay({ postLog() }, 0, POST_INTERVAL_SECONDS, TimeUnit.SECONDS)
            }
        }
    }

    @Synchronized
    fun disconnect() {
        if (status != EHdaConnectionStatus.Disconnected) stop(EHdaConnectionStatus.Disconnected)
    }

    private fun stop(newStatus: EHdaConnectionStatus) {
        executor?.shutdownNow()
        executor = null
        token = ""
        setStatus(newStatus)
    }

    private fun setStatus(newStatus: EHdaConnectionStatus) {
        Log.d(TAG, "Remote debug: $newStatus")
        status = newStatus
        val message = RemoteDebugStatusMessage(RemoteDebugStatusMessage.ECategory.REMOTE_DEBUG,
            newStatus == EHdaConnectionStatus.Connected)
        mObservable.notifyObservers { it.onStatusChanged(message, newStatus) }
    }

    /** The token of the authentication server ("" without one), or null when it refused. */
    private fun signIn(): String? {
        val authUrl = settings.getStr(ESetting.RemoteDebugAuthUrl)
        if (authUrl.isEmpty()) return ""
        val request = Request.Builder().url(authUrl)
            .header("Authorization", Credentials.basic(settings.getStr(ESetting.RemoteDebugAuthUser),
                settings.getStr(ESetting.RemoteDebugAuthPassword)))
            .post(RequestBody.create(null, ByteArray(0)))
            .build()
        return try {
            val response = OkHttpClient().newCall(request).execute()
            val body = response.body()?.string()?.trim() ?: ""
            if (response.isSuccessful) body else null.also { Log.e(TAG, "Sign-in refused: ${response.code()}") }
        } catch (e: Exception) {
            Log.e(TAG, "Sign-in failed", e)
            null
        }
    }

    /** Posts what the log file gained since the last post; a refused post ends the session. */
    private fun postLog() {
        val file = File(context.filesDir, LOG_FILE_NAME)
        val log = if (file.isFile) file.readBytes() else ByteArray(0)
        val part = if (log.size >= postedLength) log.copyOfRange(postedLength.toInt(), log.size) else log
        val request = Request.Builder().url(settings.getStr(ESetting.RemoteDebugUrl))
            .apply { if (token.isNotEmpty()) header("Authorization", "Bearer $token") }
            .post(RequestBody.create(MediaType.parse("text/plain"), part))
            .build()
        try {
            val response = OkHttpClient().newCall(request).execute()
            response.body()?.close()
            if (!response.isSuccessful) {
                Log.e(TAG, "Remote debug server answered ${response.code()}")
                synchronized(this) { stop(EHdaConnectionStatus.Disconnected) }
                return
            }
            postedLength = log.size.toLong()
        } catch (e: Exception) {
            Log.e(TAG, "Posting the log failed", e)
        }
    }

    private companion object {
        const val TAG = "RemoteDebugController"
        const val LOG_FILE_NAME = "log.txt"
        const val POST_INTERVAL_SECONDS = 30L
    }
}

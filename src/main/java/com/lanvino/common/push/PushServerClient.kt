package com.lanvino.common.push

import android.content.Context
import android.os.Bundle
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.im.push.accountUUID
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.PushMessageDispatcher
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.common.util.rx.StringSettingRxObservable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.Observables
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.SingleSubject
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject
import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * The push server (PushServerUrl) of this device: the push token, fetched when none is saved for
 * this version of the app, registered there for each enabled account that uses push
 * notifications; and the accounts' push tests, whose test push comes back through the push
 * messages.
 */
class PushServerClient(private val context: Context, private val settings: Settings, private val accounts: IAccounts) {

    private val client = OkHttpClient()

    private val registration: Disposable = Observables.combineLatest(
        StringSettingRxObservable(settings, ESetting.GcmRegistrationId).observable,
        StringSettingRxObservable(settings, ESetting.PushServerUrl).observable)
        .filter { (token, url) -> token.isNotEmpty() && url.isNotEmpty() }
        .observeOn(Schedulers.io())
        .subscribe({ (token, url) -> register(url, token) }, { CrashInDebug.with(TAG, it) })

    init {
        if (PushMessageHelper.getPushToken(context).isEmpty()) {
            PushMessageHelper.fetchPushToken(context).subscribe(
                { if (it.isNotEmpty()) PushMessageHelper.savePushToken(context, it) },
                { Log.w(TAG, "No push token: $it") })
        }
    }

    private fun register(url: String, token: String) {
        for (account in accounts.accounts.filter { it.isEnabled && it.getBool(EAccountSetting.UsePushNotifications) }) {
            try {
                post("$url/register", JSONObject().put("token", token).put("accountUUID", account.accountUUID)
                    .put("account", account.identifier))
                Log.i(TAG, "Registered ${account.identifier} for push")
            } catch (e: IOException) {
                Log.w(TAG, "Push registration of ${account.identifier} failed: $e")
            }
        }
    }

    /**
     * Asks the push server for a test push to the account; the listener hears (on the main thread)
     * whether it came within [TEST_TIMEOUT_SECONDS]. False when no test could be asked for: no
     * push server or no push token.
     */
    fun testPush(account: Account, listener: IPushTestListener): Boolean {
        val url = settings.getStr(ESetting.PushServerUrl)
        val token = PushMessageHelper.getPushToken(context)
        if (url.isEmpty() || token.isEmpty()) return false
        val testPushId = UUID.randomUUID().toString()
        val arrived = SingleSubject.create<Bundle>()
        PushMessageDispatcher.messages.filter { it.getString("testPushID") == testPushId }.firstOrError()
            .timeout(TEST_TIMEOUT_SECONDS, TimeUnit.SECONDS).subscribe(arrived)
        Single.fromCallable {
            post("$url/test", JSONObject().put("token", token).put("accountUUID", account.accountUUID).put("testPushID", testPushId))
        }
            .subscribeOn(Schedulers.io())
            .flatMap { arrived }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ listener.onPushTestStatus(true, "") },
                { listener.onPushTestStatus(false, if (it is TimeoutException) "No test push came" else it.message) })
        return true
    }

    /** Posts the JSON body; the answer's text, or an IOException when the server refuses. */
    private fun post(url: String, body: JSONObject): String {
        val response = client.newCall(Request.Builder().url(url).post(RequestBody.create(JSON, body.toString())).build()).execute()
        val text = response.body().string()
        if (!response.isSuccessful) throw IOException("The push server answered ${response.code()} $text")
        return text
    }

    private companion object {
        const val TAG = "PushServerClient"
        const val TEST_TIMEOUT_SECONDS = 30L
        val JSON: MediaType = MediaType.parse("application/json; charset=utf-8")
    }
}

/*
 * Backs a developer settings screen with a list of items, some of them random filler rows and the
 * rest developer actions that poke settings, accounts, push-to-talk hardware paths and
 * notification services. The init block builds the list once: filler rows sorted by name, then one
 * row per entry in devItems, each holding a bound function reference. The view reads items, may
 * edit the list through addItemAt and removeItemAt, and passes a row's function to call, which
 * runs it and shows a toast. Every action reaches app services through BriaGraph at call time, not
 * through fields kept by this class.
 */
package com.lanvino.voip.ui.main.settings.developer

import com.lanvino.common.controller.accounts.core.registration.channels.public_push.PublicPushUtils
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttCallLogEntity
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttCallType
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttSessionType
import com.lanvino.common.controller.provisioning.core.IProvisioning
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.AccountTemplate
import com.lanvino.common.controller.settings.branding.EAccTemplateType
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.android.BackgroundOrForegroundState
import com.lanvino.common.modules.android.Toaster
import com.lanvino.common.pushtotalk.aina.IAinaPttVoiceResponder
import com.lanvino.common.sns.StrettoNotificationService
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.util.Log
import com.lanvino.common.util.ThreadExecutors
import com.lanvino.common.util.Utils
import com.lanvino.voip.R
import kotlin.reflect.KFunction
import org.threeten.bp.Duration

class DeveloperScreenPresenter : AbstractPresenter() {
    /**
     * Single backing list for the screen; items exposes it read-only, so all changes go through
     * the add/remove methods.
     */
    private val mutableItems = mutableListOf<Item>()
    val items: List<Item> get() = mutableItems

    /**
     * Getters re-read BriaGraph on each access, so every use sees the graph's current instance.
     */
    private val settings: Settings
        get() = BriaGraph.settings
    private val provisioning: IProvisioning
        get() = BriaGraph.provisioning
    private val toaster: Toaster
        get() = BriaGraph.toaster

    init {
        // Generate random filler items.
        val itemCount = 200 + (Math.random() * 1000).toInt()
        val icons = listOf(
            R.drawable.ic_asterisk,
            R.drawable.ic_action_microphone,
            R.drawable.ic_company_logo
        )

        for (i in 0 until itemCount) {
            // Each name is a random letter A to Z, the row index and a random whole number below
            // 30000, so sorting by name groups rows by that first letter.
            val name = ("ABCDEFGHIJKLMNOPQRSTUVWXYZ"[Math.floor(Math.random() * 26).toInt()]
                .toString() + ") Random [" + i + "] - " + Math.floor(Math.random() * 30000))
            val icon = icons[(Math.random() * icons.size).toInt()]
            mutableItems.add(Item(name, icon, null))
        }

        // Sorting runs before the developer rows go in, so those rows stay at the top and are not
        // mixed with filler.
        mutableItems.sortBy { it.name }

        // Add some for special developer purposes
        devItems.forEach {
            val name = Utils.Text.splitCamelCase(it.name)
            // Inserting each at index 0 reverses devItems order, so the last entry,
            // addFakePttCallHistory, ends up as the first row.
            mutableItems.add(0, Item(name, R.drawable.ic_asterisk, it))
        }
    }

    /**
     * Index rules follow MutableList: an index outside 0..size throws IndexOutOfBoundsException.
     */
    fun addItemAt(index: Int, dataItem: Item) {
        mutableItems.add(index, dataItem)
    }

    fun removeItemAt(index: Int) {
        mutableItems.removeAt(index)
    }

    /**
     * The references in devItems are bound to this presenter, so call() needs no receiver or
     * arguments.
     */
    fun call(func: KFunction<Unit>) {
        func.call()
        // Runs only after func returns normally; if the action throws, no toast is shown.
        toaster.toastLongWhenInForeground("${func.name} executed.")
    }

    /**
     * Encrypts a fixed JSON body with a fixed key, decrypts the result with the same key and logs
     * whether the round trip gives back the exact input string.
     */
    fun doSettingsBenchmark() {


        val response =
            PublicPushUtils.encryptBody("{ \"User\": \"username\", \"Pwd\": \"password\", \"Login\": true }","1234567890ABCDEF")

        val result = PublicPushUtils.decryptBody(response, "1234567890ABCDEF")

        if ("{ \"User\": \"username\", \"Pwd\": \"password\", \"Login\": true }" == result) {
            Log.d("DeveloperScreenPresenter","123qwe Encryption test PASSED")
        }else{
            Log.d("DeveloperScreenPresenter","123qwe Encryption test FAILED")

        }
    }

    fun setUpPtt() {
        settings.set(ESetting.FeatureProvisioning, true)
        settings.set(ESetting.FeatureProvisioningLoginOptions, true)
        settings.set(ESetting.FeaturePushToTalk, true)

    }

    fun addOfficeChannelToPtt() {
        // Reads the stored list, appends and writes it back; each call adds another entry even
        // when one is already present.
        var values = settings.getList(ESetting.PttChannels, String::class.java)
        values.add("Office")
        settings.set(ESetting.PttChannels, values)
    }

    fun simulateAinaPtt1Button() {
        // Reports PTT1 as held, then after 5 seconds an empty set, which acts as the release of
        // every button.
        BriaGraph.ainaAdapter.handleAinaButtons(setOf(IAinaPttVoiceResponder.Button.PTT1))
        ThreadExecutors.scheduleWorkWithDelay(Duration.ofSeconds(5)) {
            BriaGraph.ainaAdapter.handleAinaButtons(setOf())
        }
    }


    fun useAinaBespokeDriver() {
        // The three driver actions differ only in the value stored here: 0, 1 or 2.
        settings.set(ESetting.PttAinaImplementation, 0)
    }

        fun useAinaSppDriver() {
            settings.set(ESetting.PttAinaImplementation, 1)
        }

    fun useAinaRxDriver() {
        settings.set(ESetting.PttAinaImplementation, 2)
    }

    fun setUpEmergencyButton() {
        settings.set(ESetting.EmergencyButtonEnabled, true);
        settings.set(ESetting.EmergencyButtonNumber, "555555555555555");
        settings.set(ESetting.EmergencyButtonUrl, "https://www.vendor.example/test");
    }

    fun setupSns() {
        settings.set(ESetting.FeatureStrettoNotificationService, true);
        settings.set(ESetting.StrettoNotificationServiceEnabled, true);
        settings.set(ESetting.SnsWebSocketUrl, "wss://imap.provider.example:8082/notification/subscription");
    }

    fun snsLogout() {
        // The Logout and Refresh actions send the command straight to the notification service's
        // provisioning handler, without a provisioning round trip.
        BriaGraph.strettoNotificationService.handleProvisioningNotification(StrettoNotificationService.Command.Logout)
    }

    fun snsRefresh() {
        BriaGraph.strettoNotificationService.handleProvisioningNotification(StrettoNotificationService.Command.Refresh)
    }

    fun setUpLuckySmsApiAccount() {
        settings.set(ESetting.FeatureRemoteSync, true)
        // Starts from the generic SmsApi template and copies it under the same id, so the
        // overrides below leave the generic template as it was.
        var baseTemplate = settings.getAccountTemplatesProvider().getGenericTemplate(EAccountType.SmsApi)
        var template = AccountTemplate(baseTemplate.getId(), baseTemplate)
        template!![EAccountSetting.AccountName] = "Sms Api"
        template!![EAccountSetting.DisplayName] = "Sms Api"
        template!![EAccountSetting.UserName] = "testuser1"
        template!![EAccountSetting.RemoteSyncSupported] = true
        template!![EAccountSetting.RemoteSyncEnabled] = true
        template!![EAccountSetting.RemoteSyncServer] =
            "wss://imap.provider.example:8889/sync/sock/imap.provider.example/testuser1@imap.provider.example?uuid=UUID_PLACEHOLDER"


        // No password is set in the template, so the toast below asks the user to add one by hand.
        BriaGraph.accounts.createAccount(template)

        toaster.toastLongWhenInForeground("Set password now!");
    }

    fun addBrandedAccountTemplates() {
        // Two branded templates, one SIP and one XMPP, under fixed ids; each run adds them to the
        // provider again.
        var template = AccountTemplate("abc")
        template.accountType = EAccountType.Sip
        template.templateType = EAccTemplateType.Branded
        template.name = "brand sip"
        BriaGraph.settings.accountTemplatesProvider.addAccountTemplate(template)

        template = AccountTemplate("abc2")
        template.accountType = EAccountType.Xmpp
        template.templateType = EAccTemplateType.Branded
        template.name = "brand xmpp"
        BriaGraph.settings.accountTemplatesProvider.addAccountTemplate(template)
    }

    fun addFakePttCallHistory() {
        val pttCallLog = BriaGraph.pttCallLog

        (1..10).forEach {
            pttCallLog.add(
                PttCallLogEntity(
                    0,
                    BriaGraph.settings.getStr(ESetting.ProvisioningUsername),
                    when (it % 2) {
                        0 -> PttSessionType.ONE_TO_ONE
                        else -> PttSessionType.ONE_TO_MANY
                    },
                    PttCallType.MISSED,
                    0,
                    "ID $it",
                    "DISPLAY NAME $it",
                )
            ).blockingGet();

            pttCallLog.add(
                PttCallLogEntity(
                    0,
                    BriaGraph.settings.getStr(ESetting.ProvisioningUsername),
                    when (it % 2) {
                        0 -> PttSessionType.ONE_TO_ONE
                        else -> PttSessionType.ONE_TO_MANY
                    },
                    PttCallType.MISSED,
                    0,
                    "ID $it",
                    "DISPLAY NAME $it",
                )
            ).blockingGet();
        }
    }

    fun enableGroupChat() {
        settings.set(ESetting.FeatureGroupChat, true)
        settings.set(ESetting.GroupChatEnabled, true)
    }

    fun triggerProvisioningRefresh() {
        provisioning.triggerRefresh()
    }

    fun simulateBackground() {
        // Notifies observers of a move to the background without the app actually leaving the
        // foreground.
        BriaGraph.backgroundOrForegroundObservable.notify(BackgroundOrForegroundState.Background)
    }

    fun simulatePttHardButtonDelayed5Seconds() {
        // Timeline from the call: at 5 s two volume-up events, at 7 s one volume-up then one
        // volume-down, at 9 s one more volume-down.
        ThreadExecutors.scheduleWorkWithDelay(Duration.ofSeconds(5)) {
            BriaGraph.pushToTalkAdapter.handleVolumeUp(Unit)
            BriaGraph.pushToTalkAdapter.handleVolumeUp(Unit)

            ThreadExecutors.scheduleWorkWithDelay(Duration.ofSeconds(2)) {
                BriaGraph.pushToTalkAdapter.handleVolumeUp(Unit)

                BriaGraph.pushToTalkAdapter.handleVolumeDown(Unit)

                ThreadExecutors.scheduleWorkWithDelay(Duration.ofSeconds(2)) {
                    BriaGraph.pushToTalkAdapter.handleVolumeDown(Unit)
                }
            }
        }
    }

    /**
     * A getter, so each read builds a fresh list of bound references; it holds no field, which
     * lets init read it safely.
     */
    private val devItems: List<KFunction<Unit>>
        get() = listOf(
            ::doSettingsBenchmark,
            ::setUpPtt,
            ::addOfficeChannelToPtt,
            ::setUpEmergencyButton,
            ::simulatePttHardButtonDelayed5Seconds,
            ::useAinaBespokeDriver,
            ::useAinaSppDriver,
            ::useAinaRxDriver,
            ::simulateAinaPtt1Button,
            ::setupSns,
            ::snsRefresh,
            ::snsLogout,
            ::enableGroupChat,
            ::triggerProvisioningRefresh,
            ::setUpLuckySmsApiAccount,
            ::simulateBackground,
            ::addBrandedAccountTemplates,
            ::addFakePttCallHistory
        )

    /**
     * A filler row has a null func; developer rows hold the action that call() runs.
     */
    class Item(
        var name: String,
        val icon: Int,
        val func: KFunction<Unit>?
    )
}

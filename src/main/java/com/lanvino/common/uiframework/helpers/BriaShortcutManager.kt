/*
 * Keeps the launcher's dynamic app shortcuts in step with app state: an optional compose-message
 * shortcut plus call shortcuts for the most recent distinct call-log entries. start checks a
 * feature setting and the OS level. It then pairs a locale signal with the IM presence setting to
 * build the message shortcut, and turns the debounced call-log stream into call shortcuts with
 * contact names and circular avatars. Each combined emission replaces the whole dynamic shortcut
 * set, and the one subscription is held until destroy releases it.
 */
package com.lanvino.common.uiframework.helpers

import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.Bitmap
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import com.lanvino.common.R
import com.lanvino.common.controller.calllog.compareNumber
import com.lanvino.common.controller.calllog.getAssociatedContact
import com.lanvino.common.controller.calllog.getNumberForContacts
import com.lanvino.common.controller.calllog.getRemoteDefaultDisplayName
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.calllog.db.calllogtable.CallType
import com.lanvino.common.controller.calllog.repository.CallLogRepository
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.localization.LocaleChangedObservable
import com.lanvino.common.modules.ModuleClassFinder
import com.lanvino.common.modules.glide.GlideApp
import com.lanvino.common.rx.GenericSignal
import com.lanvino.common.ui.Avatar
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.common.util.rx.RxSettings
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.Observables
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class BriaShortcutManager(
        private val context: Context,
        private val callLogRepo: CallLogRepository,
        private val settings: Settings,
        private val rxSettings: RxSettings,
        private val localeChangeObservable: LocaleChangedObservable
) {

    companion object {
        private const val TAG = "BriaShortcutManager"
        /**
         * Caps the grouped entries before validity filtering, so fewer call shortcuts can result.
         */
        private const val NUMBER_OF_SHOWN_CALL_LOGS = 3
    }

    /**
     * Set only by start when both checks pass; destroy does nothing while it is null.
     */
    private var disposable : Disposable? = null

    fun start() {

        val featureShortcutManagerEnabled = settings.getBool(ESetting.FeatureShortcutManager)
        if (!featureShortcutManagerEnabled) {
            Log.d(TAG, "FeatureShortcutManager turned off.")
            return
        }

        val osVersion = Build.VERSION.SDK_INT
        // ShortcutManager exists only from API 25, so older devices get no shortcuts.
        if (osVersion < 25) {
            Log.d(TAG, "Insufficient SDK level: $osVersion.")
            return
        }

        val shortcutManager = context.getSystemService(ShortcutManager::class.java)

        val languageChangeObservable = localeChangeObservable
                .rxObservable
                .startWith(GenericSignal)
        val imPresenceObservable = rxSettings.getImPresence()

        val messageShortcutsObservable = Observables.combineLatest(languageChangeObservable, imPresenceObservable) { _, imPresenceEnabled ->
            if (!imPresenceEnabled) emptyList() else listOf(createComposeNewMessageShortcut())
        }

        val callShortcutsObservable = callLogRepo.getAll()
                .toObservable()
                .debounce(1, TimeUnit.SECONDS, Schedulers.computation())
                .observeOn(Schedulers.computation())
                .map {
                    toGroupedCallLogs(it, NUMBER_OF_SHOWN_CALL_LOGS)
                }
                .map {
                    // Filtering runs after grouping: if one of three grouped entries is invalid,
                    // only two call shortcuts are built.
                    it.filter { callLog ->
                        hasValidData(callLog)
                    }.map { entity ->
                        createCallShortcut(entity)
                    }
                }

        // Emits only after both sides have emitted once; the message shortcut comes first, and
        // setDynamicShortcuts swaps out the previous set.
        disposable = Observables.combineLatest(messageShortcutsObservable, callShortcutsObservable) { messageShortcuts, callShortcuts ->
            messageShortcuts + callShortcuts
        }
                .subscribe({ shortcuts -> shortcutManager?.setDynamicShortcuts(shortcuts) }, { CrashInDebug.with(TAG, it) })
    }
    /**
     * The fixed id "composeIM" means each rebuild replaces the same shortcut; the action string
     * sets its intent apart from the call shortcut's.
     */
    private fun createComposeNewMessageShortcut() : ShortcutInfo {

        val intent = Intent(context,ModuleClassFinder.getInstance().mainActivityClass)
        intent.action = "FAST_SHORTCUT_ACTION_MESSAGE"

        return ShortcutInfo.Builder(context, "composeIM")
                .setShortLabel(context.getString(R.string.tComposeNewIM))
                .setLongLabel(context.getString(R.string.tComposeNewIM))
                .setIcon(Icon.createWithResource(context, R.drawable.icon_message_active))
                .setIntent(intent)
                .build()
    }

    /**
     * The call-log id becomes the shortcut id, so each kept entry gets its own shortcut.
     */
    private fun createCallShortcut(callLogEntity: CallLogEntity) : ShortcutInfo {

        val associatedContact = getAssociatedContact(callLogEntity)

        val name = associatedContact?.legacyContactResult?.displayName
                ?: getRemoteDefaultDisplayName(callLogEntity)

        // Contact avatar cropped to a 100x100 circle, default avatar otherwise
        val avatarContact = getAssociatedContact(callLogEntity)
        var avatar = avatarContact?.legacyContactResult?.avatarObj
        var avatarIcon: Icon = Icon.createWithResource(context,R.drawable.default_avatar)
        if(avatar!=null) {
            var bitmap : Bitmap? = null
            // Avatar.None leaves bitmap null, so the default avatar icon stays.
            when (avatar) {
                Avatar.None -> {/* Do nothing */}
                is Avatar.Bitmap -> bitmap = avatar.bitmap
                is Avatar.Uri ->
                    try {
                        // A load failure is reported and bitmap stays null, which keeps the
                        // default icon.
                        bitmap = GlideApp.with(context)
                                .asBitmap()
                                .load(avatar.uri)
                                .submit()
                                .get()
                    }catch (e: Exception) {
                        CrashInDebug.with(TAG, e)
                    }
            }

            bitmap?.let {
                val circleCropImage = GlideApp.with(context)
                        .asBitmap()
                        .load(bitmap)
                        .circleCrop()
                        .submit(100, 100)
                        .get()
                if (circleCropImage != null) {
                    avatarIcon = Icon.createWithBitmap(circleCropImage)
                }
            }
        }

        return ShortcutInfo.Builder(context, callLogEntity.id.toString())
                .setShortLabel(name)
                .setLongLabel(name)
                .setIcon(avatarIcon)
                .setIntent(getCallIntent(getNumberForContacts(callLogEntity)))
                .build()
    }

    /**
     * Compares each entry only with the last kept one, so repeats that are not adjacent survive.
     * If compareNumber reports consecutive A entries as matching, A, A, B, A, C yields A, B, A and
     * stops there. An empty list yields an empty result.
     */
    private fun toGroupedCallLogs(allCallLogs: List<CallLogEntity>, numberOfShown: Int) : List<CallLogEntity> {

        val result = mutableListOf<CallLogEntity>()
        var lastCallLog : CallLogEntity? = null

        for (currentCallLog: CallLogEntity in allCallLogs) {
            // Keeps an entry only when compareNumber returns false against the last kept entry; the
            // first entry is always kept.
            if(lastCallLog==null || !compareNumber(lastCallLog, currentCallLog)) {
                result.add(currentCallLog)
                lastCallLog = currentCallLog
            }
            // Checked after each add, so the loop ends as soon as the cap is reached.
            if (result.size==numberOfShown)
                break
        }

         return result
    }

    private fun getCallIntent(number : String) : Intent {
        val intent = Intent(context,ModuleClassFinder.getInstance().mainActivityClass)
        intent.action = "FAST_SHORTCUT_ACTION_CALL"
        // Uri.fromParts encodes the number as the scheme-specific part, so "1001" becomes
        // sip:1001.
        intent.data = Uri.fromParts("sip",number, null)
        return intent
    }


    fun destroy() {
        disposable?.dispose()
    }

    /**
     * The empty-number check comes first, so a conference entry with no number is still rejected.
     */
    private fun hasValidData(callLogEntity: CallLogEntity):Boolean {
        // empty numbers not allowed
        if(callLogEntity.number.isEmpty()){
            return false
        }

        // if it's not a conference -> valid
        if(callLogEntity.remoteDomain.isNotEmpty()) {
            return true
        }

        // if hosted or regular conference -> valid
        if (callLogEntity.callType == CallType.CONFERENCE || callLogEntity.callType == CallType.CONFERENCE_HOSTED) {
            return true
        }

        // if non-conference number -> invalid
        return false
    }
}

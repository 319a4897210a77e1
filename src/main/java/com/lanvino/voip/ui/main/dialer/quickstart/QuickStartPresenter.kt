/*
 * Runs the dialer's quick-start menu: it builds a QuickStartDataProvider from services taken from
 * BriaGraph, rebuilds it when a view subscribes, and carries out the chosen item through
 * PhoneController or CollaborationController. Results reach the view only as presenter events,
 * mostly EXECUTION_FINISHED with a QuickStartScreen.Result, or SHOW_INFO text while dialing. The
 * call-back and prefix-call items read the number stored by setPhoneNumber, so it must be set
 * before they run. The two conference-link actions share one disposable and the loading flag, so a
 * second request is ignored while one is pending.
 */
package com.lanvino.voip.ui.main.dialer.quickstart

import com.lanvino.common.controller.ClientConfig
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.collaboration.CollaborationController
import com.lanvino.common.controller.collaboration.rx.impl.ReactiveCollabApiImpl
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.controller.settings.branding.CustomQuickStartMenuItem
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.network.NetworkStateReceiver
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.common.util.Utils
import com.lanvino.common.util.Validator
import com.lanvino.common.util.genband.ssd.GenbandCallMode
import com.lanvino.common.util.phone.PhoneNumberUtils
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.dialer.quickstart.QuickStartDataProvider.EQuickStartItem

import io.reactivex.disposables.Disposable

class QuickStartPresenter : AbstractPresenter() {

    /**
     * Events sent to the view; EXECUTION_FINISHED carries a Result, SHOW_INFO a message string,
     * and CALENDAR_INFO_READY and COPY_VCCS_URL_READY each carry one component of a
     * ConferenceInvite.
     */
    enum class Events : IPresenterEventTypeEnum {
        ITEM_LIST_CHANGED,
        SHOW_INFO,
        EXECUTION_FINISHED,
        CALENDAR_INFO_READY,
        COPY_VCCS_URL_READY,
        SHOW_MAX_CALLS_REACHED_DIALOG,
        DISMISS_ACTIONS_DIALOG
    }

    /**
     * Holds the latest invite URL subscription; it is disposed before a new one replaces it, so an
     * older request cannot fire events afterwards.
     */
    private var mInviteDisposable: Disposable? = null
    /**
     * Raw dialer input, null until setPhoneNumber is called; read by processDial and callBack.
     */
    private var mPhoneNumber: String? = null
    /**
     * True while an invite URL request is pending; set in doOnSubscribe, cleared on success or
     * error, and both conference-link actions return at once while it is set.
     */
    var loading: Boolean = false
    /**
     * These getters read BriaGraph on every access instead of caching the service.
     */
    private val settings: ISettingsReader<ESetting>
        get() = BriaGraph.settings

    private val accounts: IAccounts
        get() = BriaGraph.accounts
    private val networkStateReceiver: NetworkStateReceiver
        get() = BriaGraph.networkStateReceiver
    private val collaborationController: CollaborationController
        get() = BriaGraph.collaborationController
    private val phoneCtrl: PhoneController
        get() = BriaGraph.phoneCtrl

    /**
     * Built during construction, so the BriaGraph services it receives must already be available
     * when the presenter is created.
     */
    private val quickStartDataProvider: QuickStartDataProvider = QuickStartDataProvider(
        this::getString,
        networkStateReceiver,
        collaborationController,
        settings,
        accounts,
        phoneCtrl
    )

    fun setPhoneNumber(phoneNumber: String) {
        mPhoneNumber = phoneNumber
    }

    override fun onSubscribe() {
        super.onSubscribe()
        // Rebuilds the items before ITEM_LIST_CHANGED so the view reads a fresh list through
        // getItems.
        refreshItemList()
    }

    private fun refreshItemList() {
        quickStartDataProvider.refresh()
        firePresenterEvent(Events.ITEM_LIST_CHANGED)
    }

    fun getItems(): List<QuickStartDataProvider.Item> {
        return quickStartDataProvider.items
    }

    fun executeCustomQuickStartItem(item: CustomQuickStartMenuItem) {
        var errorText: String? = null
        val account = accounts.primaryAccount
        // With no primary account nothing is dialed and errorText stays null, so success is
        // reported; a failed call with a null lastError is also reported as success.
        if (account != null && !phoneCtrl.call(
                item.code,
                account,
                item.displayText
            )
        ) {
            val res = phoneCtrl.lastError
            if (res != null) {
                errorText = res.description
            }
        }

        val result: QuickStartScreen.Result
        if (errorText != null) {
            Log.e(TAG, "Quick Start failed for item $item")
            // Unlike executeQuickStartItem, the failure title here is the application name rather
            // than tErrorTitle.
            result = QuickStartScreen.Result(
                false,
                Utils.Build.getApplicationName(context), errorText
            )
        } else {
            result = QuickStartScreen.Result(true, "", "")
        }

        firePresenterEvent(Events.EXECUTION_FINISHED, result)
    }

    fun executeQuickStartItem(item: EQuickStartItem) {
        // Set when the CallBack or PrefixCall handler returns false; the method then logs and
        // returns without any EXECUTION_FINISHED event, leaving any feedback to SHOW_INFO from
        // processDial.
        var customHandled = false
        when (item) {
            // callBack() always returns true, so CallBack never takes the early return and goes on
            // to the chain below, which reports a success result.
            EQuickStartItem.CallBack -> customHandled = !callBack()
            EQuickStartItem.PrefixCall -> customHandled = !prefixCall()
            else -> {}
        }

        if (customHandled) {
            Log.e(TAG, "QuickStartItem $item not handled")
            return
        }

        var errorText: String? = null
        var errorTitle = getString(R.string.tErrorTitle)
        val account = accounts.primaryAccount
        var isCallGrabberEnabled = false
        var isMeetMeConferenceEnabled = false
        // The call-grabber and meet-me flags are read only from a registered primary account;
        // otherwise they stay false, and those items do nothing and report success.
        if (account != null && account.getState() == ERegistrationState.Registered) {
            isCallGrabberEnabled =
                account.getBool(EAccountSetting.GenbandAccEnableCallGrabber)
            isMeetMeConferenceEnabled =
                account.getBool(EAccountSetting.GenbandAccEnableMeetMeConference)
        }
        val activeCallIsVoIP = phoneCtrl.isVoIPOutgoingCallAvailable

        if (item == EQuickStartItem.VoiceMail) {
            // callVoiceMail returns error text or null; with no account errorText stays null, so
            // the result is a success.
            if (account != null) errorText = phoneCtrl.callVoiceMail(account)
        } else if (EQuickStartItem.PullCall == item) {
            var ok = false
            if (account != null) {
                // With no account ok stays false, giving the pull-call failure message with its
                // own title instead of the generic one.
                ok = phoneCtrl.pullCall(account.nickname)
            }
            if (!ok) {
                errorText = getString(R.string.tPullCallFailed)
                errorTitle = getString(R.string.tPullCall)
            }
        } else if (EQuickStartItem.CallGrabber == item) {
            if (isCallGrabberEnabled) {
                errorText = phoneCtrl.callGrabber(account, activeCallIsVoIP)
            }
        } else if (EQuickStartItem.PushToCell == item) {
            errorText = if (!phoneCtrl.pushToCell(account)) {
                "Failed to place Cell Call!"
            } else {
                null
            }
        } else if (EQuickStartItem.PushToVoip == item) errorText = phoneCtrl.pushToVoIP(account)
        else if (EQuickStartItem.MeetMe == item) {
            if (isMeetMeConferenceEnabled) {
                errorText = phoneCtrl.meetMeConference(account)
            }
        } else if (EQuickStartItem.CallBack == item || EQuickStartItem.PrefixCall == item) {
            // already handled above; a success result is reported below
        } else {
            val errorMsg = "Unknown QuickStart item: $item"
            // Unknown items throw in debug builds; in release they are only logged and then
            // reported as success, because errorText stays null.
            if (ClientConfig.get().isDebugMode()) throw RuntimeException(errorMsg)
            else Log.w(TAG, errorMsg)
        }
        val result: QuickStartScreen.Result
        if (errorText != null) {
            Log.e(TAG, "Quick Start failed for item $item")
            result = QuickStartScreen.Result(false, errorTitle, errorText)
        } else {
            result = QuickStartScreen.Result(true, "", "")
        }
        firePresenterEvent(Events.EXECUTION_FINISHED, result)
    }

    /**
     * Normalizes mPhoneNumber with the StripDash setting, accepts it if it is a valid user name or
     * phone number, and dials it through prefixCall; invalid input returns false without firing
     * any event.
     */
    private fun processDial(): Boolean {
        val stripDash = settings.getBool(ESetting.StripDash)
        val number =
            PhoneNumberUtils.getCompletelyGoodPhoneNumber(mPhoneNumber, stripDash)
        if (Validator.isValidUserName(number) || Validator.isValidPhoneNumber(number)) {
            val res = phoneCtrl.prefixCall(number, "", null)
            if (!res) {
                val error = phoneCtrl.lastError
                // Uses the controller's last error description when there is one, otherwise the
                // generic unknown-error string.
                firePresenterEvent(
                    Events.SHOW_INFO,
                    if (error != null) error.description else getString(R.string.tUnknownError)
                )
            } else {
                // display a wait message only for genband SSD and click-to-dial call modes
                if (settings.getBool(ESetting.FeatureGenband)) {
                    val genbandCallMode = phoneCtrl.genbandSpecificCallCode
                    if (genbandCallMode != null) {
                        when (genbandCallMode) {
                            // Other Genband call modes, or a null mode, show no wait message.
                            GenbandCallMode.MOBILE_DATA_CLIENT_MODE_USE_SSD, GenbandCallMode.MOBILE_DATA_CLIENT_MODE_USE_C2DIAL ->                                 firePresenterEvent(
                                Events.SHOW_INFO,
                                getString(R.string.tCallInProgressWait)
                            )
                            else -> {}
                        }
                    }
                }
            }
            return res
        }
        return false
    }

    fun callBack(): Boolean {
        // the service answers after the menu has closed; a failure is shown then
        phoneCtrl.callBack(mPhoneNumber)
            .subscribe({}, { error -> BriaGraph.toaster.toastLongWhenInForeground(error.message ?: getString(R.string.tUnknownError)) })
        // Returns before the service answers, and the subscription is not kept, so this presenter
        // cannot cancel the request.
        return true
    }

    fun prefixCall(): Boolean {
        return processDial()
    }

    fun executeStartCollabConference() {
        // Only starts the join; no event is fired back to the view here.
        collaborationController.tryToJoinCollabConference(null)
    }

    fun executeScheduleCollabConference() {
        if (loading) return

        mInviteDisposable?.dispose()

        // ConferenceInvite is destructured by position: scheduling uses its second component and
        // copying the link uses its first.
        mInviteDisposable = collaborationController.rx()
            .inviteUrl
            .doOnSubscribe { loading = true }
            .subscribe(
                { invite: ReactiveCollabApiImpl.ConferenceInvite ->
                    firePresenterEvent(Events.CALENDAR_INFO_READY, invite.component2())
                    // The flag is cleared after the event here but before it in the copy path; if
                    // the event is handled synchronously, a new schedule request made from that
                    // handler is still ignored.
                    loading = false
                },
                { throwable: Throwable ->
                    loading = false
                    // Errors go to CrashInDebug here, whereas the copy path only logs them.
                    CrashInDebug.with(
                        TAG,
                        "ScheduleCollabConference: ",
                        throwable
                    )
                }
            )
    }

    fun executeCopyConferenceLinkToClipboard() {
        if (loading) return

        mInviteDisposable?.dispose()

        mInviteDisposable = collaborationController.rx()
            .inviteUrl
            .doOnSubscribe { loading = true }
            .subscribe(
                { invite: ReactiveCollabApiImpl.ConferenceInvite ->
                    loading = false
                    firePresenterEvent(Events.COPY_VCCS_URL_READY, invite.component1())
                },
                { throwable: Throwable ->
                    loading = false
                    Log.e(
                        TAG,
                        "CopyConferenceLinkToClipboard: ",
                        throwable
                    )
                }
            )
    }

    fun hasConference(): Boolean {
        return collaborationController.hasConferenceCall()
    }

    fun startCollabAsHost() {
        collaborationController.startCollaboration(null)
    }

    /**
     * Sends the code as DTMF on the active call, or dials it as a new call; with isDtmf set and no
     * active call nothing happens and the actions dialog stays open.
     */
    fun callStarCode(number: String?, isDtmf: Boolean) {
        if (isDtmf) {
            val call = phoneCtrl.activeCall
            if (call != null) {
                phoneCtrl.sendDtmf(call.getCallId(), number)
                firePresenterEvent(Events.DISMISS_ACTIONS_DIALOG)
            }
        } else if (phoneCtrl.getCallCount() >= settings.getInt(ESetting.MaxCallsAllowed)) {
            // The limit is inclusive: with MaxCallsAllowed at 2 and 2 calls already up, the dialog
            // is shown and nothing is dialed.
            firePresenterEvent(Events.SHOW_MAX_CALLS_REACHED_DIALOG)
        } else {
            // The call's return value is ignored, so the actions dialog is dismissed whether or
            // not dialing succeeded.
            phoneCtrl.call(number, null, "")
            firePresenterEvent(Events.DISMISS_ACTIONS_DIALOG)
        }
    }

    companion object {
        private const val TAG = "QuickStartPresenter"
    }
}

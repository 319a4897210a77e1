/*
 * Hosts push-to-talk child screens inside this screen's layout and logs the user out after a
 * configurable delay while the device is charging. Navigation history lives in a companion-level
 * stack of screen enums, and every screen change goes through the inner Navigation.goTo, which
 * brands the target, optionally pushes it and shows it synchronously. A power observer posts or
 * removes a delayed logout runnable on a main-looper handler. It then shows or dismisses a
 * non-cancelable alert whose only button cancels the pending logout. onDestroy detaches the
 * observer and removes any pending runnable.
 */
package com.lanvino.voip.ui.main.coordinator

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import com.lanvino.common.controller.power.PowerCtrl
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.activities.EActivityState
import com.lanvino.common.uiframework.activities.Orion
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.helpers.AbstractIntentHandler
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.ICoordinator
import com.lanvino.common.uiframework.screens.INavigationFlow
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.misc.EMainScreenList
import com.lanvino.voip.ui.main.misc.EPhoneActivityList
import java.util.Stack

@Layout(R.layout.ptt_only_coordinator_screen)
class PushToTalkCoordinatorScreen : AbstractScreen<PushToTalkCoordinatorPresenter>(), ICoordinator {

    /**
     * Owned by this screen; flow() wraps it in a proxy while flow2() returns it directly.
     */
    private val mNavigation: Navigation = Navigation()
    /**
     * True from posting mLogoutRunnable until it runs or is cancelled; updateLogoutDialog reads it
     * to decide between showing and dismissing.
     */
    private var mLogoutScheduled = false

    /**
     * State is updated before the dialog so updateLogoutDialog sees the new mLogoutScheduled
     * value.
     */
    private val mPowerObserver = object : PowerCtrl.IObserver {
        override fun onPowerConnectionStateChanged(charging: Boolean) {
            Log.d(TAG, "onPowerConnectionStateChanged charging: $charging")
            setPowerConnectionState(charging)
            updateLogoutDialog()
        }
    }

    /**
     * Logs out first, then clears the flag.
     */
    private val mLogoutRunnable = object : Runnable {
        override fun run() {
            pttOnlylogOut()
            mLogoutScheduled = false
        }
    }

    /**
     * Bound to the main looper, so the delayed logout runs on the main thread.
     */
    private val mPttHandler = Handler(Looper.getMainLooper())

    override fun onPresenterEvent(event: PresenterEvent) {
        Log.d(TAG, "OnPresenterEvent $event")
    }

    override fun getIntentHandler(): AbstractIntentHandler? {
        return null
    }

    override fun getPresenterClass(): Class<PushToTalkCoordinatorPresenter> {
        return PushToTalkCoordinatorPresenter::class.java
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        resolveState()
        BriaGraph.powerCtrl.observable.attachWeakObserver(mPowerObserver)
    }

    private fun resolveState() {
        // Because mStack outlives instances, a recreated screen re-shows the last top with
        // save2Stack false, so a stack holding only PTT_ONLY_CHANNELS stays at size one.
        if (mStack.empty()) {
            flow().goTo(EMainScreenList.PTT_ONLY_CHANNELS)
        } else {
            // Restore the last shown screen without pushing it again
            mNavigation.goTo(mStack.peek(), Bundle(), false)
        }
    }

    override fun flow(): INavigationFlow.NavigationProxy {
        return INavigationFlow.NavigationProxy(mNavigation)
    }

    override fun flow2(): INavigationFlow {
        return mNavigation
    }

    override fun flow(b: Bundle?): INavigationFlow.NavigationProxy {
        return flow().withBundle(b)
    }

    override fun getVisibleScreens(): MutableSet<IScreenEnum> {
        val set = HashSet<IScreenEnum>()
        // Reports only this coordinator's descriptor, not the child screen shown inside it.
        set.add(mDescriptor)
        return set
    }

    override fun getTitle(): String? {
        return null
    }

    override fun onBackPressed(finishThisActivity: Boolean): Boolean {
        // Back handling is left entirely to the navigation flow, and its result tells the caller
        // whether back was consumed.
        return flow().goBack()
    }

    private fun pttOnlylogOut() {
        // The provisioning password is cleared only when this feature setting is on, and that
        // transaction is committed before the provisioning logout.
        if (BriaGraph.settings.getBool(ESetting.FeatureClearPasswordOnProvLogout)) {
            val t = BriaGraph.settings.startTransaction()
            t[ESetting.ProvisioningPassword] = ""
            t.commitUpdates()
        }
        BriaGraph.provisioning.logOut()

        val b = Bundle()
        b.putBoolean("AVOID_WIZARD", true)

        Orion.get().showActivity(activity, EPhoneActivityList.LOGIN, b, true)
    }

    private fun setPowerConnectionState(charging: Boolean) {
        // With the feature off, a power change neither schedules nor cancels anything.
        if(isLogoutWhenChargingEnabled()) {
            if (charging) {
                val interval = BriaGraph.settings.getInt(ESetting.LogoutWhenChargingTimeInterval)
                Log.d(TAG, "setPowerConnectionState: LogoutWhenChargingTimeInterval: $interval")
                // The setting is in seconds, so for example 30 becomes a 30000 ms delay.
                mPttHandler.postDelayed(mLogoutRunnable, interval * 1000L)
                mLogoutScheduled = true
                Log.d(TAG, "The device is charging")
            } else {
                cancelLogout()
                Log.d(TAG, "The device is not charging")
            }
        }
    }

    private fun cancelLogout() {
        Log.d(TAG, "cancelLogout")
        mPttHandler.removeCallbacks(mLogoutRunnable)
        mLogoutScheduled = false
    }

    /**
     * Both the feature setting and the user setting must be true.
     */
    private fun isLogoutWhenChargingEnabled(): Boolean =
        BriaGraph.settings.getBool(ESetting.FeatureLogoutWhenCharging) &&
                BriaGraph.settings.getBool(ESetting.LogoutWhenCharging)

    private fun updateLogoutDialog() {
        if (mLogoutScheduled) showDialog(DIALOG_LOGOUT_WHEN_CHARGING) else dismissDialog(DIALOG_LOGOUT_WHEN_CHARGING)
    }

    override fun createDialog(which: Int, data: Bundle?): Dialog? {
        return when (which) {
            // Not cancelable, so only the button closes it; the message embeds the interval
            // setting.
            DIALOG_LOGOUT_WHEN_CHARGING -> AlertDialog.Builder(activity)
                .setTitle(R.string.tLogoutWhenChargingLogoutAlert)
                .setMessage(
                    getString(
                        R.string.tLogoutWhenChargingDeviceWillLogoutUnlessCancelled,
                        BriaGraph.settings.getInt(ESetting.LogoutWhenChargingTimeInterval)
                    )
                )
                .setCancelable(false)
                .setPositiveButton(R.string.tLogoutWhenChargingNoKeepMeLoggedIn,
                    object : DialogInterface.OnClickListener {
                        override fun onClick(di: DialogInterface?, i: Int) {
                            // Removes the pending runnable and clears the flag before the dialog
                            // is dismissed.
                            cancelLogout()
                            dismissDialog(DIALOG_LOGOUT_WHEN_CHARGING)
                        }
                    }).create()
            else -> super.createDialog(which, data)
        }
    }

    override fun onDestroy(finishingActivity: Boolean) {
        super.onDestroy(finishingActivity)
        BriaGraph.powerCtrl.observable.detachObserver(mPowerObserver)
        // Removing the runnable keeps the logout from firing after this screen is destroyed.
        mPttHandler.removeCallbacks(mLogoutRunnable)
    }

    inner class Navigation() : INavigationFlow {

        override fun goTo(cls: IScreenEnum, data: Bundle?) {
            goTo(cls, data, true)
        }

        override fun goToReplaceTop(cls: IScreenEnum, data: Bundle?) {
            // Replacing keeps the depth unchanged: [A, B] becomes [A, C], while an empty stack
            // becomes [C].
            if(!mStack.isEmpty()) {
                mStack.pop()
            }
            goTo(cls, data)
        }

        fun goTo(arg: IScreenEnum, b: Bundle?, save2Stack: Boolean) {
            // Shows only while neither this screen nor its activity is destroyed; otherwise it
            // logs and finishes the activity.
            if (this@PushToTalkCoordinatorScreen.state != AbstractScreen.EScreenState.DESTROYED && mScreenManager.activityState != EActivityState.DESTROYED) {
                // The branded enum is the value pushed and shown, so the stack holds branded
                // entries.
                val preparedToGo = getScreenManager().getScreenBranding().brand(arg)
                if (save2Stack) {
                    mStack.push(preparedToGo)
                }
                getScreenManager().synchronousShow(preparedToGo, mLayout as android.view.ViewGroup, null, b)
            } else {
                val name: String = state.toString()
                Log.w(
                    TAG, "Coordinator navigation failed. Screen state: $name, activity state: " +
                            mScreenManager.activityState
                )
                activity.finish()
            }
        }

        override fun goBack(bundle: Bundle?): Boolean {
            if (mStack.empty()) {
                return false
            }

            val e = mStack.peek()
            // A level-one screen is never popped here; back counts as handled only if that screen
            // consumes it.
            if (mScreenManager.getHierarchyLevel(e) == 1) {
                val screen = mScreenManager.getScreen(e)
                return screen != null && screen.onBackPressed(false)
            } else {
                val screen = mScreenManager.getScreen(e)
                if (screen != null && screen.onBackPressed(false)) {
                    return true
                }
                // A deeper screen that did not consume back is removed from history.
                mStack.pop()
            }

            val parent = e.parent
            // Prefers the entry beneath the popped one, falling back to the popped screen's parent
            // when nothing remains; [A, B] shows A, while [B] alone shows B's parent.
            val newScreen = if (mStack.empty()) parent else mStack.peek()

            if (newScreen == null) {
                return false
            }

            // Pushes only when the stack is empty, since otherwise newScreen is already its top
            // and pushing would duplicate it.
            goTo(newScreen, bundle ?: Bundle(), mStack.empty())
            return true
        }

        override fun goUp(bundle: Bundle?): Boolean {
            if (mStack.empty()) {
                return false
            }

            val top = mStack.peek()
            // Level-one screens have no parent to go up to.
            if (mScreenManager.getHierarchyLevel(top) == 1) {
                return false
            }

            mStack.pop()
            val parent = top.parent
            // The parent is always pushed after the pop, so [A, B] becomes [A, parent of B].
            goTo(parent, bundle ?: Bundle(), true)
            return true
        }
    }

    companion object {
        private val TAG = "PushToTalkCoordinatorScreen"
        // Navigation history, shared across screen instances
        private val mStack = Stack<IScreenEnum>()
        /**
         * Shared id through which showDialog, dismissDialog and createDialog refer to the logout
         * alert.
         */
        private const val DIALOG_LOGOUT_WHEN_CHARGING = 1
    }
}

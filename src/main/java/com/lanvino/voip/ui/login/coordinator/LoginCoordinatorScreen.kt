/*
 * Runs the login part of the app inside one activity. A private back-stack navigator shows login
 * screens in a container view, and presenter events decide whether to switch screens, show a
 * dialog, or leave for the main activity or a pending intent. onCreate restores the pending
 * original intent and the back stack, which is kept in BriaGraph.uiStorage under BACKSTACK. If the
 * stack is empty the presenter picks the flow; otherwise the top screen is shown again. The
 * presenter subscription opened in onCreate is closed in onDestroy.
 */
package com.lanvino.voip.ui.login.coordinator

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.text.InputType
import android.view.ViewGroup
import android.widget.EditText
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.activities.Orion
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog
import com.lanvino.common.uiframework.helpers.AbstractIntentHandler
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.ICoordinator
import com.lanvino.common.uiframework.screens.INavigationFlow
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.util.LocalString
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import com.lanvino.voip.ui.login.coordinator.LoginCoordinatorPresenter.LoginCoordinatorEvents
import com.lanvino.voip.ui.login.misc.ELoginScreenList
import com.lanvino.voip.ui.main.im.chatroom.add.afterChange
import com.lanvino.voip.ui.main.misc.EMainScreenList
import com.lanvino.voip.ui.main.misc.EPhoneActivityList
import com.google.android.material.textfield.TextInputLayout
import java.util.ArrayDeque
import java.util.Deque
import java.util.HashSet

/**
 * Acts as the ICoordinator for its child login screens, which navigate through flow() and flow2().
 */
@Layout(R.layout.activity_login_p)
class LoginCoordinatorScreen<Presenter : LoginCoordinatorPresenter> :
    AbstractScreen<Presenter>(), ICoordinator {
    @InjectView(R.id.activity_login_container)
    private lateinit var mContainer: ViewGroup
    /**
     * Assigned in onCreate, so flow(), getVisibleScreens and onSaveState must not run before it.
     */
    private lateinit var mNavigation: Navigation
    /**
     * Intent that led into login from elsewhere. While set, TRANSITION_TO_NEXT_SCREEN starts it
     * instead of the main activity. It is cleared by a successful PIN entry or by cancelling the
     * display-name dialog.
     */
    private var mPendingIntent: Intent? = null

    override fun getTitle(): String = ""

    override fun getPresenterClass(): Class<Presenter> = LoginCoordinatorPresenter::class.java as Class<Presenter>

    /**
     * The set holds this coordinator's own descriptor plus the shown child screen, if any.
     */
    override fun getVisibleScreens(): Set<IScreenEnum> {
            val screens: MutableSet<IScreenEnum> = HashSet()
            screens.add(mDescriptor)
            if (mNavigation.currentlyShownScreen != null) screens.add(mNavigation.currentlyShownScreen!!)
            return screens
        }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // Restored before subscribing, so the pending intent is already in place when presenter
        // events arrive.
        restoreOriginalIntent(bundle)
        presenter.subscribe(this)
        mNavigation = Navigation()
        // The stored deque, when present, replaces the new empty one. It is the same object that
        // onSaveState saved.
        mNavigation.restoreState(
            BriaGraph.uiStorage.restore(BACKSTACK) as Deque<IScreenEnum?>?
        )
        // An empty stack means there is nothing to restore, so the presenter chooses the first
        // screen.
        if (mNavigation.isEmpty) {
            presenter.determineFlow()
        } else {
            // Redisplays the top screen with this bundle. goTo does not add it again because it is
            // already on the stack.
            flow(bundle).goTo(mNavigation.getLastScreen()!!)
        }
    }

    override fun onStart(bundle: Bundle?) {
        super.onStart(bundle)
        // Coming back while already logged in re-runs the flow decision, which can move straight
        // on.
        if (presenter.isLoggedIn) {
            presenter.determineFlow()
        }
    }

    override fun onSaveState(stateBundle: Bundle) {
        stateBundle.putParcelable("ORIGINAL_INTENT", mPendingIntent)
        // Saves the live deque, so later navigation changes the stored object too.
        BriaGraph.uiStorage.save(BACKSTACK, mNavigation.saveState())
        super.onSaveState(stateBundle)
    }

    override fun onDestroy(finishing: Boolean) {
        presenter.unsubscribe()
        super.onDestroy(finishing)
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        val loginCoordinatorEvent = event.type as LoginCoordinatorEvents
        when (loginCoordinatorEvent) {
            LoginCoordinatorEvents.TRANSITION_TO_NEXT_SCREEN -> {
                // Login is finished, so the saved stack is dropped and the next entry starts
                // fresh.
                BriaGraph.uiStorage.clear(BACKSTACK)
                if (mPendingIntent == null) {
                    val mainActivityIntentBundle = Bundle()
                    // Sent to the main activity together with the flag passed as the last argument
                    // of showActivity.
                    mainActivityIntentBundle.putBoolean("AVOID_WIZARD", true)
                    Log.d(TAG, "show main activity")
                    Orion.get().showActivity(
                        activity, EPhoneActivityList.MAIN, mainActivityIntentBundle, true
                    )
                } else {
                    Log.d(TAG, "start pending intent")
                    activity.startActivity(mPendingIntent)
                    activity.finish()
                }
            }
            LoginCoordinatorEvents.DISPLAY_PROGRESS, LoginCoordinatorEvents.PROMPT_FOR_CREDENTIALS ->{
                // With the onboarding feature on, both events leave the current screen as it is.
                if(presenter.isOnboardingFeature()) return
                flow().goTo(ELoginScreenList.LOGIN_SCREEN)
            }
            LoginCoordinatorEvents.PROMPT_FOR_USAGE_MODE -> showDialog(
                PROVISIONING_OPTIONS_DIALOG_ID
            )
            LoginCoordinatorEvents.REQUEST_VCCS_PROMPT -> showDialog(
                VCCS_CONFIRM_JOIN_DIALOG_ID, event.data as Bundle?
            )
            LoginCoordinatorEvents.DISPLAY_NAME_DIALOG -> showDialog(
                VCCS_DISPLAY_NAME_DIALOG_ID, event.data as Bundle?
            )
            LoginCoordinatorEvents.TRIGGER_ONBOARDING -> {
                flow(event.data as Bundle?).goTo(ELoginScreenList.ONBOARDING_SCREEN)
            }
            LoginCoordinatorEvents.PIN_REQUIRED_DIALOG -> {
                val pinBundle = Bundle()
                // The mode value is handed to the PIN entry screen unchanged.
                pinBundle.putInt("pin_entry_mode", 2)
                showScreenForResult(
                    EMainScreenList.PIN_ENTRY,
                    pinBundle
                )
            }
            LoginCoordinatorEvents.SHOW_TOAST -> {
                toastShort(event.data as String)
            }
            else -> {}
        }
    }

    override fun onNewMessage(message: Bundle, sender: IScreenEnum) {
        super.onNewMessage(message, sender)
        // Only a PIN_ENTRY reply whose PIN_ENTRY_RESULT is true clears the pending intent, so the
        // next transition opens the main activity.
        if (sender === EMainScreenList.PIN_ENTRY) {
            if (message.containsKey("PIN_ENTRY_RESULT") && message.getBoolean(
                    "PIN_ENTRY_RESULT"
                )
            ) {
                mPendingIntent = null
            }
        }
    }

    /**
     * Each call wraps the navigator in a new proxy; flow(bundle) attaches a bundle to that proxy.
     */
    override fun flow(): INavigationFlow.NavigationProxy {
        return INavigationFlow.NavigationProxy(mNavigation)
    }

    override fun flow2(): INavigationFlow {
        return mNavigation
    }

    override fun flow(bundle: Bundle?): INavigationFlow.NavigationProxy {
        return flow().withBundle(bundle)
    }

    override fun getIntentHandler(): AbstractIntentHandler {
        return object : AbstractIntentHandler(activity, screenManager, this) {
            override fun handle(intent: Intent): Boolean {
                // If the presenter does not join a conference from the original intent's data, the
                // intent is kept as pending. The intent counts as handled only when
                // presenter.handleIntent accepts it.
                if (intent.getParcelableExtra<Parcelable?>("ORIGINAL_INTENT") != null) {
                    val originalIntent = intent.getParcelableExtra<Intent>("ORIGINAL_INTENT")!!
                    Log.d(TAG, "Original intent: $originalIntent")
                    if (!presenter.tryToJoinConference(originalIntent.data)) mPendingIntent =
                        originalIntent
                    if (presenter.handleIntent(originalIntent)) return true
                }
                return false
            }
        }
    }

    override fun createDialog(which: Int, data: Bundle?): Dialog? {
        val mDialog: Dialog?
        if (which == PROVISIONING_OPTIONS_DIALOG_ID) {
            mDialog = AlertDialog.Builder(activity).setTitle(activity.getString(R.string.app_name))
                .setMessage(LocalString.getBrandedString(activity, this.getString(R.string.tPhytterLoginOptionsMsg)))
                .setCancelable(false).setPositiveButton(
                    activity.getString(R.string.tYes),
                    object : DialogInterface.OnClickListener {
                        override fun onClick(p1: DialogInterface?, p2: Int) {
                            presenter.handleProvisioningOptionsResponse(true)
                            presenter.determineFlow()
                        }
                    })
                .setNegativeButton(
                    activity.getString(R.string.tNo)
                ) { _, _ ->
                    presenter.handleProvisioningOptionsResponse(false)
                    presenter.skipProvisioning()
                }
                .setIcon(R.drawable.icon)
                .create()
        } else if (which == VCCS_CONFIRM_JOIN_DIALOG_ID) {
            // Without data there is no URI to join, so no dialog is built.
            if (data == null) return null
            mDialog = AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.tCollab_AnotherConferenceTitle))
                .setMessage(
                    LocalString.getBrandedString(
                        activity,
                        this.getString(R.string.tCollab_AnotherConferenceText)
                    )
                )
                .setCancelable(false)
                .setPositiveButton(
                    activity.getString(R.string.tCollab_AnotherConferencePositive),
                    object : DialogInterface.OnClickListener {
                        override fun onClick(p1: DialogInterface?, p2: Int) {
                            // Retries the join with the URI that was stored in the event bundle.
                            presenter.tryToJoinConference(
                                data.getParcelable("KEY_VCCS_INTENT_URI"),
                                true,
                                true
                            )
                        }
                    })
                .setNegativeButton(
                    activity.getString(R.string.tCollab_AnotherConferenceNegative),
                    null
                )
                .setIcon(R.drawable.icon)
                .create()
        } else if (which == VCCS_DISPLAY_NAME_DIALOG_ID) {
            if (data == null) return null
            // No URI means no dialog. The field is pre-filled from the displayname query
            // parameter, so it starts empty when that parameter is missing.
            val uri = data.getParcelable<Uri?>("KEY_VCCS_INTENT_URI")
                ?: return null
            val input = EditText(activity)
            input.inputType = InputType.TYPE_CLASS_TEXT
            input.setText(uri.getQueryParameter("displayname"))
            input.setHint(R.string.tCollab_DisplayNameConfirmationHint)
            val container = TextInputLayout(activity)
            container.setPadding(
                resources.getDimensionPixelOffset(R.dimen.margin),
                0, resources.getDimensionPixelOffset(R.dimen.margin),
                0
            )
            container.addView(input)
            // Continue rewrites displayname in the URI to the typed text and joins. Cancel drops
            // the pending intent.
            mDialog = AlertDialog.Builder(activity).setTitle(
                activity.getString(R.string.tCollab_DisplayNameConfirmationTitle)
            ).setView(container)
                .setCancelable(false).setPositiveButton(
                    activity.getString(R.string.tContinueButton),
                    object : DialogInterface.OnClickListener {
                        override fun onClick(p1: DialogInterface?, p2: Int) {
                            presenter.tryToJoinConference(
                                uri.addUriParameter(
                                    "displayname", input.text.toString()
                                ), true
                            )
                        }
                    })
                .setNegativeButton(
                    activity.getString(R.string.tCancel)
                ) { _, _ -> mPendingIntent = null }.setIcon(R.drawable.icon)
                .create()
            input.afterChange { mDialog?.show() }
        } else {
            // Any other id goes to the base screen's dialog handling.
            mDialog = super.createDialog(which, data)
        }
        return mDialog
    }

    override fun createDialogForResult(
        whichScreen: IScreenEnum, data: Bundle
    ): ScreenHolderDialog {
        // PIN entry is hosted in a ScreenHolderDialog that carries the request bundle; other
        // screens use the base implementation.
        return if (whichScreen === EMainScreenList.PIN_ENTRY) {
            ScreenHolderDialog.builder(activity)
                .screen(whichScreen)
                .style(-1)
                .bundle(data)
                .build()
        } else super.createDialogForResult(
            whichScreen,
            data
        )
    }

    override fun onBackPressed(willGoToParent: Boolean): Boolean {
        // Evaluated in order: pop the stack, then try to exit, then fall back to the base. For
        // example, with stack [A, B], goBack removes B and shows A. With stack [A], goBack empties
        // the stack and returns false, so exit() runs.
        return flow().goBack() || exit() || super.onBackPressed(willGoToParent)
    }

    private fun restoreOriginalIntent(restoredState: Bundle?) {
        // A saved instance bundle takes precedence; otherwise the extra from the launching intent
        // is used.
        if (restoredState != null && hasSavedState()) {
            mPendingIntent = restoredState
                .getParcelable("ORIGINAL_INTENT")
        }
        if (mPendingIntent == null) {
            mPendingIntent = activity.intent.getParcelableExtra<Intent>("ORIGINAL_INTENT")
        }
    }

    private fun exit(): Boolean {
        // Never exits during an active call. When logged out, it shuts down and finishes the
        // activity; in any other state it returns false so the base handles back.
        return if (presenter.hasActiveCall()) {
            false
        } else if (presenter.isLoggedOut) {
            presenter.shutDown()
            activity.finish()
            true
        } else {
            false
        }
    }

    /**
     * Back stack whose last element is the top. goTo adds a screen only if it is not already
     * present, so a screen appears at most once. With [A, B], goTo(A) shows A but leaves the stack
     * as [A, B].
     */
    private inner class Navigation : INavigationFlow {
        /**
         * Holds the branded enum returned by screenBranding, which may differ from the enum stored
         * on the stack.
         */
        internal var currentlyShownScreen: IScreenEnum? = null
        private var mBackStack: Deque<IScreenEnum?> = ArrayDeque()

        internal val isEmpty: Boolean
            get() = mBackStack.isEmpty()

        internal fun getLastScreen(): IScreenEnum? {
            return mBackStack.peekLast()
        }

        override fun goBack(bundle: Bundle?): Boolean {
            debug("goBack() called with: $mBackStack")
            // Removes the current top; on an empty deque pollLast just returns null.
            mBackStack.pollLast()
            return if (!mBackStack.isEmpty()) {
                goTo(mBackStack.peekLast()!!, bundle)
                true
            } else {
                false
            }
        }

        override fun goUp(bundle: Bundle?): Boolean {
            return false
        }

        override fun goTo(screenEnum: IScreenEnum, bundle: Bundle?) {
            // The about screen is shown as a bottom sheet and is not put on the back stack
            if (screenEnum === ELoginScreenList.LOGIN_ABOUT_SCREEN) {
                // Shown as a one-off sheet, so currentlyShownScreen stays unchanged as well.
                ScreenHolderDialog.builder(activity).screen(screenEnum).bottomSheet()
                    .build().show()
                return
            }
            if (!mBackStack.contains(screenEnum)) {
                mBackStack.add(screenEnum)
            }
            // Screens always get a non-null bundle, even when the caller passed none.
            val screenBundle = bundle ?: Bundle(1)
            currentlyShownScreen = screenManager.screenBranding.brand(screenEnum)
            screenManager.synchronousShow(
                screenEnum,
                mContainer, null, screenBundle
            )
        }

        /**
         * If the new screen is already lower in the stack it is not added again, so [A, B]
         * replaced with A becomes [A].
         */
        override fun goToReplaceTop(screenEnum: IScreenEnum, bundle: Bundle?) {
            if (!mBackStack.isEmpty())
                mBackStack.pollLast()
            goTo(screenEnum, bundle)
        }

        /**
         * Returns the live deque, not a copy.
         */
        internal fun saveState(): Deque<IScreenEnum?>? {
            return mBackStack
        }

        /**
         * A null argument keeps the current deque.
         */
        internal fun restoreState(backStack: Deque<IScreenEnum?>?) {
            if (backStack != null) {
                mBackStack = backStack
            }
        }
    }

    /**
     * Rebuilds the query in the original name order, replacing the value for key or appending key
     * at the end when absent. A repeated name keeps only its first value, because
     * getQueryParameter returns the first one. For example, ?a=1&displayname=x with "Bob" gives
     * ?a=1&displayname=Bob, and ?a=1 gives ?a=1&displayname=Bob.
     */
    fun Uri.addUriParameter(key: String, newValue: String): Uri {
        val params = queryParameterNames
        val newUri = buildUpon().clearQuery()
        var hasParamBeenSet = false
        for (param in params) {
            newUri.appendQueryParameter(
                param, if (param == key) newValue else getQueryParameter(param)
            )
            if (param == key) hasParamBeenSet = true
        }
        if (!hasParamBeenSet) newUri.appendQueryParameter(key, newValue)
        return newUri.build()
    }

    companion object {
        private const val TAG = "LoginCoordinatorScreen"
        /**
         * Key used to save, restore and clear the back stack in uiStorage.
         */
        val BACKSTACK: String = "login_backstack"

        /**
         * Ids passed to showDialog and matched in createDialog; they must stay distinct.
         */
        private const val PROVISIONING_OPTIONS_DIALOG_ID = 0
        private const val VCCS_CONFIRM_JOIN_DIALOG_ID = 1
        private const val VCCS_DISPLAY_NAME_DIALOG_ID = 2
    }
}

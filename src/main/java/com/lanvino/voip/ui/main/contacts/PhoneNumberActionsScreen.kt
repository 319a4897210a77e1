/*
 * Shows the actions available for one phone number, along with the account they would use, inside
 * a dialog that holds the screen, and lets the user pick a different account. A configuration
 * bundle carries the account id, the PhoneNumber and the contact name. applyScreenConfig passes
 * these to the presenter and keeps the bundle for later. The presenter then drives the UI through
 * events: a refresh reloads the list and the account name, while dialer and chat events navigate
 * and close the dialog. The presenter is subscribed in onStart, unsubscribed in onStop and
 * destroyed in onDestroy.
 */
package com.lanvino.voip.ui.main.contacts

import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lanvino.common.analytics.BIAnalytics
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.rx.subscribeOnStart
import com.lanvino.common.ui.setVisible
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.branding.RippleOnTouchUnbounded
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.PhoneNumberActionsPresenter.Events
import com.lanvino.voip.ui.main.misc.EMainScreenList
import com.lanvino.voip.ui.main.settings.accountselect.AccountSelectScreen

@Layout(R.layout.phone_number_action)
class PhoneNumberActionsScreen : AbstractScreen<PhoneNumberActionsPresenter>() {
    @InjectView(R.id.phone_number_action_list)
    private lateinit var recyclerView: RecyclerView
    @Clickable @RippleOnTouchUnbounded(ESetting.ColorBrandDefault)
    @InjectView(R.id.phone_number_action_account_change)
    private lateinit var accountChange:ImageView
    @Clickable @InjectView(R.id.phone_number_action_account_name)
    private lateinit var accountName:TextView
    @InjectView(R.id.phone_number_action_account_container)
    private lateinit var accountContainer:ViewGroup

    private lateinit var adapter: PhoneNumberActionsAdapter
    /**
     * The last non-null configuration applied. While it is null, the account picker opens with -1
     * and a picked account is dropped, because both the putInt and applyScreenConfig(null) do
     * nothing.
     */
    private var mConfig: Bundle? = null

    private val branding: Branding
        get() =  BriaGraph.branding
    private val coloring: Coloring
        get() =  BriaGraph.coloring


    override fun onPresenterEvent(pEvent: PresenterEvent) {
        // The event type is cast to the presenter's Events enum, and any value the when does not
        // list falls to the empty else branch.
        val events = pEvent.type as Events
        Log.i("PhoneNumberActionsScreen", "Presenter Event: ${events.name}")

        when(events) {
            Events.REFRESH_SCREEN -> refreshUi()
            Events.SHOW_DIALER -> {
                // The data for this event is cast to the Bundle the presenter built for the
                // dialer. The screen navigates first and only then dismisses the dialog that hosts
                // this screen.
                coordinator.flow(pEvent.data as Bundle)
                        .goTo(EMainScreenList.DIALER)
                dismissScreenHolderDialog()
            }
            Events.SHOW_INFO -> {
                val message = pEvent.data as String
                toastLong(message)
                dismissScreenHolderDialog()
            }
            Events.DISMISS_DIALOG -> dismissScreenHolderDialog()
            Events.GO_TO_CHAT -> {
                coordinator.flow(pEvent.data as Bundle)
                    .goTo(EMainScreenList.CONVERSATION)
                dismissScreenHolderDialog()
            }
            else -> {}
        }
    }

    override fun getPresenterClass(): Class<PhoneNumberActionsPresenter> {
        return PhoneNumberActionsPresenter::class.java
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only the saved state is used as configuration here, so the presenter is configured in
        // onCreate only when that bundle is non-null.
        applyScreenConfig(savedInstanceState)

        // Taps on rows go to onItemClick. The list starts with the presenter's current items and
        // is reloaded on each REFRESH_SCREEN event.
        adapter = PhoneNumberActionsAdapter(this::onItemClick, branding, coloring)
        adapter.setItems(presenter.items)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.adapter = adapter
    }

    protected fun applyScreenConfig(pConfig: Bundle?) {
        pConfig?.let {
            // A missing account id comes back as -1. A missing PhoneNumber, or a parcelable of
            // another type, gives null rather than throwing.
            val accountId = it.getInt(KEY_SELECTED_ACCOUNT, -1)
            val number = it.getParcelable<Parcelable>(KEY_PHONE_NUMBER) as? PhoneNumber
            val name = it.getString(KEY_CONTACT_NAME, null)
            presenter.setConfiguration(accountId, number, name)
            mConfig = pConfig
        }
    }

    override fun onStart(pConfig: Bundle?) {
        super.onStart(pConfig)
        presenter.subscribe(this)
        // The visibility subscription is added to mStartStopDisposables, so it is tied to the
        // start/stop cycle, just like presenter.subscribe.
        presenter.isAccountPickerVisible().subscribeOnStart(mStartStopDisposables) {
            accountChange.setVisible(it)
        }
    }

    override fun onStop(pIsFinishing: Boolean) {
        super.onStop(pIsFinishing)
        presenter.unsubscribe()
    }

    override fun onDestroy(pIsFinishing: Boolean) {
        super.onDestroy(pIsFinishing)
        destroyPresenter()
    }

    override fun getTitle(): String {
        return getString(R.string.tEmptyString)
    }

    override fun onClick(pView: View) {
        super.onClick(pView)
        when(pView.id) {
            R.id.phone_number_action_account_change -> {
                val bundle = Bundle(2)
                // Passes the current account id to the selector, or -1 when there is no
                // configuration or no stored id.
                bundle.putInt("ACCOUNT_ID",
                        mConfig?.getInt(KEY_SELECTED_ACCOUNT, -1) ?: -1)
                bundle.putSerializable("ACCOUNT_FILTER",
                        AccountSelectScreen.FilterType.ActiveSipOrSmsApi)
                showScreenForResult(EMainScreenList.ACCOUNT_SELECT, 8, bundle)
            }
        }
    }

    override fun onNewMessageObject(pMessage: Any, pSender: IScreenEnum) {
        if (pMessage is AccountSelectScreen.Result) {
            // For example, picking account 5 overwrites KEY_SELECTED_ACCOUNT with 5 and applies
            // the whole bundle again. The presenter then gets account 5 with the same number and
            // name.
            mConfig?.putInt(KEY_SELECTED_ACCOUNT, pMessage.account.id)
            applyScreenConfig(mConfig)
        } else {
            super.onNewMessageObject(pMessage, pSender)
        }
    }

    /**
     * Each row tap reports the same analytics label, whichever action was chosen, before the
     * presenter handles it.
     */
    private fun onItemClick(pItem: PhoneNumberActionsPresenter.Item) {
        BIAnalytics.get().reportUIClick("Dial-from-Contact-details")
        presenter.onActionSelected(pItem)
    }

    private fun refreshUi() {
        adapter.setItems(presenter.items)
        accountName.text = presenter.activeAccountName
    }

    companion object {
        /**
         * These are the bundle keys that applyScreenConfig reads. onNewMessageObject also writes
         * KEY_SELECTED_ACCOUNT.
         */
        const val KEY_SELECTED_ACCOUNT = "KEY_SELECTED_ACCOUNT"
        const val KEY_PHONE_NUMBER = "KEY_PHONE_NUMBER"
        const val KEY_CONTACT_NAME = "KEY_CONTACT_NAME"
    }
}

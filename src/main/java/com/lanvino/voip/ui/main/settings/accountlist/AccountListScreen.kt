/*
 * Shows the list of accounts from AccountListPresenter in a recycler, along with an add button and
 * a placeholder text for when there are no accounts. The presenter's streams, subscribed in
 * onStart, decide whether the list or the placeholder is visible. Taps, long presses and toggles
 * from the adapter come back here and become presenter calls or dialogs. A delete returns as a
 * presenter event that shows an undo bar, and undo, hide or stop then revert or forget the pending
 * account. The add button opens the template list, and the chosen template reopens the details
 * dialog in create mode.
 */
package com.lanvino.voip.ui.main.settings.accountlist

import android.app.Dialog
import android.os.Bundle
import android.os.Parcelable
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.customelements.internal.views.undo.UndoActionView
import com.lanvino.common.kotlin.ensure
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.rx.subscribeOnStart
import com.lanvino.common.ui.setVisible
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.branding.ColorFloatingActionButton
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.uireusable.PatchedLinearLayoutManager
import com.lanvino.common.uireusable.onMenuItemClickWithCatch
import com.lanvino.common.util.AndroidUtils
import com.lanvino.common.util.Utils
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.misc.EMainScreenList
import com.google.android.material.floatingactionbutton.FloatingActionButton

@Layout(R.layout.account_list_screen_v2)
class AccountListScreen : AbstractScreen<AccountListPresenter>(), UndoActionView.UndoActionListener {
    
    @InjectView(R.id.account_list_no_accounts)
    private lateinit var noAccounts: TextView
    
    @InjectView(R.id.account_list_accounts)
    private lateinit var recycler: RecyclerView
    
    /**
     * Marked clickable so that taps reach onClick, and colored from the ColorBrandDefault setting.
     */
    @InjectView(R.id.account_list_add_account)
    @ColorFloatingActionButton(ESetting.ColorBrandDefault)
    @Clickable
    private lateinit var mAddAccount: FloatingActionButton
    private val branding: Branding get() = BriaGraph.branding
    /**
     * Assigned only in createAdapter, which runs from onCreate, so onStart's call on it needs
     * onCreate to have run first.
     */
    private lateinit var adapter: AccountListAdapter

    /**
     * The event type is cast to AccountListPresenter.Events, so any other event type throws
     * ClassCastException before the when is reached.
     */
    override fun onPresenterEvent(event: PresenterEvent) {
        val events = event.type as AccountListPresenter.Events
        ensure exhaustive when (events) {
            is AccountListPresenter.Events.AccountDeleteSuccess -> undoAction?.let {
                it.setButtonText(R.string.undo_action)
                    .setDuration(DELETE_UNDO_DURATION)
                    .setMessageText(events.message)
                    .setListener(this)
                    .show(if (AndroidUtils.getDeviceType(this.activity) == 1) 2 else 1)
            }
            is AccountListPresenter.Events.Toast -> this.toastLong(events.message)
        }
    }

    /**
     * The adapter gets both the presenter's cached data and its current data, plus three callbacks
     * that forward to this screen's item handlers.
     */
    private fun createAdapter(savedInstanceState: Bundle?) {
        this.adapter = AccountListAdapter(
            this.presenter.getCachedData(), this.presenter.getData(),
            { itemData: AccountListPresenter.Item.AccountItem -> this.onItemClick(itemData) },
            { item: AccountListPresenter.Item.AccountItem, view: View -> this.onItemLongClick(item, view) },
            { item: AccountListPresenter.Item.AccountItem, nowEnabled: Boolean -> this.onItemToggled(item, nowEnabled) },
            this.branding
        )

        this.recycler.setAdapter(this.adapter)
        // Restoring needs the layout manager that onCreate sets first. On a fresh start the bundle
        // is null, so null is passed through as the saved state.
        recycler.getLayoutManager()
            ?.onRestoreInstanceState(savedInstanceState?.getParcelable<Parcelable>(KEY_RECYCLER_LAYOUT_STATE))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // One flag controls both the button and the placeholder wording: the full text appears
        // when adding is offered, the short text otherwise.
        this.mAddAccount.setVisible(this.presenter.shouldShowAddButton())
        this.noAccounts.setText(if (this.presenter.shouldShowAddButton()) R.string.tThereAreNoActiveAccounts else R.string.tThereAreNoActiveAccountsShort)
        // This must come before createAdapter, or the state restore in createAdapter would find no
        // layout manager and be skipped.
        this.recycler.setLayoutManager(PatchedLinearLayoutManager(this.activity, RecyclerView.VERTICAL, false))
        this.createAdapter(savedInstanceState)
    }
    
    override fun onStart(savedInstanceState: Bundle?) {
        super.onStart(savedInstanceState)
        this.presenter.subscribe(this)
        // The visibility streams and the adapter all register in mStartStopDisposables, so their
        // lifetime is tied to start and stop rather than to creation.
        this.presenter.getNoAccountsVisible().subscribeOnStart(this.mStartStopDisposables) { visible: Boolean ->
            this.noAccounts.setVisible(
                visible
            )
        }
        this.presenter.getRecyclerVisible().subscribeOnStart(this.mStartStopDisposables) { visible: Boolean ->
            this.recycler.setVisible(
                visible
            )
        }
        this.adapter.onStart(this.mStartStopDisposables)
    }
    
    override fun onPause(finishing: Boolean) {
        super.onPause(finishing)
        // The undo bar's listener is detached so that its callbacks no longer reach a paused
        // screen.
        getUndoAction()?.setListener(null)
    }
    
    override fun onSaveState(outState: Bundle) {
        super.onSaveState(outState)
        // The key written here is the one createAdapter reads back on the next onCreate.
        outState.putParcelable(KEY_RECYCLER_LAYOUT_STATE, recycler.layoutManager?.onSaveInstanceState())
    }
    
    override fun onStop(finishing: Boolean) {
        super.onStop(finishing)
        // Any pending undo account is dropped before unsubscribing, the same way onUndoHidden
        // drops it.
        this.presenter.forgetUndoAccount()
        this.presenter.unsubscribe()
    }

    override fun onClick(v: View) {
        super.onClick(v)
        if (v.getId() == R.id.account_list_add_account) {
            // The chosen template comes back later through onNewMessageObject.
            this.showScreenForResult(EMainScreenList.ACCOUNT_TEMPLATES_LIST)
        }
    }

    private fun onItemClick(data: AccountListPresenter.Item.AccountItem) {
        // Details open only when the presenter allows it. The "edit" mode and the account id
        // travel as args to the dialog that createDialog builds.
        if (this.presenter.canShowAccountDetails(data.account)) {
            val bundle = Bundle()
            bundle.putString("mode", "edit")
            bundle.putInt("account", data.id)
            this.showDialog(DIALOG_ACCOUNT_DETAILS, bundle)
        }
    }

    private fun onItemLongClick(item: AccountListPresenter.Item.AccountItem, view: View) {
        // The popup menu is anchored to the long-pressed row. Each option is shown only when its
        // presenter check passes, and debug info only when Utils.Build.isDebug is true.
        val popupMenu = PopupMenu(this.activity, view, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
        popupMenu.inflate(R.menu.account_operations)
        val menu = popupMenu.getMenu()
        val menuSetPrimary = menu.findItem(R.id.account_option_set_primary)
        menuSetPrimary.setVisible(this.presenter.canSetAsPrimary(item.account))
        val menuDelete = menu.findItem(R.id.account_option_delete)
        menuDelete.setVisible(this.presenter.canDeleteAccount(item.account))
        val menuDebugInfo = menu.findItem(R.id.account_option_debug_info)
        menuDebugInfo.setVisible(Utils.Build.isDebug(this.activity))
        popupMenu.onMenuItemClickWithCatch { menuItem: MenuItem ->
            when (menuItem.getItemId()) {
                R.id.account_option_set_primary -> this.presenter.setPrimary(item.account)
                R.id.account_option_delete -> this.presenter.deleteAccount(item.account)
                // The account identifier is passed in the args because createDialog only receives
                // the bundle, not the item.
                R.id.account_option_debug_info -> {
                    val infoBundle = Bundle()
                    infoBundle.putString(KEY_ACCOUNT_IDENTIFIER, item.account.identifier)
                    this.showDialog(DIALOG_ACCOUNT_DEBUG_INFO, infoBundle)
                }
            }
        }
        this.showPopupMenu(popupMenu)
    }

    override fun createDialog(dialogId: Int, args: Bundle?): Dialog? {
        when (dialogId) {
            // The same dialog id serves both edit and create, and the args bundle decides which
            // one it is.
            DIALOG_ACCOUNT_DETAILS -> return ScreenHolderDialog.builder(activity)
                .screen(EMainScreenList.ACCOUNT_DETAILS)
                .style(4)
                .bundle(args)
                .build()
            // With null args this case builds nothing and falls through to super.createDialog.
            DIALOG_ACCOUNT_DEBUG_INFO -> if (args != null) {
                // A missing key gives an empty identifier, which is still handed to
                // getAccountDebugInfo.
                val identifier = args.getString(KEY_ACCOUNT_IDENTIFIER, "")
                return AlertDialog.Builder(this.activity)
                    .setTitle("Account debug info")
                    .setMessage(this.presenter.getAccountDebugInfo(identifier))
                    .setPositiveButton(R.string.tOk, null)
                    .setCancelable(true)
                    .create()
            }
        }
        return super.createDialog(dialogId, args)
    }

    override fun createDialogForResult(whichScreen: IScreenEnum, args: Bundle): ScreenHolderDialog? {
        // Only the template list is hosted here; every other screen is left to the base class.
        if (whichScreen === EMainScreenList.ACCOUNT_TEMPLATES_LIST) {
            return ScreenHolderDialog.builder(this.activity)
                .screen(whichScreen)
                .style(4)
                .bundle(args)
                .build()
        }
        return super.createDialogForResult(whichScreen, args)
    }

    override fun onNewMessageObject(message: Any, sender: IScreenEnum) {
        if (sender === EMainScreenList.ACCOUNT_TEMPLATES_LIST) {
            // The message from the template list is cast to its Result type. The template name is
            // then passed with the "create" mode into the same details dialog used for editing.
            val result = message as AccountTemplateListScreen.Result
            val args = Bundle()
            args.putString("mode", "create")
            args.putString("template", result.accountTemplate.getName())
            this.showDialog(DIALOG_ACCOUNT_DETAILS, args)
        } else {
            super.onNewMessageObject(message, sender)
        }
    }

    override fun onUndoClicked() {
        // Tapping undo asks the presenter to restore the account it is holding for undo.
        this.presenter.revertUndoAccount()
    }

    override fun onUndoHidden() {
        // When the bar hides without undo, the held account is forgotten and can no longer be
        // reverted.
        this.presenter.forgetUndoAccount()
    }

    private fun onItemToggled(item: AccountListPresenter.Item.AccountItem, nowEnabled: Boolean) {
        // Enable and disable changes go straight to the presenter; nothing is held locally.
        this.presenter.setAccountEnabled(item.account, nowEnabled)
    }

    override fun getPresenterClass(): Class<out AccountListPresenter> {
        return AccountListPresenter::class.java
    }

    override fun getTitle(): String? {
        return this.activity.getString(R.string.tAccounts)
    }

    companion object {
        /**
         * Bundle keys are shared between the save and restore paths and between the menu and
         * createDialog, so each pair must stay in step.
         */
        private const val KEY_RECYCLER_LAYOUT_STATE = "KEY_RECYCLER_LAYOUT_STATE"
        private const val KEY_ACCOUNT_IDENTIFIER = "KEY_ACCOUNT_IDENTIFIER"
        private const val DELETE_UNDO_DURATION = 4000

        /**
         * The two dialog ids must differ for createDialog to tell the details dialog from the
         * debug info dialog.
         */
        private const val DIALOG_ACCOUNT_DETAILS = 13631490
        private const val DIALOG_ACCOUNT_DEBUG_INFO = 13631491
    }
}

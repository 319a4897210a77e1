/*
 * Shows the call history as a tabbed, searchable list and passes each user action on to a
 * CallLogMasterPresenter. The presenter raises DATA_SET_CHANGED events, and the handler pushes its
 * current list into dataSub. The list is then cloned and diffed against the previous one on a
 * computation thread, and the result is applied to the adapter on the main thread, followed by a
 * delayed decision on whether to scroll to the top. Tabs set the filter type and the search view
 * sets the query, and each change replaces presenter.filter with a copy. Long-press menus store
 * the pressed row in lastLongClickedItemPosition, and both the menu click listeners and the
 * permission results read it back later. Presenter events flow only between onStart and onStop,
 * while the diff stream lives from onCreate to onDestroy.
 */
package com.lanvino.voip.ui.main.calllog.master

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.view.ContextMenu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.ui.setVisible
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.branding.ColorTabLayout
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.uireusable.CustomSearchView
import com.lanvino.common.util.AndroidUtils
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.calllog.CallLogAbstractPresenter
import com.lanvino.voip.ui.main.calllog.CallLogFilter
import com.lanvino.voip.ui.main.calllog.callloglist.CallLogDiffCallback
import com.lanvino.voip.ui.main.calllog.callloglist.CallLogListAdapter
import com.lanvino.voip.ui.main.calllog.callloglist.ExtendedOnCreateContextMenuListener
import com.lanvino.voip.ui.main.calllog.callloglist.holders.group.ConfGroupViewHolder
import com.lanvino.voip.ui.main.calllog.callloglist.holders.group.PttGroupViewHolder
import com.lanvino.voip.ui.main.calllog.callloglist.holders.group.SipGroupViewHolder
import com.lanvino.voip.ui.main.calllog.callloglist.holders.subgroup.ContentRecordViewHolder
import com.lanvino.voip.ui.main.calllog.callloglist.models.CallLogItemBase
import com.lanvino.voip.ui.main.calllog.master.CallLogMasterPresenter.Events
import com.lanvino.voip.ui.main.misc.EMainScreenList
import com.lanvino.voip.ui.shared.pickers.ContactPickerScreen
import com.google.android.material.tabs.TabLayout
import io.reactivex.BackpressureStrategy
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import kotlin.Pair

/**
 * Implements the click and bind callbacks of every holder type, so the adapter can receive this
 * same object for all of them. Most callbacks simply pass the adapter position on to the
 * presenter.
 */
@Layout(value = R.layout.call_log_master_screen)
@Menu(value = R.menu.call_log_list_menu)
open class CallLogListScreen<Presenter : CallLogMasterPresenter> : AbstractScreen<Presenter>(),
    SipGroupViewHolder.ClickHandler,
    PttGroupViewHolder.ClickHandler,
    ConfGroupViewHolder.ClickHandler,
    TabLayout.OnTabSelectedListener,
    ContentRecordViewHolder.ClickHandler,
    CustomSearchView.EventHandler,
    SipGroupViewHolder.OnViewHolderBind,
    PttGroupViewHolder.OnViewHolderBind {

    /**
     * Tag used for the CrashInDebug reports and the Log warnings below.
     */
    private val TAG = "CallLogListScreen"

    @InjectView(value = R.id.call_log_master_screen_tabs)
    @ColorTabLayout
    private lateinit var tabs: TabLayout

    @InjectView(value = R.id.search_view)
    private lateinit var searchView: CustomSearchView

    @InjectView(value = R.id.call_log_master_screen_recycler_view)
    private lateinit var recycler: RecyclerView

    @InjectView(value = R.id.call_log_master_screen_empty_view)
    private lateinit var emptyView: TextView

    /**
     * Created in onCreate, so nothing may touch it before onCreate has run.
     */
    private lateinit var adapter: CallLogListAdapter
    private lateinit var layoutManager: LinearLayoutManager
    /**
     * Subscription to the diff pipeline built in onCreate. It is disposed before each new
     * subscription is made and again in onDestroy.
     */
    private var dataSubDisp: Disposable? = null

    /**
     * Row whose context menu was opened most recently, or -1 for none. Each menu builder sets it,
     * the menu click listeners and onRequestPermissionsResult read it, and it survives state save
     * and restore.
     */
    private var lastLongClickedItemPosition = -1
    /**
     * Row whose contact button was clicked most recently, or -1 for none.
     * onRequestPermissionsResult uses it to finish an action that had to wait for the contacts
     * permission.
     */
    private var lastClickedItemContactPosition = -1

    override fun getTitle(): String =
        getString(R.string.tCallLog)

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)

        // Disposing first means a repeated onCreate replaces the earlier subscription instead of
        // adding a second one that would also feed the adapter.
        dataSubDisp?.dispose()
        // BUFFER keeps every list emitted while the diff is busy, so no update is dropped. scan
        // folds each new list together with the previous pair, starting from an empty list and no
        // diff.
        dataSubDisp = dataSub.toFlowable(BackpressureStrategy.BUFFER)
            .observeOn(Schedulers.computation())
            .scan(Pair(emptyList<CallLogItemBase>(), null as? DiffUtil.DiffResult)) { oldData, newData ->
                val newDataClone = newData.map { it.clone() }
                // The diff runs from the previous snapshot to the new one. For example, on the
                // first real emission the old list is empty, so five new rows produce a result of
                // five insertions.
                Pair(newDataClone,
                    DiffUtil.calculateDiff(CallLogDiffCallback(oldData.first, newDataClone)))
            }
            .skip(1)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { data ->
                    handleDataSetChanged(data)
                },
                { e ->
                    CrashInDebug.with(TAG, "Error occured on source stream", e)
                }
            )

        layout.setTag(R.string.tCallLogMasterScreenTag)
        // The presenter learns the mode before the tab selection below, because onTabSelected
        // reads presenter.isInTabletMode.
        presenter.isInTabletMode = isInTabletMode()

        // The screen itself fills the six holder callback slots. The three menu builders are
        // property initializers, so they already exist once construction has finished, before
        // onCreate runs.
        adapter = CallLogListAdapter(settings, accounts,
            this,
            this,
            this,
            this,
            this,
            this,
            sipGroupMenuBuilder,
            confGroupContextMenuBuilder,
            pttGroupContextMenuBuilder)

        layoutManager = LinearLayoutManager(activity)
        recycler.adapter = adapter
        recycler.layoutManager = layoutManager
        // Reports each recycled holder's position to the presenter. onStart installs the listener
        // again because onStop removes it.
        recycler.setRecyclerListener { holder ->
            presenter.onItemRecycled(holder.adapterPosition)
        }

        // Clearing the tabs and listeners first lets onCreate run again without duplicating the
        // tabs or the callbacks.
        tabs.removeAllTabs()
        tabs.clearOnTabSelectedListeners()

        // Tabs are added unselected, so no selection callback fires during setup. The selection is
        // made by handleUpdateSelectedTab once the listener is attached.
        tabs.addTab(createTabFromFilter(tabs, CallLogFilter.FilterType.ALL), false)
        tabs.addTab(createTabFromFilter(tabs, CallLogFilter.FilterType.MISSED), false)
        // There are two or three tabs, depending on the presenter. With no conference tab, a
        // CONFERENCE filter matches no tab, and none is selected.
        if (presenter.isConferenceTabVisible) {
            tabs.addTab(createTabFromFilter(tabs, CallLogFilter.FilterType.CONFERENCE), false)
        }

        // The listener must be attached before handleUpdateSelectedTab, so that selecting the
        // matching tab runs onTabSelected and, on tablets, informs the details screen.
        tabs.addOnTabSelectedListener(this)
        branding.colorTabLayout(tabs)

        handleUpdateSelectedTab()

        // Any non-null query, including an empty one, reopens the search bar with that text.
        if (presenter.filter.query != null) {
            searchView.visibility = View.VISIBLE
            searchView.setSearchString(presenter.filter.query)
        }

        // onRestoreState uses layoutManager, so this call has to come after the layout manager is
        // created above.
        if (state != null) {
            onRestoreState(state)
        }
    }

    /**
     * Handles two independent parts of an incoming config bundle: a call reminder dialog, and an
     * externally requested filter with an optional query.
     */
    override fun onNewConfig(config: Bundle?) {
        super.onNewConfig(config)

        // The reminder dialog is shown only when both the name and the date are present.
        if (config != null && config.containsKey("KEY_CALL_REMINDER_NAME") &&
            config.containsKey("KEY_CALL_REMINDER_DATE")) {
            // The message is formatted here, so the dialog needs only this one string in its
            // bundle.
            showDialog(DIALOG_CALL_REMINDER, Bundle(1).apply {
                putString(
                    KEY_CALL_REMINDER_MESSAGE,
                    getString(
                        R.string.tCallReminderDisplayText,
                        config.getString("KEY_CALL_REMINDER_NAME"),
                        config.getString("KEY_CALL_REMINDER_DATE")
                    )
                )
            })
        }

        // The query is read now but used only if a filter type is present too.
        val query = config?.getString("CALL_HISTORY_TEXT_QUERY")

        // In case of null filter - do nothing, don't reset filter.
        val filter = config?.getString("CALL_HISTORY_FILTER_TYPE")?.let {
            // Only "missed" and "all" are recognised. Any other value is reported and treated as
            // ALL, so there is no way to ask for CONFERENCE through this path.
            when (it) {
                "missed" -> CallLogFilter.FilterType.MISSED
                "all" -> CallLogFilter.FilterType.ALL
                else -> {
                    CrashInDebug.with(TAG, "Unknown filter: $it")
                    CallLogFilter.FilterType.ALL
                }
            }
        }

        // A query without a filter type changes nothing.
        if (filter != null) {

            // When the request carries a query, the bar is shown with it. When it carries none, an
            // open bar is closed so that old text does not stay on screen while the filter's query
            // is null.
            if (query != null) {
                searchView.visibility = View.VISIBLE
                searchView.setSearchString(query)
            } else if (searchView.visibility == View.VISIBLE) {
                searchView.close()
            }
            // Replaces both the type and the query. The tab sync that follows then re-runs
            // onTabSelected for the matching tab.
            presenter.filter = CallLogFilter(filter, query)
            handleUpdateSelectedTab()
        }
    }

    /**
     * Receives the contact picker's result. Its bundle is the one that showContactPicker built,
     * which carries the list row.
     */
    override fun onNewMessageObject(message: Any, sender: IScreenEnum) {
        if (sender === EMainScreenList.CONTACT_PICKER) {
            val result = message as ContactPickerScreen.Result
            val bundle = result.createBundle
            // -1 stands for a missing row key.
            val position = bundle.getInt(KEY_ITEM_POSITION, -1)
            val contactNativeAddressBookId = result.androidContact.contactId
            // The result is dropped unless both the row and a non-empty contact id are present.
            if (position != -1 && contactNativeAddressBookId.isNotEmpty()) {
                presenter.onContactForUpdateSelected(contactNativeAddressBookId, position)
            }
        } else {
            super.onNewMessageObject(message, sender)
        }
    }

    override fun onStart(state: Bundle?) {
        super.onStart(state)
        // Paired with unsubscribe in onStop, so presenter events arrive only while the screen is
        // started.
        presenter.subscribe(this)
        searchView.setEventHandler(this)
        // Installed again here because onStop sets the listener to null.
        recycler.setRecyclerListener { holder ->
            presenter.onItemRecycled(holder.adapterPosition)
        }
    }

    override fun onRestoreState(stateBundle: Bundle) {
        super.onRestoreState(stateBundle)

        // Restores the scroll position that onSaveState stored under the same key.
        layoutManager.onRestoreInstanceState(
            stateBundle.getParcelable(KEY_LINEAR_LAYOUT_MANAGER_STATE)
        )
        // -1 when the key is absent, meaning there is no pending row.
        lastLongClickedItemPosition =
            stateBundle.getInt(KEY_LAST_LONG_CLICKED_ITEM_POS, -1)
        lastClickedItemContactPosition = stateBundle.getInt(KEY_LAST_CLICKED_ITEM_CONTACT_POS, -1)
    }

    override fun onPause(isFinishing: Boolean) {
        super.onPause(isFinishing)
        activity.closeContextMenu()
    }

    /**
     * Saves both pending rows and the list scroll state under the three keys that onRestoreState
     * reads.
     */
    override fun onSaveState(stateBundle: Bundle) {
        stateBundle.putInt(KEY_LAST_LONG_CLICKED_ITEM_POS, lastLongClickedItemPosition)
        stateBundle.putInt(KEY_LAST_CLICKED_ITEM_CONTACT_POS, lastClickedItemContactPosition)
        stateBundle.putParcelable(
            KEY_LINEAR_LAYOUT_MANAGER_STATE,
            layoutManager.onSaveInstanceState()
        )
        super.onSaveState(stateBundle)
    }

    override fun onStop(isFinishing: Boolean) {
        super.onStop(isFinishing)
        // After this call, presenter events and recycle notifications no longer reach the
        // presenter.
        presenter.unsubscribe()
        recycler.setRecyclerListener(null)
    }

    override fun onDestroy(isFinishing: Boolean) {
        super.onDestroy(isFinishing)
        // Setting the field to null lets a later onCreate start clean. The subject itself is kept
        // and can be subscribed to again.
        dataSubDisp?.dispose()
        dataSubDisp = null
    }

    override fun onTabReselected(tab: TabLayout.Tab) {
        // Ignore
    }

    override fun onTabUnselected(tab: TabLayout.Tab) {
        // Ignore
    }

    /**
     * The tab's tag holds the FilterType that createTabFromFilter stored. Any other tag is
     * reported and the selection is ignored.
     */
    override fun onTabSelected(tab: TabLayout.Tab) {
        val type = tab.tag as? CallLogFilter.FilterType
        if (type == null) {
            CrashInDebug.with(
                TAG, "Expected Tab.tag of type " + CallLogFilter.FilterType::class.java +
                        " but got " + tab.tag?.javaClass
            )
            return
        }

        // Scrolling is stopped, and the scroll state is saved under the old filter type's name
        // before the filter changes. For example, if ALL is scrolled to row 40 and the user
        // switches to MISSED, the state is stored under "ALL". The next list that arrives while
        // ALL is selected again restores row 40.
        recycler.stopScroll()
        save(presenter.filter.type.name, layoutManager.onSaveInstanceState())

        // copyWithType keeps the current query, so a search stays active across tab changes.
        presenter.filter = presenter.filter.copyWithType(type)

        // In tablet mode the details screen receives the new filter type as well.
        if (presenter.isInTabletMode) {
            Bundle().let { bundle ->
                bundle.putSerializable(
                    "FILTER_CALL_TYPE",
                    presenter.filter.type
                )
                sendMessage(bundle, EMainScreenList.CALL_LOG_DETAILS)
            }
        }
    }

    /**
     * A null search string becomes an empty query.
     */
    override fun searchFor(searchString: String?) {
        presenter.filter = presenter.filter.copyWithQuery(searchString ?: "")
    }

    override fun onClear() {
        presenter.filter = presenter.filter.copyWithQuery("")
    }

    override fun onOpened() {
        // Not used
    }

    override fun onClosed() {
        presenter.filter = presenter.filter.copyWithQuery("")
    }

    /**
     * Lets the presenter know when a group row has been bound to a view.
     */
    override fun onGroupBind(position: Int) {
        presenter.onGroupBinded(position)
    }

    override fun onPttGroupBinded(position: Int) {
        presenter.onPttGroupBinded(position)
    }

    override fun onGroupClicked(position: Int) {
        presenter.onItemClicked(position)
    }

    override fun onCallButtonClicked(position: Int) {
        presenter.onItemCallButtonClicked(position)
    }

    /**
     * The row is stored first, so that if a contacts permission has to be granted,
     * onRequestPermissionsResult can still act on this row.
     */
    override fun onContactButtonClicked(position: Int) {
        lastClickedItemContactPosition = position
        presenter.onItemContactButtonClicked(position)
    }

    /**
     * The presenter returns the record's database id and file name, or null. No confirmation
     * dialog is shown for null.
     */
    override fun onItemDeleteRecordButtonClicked(position: Int) {
        presenter.onItemDeleteCallRecordClicked(position)?.let { pair ->
            showDialog(DIALOG_DELETE_CALL_RECORD_FILE, Bundle(2).apply {
                // Both values go into the dialog bundle, so the confirm handler in createDialog
                // reads them from there instead of looking up the row again.
                putLong(KEY_ITEM_DB_ID, pair.first)
                putString(KEY_ITEM_RECORD_FILE_NAME, pair.second)
            })
        }
    }

    override fun onItemShareRecordButtonClicked(position: Int) {
        presenter.onItemShareCallRecordButtonClicked(position)
    }

    override fun onItemPlayRecordButtonClicked(position: Int) {
        presenter.onItemPlayCallRecordButtonClicked(position)
    }

    override fun onConfGroupClicked(position: Int) {
        presenter.onItemClicked(position)
    }

    override fun onConfCallButtonClicked(position: Int) {
        presenter.startConference(position)
    }

    override fun onPttGroupClicked(position: Int) {
        presenter.onItemClicked(position)
    }

    override fun onPttCallButtonClicked(position: Int) {
        presenter.onPttItemCallButtonClicked(position)
    }

    override fun onPttContactButtonClicked(position: Int) {
        presenter.onPttItemContactAvatarClicked(position)
    }

    /**
     * Builds each dialog from the id that was passed to showDialog. Unknown ids go to the base
     * class.
     */
    override fun createDialog(which: Int, data: Bundle?): Dialog =
        when (which) {
            DIALOG_DELETE_CALL_RECORD_FILE ->
                AlertDialog.Builder(activity)
                    .setMessage(R.string.tAreYouSureToDeleteCallRecording)
                    .setPositiveButton(R.string.tYes) { _, _ ->
                        val id = data?.getLong(KEY_ITEM_DB_ID) ?: -1L
                        val recordFileName = data?.getString(KEY_ITEM_RECORD_FILE_NAME) ?: ""
                        presenter.onDeleteCallRecordConfirmed(id, recordFileName)
                    }
                    .setNegativeButton(R.string.tNo, null)
                    .setCancelable(true)
                    .create()

            // Contact details are shown in a dialog. goTo uses this path in tablet mode.
            DIALOG_SIP_GROUP_CONTEXT_MENU_AVATAR_CLICK_HANDLER ->
                createScreenHolderDialog(
                    EMainScreenList.CONTACT_DISPLAY,
                    3,
                    data
                )

            // The phone number action picker opens as a bottom sheet that hosts its screen.
            DIALOG_PHONE_NUMBER_ACTION_PICKER -> ScreenHolderDialog.builder(activity)
                .screen(EMainScreenList.PHONE_ACTION_SELECT)
                .bottomSheet()
                .bundle(data)
                .build()

            // The text was formatted earlier, in onNewConfig.
            DIALOG_CALL_REMINDER ->
                AlertDialog.Builder(activity)
                    .setTitle(R.string.tCallReminder)
                    .setMessage(data?.getString(KEY_CALL_REMINDER_MESSAGE))
                    .setNeutralButton(R.string.tOk, null)
                    .setCancelable(true)
                    .create()

            DIALOG_XMPP_GROUP_CONTEXT_MENU_AVATAR_CLICK_HANDLER ->
                createScreenHolderDialog(EMainScreenList.XMPP_BUDDY_DISPLAY, 6, data)

            // The SIP buddy and friend details flows open the contact display screen through this
            // id.
            DIALOG_SIP_GROUP_CONTEXT_MENU_UPDATE_SIP_BUDDY ->
                createScreenHolderDialog(
                    EMainScreenList.CONTACT_DISPLAY,
                    6,
                    data
                )

            DIALOG_NATIVE_CONTACT_UPDATE_OR_EDIT ->
                createScreenHolderDialog(EMainScreenList.CONTACT_EDIT, 4, data)

            else -> super.createDialog(which, data)
        }

    /**
     * The contact picker is shown as a dialog without a title. Its result comes back through
     * onNewMessageObject.
     */
    override fun createDialogForResult(whichScreen: IScreenEnum, data: Bundle): ScreenHolderDialog =
        if (whichScreen === EMainScreenList.CONTACT_PICKER)
            ScreenHolderDialog.builder(activity)
                .screen(EMainScreenList.CONTACT_PICKER)
                .style(4)
                .showTitle(false)
                .bundle(data)
                .build()
        else
            super.createDialogForResult(whichScreen, data)

    /**
     * Common builder for dialogs that host another screen, with the given style and no title.
     */
    private fun createScreenHolderDialog(screen: EMainScreenList, style: Int, bundle: Bundle?): Dialog =
        ScreenHolderDialog.builder(activity)
            .screen(screen)
            .style(style)
            .showTitle(false)
            .bundle(bundle)
            .build()

    /**
     * Delete entries are removed, not disabled, whenever the presenter reports them as
     * unavailable.
     */
    override fun updateMenuItems(menu: android.view.Menu, updateKey: String?) {
        super.updateMenuItems(menu, updateKey)
        if (!presenter.isMenuDeleteAllEnabled) {
            menu.removeItem(R.id.call_log_list_delete_all)
        }
        if (!presenter.isMenuDeleteMissedEnabled) {
            menu.removeItem(R.id.call_log_list_delete_missed)
        }
        if (!presenter.isMenuDeleteConferenceEnabled) {
            menu.removeItem(R.id.call_log_list_delete_conference)
        }
    }

    /**
     * The three delete ids are handled here, and any other item is left to the base class.
     */
    override fun onMenuItemClick(menuItem: MenuItem): Boolean {
        val handled = when (menuItem.itemId) {
            R.id.call_log_list_delete_all -> {
                presenter.onMenuDeleteAll()
                true
            }
            R.id.call_log_list_delete_missed -> {
                presenter.onMenuDeleteMissed()
                true
            }
            R.id.call_log_list_delete_conference -> {
                presenter.onMenuDeleteConference()
                true
            }
            else -> false
        }
        return handled || super.onMenuItemClick(menuItem)
    }

    /**
     * Builds the long-press menu for regular call rows. Each optional entry appears only when the
     * presenter enables it for that row, every entry shares mOnContextMenuItemClickListener, and
     * Delete is added last with no condition.
     */
    private val sipGroupMenuBuilder =
        object : ExtendedOnCreateContextMenuListener {
            override fun onCreateContextMenu(
                menu: ContextMenu,
                position: Int
            ) {
                // The click listener receives only the MenuItem and not the row, so the row is
                // stored here before any item can be clicked.
                lastLongClickedItemPosition = position
                menu.setHeaderTitle(presenter.getContextMenuTitle(position))

                if (presenter.isMenuCallEnabled(position)) {
                    menu.add(0,
                        CONTEXT_MENU_CALL,
                        0,
                        R.string.callLog)
                        .setOnMenuItemClickListener(mOnContextMenuItemClickListener)
                }

                if (presenter.isMenuAddContactEnabled(position)) {
                    menu.add(0, CONTEXT_MENU_ADD_CONTACT, 0, R.string.addLogToContacts)
                        .setOnMenuItemClickListener(mOnContextMenuItemClickListener)
                }

                if (presenter.isMenuViewContactEnabled(position)) {
                    menu.add(
                        0,
                        CONTEXT_MENU_VIEW_CONTACT,
                        0,
                        R.string.viewLogContactDetails
                    )
                        .setOnMenuItemClickListener(mOnContextMenuItemClickListener)
                }

                if (presenter.isMenuAddToExistingContactEnabled(position)) {
                    menu.add(
                        0,
                        CONTEXT_MENU_UPDATE_CONTACT,
                        0,
                        R.string.updateExistingLogContactDetails
                    )
                        .setOnMenuItemClickListener(mOnContextMenuItemClickListener)
                }

                if (presenter.isMenuSendSmsEnabled(position)) {
                    menu.add(
                        0,
                        CONTEXT_MENU_SEND_SMS,
                        0,
                        R.string.tSendSms
                    )
                        .setOnMenuItemClickListener(mOnContextMenuItemClickListener)
                }

                if (presenter.isMenuSendImEnabled(position)) {
                    menu.add(
                        0,
                        CONTEXT_MENU_SEND_IM,
                        0,
                        R.string.tBuddySendIM
                    )
                        .setOnMenuItemClickListener(mOnContextMenuItemClickListener)
                }

                if (presenter.isMenuVideoCallEnabled(position)) {
                    menu.add(
                        0,
                        CONTEXT_MENU_VIDEO_CALL,
                        0,
                        R.string.videoCallLog
                    )
                        .setOnMenuItemClickListener(mOnContextMenuItemClickListener)
                }

                if (presenter.isMenuTransferCallEnabled(position)) {
                    // The label is the transfer text followed by a space and the presenter's
                    // target number for that row.
                    menu.add(
                        0,
                        CONTEXT_MENU_TRANSFER_CALL,
                        0,
                        activity.getString(R.string.callTransferLog) +
                                " " + presenter.getSipGroupTransferToNumber(position)
                    )
                        .setOnMenuItemClickListener(mOnContextMenuItemClickListener)
                }

                if (presenter.isMenuPrefixCallEnabled(position)) {
                    menu.add(
                        0,
                        CONTEXT_MENU_PREFIX_CALL,
                        0,
                        R.string.tPrefixCall
                    )
                        .setOnMenuItemClickListener(mOnContextMenuItemClickListener)
                }

                if (presenter.isMenuBlockOperationAllow(position)) {
                    menu.add(
                        0,
                        CONTEXT_MENU_BLOCK,
                        0,
                        R.string.tBlock
                    )
                        .setOnMenuItemClickListener(mOnContextMenuItemClickListener)
                }

                if (presenter.isMenuUnBlockOperationAllow(position)) {
                    menu.add(
                        0,
                        CONTEXT_MENU_UNBLOCK,
                        0,
                        R.string.tUnBlock
                    )
                        .setOnMenuItemClickListener(mOnContextMenuItemClickListener)
                }

                if (presenter.isMenuViewBuddyEnabled(position)) {
                    menu.add(
                        0,
                        CONTEXT_MENU_VIEW_XMPP_BUDDY,
                        0,
                        R.string.viewLogBuddyDetails
                    )
                        .setOnMenuItemClickListener(mOnContextMenuItemClickListener)
                }

                if (presenter.isMenuViewSipBuddyEnabled(position)) {
                    menu.add(
                        0,
                        CONTEXT_MENU_VIEW_SIP_BUDDY,
                        0,
                        R.string.viewLogBuddyDetails
                    )
                        .setOnMenuItemClickListener(mOnContextMenuItemClickListener)
                }

                if (presenter.isMenuViewFriendEnabled(position)) {
                    menu.add(
                        0,
                        CONTEXT_MENU_VIEW_FRIEND,
                        0,
                        R.string.viewLogFriendDetails
                    )
                        .setOnMenuItemClickListener(mOnContextMenuItemClickListener)
                }

                // Delete is the one entry that every regular row's menu has.
                menu.add(0, CONTEXT_MENU_DELETE, 0, R.string.tDelete)
                    .setOnMenuItemClickListener(mOnContextMenuItemClickListener)
            }
        }

    /**
     * Push-to-talk rows get a menu with only a Delete entry, which has its own listener.
     */
    private val pttGroupContextMenuBuilder =
        object : ExtendedOnCreateContextMenuListener {
            override fun onCreateContextMenu(
                menu: ContextMenu,
                position: Int
            ) {
                // Stores the row for pttContextMenuListener, which deletes that row.
                lastLongClickedItemPosition = position
                menu.setHeaderTitle(presenter.getPttContextMenuTitle(position))
                menu.add(0, PTT_CONTEXT_MENU_DELETE, 0, R.string.tDelete)
                    .setOnMenuItemClickListener(pttContextMenuListener)
            }
        }

    /**
     * Handles the push-to-talk menu. Any other item id returns false.
     */
    private val pttContextMenuListener = MenuItem.OnMenuItemClickListener { item ->
        when (item.itemId) {
            PTT_CONTEXT_MENU_DELETE -> {
                presenter.deletePttCall(lastLongClickedItemPosition)
                true
            }
            else -> false
        }
    }

    /**
     * Builds the conference row menu. Join and host-again are optional, and Delete is added with
     * no condition.
     */
    private val confGroupContextMenuBuilder =
        object : ExtendedOnCreateContextMenuListener {
            override fun onCreateContextMenu(
                menu: ContextMenu,
                position: Int
            ) {
                lastLongClickedItemPosition = position
                menu.setHeaderTitle(presenter.getConfContextMenuTitle(position))

                if (presenter.isMenuConferenceCallEnabled(position)) {
                    menu.add(
                        0,
                        CONTEXT_MENU_CONFERENCE_CALL,
                        0,
                        R.string.tCallLog_JoinConference
                    )
                        .setOnMenuItemClickListener(confContextMenuListener)
                }

                if (presenter.isMenuHostedConferenceCallEnabled(position)) {
                    menu.add(
                        0,
                        CONTEXT_MENU_HOSTED_CONFERENCE_CALL,
                        0,
                        R.string.tCollab_CreateNewConferenceAgain
                    )
                        .setOnMenuItemClickListener(confContextMenuListener)
                }

                menu.add(0, CONTEXT_MENU_DELETE, 0, R.string.tDelete)
                    .setOnMenuItemClickListener(confContextMenuListener)
            }
        }

    private val confContextMenuListener = MenuItem.OnMenuItemClickListener { item ->
        when (item.itemId) {
            // Both conference entries end in the same presenter call on the stored row.
            CONTEXT_MENU_CONFERENCE_CALL,
            CONTEXT_MENU_HOSTED_CONFERENCE_CALL -> {
                presenter.startConference(lastLongClickedItemPosition)
                true
            }
            CONTEXT_MENU_DELETE -> {
                presenter.onMenuDeleteConf(lastLongClickedItemPosition)
                true
            }
            else -> false
        }
    }

    /**
     * Shared by every item of the regular row menu. It is declared after the builders, which read
     * it only when a menu is created, after construction.
     */
    private val mOnContextMenuItemClickListener = MenuItem.OnMenuItemClickListener { item ->
        when (item.itemId) {
            CONTEXT_MENU_DELETE -> {
                presenter.onMenuDelete(lastLongClickedItemPosition)
                true
            }

            CONTEXT_MENU_CALL -> {
                presenter.onMenuCall(lastLongClickedItemPosition)
                true
            }

            CONTEXT_MENU_ADD_CONTACT -> {
                // When the permission is missing, the request carries this code, and
                // onRequestPermissionsResult finishes the action. The item counts as handled
                // either way.
                if (checkOrRequestContactsPermission(PERMISSION_CONTEXT_MENU_ADD_CONTACT)) {
                    presenter.onMenuAddContact(lastLongClickedItemPosition)
                }
                true
            }

            // Updating an existing contact opens the contact picker, whose result is handled in
            // onNewMessageObject.
            CONTEXT_MENU_UPDATE_CONTACT -> {
                if (checkOrRequestContactsPermission(PERMISSION_CONTEXT_MENU_UPDATE_CONTACT)) {
                    showContactPicker(lastLongClickedItemPosition)
                }
                true
            }

            CONTEXT_MENU_VIEW_CONTACT -> {
                if (checkOrRequestContactsPermission(PERMISSION_CONTEXT_MENU_VIEW_CONTACT)) {
                    presenter.onMenuViewContact(lastLongClickedItemPosition)
                }
                true
            }

            CONTEXT_MENU_SEND_SMS -> {
                presenter.onMenuSendSms(lastLongClickedItemPosition)
                true
            }

            CONTEXT_MENU_SEND_IM -> {
                presenter.onMenuSendIm(lastLongClickedItemPosition)
                true
            }

            CONTEXT_MENU_VIDEO_CALL -> {
                presenter.onMenuVideoCall(lastLongClickedItemPosition)
                true
            }

            CONTEXT_MENU_TRANSFER_CALL -> {
                presenter.onMenuTransferCall(lastLongClickedItemPosition)
                true
            }

            CONTEXT_MENU_PREFIX_CALL -> {
                presenter.onMenuPrefixCall(lastLongClickedItemPosition)
                true
            }

            CONTEXT_MENU_BLOCK -> {
                presenter.onMenuBlockAction(lastLongClickedItemPosition)
                true
            }

            CONTEXT_MENU_UNBLOCK -> {
                presenter.onMenuUnblockAction(lastLongClickedItemPosition)
                true
            }

            CONTEXT_MENU_VIEW_XMPP_BUDDY -> {
                presenter.onMenuViewXmppBuddy(lastLongClickedItemPosition)
                true
            }

            CONTEXT_MENU_VIEW_SIP_BUDDY -> {
                presenter.onMenuViewSipBuddy(lastLongClickedItemPosition)
                true
            }

            CONTEXT_MENU_VIEW_FRIEND -> {
                presenter.onMenuViewFriend(lastLongClickedItemPosition)
                true
            }

            else -> false
        }
    }

    /**
     * Applies one diffed list to the adapter. The current first item is captured now, before the
     * posted update replaces the items.
     */
    private fun handleDataSetChanged(data: Pair<List<CallLogItemBase>, DiffUtil.DiffResult?>) {
        val oldFirst = adapter.getFirstItem()
        val newFirst = data.first.firstOrNull()

        // setItems runs before dispatchUpdatesTo inside the same posted block, so the adapter
        // already holds the new list when the change notifications arrive.
        recycler?.post {
            adapter.setItems(data.first)
            data.second?.dispatchUpdatesTo(adapter)
        }

        // After 100 ms the scroll decision is made. With no focus (-1), the list scrolls to the
        // top when it goes from empty to non-empty, or when the first row changes. With focus 0,
        // it scrolls only when the first row changes. Any other focus leaves the scroll untouched.
        // For example, a new call arriving on top of A makes B the first row, and the list scrolls
        // to 0.
        recycler?.postDelayed({
            when {
                // Checking the state skips the scroll when the screen was destroyed before the
                // delayed block ran.
                state != AbstractScreen.EScreenState.DESTROYED && presenter.focusPosition == -1 -> {
                    if (oldFirst == null) {
                        if (newFirst != null) {
                            recycler?.scrollToPosition(0)
                        }
                    } else if ((newFirst != null) && !oldFirst.equalsByImmutableDataSet(newFirst)) {
                        recycler?.scrollToPosition(0)
                    }
                }

                state != AbstractScreen.EScreenState.DESTROYED && presenter.focusPosition == 0 -> {
                    if (oldFirst != null && (newFirst != null) && !oldFirst.equalsByImmutableDataSet(newFirst)) {
                        recycler?.scrollToPosition(0)
                    }
                }

                else -> {
                }
            }
        }, 100)

        (restore(presenter.filter.type.name) as Parcelable?)?.let { state ->
            save(presenter.filter.type.name, null)
            // The saved entry is cleared before it is applied, so a tab's stored scroll is used
            // only for the first list that arrives after returning to that tab.
            layoutManager.onRestoreInstanceState(state)
        }

        // Both views are driven by the same list, so exactly one of them is visible.
        emptyView.setVisible(data.first.isEmpty())
        recycler.setVisible(data.first.isNotEmpty())

        // The delete menu items depend on the list, so the menu is refreshed after each update.
        invalidateMenu()
    }

    /**
     * Opens the recording with any audio viewer, granting read access to the URI. If no app can
     * handle the chooser, it only logs.
     */
    private fun handleShowPlayRecordActivity(recordFileUri: Uri) {
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(recordFileUri, "audio/*")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        val chooser = Intent.createChooser(intent, getString(R.string.tIntentChooserTitle))
        if (!AndroidUtils.canHandleIntent(chooser, activity)) {
            Log.w(TAG, "Can't handle intent " + chooser)
            return
        }
        activity.startActivity(chooser)
    }

    /**
     * Shares the recording with a subject and a message through a chooser. It only logs and
     * returns when nothing can handle the share intent.
     */
    private fun handleShowShareRecordActivity(recordFileUri: Uri, message: String) {
        val shareIntent = Intent().apply {
            action = Intent.ACTION_SEND
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            type = "audio/*"
            putExtra(Intent.EXTRA_STREAM, recordFileUri)
            putExtra(Intent.EXTRA_SUBJECT, getString(R.string.tCallRecordingShareSubject))
            putExtra(Intent.EXTRA_TEXT, message)
        }
        val chooser =
            Intent.createChooser(shareIntent, getString(R.string.tCallRecordingShareChooserTitle))
        if (!AndroidUtils.canHandleIntent(shareIntent, activity)) {
            Log.w(TAG, "Can't handle intent " + shareIntent)
            return
        }
        activity.startActivity(chooser)
    }

    /**
     * Selects the tab whose tag equals the filter type. If no tab matches, the selection is left
     * as it was.
     */
    private fun handleUpdateSelectedTab() {
        for (i in 0 until tabs.tabCount) {
            tabs.getTabAt(i)?.let { tab ->
                if (tab.tag == presenter.filter.type) {
                    tab.select()
                }
            }
        }
    }

    /**
     * Closing clears the search, which makes onClosed reset the query to empty, and then the bar
     * is hidden.
     */
    private fun handleCloseSearchBar() {
        searchView.close()
        searchView.visibility = View.GONE
    }

    private fun handleShowPhoneNumberActionPicker(params: Bundle) =
        showDialog(DIALOG_PHONE_NUMBER_ACTION_PICKER, params)

    /**
     * When the permission is missing, the request uses PERMISSION_UPDATE_OR_EDIT_CONTACT_FROM_LOG,
     * and the edit screen is not opened at that point.
     */
    private fun handleShowContactEditScreen(params: Bundle) {
        if (checkOrRequestContactsPermission(PERMISSION_UPDATE_OR_EDIT_CONTACT_FROM_LOG))
            goTo(EMainScreenList.CONTACT_EDIT, DIALOG_NATIVE_CONTACT_UPDATE_OR_EDIT, params)
    }

    private fun handleShowContactDetailsScreen(params: Bundle) =
        goTo(EMainScreenList.CONTACT_DISPLAY, DIALOG_SIP_GROUP_CONTEXT_MENU_AVATAR_CLICK_HANDLER, params)

    private fun handleShowXmppBuddyDetailsScreen(params: Bundle) =
        goTo(
            EMainScreenList.XMPP_BUDDY_DISPLAY,
            DIALOG_XMPP_GROUP_CONTEXT_MENU_AVATAR_CLICK_HANDLER,
            params
        )

    private fun handleShowSipBuddyDetailsScreen(params: Bundle) =
        goTo(
            EMainScreenList.CONTACT_DISPLAY,
            DIALOG_SIP_GROUP_CONTEXT_MENU_UPDATE_SIP_BUDDY,
            params
        )

    private fun handleShowFriendDetailsScreen(params: Bundle) =
        goTo(
            EMainScreenList.CONTACT_DISPLAY,
            DIALOG_SIP_GROUP_CONTEXT_MENU_UPDATE_SIP_BUDDY,
            params
        )

    /**
     * Unlike goTo, these two calls navigate in every mode, tablets included.
     */
    private fun handleShowConversationScreen(params: Bundle) =
        coordinator.flow(params).goTo(EMainScreenList.CONVERSATION)

    private fun handleShowCallLogDetailsScreen(params: Bundle) =
        coordinator.flow(params).goTo(EMainScreenList.CALL_LOG_DETAILS)

    /**
     * Dispatches presenter events. DATA_SET_CHANGED feeds the diff pipeline, and every other case
     * checks that event.data has the expected type before acting, reporting a mismatch through
     * CrashInDebug.
     */
    override fun onPresenterEvent(event: PresenterEvent) {
        when (event.type) {
            // presenter.list enters the scan in onCreate here. If onDestroy has disposed that
            // subscription, the list reaches nobody.
            CallLogAbstractPresenter.Events.DATA_SET_CHANGED -> dataSub.onNext(presenter.list)
            Events.CLOSE_SEARCH_BAR -> handleCloseSearchBar()
            Events.UPDATE_SELECTED_TAB -> handleUpdateSelectedTab()

            Events.SHOW_TOAST -> {
                val toast = event.data
                if (toast is String)
                    toastShort(toast)
                else
                    CrashInDebug.with(
                        TAG,
                        "Expected data of type " + String::class.java + " but got " + toast?.javaClass
                    )
            }

            Events.SHOW_PLAY_RECORD_VIEW -> {
                val dataUri = event.data
                if (dataUri is Uri)
                    handleShowPlayRecordActivity(dataUri)
                else
                    CrashInDebug.with(
                        TAG,
                        "Expected data of type " + Uri::class.java + " but got " + dataUri?.javaClass
                    )
            }

            Events.SHOW_SHARE_RECORD_VIEW -> {
                val shareData = event.data
                // Only the Pair type is checked. Its parts are cast to Uri and String without a
                // check.
                if (shareData is Pair<*, *>)
                    handleShowShareRecordActivity(shareData.first as Uri, shareData.second as String)
                else
                    CrashInDebug.with(
                        TAG,
                        "Expected data of type " + Pair::class.java + " but got " + shareData?.javaClass
                    )
            }

            Events.SHOW_MESSAGE_LONG -> {
                val message = event.data
                if (message is String)
                    toastLong(message)
                else
                    CrashInDebug.with(
                        TAG,
                        "Expected data of type " + String::class.java + " but got " + message?.javaClass
                    )
            }

            Events.SHOW_PHONE_NUMBER_ACTION_PICKER -> {
                val params = event.data
                if (params is Bundle)
                    handleShowPhoneNumberActionPicker(params)
                else
                    CrashInDebug.with(
                        TAG,
                        "Expected data of type " + Bundle::class.java
                                + " but got " + params?.javaClass
                    )
            }

            Events.SHOW_CONTACT_EDIT -> {
                val params = event.data
                if (params is Bundle)
                    handleShowContactEditScreen(params)
                else
                    CrashInDebug.with(
                        TAG,
                        "Expected data of type " + Bundle::class.java +
                                " but got " + params?.javaClass
                    )
            }

            Events.SHOW_CONTACT_DETAILS -> {
                val params = event.data
                if (params is Bundle)
                    handleShowContactDetailsScreen(params)
                else
                    CrashInDebug.with(
                        TAG,
                        "Expected data of type " + Bundle::class.java +
                                " but got " + params?.javaClass
                    )
            }

            Events.SHOW_XMPP_BUDDY_DETAILS -> {
                val params = event.data
                if (params is Bundle)
                    handleShowXmppBuddyDetailsScreen(params)
                else
                    CrashInDebug.with(
                        TAG,
                        "Expected data of type " + Bundle::class.java +
                                " but got " + params?.javaClass
                    )
            }

            Events.SHOW_SIP_BUDDY_DETAILS -> {
                val params = event.data
                if (params is Bundle)
                    handleShowSipBuddyDetailsScreen(params)
                else
                    CrashInDebug.with(
                        TAG,
                        "Expected data of type " + Bundle::class.java +
                                " but got " + params?.javaClass
                    )
            }

            Events.SHOW_FRIEND_DETAILS -> {
                val params = event.data
                if (params is Bundle)
                    handleShowSipBuddyDetailsScreen(params)
                else
                    CrashInDebug.with(
                        TAG,
                        "Expected data of type " + Bundle::class.java +
                                " but got " + params?.javaClass
                    )
            }

            Events.SHOW_CONVERSATION -> {
                val params = event.data
                if (params is Bundle)
                    handleShowConversationScreen(params)
                else
                    CrashInDebug.with(
                        TAG,
                        "Expected data of type " + Bundle::class.java +
                                " but got " + params?.javaClass
                    )
            }

            Events.SHOW_CALL_LOG_DETAILS -> {
                val params = event.data
                if (params is Bundle)
                    handleShowCallLogDetailsScreen(params)
                else
                    CrashInDebug.with(
                        TAG,
                        "Expected data of type " + Bundle::class.java +
                                " but got " + params?.javaClass
                    )
            }
        }
    }

    /**
     * The class returned is CallLogMasterPresenter whatever type argument a subclass uses, so the
     * cast is unchecked.
     */
    @Suppress("UNCHECKED_CAST")
    override fun getPresenterClass(): Class<out Presenter> =
        CallLogMasterPresenter::class.java as Class<out Presenter>

    /**
     * These getters read BriaGraph on every access and keep no copy.
     */
    private val branding: Branding
        get() = BriaGraph.branding

    private val settings: Settings
        get() = BriaGraph.settings

    private val accounts: IAccounts
        get() = BriaGraph.accounts

    /**
     * The tag carries the FilterType, which both onTabSelected and handleUpdateSelectedTab rely
     * on.
     */
    private fun createTabFromFilter(tabs: TabLayout, type: CallLogFilter.FilterType): TabLayout.Tab =
        tabs.newTab().setText(type.nameResId).setTag(type)

    /**
     * Finishes a contacts action that had been waiting for permission.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Nothing happens unless a long press or a contact button click has stored a row.
        val isRequestedFromLongClick = lastLongClickedItemPosition != -1
        val isRequestedFromSipHolderAvatarClickHandler = lastClickedItemContactPosition != -1
        val isRequestedFromCallLogSipHolderAvatarClickHandler = isRequestedFromLongClick ||
                isRequestedFromSipHolderAvatarClickHandler

        if (!isRequestedFromCallLogSipHolderAvatarClickHandler) {
            return
        }

        // Only the first grant result is checked. An empty result array counts as not granted.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            when (requestCode) {
                PERMISSION_CONTEXT_MENU_ADD_CONTACT -> presenter.onMenuAddContact(
                    lastLongClickedItemPosition
                )

                PERMISSION_UPDATE_OR_EDIT_CONTACT_FROM_LOG -> presenter.onMenuAddContact(
                    lastClickedItemContactPosition
                )

                PERMISSION_CONTEXT_MENU_UPDATE_CONTACT -> showContactPicker(
                    lastLongClickedItemPosition
                )

                PERMISSION_CONTEXT_MENU_VIEW_CONTACT -> presenter.onMenuViewContact(
                    lastLongClickedItemPosition
                )
            }
        }
    }

    /**
     * The row travels inside the picker's bundle and comes back in onNewMessageObject through
     * result.createBundle.
     */
    private fun showContactPicker(listItemPosition: Int) {
        val params = Bundle(2).apply {
            putInt(KEY_ITEM_POSITION, listItemPosition)
        }
        showScreenForResult(EMainScreenList.CONTACT_PICKER, params)
    }

    // On tablets the screen is shown in a dialog instead of being navigated to
    private fun goTo(screen: EMainScreenList, which: Int, params: Bundle?) {
        // which must be a dialog id that createDialog handles. screen is used only when the device
        // is not a tablet.
        if (isInTabletMode()) {
            showDialog(which, params)
        } else {
            coordinator.flow(params).goTo(screen)
        }
    }

    /**
     * Returns true only when both contacts permissions are granted. If either one is marked
     * never-ask, it shows a toast and returns false without a request. Otherwise it requests both
     * with the given code and returns false, and the caller's action continues in
     * onRequestPermissionsResult.
     */
    private fun checkOrRequestContactsPermission(permission: Int): Boolean {
        if (checkPermission(Manifest.permission.WRITE_CONTACTS) &&
            checkPermission(Manifest.permission.READ_CONTACTS)
        ) {
            return true
        } else {
            if (isPermissionNeverAskChecked(Manifest.permission.WRITE_CONTACTS)) {
                toastLong(getString(R.string.tContactsNoPermission))
                return false
            } else if (isPermissionNeverAskChecked(Manifest.permission.READ_CONTACTS)) {
                toastLong(getString(R.string.tContactsNoPermission))
                return false
            }

            requestMultiplePermissions(
                setOf(
                    Manifest.permission.WRITE_CONTACTS,
                    Manifest.permission.READ_CONTACTS
                ), permission, getString(R.string.tPermissionContacts)
            )
            return false
        }
    }

    /**
     * Lists emitted while nothing is subscribed are lost. The subject is initialised during
     * construction, before onCreate subscribes to it.
     */
    private val dataSub = PublishSubject.create<List<CallLogItemBase>>()

    companion object {
        // Bundle keys for saved state and dialog arguments.
        private const val KEY_LAST_LONG_CLICKED_ITEM_POS = "KEY_LAST_LONG_CLICKED_ITEM_POS"
        private const val KEY_LAST_CLICKED_ITEM_CONTACT_POS = "KEY_LAST_CLICKED_ITEM_CONTACT_POS"
        private const val KEY_ITEM_POSITION = "KEY_ITEM_POSITION"
        private const val KEY_ITEM_DB_ID = "KEY_ITEM_DB_ID"
        private const val KEY_LINEAR_LAYOUT_MANAGER_STATE = "KEY_LINEAR_LAYOUT_MANAGER_STATE"
        private const val KEY_CALL_REMINDER_MESSAGE = "KEY_CALL_REMINDER_MESSAGE"

        // Item ids for the regular row menu, matched in mOnContextMenuItemClickListener.
        private const val CONTEXT_MENU_DELETE = 1
        private const val CONTEXT_MENU_CALL = 2
        private const val CONTEXT_MENU_ADD_CONTACT = 3
        private const val CONTEXT_MENU_VIEW_CONTACT = 4
        private const val CONTEXT_MENU_UPDATE_CONTACT = 5
        private const val CONTEXT_MENU_SEND_SMS = 6
        private const val CONTEXT_MENU_SEND_IM = 7
        private const val CONTEXT_MENU_VIDEO_CALL = 8
        private const val CONTEXT_MENU_TRANSFER_CALL = 9
        private const val CONTEXT_MENU_PREFIX_CALL = 10
        private const val CONTEXT_MENU_CONFERENCE_CALL = 11
        private const val CONTEXT_MENU_HOSTED_CONFERENCE_CALL = 12
        private const val CONTEXT_MENU_BLOCK = 13
        private const val CONTEXT_MENU_UNBLOCK = 14
        private const val CONTEXT_MENU_VIEW_XMPP_BUDDY = 16
        private const val CONTEXT_MENU_VIEW_SIP_BUDDY = 17
        private const val CONTEXT_MENU_VIEW_FRIEND = 18

        private const val PTT_CONTEXT_MENU_DELETE = 18

        private const val KEY_ITEM_RECORD_FILE_NAME = "KEY_ITEM_POSITION"

        // Request codes that come back as requestCode in onRequestPermissionsResult.
        private const val PERMISSION_CONTEXT_MENU_ADD_CONTACT = 114
        private const val PERMISSION_CONTEXT_MENU_UPDATE_CONTACT = 115
        private const val PERMISSION_CONTEXT_MENU_VIEW_CONTACT = 116
        private const val PERMISSION_UPDATE_OR_EDIT_CONTACT_FROM_LOG = 111

        // Dialog ids passed to showDialog and goTo and matched in createDialog.
        private const val DIALOG_CALL_REMINDER = 3300
        private const val DIALOG_SIP_GROUP_CONTEXT_MENU_AVATAR_CLICK_HANDLER = 3305
        private const val DIALOG_XMPP_GROUP_CONTEXT_MENU_AVATAR_CLICK_HANDLER = 3306
        private const val DIALOG_NATIVE_CONTACT_UPDATE_OR_EDIT = 3307
        private const val DIALOG_PHONE_NUMBER_ACTION_PICKER = 3308
        private const val DIALOG_SIP_GROUP_CONTEXT_MENU_UPDATE_SIP_BUDDY = 3309
        private const val DIALOG_DELETE_CALL_RECORD_FILE = 3302
    }
}

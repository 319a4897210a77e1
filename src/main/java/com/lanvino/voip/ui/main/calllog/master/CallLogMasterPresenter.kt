/*
 * Keeps the call log list's state. It listens to the SIP and push-to-talk call log streams
 * together, drops SIP rows flagged deleted, groups neighbouring calls of one party, conference or
 * PTT peer, and sorts the groups newest first. rebuildList applies the tab type and search text,
 * puts the calls of expanded groups beneath their group, stores the rows in groups.items and fires
 * DATA_SET_CHANGED. Row and menu actions take a position in those rows and resolve it with typed
 * lookups that give null on a mismatch. Results go to the screen as presenter events;
 * onUnsubscribe stops loading and every contact matching.
 */
package com.lanvino.voip.ui.main.calllog.master

import android.net.Uri
import android.os.Bundle
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.calllog.db.calllogtable.CallType
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttCallLogEntity
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttCallType
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.Log
import com.lanvino.common.util.RecordingUtils
import com.lanvino.common.util.Result
import com.lanvino.voip.ui.main.calllog.CallLogAbstractPresenter
import com.lanvino.voip.ui.main.calllog.CallLogFilter
import com.lanvino.voip.ui.main.calllog.callloglist.models.CallLogItemBase
import com.lanvino.voip.ui.main.calllog.callloglist.models.group.ConfGroupItem
import com.lanvino.voip.ui.main.calllog.callloglist.models.group.GroupItem
import com.lanvino.voip.ui.main.calllog.callloglist.models.group.PttGroupItem
import com.lanvino.voip.ui.main.calllog.callloglist.models.group.SipGroupItem
import com.lanvino.voip.ui.main.calllog.callloglist.models.subgroup.GenericSubItem
import com.lanvino.voip.ui.main.calllog.callloglist.models.subgroup.RecordSubItem
import com.lanvino.voip.ui.main.calllog.util.getCallDate
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers

/**
 * The call log list: groups the SIP, conference and push-to-talk call logs of the owner, filters
 * them by the tab and the search text, and runs the actions of the rows and their menus.
 */
open class CallLogMasterPresenter : CallLogAbstractPresenter() {

    /**
     * SHOW_TOAST carries a message, SHOW_PLAY_RECORD_VIEW a Uri, and SHOW_SHARE_RECORD_VIEW a Uri
     * paired with text. SHOW_CALL_LOG_DETAILS carries a bundle holding KEY_GROUP_ID.
     */
    enum class Events : IPresenterEventTypeEnum {
        CLOSE_SEARCH_BAR,
        UPDATE_SELECTED_TAB,
        SHOW_TOAST,
        SHOW_PLAY_RECORD_VIEW,
        SHOW_SHARE_RECORD_VIEW,
        SHOW_MESSAGE_LONG,
        SHOW_PHONE_NUMBER_ACTION_PICKER,
        SHOW_CONTACT_EDIT,
        SHOW_CONTACT_DETAILS,
        SHOW_XMPP_BUDDY_DETAILS,
        SHOW_SIP_BUDDY_DETAILS,
        SHOW_FRIEND_DETAILS,
        SHOW_CONVERSATION,
        SHOW_CALL_LOG_DETAILS
    }

    /** The rows of the list as shown: groups, each expanded group followed by its calls. */
    class Groups {
        var items: List<CallLogItemBase> = emptyList()

        /**
         * Gives null for a position out of range or a row that is no SipGroupItem, which turns
         * every SIP menu action into a no-op there.
         */
        fun getGroupItemAt(position: Int): SipGroupItem? = items.getOrNull(position) as? SipGroupItem
    }

    protected val groups = Groups()

    /**
     * In tablet mode a click selects the group and opens its details instead of expanding it.
     */
    var isInTabletMode = false

    /** -1: no row has the focus; otherwise the position of the row last expanded. */
    var focusPosition = -1
        private set

    var filter = CallLogFilter(CallLogFilter.FilterType.ALL)
        set(value) {
            // Setting an equal filter changes nothing; any other filter rebuilds the rows at once.
            if (field == value) return
            field = value
            rebuildList()
        }

    /**
     * The rows as last laid out by rebuildList; every position passed to the row and menu methods
     * indexes this list.
     */
    val list: List<CallLogItemBase> get() = groups.items

    val isConferenceTabVisible: Boolean
        get() = settings.getBool(ESetting.FeatureCollaboration) && settings.getBool(ESetting.CollaborationEnabled)

    /**
     * These menu flags read the loaded rows, not the visible ones, so a tab or search that hides
     * every row still leaves delete enabled.
     */
    val isMenuDeleteAllEnabled: Boolean get() = entities.isNotEmpty() || pttEntities.isNotEmpty()

    val isMenuDeleteMissedEnabled: Boolean
        get() = entities.any { it.callType == CallType.MISSED } || pttEntities.any { it.callType == PttCallType.MISSED }

    val isMenuDeleteConferenceEnabled: Boolean
        get() = isConferenceTabVisible && entities.any { it.isConference() }

    private val settings: Settings get() = BriaGraph.settings
    private val accounts: IAccounts get() = BriaGraph.accounts

    /**
     * SIP rows not flagged deleted, in the order the repository emits them; buildGroups groups
     * neighbours in exactly this order.
     */
    private var entities: List<CallLogEntity> = emptyList()
    private var pttEntities: List<PttCallLogEntity> = emptyList()
    /** Every group built from the call logs, newest first, before filtering. */
    private var allGroups: List<GroupItem> = emptyList()
    /**
     * The combined loading subscription, live between onSubscribe and onUnsubscribe.
     */
    private var dataDisposable: Disposable? = null
    /** The contact matching running for a group, by the group's unique identifier. */
    private val matchings = HashMap<String, Disposable>()

    override fun onSubscribe() {
        super.onSubscribe()
        // Disposing any earlier subscription first keeps a second subscribe from leaving two
        // streams writing the same lists.
        dataDisposable?.dispose()
        // combineLatest emits once both repositories have emitted, then again whenever either
        // does, pairing the newest list of each.
        dataDisposable = Flowable.combineLatest(
            BriaGraph.callLogRepo.getAll(),
            BriaGraph.pttCallLog.getAll(),
            BiFunction<List<CallLogEntity>, List<PttCallLogEntity>, Pair<List<CallLogEntity>, List<PttCallLogEntity>>> { a, b -> Pair(a, b) }
        )
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ (calls, pttCalls) ->
                entities = calls.filter { !it.deleted }
                pttEntities = pttCalls
                // Groups are built before the rows because rebuildList reads allGroups.
                allGroups = buildGroups()
                rebuildList()
            }, { Log.e(TAG, "Loading the call log failed", it) })
    }

    override fun onUnsubscribe() {
        super.onUnsubscribe()
        dataDisposable?.dispose()
        dataDisposable = null
        // Every running matching is disposed and the map cleared, so the next bind after a new
        // subscribe starts matching anew.
        matchings.values.forEach { it.dispose() }
        matchings.clear()
    }

    // region list

    /** Groups following calls of one party (SIP), one conference, or one PTT peer or channel. */
    private fun buildGroups(): List<GroupItem> {
        // Earlier groups by identifier, so an unchanged group keeps its object below.
        val old = allGroups.associateBy { it.uniqueIdentifier }
        val result = ArrayList<GroupItem>()

        var lastSip: SipGroupItem? = null
        var lastConf: ConfGroupItem? = null
        var lastSipEntity: CallLogEntity? = null
        // A call joins the open group only when the call just before it belongs to that group. One
        // party's calls split into several groups when other calls come between them.
        for (entity in entities) {
            val previous = lastSipEntity
            if (entity.isConference()) {
                val conf = lastConf
                // Example: conference calls A, A, then a call to B, then A again give two groups
                // for A, since the call to B closed the conference group.
                if (conf != null && previous != null && previous.isConference() && previous.number == entity.number) {
                    addCall(conf, entity)
                } else {
                    lastConf = ConfGroupItem(entity).also { addCall(it, entity); result.add(it) }
                }
                // A conference call ends the open SIP group, so the next SIP call starts a new
                // one.
                lastSip = null
            } else {
                val sip = lastSip
                // The number alone is not enough: the account and remote domain must match too, so
                // one number called from two accounts gives two groups.
                if (sip != null && previous != null && !previous.isConference() && previous.number == entity.number &&
                    previous.accountId == entity.accountId && previous.remoteDomain == entity.remoteDomain) {
                    addCall(sip, entity)
                } else {
                    lastSip = SipGroupItem(entity, accounts).also { addCall(it, entity); result.add(it) }
                }
                // A SIP call likewise ends the open conference group.
                lastConf = null
            }
            lastSipEntity = entity
        }

        var lastPtt: PttGroupItem? = null
        var lastPttEntity: PttCallLogEntity? = null
        // PTT sessions group the same way: neighbouring sessions with equal remote id and session
        // type share a group.
        for (entity in pttEntities) {
            val group = lastPtt
            val previous = lastPttEntity
            if (group != null && previous != null && previous.remoteId == entity.remoteId && previous.sessionType == entity.sessionType) {
                group.getItems().add(com.lanvino.voip.ui.main.calllog.callloglist.models.subgroup.PttSubItem(entity))
            } else {
                lastPtt = PttGroupItem(entity).also {
                    it.getItems().add(com.lanvino.voip.ui.main.calllog.callloglist.models.subgroup.PttSubItem(entity))
                    result.add(it)
                }
            }
            lastPttEntity = entity
        }

        // One descending sort mixes SIP, conference and PTT groups into a single newest-first
        // list.
        result.sortByDescending { it.createdAt() }

        // A group whose calls did not change is kept, with its contact and shown state.
        return result.map { group ->
            val previous = old[group.uniqueIdentifier]
            // A new identifier keeps the fresh group, while an equal group keeps the old object.
            when {
                previous == null -> group
                previous.equalsByImmutableDataSet(group) -> previous
                else -> group.also {
                    it.isExpanded = previous.isExpanded
                    it.isSelected = previous.isSelected
                }
            }
        }
    }

    private fun addCall(group: SipGroupItem, entity: CallLogEntity) {
        // A call with a recording file becomes a RecordSubItem and any other call a
        // GenericSubItem, each added through its own group method.
        if (entity.recordFileName.isNotEmpty()) group.addRecordItem(RecordSubItem(entity))
        else group.addContentItem(GenericSubItem(entity))
    }

    /**
     * The same split applies to conference groups.
     */
    private fun addCall(group: ConfGroupItem, entity: CallLogEntity) {
        if (entity.recordFileName.isNotEmpty()) group.addRecordItem(RecordSubItem(entity))
        else group.addContentItem(GenericSubItem(entity))
    }

    /** Applies the filter to the groups and lays out the rows; tells the screen. */
    private fun rebuildList() {
        // A null or blank query matches every group; trimming makes " bob " search for "bob".
        val query = filter.query?.trim().orEmpty()
        val rows = ArrayList<CallLogItemBase>()
        for (group in allGroups) {
            // A group must pass the tab type and, when there is a query, the search too.
            if (!matchesType(group) || (query.isNotEmpty() && !matchesQuery(group, query))) continue
            rows.add(group)
            // PTT sessions have no rows of their own; SIP and conference calls show under their group.
            if (group.isExpanded && group !is PttGroupItem) rows.addAll(group.subItems)
        }
        // The new list replaces the old one whole, so readers of list never see a half-built one.
        groups.items = rows
        firePresenterEvent(CallLogAbstractPresenter.Events.DATA_SET_CHANGED)
    }

    /**
     * ALL passes every group and CONFERENCE only ConfGroupItem. For MISSED, a SIP group needs at
     * least one MISSED call and a PTT group at least one MISSED session; groups of any other kind
     * fail.
     */
    private fun matchesType(group: GroupItem): Boolean = when (filter.type) {
        CallLogFilter.FilterType.ALL -> true
        CallLogFilter.FilterType.CONFERENCE -> group is ConfGroupItem
        CallLogFilter.FilterType.MISSED -> when (group) {
            is SipGroupItem -> group.items.any { it.callType == CallType.MISSED }
            is PttGroupItem -> group.getItems().any { it.callType == PttCallType.MISSED }
            else -> false
        }
    }

    /**
     * A case-insensitive substring of the name or number matches, so "ann" finds "Joanne". Groups
     * of other kinds have no texts and never match.
     */
    private fun matchesQuery(group: GroupItem, query: String): Boolean {
        val texts = when (group) {
            is SipGroupItem -> listOf(group.getName(settings, accounts), group.number)
            is PttGroupItem -> listOf(group.getName(), group.getNumber())
            is ConfGroupItem -> listOf(group.name, group.number)
            else -> emptyList()
        }
        return texts.any { it.contains(query, ignoreCase = true) }
    }

    private fun CallLogEntity.isConference() =
        callType == CallType.CONFERENCE || callType == CallType.CONFERENCE_HOSTED

    /**
     * The lookups give null when the position is out of range or the row has another type, and
     * callers then return.
     */
    private fun groupAt(position: Int): GroupItem? = groups.items.getOrNull(position) as? GroupItem

    private fun confAt(position: Int): ConfGroupItem? = groups.items.getOrNull(position) as? ConfGroupItem

    private fun pttAt(position: Int): PttGroupItem? = groups.items.getOrNull(position) as? PttGroupItem

    private fun recordAt(position: Int): RecordSubItem? = groups.items.getOrNull(position) as? RecordSubItem

    // endregion

    // region rows

    fun onItemClicked(position: Int) {
        // Only group rows react; clicks on calls under a group are ignored.
        val group = groupAt(position) ?: return
        if (isInTabletMode) {
            // Identity picks out exactly one selected group, the clicked one; the others are
            // deselected.
            allGroups.forEach { it.isSelected = it === group }
            rebuildList()
            firePresenterEvent(Events.SHOW_CALL_LOG_DETAILS, Bundle(1).apply {
                putString(KEY_GROUP_ID, group.uniqueIdentifier)
            })
            return
        }
        group.isExpanded = !group.isExpanded
        // Collapsing clears the focus to -1, and expanding records this row's position.
        focusPosition = if (group.isExpanded) position else -1
        rebuildList()
    }

    /** Starts matching the group's contact, unless it is matching already; the list shows the result. */
    fun onGroupBinded(position: Int) {
        groupAt(position)?.let { startMatching(it) }
    }

    fun onPttGroupBinded(position: Int) {
        pttAt(position)?.let { startMatching(it) }
    }

    /** The row left the screen: its contact matching stops. */
    fun onItemRecycled(position: Int) {
        val group = groupAt(position) ?: return
        // Removing the entry lets startMatching run again the next time this group is bound.
        matchings.remove(group.uniqueIdentifier)?.dispose()
    }

    private fun startMatching(group: GroupItem) {
        val id = group.uniqueIdentifier
        // A running matching is not started twice; a finished, disposed or absent one lets a new
        // one start.
        if (matchings[id]?.isDisposed == false) return
        // The list is rebuilt only when matching changed the contact, so binds that change nothing
        // cause no rebuild.
        val before = group.contact
        matchings[id] = group.matchWithContact(BriaGraph.buddies, accounts, BriaGraph.genbandContactModule)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { if (group.contact != before) rebuildList() }
            .subscribe({}, { Log.w(TAG, "Contact matching failed: " + it.message) })
    }

    fun onItemCallButtonClicked(position: Int) {
        val group = groups.getGroupItemAt(position) ?: return
        // Voice mail groups dial voice mail with no account check.
        if (group.isVoiceMail()) {
            call(group, SipGroupItem.CallAction.VoiceMail)
            return
        }
        // A failed account lookup shows its message. On success, the single-touch setting decides
        // between calling at once and offering the number's actions.
        when (val account = group.getCallAccount(context, accounts, settings)) {
            is Result.Failure -> firePresenterEvent(Events.SHOW_TOAST, account.value)
            is Result.Success ->
                if (BriaGraph.singleTouchToCallHelper.shouldCallOnSingleTouch(account.value)) {
                    call(group, SipGroupItem.CallAction.AudioCall)
                } else {
                    firePresenterEvent(Events.SHOW_PHONE_NUMBER_ACTION_PICKER, group.getActionPickerBundle(account.value, settings))
                }
        }
    }

    /** A matched contact is shown; an unknown number is offered to be added as a contact. */
    fun onItemContactButtonClicked(position: Int) {
        val group = groups.getGroupItemAt(position) ?: return
        // Voice mail and anonymous groups have no contact to show or add.
        if (group.isVoiceMail() || group.isAnonymous()) return
        // Only the first enabled option runs, in this order: XMPP buddy, SIP buddy, friend,
        // contact, add contact.
        when {
            group.isMenuViewXmppBuddyEnabled() -> onMenuViewXmppBuddy(position)
            group.isMenuViewSipBuddyEnabled() -> onMenuViewSipBuddy(position)
            group.isMenuViewFriendEnabled() -> onMenuViewFriend(position)
            group.isMenuViewContactEnabled() -> onMenuViewContact(position)
            group.isMenuAddContactEnabled() -> onMenuAddContact(position)
        }
    }

    fun onContactForUpdateSelected(contactId: String, position: Int) {
        val group = groups.getGroupItemAt(position) ?: return
        // The chosen contact opens for editing with the group's data.
        firePresenterEvent(Events.SHOW_CONTACT_EDIT, group.getMenuEditContactBundle(contactId))
    }

    fun onPttItemCallButtonClicked(position: Int) {
        // Nothing happens when the row is not a PTT group.
        pttAt(position)?.call(BriaGraph.pttConversations)
    }

    fun onPttItemContactAvatarClicked(position: Int) {
        val group = pttAt(position) ?: return
        // Without buddy details, nothing opens and the reason is only logged.
        when (val bundle = group.getBuddyDetailsBundle()) {
            is Result.Success -> firePresenterEvent(Events.SHOW_XMPP_BUDDY_DETAILS, bundle.value)
            is Result.Failure -> Log.d(TAG, "No buddy details: " + bundle.value)
        }
    }

    /** The recording's call log id and file name, for the delete confirmation; null when the row is no recording. */
    fun onItemDeleteCallRecordClicked(position: Int): Pair<Long, String>? =
        recordAt(position)?.let { Pair(it.uniqueIdentifier.toLong(), it.recordFileName) }

    /** Deletes the recording's file; the call stays in the log without it. */
    fun onDeleteCallRecordConfirmed(id: Long, recordFileName: String) {
        // When the call is no longer loaded, only the file is deleted.
        val entity = entities.find { it.id == id }
        // The file goes first, then the row's recordFileName is cleared. The next emission
        // therefore rebuilds the call as a GenericSubItem.
        Completable.fromAction { RecordingUtils.deleteFile(context, recordFileName) }
            .andThen(
                if (entity != null) BriaGraph.callLogRepo.update(entity.copy(recordFileName = "")).ignoreElement()
                else Completable.complete()
            )
            .subscribeOn(Schedulers.io())
            .subscribe({}, { Log.e(TAG, "Deleting the recording failed", it) })
    }

    fun onItemPlayCallRecordButtonClicked(position: Int) {
        val record = recordAt(position) ?: return
        val uri: Uri? = RecordingUtils.getFileUri(context, record.recordFileName)
        // A null Uri means the file could not be resolved; its name is shown instead of a player.
        if (uri == null) {
            firePresenterEvent(Events.SHOW_TOAST, record.getRecordInfo(context))
            return
        }
        firePresenterEvent(Events.SHOW_PLAY_RECORD_VIEW, uri)
    }

    fun onItemShareCallRecordButtonClicked(position: Int) {
        val record = recordAt(position) ?: return
        // Unlike play, a file that cannot be resolved gives no message.
        val uri: Uri = RecordingUtils.getFileUri(context, record.recordFileName) ?: return
        // The shared text is the file name, a space and the formatted call date.
        val message = record.getRecordInfo(context) + " " + record.date.getCallDate(context)
        firePresenterEvent(Events.SHOW_SHARE_RECORD_VIEW, Pair(uri, message))
    }

    // endregion

    // region conference

    /** Joins the conference of the row again (joined ones), or opens the hosted one again. */
    fun startConference(position: Int) {
        val conf = confAt(position) ?: return
        // The conference's number is parsed as a Uri and handed to the collaboration controller.
        BriaGraph.collaborationController.tryToJoinCollabConference(Uri.parse(conf.number))
    }

    fun getConfContextMenuTitle(position: Int): String = confAt(position)?.name ?: ""

    /**
     * Both flags are false for rows that are no conference, so neither menu entry shows.
     */
    fun isMenuConferenceCallEnabled(position: Int): Boolean = confAt(position)?.let { !it.hosted } ?: false

    fun isMenuHostedConferenceCallEnabled(position: Int): Boolean = confAt(position)?.hosted ?: false

    fun onMenuDeleteConf(position: Int) {
        val conf = confAt(position) ?: return
        // The entities passed for deletion have only the id, call type and external id set, taken
        // from the group's calls. Every call's recording work is merged and runs before the rows
        // are deleted.
        deleteEntities(conf.items.map { CallLogEntity(id = it.uniqueIdentifier.toLong(), callType = it.callType, externalId = it.externalId) },
            Completable.merge(conf.items.map { it.onDeleteRequested(context) }))
    }

    // endregion

    // region PTT

    fun getPttContextMenuTitle(position: Int): String = pttAt(position)?.getName() ?: ""

    fun deletePttCall(position: Int) {
        val group = pttAt(position) ?: return
        // Deletes the group's sessions; a failure is only logged.
        group.delete(BriaGraph.pttCallLog).subscribe({}, { Log.e(TAG, "Deleting PTT calls failed", it) })
    }

    // endregion

    // region SIP group menu

    fun getContextMenuTitle(position: Int): String = groups.getGroupItemAt(position)?.getName(settings, accounts) ?: ""

    fun getSipGroupTransferToNumber(position: Int): String = groups.getGroupItemAt(position)?.number ?: ""

    /**
     * Anonymous groups cannot be called back.
     */
    fun isMenuCallEnabled(position: Int): Boolean = groups.getGroupItemAt(position)?.let { !it.isAnonymous() } ?: false

    open fun isMenuAddContactEnabled(position: Int): Boolean = groups.getGroupItemAt(position)?.isMenuAddContactEnabled() ?: false

    fun isMenuViewContactEnabled(position: Int): Boolean = groups.getGroupItemAt(position)?.isMenuViewContactEnabled() ?: false

    fun isMenuAddToExistingContactEnabled(position: Int): Boolean =
        groups.getGroupItemAt(position)?.isMenuAddToExistingContactEnabled() ?: false

    fun isMenuSendSmsEnabled(position: Int): Boolean =
        groups.getGroupItemAt(position)?.isMenuSendSmsEnabled(accounts, settings, BriaGraph.licenseController) ?: false

    open fun isMenuSendImEnabled(position: Int): Boolean =
        groups.getGroupItemAt(position)?.isMenuSendImEnabled(accounts, settings, BriaGraph.licenseController) ?: false

    open fun isMenuVideoCallEnabled(position: Int): Boolean =
        groups.getGroupItemAt(position)?.isMenuVideoCallEnabled(accounts) { BriaGraph.canUseVideoWithAccount(it) } ?: false

    open fun isMenuTransferCallEnabled(position: Int): Boolean =
        groups.getGroupItemAt(position)?.isMenuTransferCallEnabled(BriaGraph.collaborationController, BriaGraph.phoneCtrl, settings) ?: false

    fun isMenuPrefixCallEnabled(position: Int): Boolean =
        groups.getGroupItemAt(position)?.isMenuPrefixCallEnabled(BriaGraph.phoneCtrl) ?: false

    fun isMenuBlockOperationAllow(position: Int): Boolean = groups.getGroupItemAt(position)?.isMenuBlockOperationAllow(settings) ?: false

    fun isMenuUnBlockOperationAllow(position: Int): Boolean = groups.getGroupItemAt(position)?.isMenuUnBlockOperationAllow(settings) ?: false

    fun isMenuViewBuddyEnabled(position: Int): Boolean = groups.getGroupItemAt(position)?.isMenuViewXmppBuddyEnabled() ?: false

    fun isMenuViewSipBuddyEnabled(position: Int): Boolean = groups.getGroupItemAt(position)?.isMenuViewSipBuddyEnabled() ?: false

    fun isMenuViewFriendEnabled(position: Int): Boolean = groups.getGroupItemAt(position)?.isMenuViewFriendEnabled() ?: false

    fun onMenuCall(position: Int) {
        val group = groups.getGroupItemAt(position) ?: return
        // A voice mail group dials voice mail, any other an audio call.
        call(group, if (group.isVoiceMail()) SipGroupItem.CallAction.VoiceMail else SipGroupItem.CallAction.AudioCall)
    }

    fun onMenuVideoCall(position: Int) {
        groups.getGroupItemAt(position)?.let { call(it, SipGroupItem.CallAction.VideoCall) }
    }

    fun onMenuPrefixCall(position: Int) {
        groups.getGroupItemAt(position)?.let { call(it, SipGroupItem.CallAction.PrefixCall) }
    }

    private fun call(group: SipGroupItem, action: SipGroupItem.CallAction) {
        // A non-null result from call is an error message, shown as a toast.
        group.call(action, BriaGraph.phoneCtrl, accounts, settings, context)?.let {
            firePresenterEvent(Events.SHOW_TOAST, it)
        }
    }

    fun onMenuAddContact(position: Int) {
        groups.getGroupItemAt(position)?.let { firePresenterEvent(Events.SHOW_CONTACT_EDIT, it.getMenuAddContactBundle()) }
    }

    open fun onMenuViewContact(position: Int) {
        groups.getGroupItemAt(position)?.getMenuViewContactBundle()?.let { firePresenterEvent(Events.SHOW_CONTACT_DETAILS, it) }
    }

    fun onMenuViewXmppBuddy(position: Int) {
        groups.getGroupItemAt(position)?.getViewXmppBuddyBundle()?.let { firePresenterEvent(Events.SHOW_XMPP_BUDDY_DETAILS, it) }
    }

    fun onMenuViewSipBuddy(position: Int) {
        groups.getGroupItemAt(position)?.getViewSipBuddyBundle()?.let { firePresenterEvent(Events.SHOW_SIP_BUDDY_DETAILS, it) }
    }

    fun onMenuViewFriend(position: Int) {
        groups.getGroupItemAt(position)?.getViewGenbandFriendBundle(BriaGraph.buddies)?.let {
            firePresenterEvent(Events.SHOW_FRIEND_DETAILS, it)
        }
    }

    fun onMenuSendSms(position: Int) {
        val group = groups.getGroupItemAt(position) ?: return
        when (val result = group.getSendSmsBundle(accounts, settings, context)) {
            is Result.Success -> firePresenterEvent(Events.SHOW_CONVERSATION, result.value)
            is Result.Failure -> firePresenterEvent(Events.SHOW_TOAST, result.value)
        }
    }

    fun onMenuSendIm(position: Int) {
        val group = groups.getGroupItemAt(position) ?: return
        when (val result = group.getSendImBundle(accounts, context)) {
            is Result.Success -> firePresenterEvent(Events.SHOW_CONVERSATION, result.value)
            is Result.Failure -> firePresenterEvent(Events.SHOW_TOAST, result.value)
        }
    }

    fun onMenuTransferCall(position: Int) {
        val group = groups.getGroupItemAt(position) ?: return
        group.onMenuTransferCall(BriaGraph.phoneCtrl, accounts, context)?.let { firePresenterEvent(Events.SHOW_TOAST, it) }
    }

    fun onMenuBlockAction(position: Int) {
        val group = groups.getGroupItemAt(position) ?: return
        // The block result is shown as a toast in every case.
        firePresenterEvent(Events.SHOW_TOAST, group.onMenuBlock(BriaGraph.getCallBlockingHelper(), context))
    }

    fun onMenuUnblockAction(position: Int) {
        groups.getGroupItemAt(position)?.onMenuUnBlock(BriaGraph.getCallBlockingHelper())
    }

    fun onMenuDelete(position: Int) {
        val group = groups.getGroupItemAt(position) ?: return
        // The group deletes its own calls; a failure is only logged.
        group.delete(BriaGraph.callLogRepo, context).subscribe({}, { Log.e(TAG, "Deleting calls failed", it) })
    }

    // endregion

    // region options menu

    fun onMenuDeleteAll() {
        // SIP rows with their recordings and PTT rows are deleted in separate streams, so a
        // failure in one does not stop the other.
        deleteEntities(entities, Completable.merge(sipSubItems().map { it.onDeleteRequested(context) }))
        Completable.merge(pttEntities.map { BriaGraph.pttCallLog.delete(it.id) })
            .subscribe({}, { Log.e(TAG, "Deleting PTT calls failed", it) })
    }

    fun onMenuDeleteMissed() {
        // Missed calls run no delete work before their rows are deleted.
        deleteEntities(entities.filter { it.callType == CallType.MISSED }, Completable.complete())
        Completable.merge(pttEntities.filter { it.callType == PttCallType.MISSED }.map { BriaGraph.pttCallLog.delete(it.id) })
            .subscribe({}, { Log.e(TAG, "Deleting PTT calls failed", it) })
    }

    fun onMenuDeleteConference() {
        // Calls of every conference group, visible or not, so their recordings are removed too.
        val confItems = allGroups.filterIsInstance<ConfGroupItem>().flatMap { it.items }
        deleteEntities(entities.filter { it.isConference() }, Completable.merge(confItems.map { it.onDeleteRequested(context) }))
    }

    /**
     * The calls under SIP and conference groups; PTT groups add none.
     */
    private fun sipSubItems() = allGroups.flatMap {
        when (it) {
            is SipGroupItem -> it.items
            is ConfGroupItem -> it.items
            else -> emptyList()
        }
    }

    /** Runs the calls' own delete work (recordings) first, then deletes the calls. */
    private fun deleteEntities(toDelete: List<CallLogEntity>, before: Completable) {
        // With nothing to delete, before is never subscribed, so no recording is removed either.
        if (toDelete.isEmpty()) return
        // If before fails, the rows are not deleted and the error is only logged.
        before.andThen(BriaGraph.callLogRepo.delete(toDelete).ignoreElement())
            .subscribe({}, { Log.e(TAG, "Deleting calls failed", it) })
    }

    // endregion

    companion object {
        private const val TAG = "CallLogMasterPresenter"
        /**
         * The bundle key under which SHOW_CALL_LOG_DETAILS passes the group's unique identifier;
         * the details screen reads it.
         */
        const val KEY_GROUP_ID = "KEY_GROUP_ID"
    }
}

package com.lanvino.voip.ui.main.im

import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.presence.EPresenceStatus
import com.lanvino.common.controller.presence.OwnPresence
import com.lanvino.common.controller.presence.OwnPresenceManager
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.voip.BriaSipGraph
import com.lanvino.voip.R

/**
 * The user's own presence: the statuses to choose from, the active presence, and publishing a
 * new one.
 */
class PresenceChangePresenter : AbstractPresenter() {

    enum class Events : IPresenterEventTypeEnum {
        PRESENCE_LIST_UPDATED,
        PRESENCE_UPDATED_IN_CONTROLLERS,
        TOAST
    }

    enum class EditingIsPossible {
        Yes,
        No_FeatureMissing,
        No_AcccountMissing
    }

    /**
     * Decides whether the own presence can be changed at all: presence must be switched on and
     * an IM account must be active.
     */
    class EditabilityDecider(
            private val settings: ISettingsReader<ESetting>,
            private val accounts: IAccounts
    ) {
        fun canChangeAnything(): EditingIsPossible = when {
            !settings.getBool(ESetting.ImPresence) -> EditingIsPossible.No_FeatureMissing
            accounts.getAccounts(AccountsFilter.ACTIVE_IM).isEmpty() -> EditingIsPossible.No_AcccountMissing
            else -> EditingIsPossible.Yes
        }
    }

    private val settings: ISettingsReader<ESetting>
        get() = BriaGraph.settings
    private val ownPresenceManager: OwnPresenceManager
        get() = BriaGraph.ownPresenceManager
    private val editabilityDecider: EditabilityDecider
        get() = BriaSipGraph.imStatusChangePresenterEditabilityDecider

    private val ownPresenceObserver = object : OwnPresenceManager.IObserver {
        override fun onPresenceUpdate(presence: OwnPresence, previousPresence: OwnPresence) {
            firePresenterEvent(Events.PRESENCE_UPDATED_IN_CONTROLLERS)
        }
    }

    /** The statuses the user can choose. */
    val list: List<EPresenceStatus>
        get() = listOf(
                EPresenceStatus.getBrandedOnlineStatus(settings),
                EPresenceStatus.Away,
                EPresenceStatus.Busy,
                EPresenceStatus.DoNotDisturb,
                EPresenceStatus.AppearOffline)

    val activePresence: OwnPresence
        get() = ownPresenceManager.presence

    val isPresenceEnabled: Boolean
        get() = settings.getBool(ESetting.ImPresence)

    /** The note can be edited whenever the presence can. */
    val isCustomNoteVisible: Boolean
        get() = canChangeStatus()

    fun canChangeStatus(): Boolean = editabilityDecider.canChangeAnything() == EditingIsPossible.Yes

    override fun onSubscribe() {
        super.onSubscribe()
        ownPresenceManager.observable.attachWeakObserver(ownPresenceObserver)
    }

    override fun onUnsubscribe() {
        ownPresenceManager.observable.detachObserver(ownPresenceObserver)
        super.onUnsubscribe()
    }

    /**
     * Publishes the presence on the accounts; when it cannot be changed, the user is told so and
     * nothing is published.
     */
    fun publishPresence(presence: OwnPresence) {
        if (!canChangeStatus()) {
            firePresenterEvent(Events.TOAST, getString(R.string.tPresenceCannotBeChanged))
            return
        }
        ownPresenceManager.updateAndSavePresence(presence)
    }
}

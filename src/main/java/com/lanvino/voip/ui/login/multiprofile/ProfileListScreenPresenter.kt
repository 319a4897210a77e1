package com.lanvino.voip.ui.login.multiprofile

import com.lanvino.common.controller.settings.branding.ProfileInfo
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import io.reactivex.Observable

/**
 * Presenter of the list of stored login profiles.
 */
class ProfileListScreenPresenter : AbstractPresenter() {

    enum class Events : IPresenterEventTypeEnum {
        /** The list is to be closed. */
        DISMISS
    }

    private val repository = MultiProfileRepository(BriaGraph.settings)

    /** The stored profiles, kept up to date. */
    val observableList: Observable<List<ProfileInfo>> get() = repository.observableList

    /** User names of the rows shown expanded; kept while the presenter lives. */
    val expandedItems: MutableSet<String> = HashSet()

    fun onKeepPasswordNewValue(profileInfo: ProfileInfo, keepPassword: Boolean) {
        repository.setKeepPassword(profileInfo, keepPassword)
    }

    /** Deletes the profile; when no profile is left, the list closes. */
    fun onDeleteClicked(profileInfo: ProfileInfo) {
        repository.deleteProfile(profileInfo)
        expandedItems.remove(profileInfo.username)
        if (repository.observableList.blockingFirst().isEmpty()) {
            firePresenterEvent(Events.DISMISS)
        }
    }
}

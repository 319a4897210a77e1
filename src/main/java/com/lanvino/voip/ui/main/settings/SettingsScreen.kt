/*
 * Shows the presenter's settings items in a RecyclerView and turns each click into navigation, a
 * help dialog or a logout. The adapter is built in onCreate from the presenter's items and
 * adapterState. While the screen is subscribed, between onStart and onStop, ITEM_LIST_CHANGED
 * events replace the adapter's data. Web destinations receive their URL and title through a Bundle
 * passed to coordinator.flow, after the target screen's parent is set to SETTINGS. The layout
 * manager's scroll state is saved under RECYCLER__STATE and read back in onCreate once the adapter
 * and layout manager are attached.
 */
package com.lanvino.voip.ui.main.settings

import android.app.Dialog
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils

import androidx.annotation.CallSuper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lanvino.common.kotlin.ensure
import com.lanvino.common.mdm.gd.appkinetics.AppKineticsHandler
import com.lanvino.common.mdm.gd.exceptions.NoGoodServiceAppFoundException
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.util.AndroidUtils
import com.lanvino.common.util.CustomWebTab
import com.lanvino.common.util.LocalString
import com.lanvino.common.util.Utils
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.misc.EMainScreenList
import com.lanvino.voip.ui.main.settings.SettingsScreenPresenter.ESettingsListItem
import com.lanvino.voip.ui.main.settings.SettingsScreenPresenter.Events.INVALIDATE_MENU
import com.lanvino.voip.ui.main.settings.SettingsScreenPresenter.Events.ITEM_LIST_CHANGED
import com.lanvino.voip.ui.main.settings.SettingsScreenPresenter.InnerItem
import com.lanvino.voip.ui.main.settings.SettingsScreenPresenter.Item

/**
 * The layout and toolbar menu resources are bound through these annotations, and getPresenterClass
 * decides which presenter type backs the presenter property.
 */
@Layout(R.layout.settings_screen_p)
@Menu(R.menu.menu_settings)
class SettingsScreen : AbstractScreen<SettingsScreenPresenter>() {
    /**
     * Read from BriaGraph on every access rather than stored, and handed to the adapter once in
     * onCreate.
     */
    private val branding: Branding
        get() = BriaGraph.branding

    override fun getPresenterClass(): Class<out SettingsScreenPresenter> =
        SettingsScreenPresenter::class.java

    override fun getTitle(): String =
        activity.getString(R.string.tSettings)

    /**
     * Declared lateinit, so any access before injection throws
     * UninitializedPropertyAccessException.
     */
    @InjectView(R.id.settings_screen_list)
    private lateinit var recycler: RecyclerView

    /**
     * Created only in onCreate; onPresenterEvent and selectHelp assume it already exists.
     */
    private lateinit var adapter: SettingsScreenAdapter

    /**
     * Only the presence of this key in a message is checked; its value is never read.
     */
    val HELP_SELECTED_MSG = "help_selected"

    /**
     * The same id links showDialog to the matching branch in createDialog and also derives the key
     * under which the help URL is stored.
     */
    private val mGoodHelpDialogId = 2143244164

    @CallSuper
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // Each row click is routed back through the lambda to onItemClicked, and the tablet flag
        // and presenter.adapterState shape how rows are drawn.
        adapter = SettingsScreenAdapter(presenter.getItems(), isInTabletMode(),
            presenter.adapterState, branding) { item -> onItemClicked(item) }
        recycler.setAdapter(adapter)
        recycler.setLayoutManager(LinearLayoutManager(activity))
        // On tablets this clears the toolbar menu that the Menu annotation supplies.
        updateToolbarMenuVisibility()

        //restore after rotation
        recycler.getLayoutManager()?.onRestoreInstanceState(
            bundle?.getParcelable<Parcelable>(
                RECYCLER__STATE
            )
        );
    }

    override fun onSaveState(stateBundle: Bundle) {
        super.onSaveState(stateBundle)
        //save list state for restore after rotation
        val state: Parcelable? = recycler.getLayoutManager()?.onSaveInstanceState()
        // The value stored is null when no layout manager is attached.
        stateBundle.putParcelable(RECYCLER__STATE, state)
    }

    @CallSuper
    override fun onStart(bundle: Bundle?) {
        super.onStart(bundle)
        // Presenter events reach onPresenterEvent only between this call and unsubscribe in
        // onStop.
        presenter.subscribe(this)
    }

    @CallSuper
    override fun onStop(finishing: Boolean) {
        // Unsubscribing before super.onStop means no event arrives while the screen is being
        // stopped.
        presenter.unsubscribe()
        super.onStop(finishing)
    }

    /**
     * Every settings item has its corresponding list item type
     * ([SettingsScreenPresenter.InnerItem.SettingsListItem] or
     * [SettingsScreenPresenter.InnerItem.CustomWebTab]).
     * If the type is [SettingsScreenPresenter.InnerItem.SettingsListItem] ->
     * [SettingsScreen.handleClickOnSettingsListItem] is called, otherwise
     * [SettingsScreen.handleClickOnCustomWebTab].
     *
     * In [SettingsScreen.handleClickOnSettingsListItem] there is a switch which handles different
     * types of [SettingsScreenPresenter.ESettingsListItem] which are associated with one item of
     * the list.
     * In [SettingsScreen.handleClickOnCustomWebTab] the custom web tab value is taken and
     * opened in a web view.
     */
    private fun onItemClicked(item: Item) = when (val innerItem = ensure { item }.innerItem) {
        is InnerItem.SettingsListItem -> handleClickOnSettingsListItem(innerItem.value)
        is InnerItem.CustomWebTab -> handleClickOnCustomWebTab(innerItem.value)
    }

    private fun handleClickOnSettingsListItem(settingsListItem: ESettingsListItem) {
        when (ensure { settingsListItem }) {
            ESettingsListItem.Accounts -> coordinator.flow()
                .goTo(EMainScreenList.ACCOUNT_LIST)
            ESettingsListItem.Preferences -> coordinator.flow()
                .goTo(EMainScreenList.PREFERENCES)
            ESettingsListItem.Advanced -> coordinator.flow()
                .goTo(EMainScreenList.ADVANCED)
            ESettingsListItem.CollabSettings -> coordinator.flow()
                .goTo(EMainScreenList.COLLAB_SETTINGS)
            ESettingsListItem.Premium -> coordinator.flow()
                .goTo(EMainScreenList.PREMIUM_FEATURES)
            // A null or empty help URL makes the click do nothing.
            ESettingsListItem.Help ->
                Utils.getHelpUrl(activity, BriaGraph.settings).also { url ->
                    if (!TextUtils.isEmpty(url)) {
                        // Good Dynamics builds put the URL into the dialog's Bundle under its
                        // persistence key, so createDialog can read it back; other builds open the
                        // in-app webview.
                        if (Utils.Build.isGoodDynamicsBuild(activity)) {
                            val bundle = Bundle(1).apply {
                                putString(getDialogPersistenceKey(mGoodHelpDialogId), url)
                            }
                            showDialog(mGoodHelpDialogId, bundle)
                        } else {
                            val b = Bundle().apply {
                                putString("webview_url", url)
                                putString("webview_title", getString(R.string.tHelp))
                            }
                            // The parent is set on the shared enum value before navigating,
                            // presumably so the webview returns to Settings.
                            EMainScreenList.WEBVIEW.setParent(EMainScreenList.SETTINGS)
                            coordinator.flow(b)
                                .goTo(EMainScreenList.WEBVIEW)
                        }
                    }
                }
            // When the presenter asks for a logout warning, the warning is shown as a toast.
            // Logout proceeds only when no warning is required.
            ESettingsListItem.Logout -> if (presenter.showLogoutWarning()) {
                // Logout is skipped entirely in this branch; the user only sees the warning.
                toastLong(R.string.tLogoutOnCallWarning)
            } else presenter.logout()
            ESettingsListItem.HelpDesk -> coordinator.flow().goTo(EMainScreenList.HELP_DESK)
            ESettingsListItem.About -> coordinator.flow().goTo(EMainScreenList.ABOUT_SCREEN)
            // Inside apply, this is the Bundle, so coordinator.flow(this) passes the URL and title
            // just put into it, while getString still resolves against the screen.
            ESettingsListItem.UpdateEmergencyAddress -> Bundle().apply {
                putString("webview_url", presenter.updateEmergencyAddressUrl)
                putString(
                    "webview_title",
                    getString(R.string.tUpdateEmergencyAddress)
                )
                EMainScreenList.EMERGENCY_WEBVIEW.setParent(EMainScreenList.SETTINGS)
                coordinator.flow(this).goTo(EMainScreenList.EMERGENCY_WEBVIEW)
            }
            ESettingsListItem.Broadworks -> coordinator.flow().goTo(EMainScreenList.BROADWORKS)
            // Announcements pass only a URL and give no title.
            ESettingsListItem.Announcements ->
                Bundle().apply {
                    putString("webview_url", presenter.ssmLink)
                    coordinator.flow(this).goTo(EMainScreenList.SSM_WEBVIEW)
                }
            ESettingsListItem.Developer -> coordinator.flow().goTo(EMainScreenList.DEVELOPER_SCREEN)
            ESettingsListItem.Security -> coordinator.flow().goTo(EMainScreenList.SECURITY)
            ESettingsListItem.ExtraItem -> {
                Bundle().apply {
                    putString("webview_url", presenter.extraItemUrl)
                    putString("webview_title", presenter.extraItemName)
                    EMainScreenList.WEBVIEW.setParent(EMainScreenList.SETTINGS)
                    coordinator.flow(this).goTo(EMainScreenList.WEBVIEW)
                }
            }
            // These items are not handled by this screen; if one reaches a click, error throws
            // IllegalStateException.
            ESettingsListItem.Share,
            ESettingsListItem.Dnd,
            ESettingsListItem.Fwd,
            ESettingsListItem.Rmn,
            ESettingsListItem.Blocked,
            ESettingsListItem.E911 -> error("Not associated with any item")
        }
    }

    /**
     * The URL is passed through LocalString.getBrandedString before it reaches the webview, while
     * the title is used as given.
     */
    private fun handleClickOnCustomWebTab(customWebTab: CustomWebTab) {
        val bundle = Bundle().apply {
            putString(
                "webview_url",
                LocalString.getBrandedString(activity, customWebTab.url)
            )
            putString("webview_title", customWebTab.title)
        }

        EMainScreenList.WEBVIEW.setParent(EMainScreenList.SETTINGS)
        coordinator.flow(bundle).goTo(EMainScreenList.WEBVIEW)
    }

    /**
     * The two checks are independent, so one event type could trigger both a data refresh and a
     * menu rebuild.
     */
    override fun onPresenterEvent(event: PresenterEvent) {
        if (ITEM_LIST_CHANGED == event.type) {
            adapter.setNewData(presenter.getItems())
        }

        if (INVALIDATE_MENU == event.type) {
            invalidateMenu()
        }
    }

    /**
     * Only the Good help dialog id is handled here; every other id falls through to super.
     */
    override fun createDialog(which: Int, data: Bundle?): Dialog? {
        if (mGoodHelpDialogId == which) {
            // The URL is null when data is missing, and it is still passed on to the browser
            // handler.
            val url = data?.getString(getDialogPersistenceKey(which))
            try {
                return AppKineticsHandler.createDialogForBrowserHandler(activity, url)
            } catch (ex: NoGoodServiceAppFoundException) {
                return AppKineticsHandler.createNotFoundErrorDialog(activity)
            }
        }

        return super.createDialog(which, data)
    }

    /**
     * The presenter updates the selected help item first; notifyDataSetChanged then redraws every
     * row so the new selection shows.
     */
    private fun selectHelp() {
        presenter.selectHelp()
        adapter.notifyDataSetChanged()
    }

    @CallSuper
    override fun onNewMessage(message: Bundle, sender: IScreenEnum) {
        // Every message is forwarded to super, whether or not it carries the help key.
        if (message.containsKey(HELP_SELECTED_MSG)) {
            selectHelp()
        }
        super.onNewMessage(message, sender)
    }

    private fun updateToolbarMenuVisibility() {
        if (AndroidUtils.Screen.isTablet(activity)) {
            // The toolbar is force-unwrapped, so a null toolbar on a tablet throws
            // NullPointerException.
            toolbar!!.menu.clear()
        }
    }

    companion object {
        /**
         * Key shared by onSaveState and onCreate for the layout manager's saved scroll state.
         */
        private val RECYCLER__STATE = "SettingsScreen.RECYCLER__STATE"
    }
}

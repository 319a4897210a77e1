/*
 * Shows the quick-start action list inside a screen-holder dialog and turns each tapped item into
 * a presenter call. Results come back as presenter events, which refresh the list, show toasts,
 * publish a Result to whoever opened the screen, open the calendar insert screen or copy a join
 * link to the clipboard. The presenter is subscribed in onResume and unsubscribed in onPause, so
 * events are handled only in between. The phone number from the incoming bundle is handed to the
 * presenter on creation and on every new configuration. Star codes open as a nested screen whose
 * reply arrives in onNewMessage and is passed to the presenter to dial.
 */
package com.lanvino.voip.ui.main.dialer.quickstart

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.provider.CalendarContract
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.branding.ColorBackgroundSolid
import com.lanvino.common.uiframework.branding.ColorTextContrasted
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.util.AndroidUtils
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.dialer.quickstart.QuickStartDataProvider.EQuickStartItem
import com.lanvino.voip.ui.main.dialer.quickstart.QuickStartDataProvider.Item
import com.lanvino.voip.ui.main.dialer.quickstart.QuickStartDataProvider.Item.CoreItem
import com.lanvino.voip.ui.main.dialer.quickstart.QuickStartPresenter.Events
import com.lanvino.voip.ui.main.misc.EMainScreenList

@Layout(value = R.layout.quick_start_v2)
class QuickStartScreen : AbstractScreen<QuickStartPresenter>() {

    /**
     * The title and its container take the nav-bar colour setting through the branding
     * annotations.
     */
    @InjectView(R.id.quick_start_list) private lateinit var recycler: RecyclerView
    @InjectView(R.id.dialog_screen_title) @ColorTextContrasted(ESetting.ColorNavBar) private lateinit var title: TextView
    @InjectView(R.id.dialog_screen_title_container) @ColorBackgroundSolid(
        ESetting.ColorNavBar
    ) private lateinit var titleContainer: ViewGroup


    private lateinit var adapter: QuickStartAdapter
    /**
     * Read from BriaGraph on each access rather than cached in a field.
     */
    private val branding: Branding
        get() = BriaGraph.branding

    override fun getPresenterClass(): Class<out QuickStartPresenter> {
        return QuickStartPresenter::class.java
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        title.setText(R.string.tQuickStartMenu)

        recycler.layoutManager = LinearLayoutManager(activity)
        // The method reference routes every row tap to onItemClick. Items are loaded once here,
        // and later ITEM_LIST_CHANGED events replace them.
        adapter = QuickStartAdapter(this::onItemClick, branding)
        adapter.setItems(presenter.getItems())
        recycler.adapter = adapter

        // On first creation savedInstanceState is null, so the presenter gets an empty phone
        // number.
        setConfigurationUsingBundle(savedInstanceState)
    }

    override fun onNewConfig(config: Bundle?) {
        super.onNewConfig(config)
        setConfigurationUsingBundle(config)
    }

    /**
     * A null bundle and a bundle without KEY_PHONE_NUMBER both give "". For example, a config
     * holding only other keys still resets the number to an empty string.
     */
    private fun setConfigurationUsingBundle(config: Bundle?) {
        if (config == null) presenter.setPhoneNumber("")
        else presenter.setPhoneNumber(config.getString(KEY_PHONE_NUMBER, ""))
    }

    override fun onResume() {
        super.onResume()

        presenter.subscribe(this)
    }

    override fun onPause(finishing: Boolean) {
        super.onPause(finishing)

        presenter.unsubscribe()
    }

    override fun onDestroy(destroy: Boolean) {
        super.onDestroy(destroy)

        destroyPresenter()
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        // Each data cast assumes the payload type for its event: String for SHOW_INFO, Result for
        // EXECUTION_FINISHED, and a nullable String for the calendar and link events.
        when (event.type as Events) {
            Events.ITEM_LIST_CHANGED -> adapter.setItems(presenter.getItems())
            Events.SHOW_INFO -> toastLong(event.data as String)
            Events.EXECUTION_FINISHED -> publishResultObject(event.data as Result)
            Events.CALENDAR_INFO_READY -> {
                // This closes the holder dialog that onItemClick left open for the scheduling
                // request.
                dismissScreenHolderDialog()
                addEventToCalendar(getString(R.string.comm_log_vccs_call), event.data as String?)
            }
            Events.COPY_VCCS_URL_READY -> {
                // This closes the holder dialog left open while the presenter fetched the link.
                dismissScreenHolderDialog()
                AndroidUtils.copyTextToClipboard(
                    activity, event.data as String?,
                    getString(R.string.tCollab_JoinCollabLink)
                )
                toastLong(R.string.tCollab_JoinLinkCopiedToClipboard)
            }
            // The id is turned into a dialog by createDialog below.
            Events.SHOW_MAX_CALLS_REACHED_DIALOG -> showDialog(DIALOG_MAX_NUM_OF_CALLS_REACHED)
            Events.DISMISS_ACTIONS_DIALOG -> {
                dismissScreenHolderDialog()
            }
        }
    }

    //region Events
    private fun onItemClick(item: Item) {
        // By default the holder dialog closes after a tap. The flag is cleared when the dialog
        // must stay open for a confirmation dialog, a nested screen, or an async result. In the
        // async case the later CALENDAR_INFO_READY or COPY_VCCS_URL_READY event closes it.
        var dismissDialog = true

        when (item.coreItem) {
            is CoreItem.CustomItem -> {
                presenter.executeCustomQuickStartItem(item.coreItem.value)
            }
            is CoreItem.EnumItem -> {
                when (item.coreItem.value) {
                    EQuickStartItem.StartCollabConference -> {
                        // If a conference already exists, the user confirms first, and the
                        // confirmation buttons close the holder dialog themselves.
                        if (presenter.hasConference()) {
                            dismissDialog = false
                            showDialog(DIALOG_VCCS_HOST_CONFIRM)
                        } else {
                            presenter.executeStartCollabConference()
                        }
                    }
                    EQuickStartItem.StarCodes -> {
                        dismissDialog = false
                        showScreenForResult(EMainScreenList.STAR_CODES)
                    }
                    EQuickStartItem.ScheduleCollabConference -> {
                        dismissDialog = false
                        presenter.executeScheduleCollabConference()
                        toastLong(R.string.tCollab_PleaseWaitToGetConferenceInfo)
                    }
                    EQuickStartItem.CopyConferenceLinkToClipboard -> {
                        dismissDialog = false
                        presenter.executeCopyConferenceLinkToClipboard()
                        toastLong(R.string.tCollab_PleaseWaitToGetConferenceInfo)
                    }
                    else -> {
                        // Every other enum value goes to the generic presenter handler, and the
                        // holder dialog then closes.
                        presenter.executeQuickStartItem(item.coreItem.value)
                    }
                }
            }
        }

        if (dismissDialog) dismissScreenHolderDialog()
    }

    /**
     * Both dialogs close the whole holder dialog when a button is pressed. Unknown ids fall
     * through to the base class.
     */
    override fun createDialog(id: Int, bundle: Bundle?): Dialog? = when (id) {
        DIALOG_VCCS_HOST_CONFIRM -> {
            AlertDialog.Builder(activity)
                .setTitle(R.string.tCollab_AnotherConferenceTitle)
                .setMessage(R.string.tCollab_AnotherConferenceText)
                .setPositiveButton(R.string.tCollab_AnotherConferencePositive) { _, _ ->
                    presenter.startCollabAsHost()
                    dismissScreenHolderDialog()
                }
                .setNegativeButton(R.string.tCollab_AnotherConferenceNegative) { _, _ ->
                    dismissScreenHolderDialog()
                }
                .setCancelable(true)
                .create()
        }
        DIALOG_MAX_NUM_OF_CALLS_REACHED -> {
            AlertDialog.Builder(activity)
                .setMessage(R.string.msgTooManyCalls)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    dismissScreenHolderDialog()
                }.create()
        }
        else -> super.createDialog(id, bundle)
    }

    /**
     * Star codes show in a nested holder without a title. The args bundle is passed through
     * unchanged, and other screens go to the base class.
     */
    override fun createDialogForResult(whichScreen: IScreenEnum, args: Bundle): ScreenHolderDialog = when (whichScreen) {
        EMainScreenList.STAR_CODES -> {
            ScreenHolderDialog.builder(activity)
                .screen(EMainScreenList.STAR_CODES)
                .style(0)
                .showTitle(false)
                .bundle(args)
                .build()
        }
        else -> super.createDialogForResult(whichScreen, args)
    }

    override fun onNewMessage(message: Bundle, sender: IScreenEnum) {
        super.onNewMessage(message, sender)
        when (sender) {
            EMainScreenList.STAR_CODES -> {
                // These keys must match what the star-codes screen puts in its reply. A missing
                // code gives null, and a missing flag gives false.
                val selectedStarCode = message.getString("RESULT_SELECTED_STAR_CODE")
                val isDTMF = message.getBoolean("RESULT_SELECTED_IS_DTMF")
                presenter.callStarCode(selectedStarCode, isDTMF)
            }
        }
    }

    /**
     * Begin and end are both the current time, so the prefilled event has about zero length until
     * the user edits it. The two values are read separately and can differ by a millisecond.
     */
    private fun addEventToCalendar(title: String, description: String?) {
        val startTime = System.currentTimeMillis()
        val endTime = System.currentTimeMillis()
        val intent = Intent(Intent.ACTION_INSERT)
            .setData(CalendarContract.Events.CONTENT_URI)
            .putExtra(CalendarContract.Events.TITLE, title)
            .putExtra(CalendarContract.Events.DESCRIPTION, description)
            .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startTime)
            .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime)

        // resolveActivity checks that some app handles the insert intent. If none does, a toast is
        // shown instead of starting the activity.
        if (intent.resolveActivity(activity.packageManager) != null) {
            activity.startActivity(intent)
        } else {
            toastLong(R.string.tCollab_MissingCalendarAppOnDevice)
        }
    }
    //endregion

    override fun getTitle(): String? = null

    /**
     * This is published through publishResultObject when the presenter reports EXECUTION_FINISHED.
     * The error fields carry text for the receiver to show.
     */
    class Result(val ok: Boolean, val errorTitle: String, val errorMessage: String)

    companion object {
        private const val TAG = "QuickStartScreen"

        /**
         * Public so that code opening this screen can put the number in its bundle under this key.
         */
        const val KEY_PHONE_NUMBER = "KEY_PHONE_NUMBER"

        /**
         * These private ids link showDialog calls to the branches in createDialog, so they must
         * stay distinct.
         */
        private const val DIALOG_VCCS_HOST_CONFIRM = 13631489
        private const val DIALOG_MAX_NUM_OF_CALLS_REACHED = 13631490
    }
}

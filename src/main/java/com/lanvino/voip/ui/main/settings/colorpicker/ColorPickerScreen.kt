/*
 * Lists the color settings from the presenter, and a tap on a row opens the single color picker as
 * a dialog for result, passing that row's color and setting. The picker's reply comes back in
 * onNewMessageObject and is saved through the presenter. COLORS_CHANGED events, delivered only
 * between onStart's subscribe and onStop's unsubscribe, reload the list and recolor the status
 * bar. The reset menu item asks for confirmation before the presenter restores the default colors.
 */
package com.lanvino.voip.ui.main.settings.colorpicker

import android.app.Dialog
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.misc.EMainScreenList
import com.lanvino.voip.ui.main.settings.singlecolorpicker.SingleColorPickerScreen

@Layout(R.layout.color_picker_screen)
@Menu(R.menu.color_picker_screen_menu)
class ColorPickerScreen : AbstractScreen<ColorPickerPresenter>() {

    companion object {
        private const val TAG = "ColorPickerScreen"

        /**
         * Bundle key for the list's layout manager state, shared by onSaveState and onCreate.
         */
        private const val KEY_RECYCLER_STATE = "$TAG.KEY_RECYCLER_STATE"

        /**
         * Dialog id passed to showDialog and matched again in createDialog.
         */
        private const val COLOR_PICKER_CONFIRM_DIALOG = 17
    }

    /**
     * Read from BriaGraph on every access rather than stored.
     */
    private val branding: Branding get() = BriaGraph.branding

    @InjectView(R.id.color_picker_screen_list) private lateinit var recyclerView: RecyclerView
    private lateinit var mAdapter: ColorPickerListAdapter

    override fun onCreate(savedState: Bundle?) {
        super.onCreate(savedState)
        // The adapter is attached before the scroll state is restored, so the saved position
        // applies to rows that exist.
        mAdapter = ColorPickerListAdapter(this::onItemClick, branding)
        mAdapter.setData(presenter.data)
        recyclerView.adapter = mAdapter
        // On a first start savedState is null, so null is passed on. If no layout manager is set,
        // the call is skipped.
        recyclerView.layoutManager?.onRestoreInstanceState(savedState?.getParcelable(KEY_RECYCLER_STATE))
    }

    override fun onStart(savedState: Bundle?) {
        super.onStart(savedState)
        presenter.subscribe(this)
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        when (event.type) {
            ColorPickerPresenter.Events.COLORS_CHANGED -> {
                mAdapter.setData(presenter.data)
                // The list is reloaded from presenter.data rather than patched, so it always
                // matches the presenter's current colors.
                activity.recolorStatusBar(R.string.app_name, R.drawable.icon_alert_dialog)
            }
        }
    }

    override fun onStop(isFinishing: Boolean) {
        super.onStop(isFinishing)
        presenter.unsubscribe()
    }

    override fun onSaveState(outState: Bundle) {
        super.onSaveState(outState)
        // Stores null when the list has no layout manager.
        outState.putParcelable(KEY_RECYCLER_STATE, recyclerView.layoutManager?.onSaveInstanceState())
    }

    override fun getPresenterClass() = ColorPickerPresenter::class.java

    override fun getTitle() = activity.getString(R.string.tSelectColors)

    override fun onMenuItemClick(menuItem: MenuItem): Boolean {
        if(menuItem.itemId == R.id.miResetColors) {
            // The confirmation dialog needs no arguments, so an empty bundle is passed.
            showDialog(COLOR_PICKER_CONFIRM_DIALOG, bundleOf())
            return true
        }
        return super.onMenuItemClick(menuItem)
    }

    private fun onItemClick(item: ColorPickerPresenter.Item) {
        // These keys carry the current color and its setting to the single picker. They must match
        // the names that screen reads.
        showScreenForResult(EMainScreenList.SINGLE_COLOR_PICKER, bundleOf("SingleColorPickerPresenter.Color" to item.color, "SingleColorPickerPresenter.Setting" to item.colorSetting))
    }

    override fun createDialogForResult(whichScreen: IScreenEnum, data: Bundle): ScreenHolderDialog {
        return when (whichScreen) {
            // Only the single color picker is hosted in a custom ScreenHolderDialog. Any other
            // screen falls back to the default dialog.
            EMainScreenList.SINGLE_COLOR_PICKER -> ScreenHolderDialog.builder(activity).screen(whichScreen).style(8).bundle(data).build()
            else -> super.createDialogForResult(whichScreen, data)
        }
    }

    override fun onNewMessageObject(message: Any, sender: IScreenEnum) {
        when (sender) {
            EMainScreenList.SINGLE_COLOR_PICKER -> {
                // The cast throws if the single picker sends anything other than a Result.
                val res = message as SingleColorPickerScreen.Result
                presenter.saveColor(res.setting, res.color)
            }
            else -> super.onNewMessageObject(message, sender)
        }
    }

    override fun createDialog(which: Int, data: Bundle?): Dialog {
        return when (which) {
            COLOR_PICKER_CONFIRM_DIALOG -> {
                val title = getString(R.string.tResetColorTitle)
                val message = getString(R.string.tResetColorMessage)
                AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMessage(message)
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.tOk) { _, _ -> presenter.resetColorsToDefaultValues() }
                        .setCancelable(true)
                        .create()
            }
            else -> super.createDialog(which, data)
        }
    }

}

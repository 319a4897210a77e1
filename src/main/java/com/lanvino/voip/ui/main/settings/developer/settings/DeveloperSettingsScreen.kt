/*
 * Shows the developer settings as a list with a letter indexer and lets each setting be changed
 * through the presenter. A click either opens a text dialog or toggles a boolean. The presenter's
 * items are copied into the adapter at creation, and while the screen is started, ITEM_CHANGED
 * events swap changed items into that copy. The dialog bundle carries only the clicked setting,
 * and the list's scroll state is saved and restored through its layout manager.
 */
package com.lanvino.voip.ui.main.settings.developer.settings

import android.app.Dialog
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatEditText
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.customelements.IndexLettersAZ
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.util.AndroidUtils
import com.lanvino.voip.R

@Layout(R.layout.developer_settings_screen)

class DeveloperSettingsScreen : AbstractScreen<DeveloperSettingsPresenter>() {

    companion object {
        private const val TAG = "DeveloperSettingsScreen"
        private const val DIALOG_VALUE_CHANGE = 1
        private const val KEY_ITEM_CLICKED = "KEY_ITEM_CLICKED"
        private const val KEY_LIST_STATE = "KEY_LIST_STATE"
    }

    override fun getPresenterClass(): Class<out DeveloperSettingsPresenter> =
        DeveloperSettingsPresenter::class.java

    private val branding: Branding
        get() = BriaGraph.branding

    @InjectView(R.id.developer_settings_list)
    private lateinit var mList: RecyclerView

    private lateinit var mAdapter: DeveloperSettingsAdapter

    /**
     * Only ITEM_CHANGED updates the list; its data is the new item, which the adapter matches to
     * an existing row by setting.
     */
    override fun onPresenterEvent(event: PresenterEvent) {
        when (event.type as DeveloperSettingsPresenter.Events) {
            DeveloperSettingsPresenter.Events.ITEM_CHANGED ->
                mAdapter.itemHasChanged(event.data as DeveloperSettingsPresenter.Item)
            else -> Unit
        }
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // The adapter gets a copy of the presenter's items, so later changes reach it only through
        // ITEM_CHANGED events.
        mAdapter = DeveloperSettingsAdapter(
            presenter.items.toMutableList(),
            this::onItemClick,
            branding
        )
        mList.adapter = mAdapter
        // The indexer works on the list's LinearLayoutManager and builds its clusters from each
        // item's settingName.
        val indexer = mLayout.findViewById<View>(R.id.developer_settings_indexer) as IndexLettersAZ
        indexer.setRecyclerLayoutManager(mList.layoutManager as LinearLayoutManager)
        indexer.updateClusters(presenter.items) { item: DeveloperSettingsPresenter.Item -> item.settingName }
    }

    override fun onStart(bundle: Bundle?) {
        super.onStart(bundle)
        // Events are delivered only between this subscribe in onStart and the unsubscribe in
        // onStop.
        presenter.subscribe(this)
    }

    override fun onStop(finishing: Boolean) {
        presenter.unsubscribe()
        super.onStop(finishing)
    }

    override fun getTitle(): String = "Developer Settings"

    override fun createDialog(which: Int, data: Bundle?): Dialog? {
        return when (which) {
            DIALOG_VALUE_CHANGE -> {
                // Only the ESetting travels in the bundle; mapToItem rebuilds the item, so the
                // field starts with the setting's current value and name.
                val clickedItem = data!!.getSerializable(KEY_ITEM_CLICKED) as ESetting
                val item = presenter.mapToItem(clickedItem)
                val editText = AppCompatEditText(activity)
                editText.inputType = presenter.getInputType(clickedItem)
                editText.hint = item.settingName
                editText.setText(item.currentValue)
                val padding = resources.getDimensionPixelSize(R.dimen.spacing_normal)
                AndroidUtils.setPadding(editText, padding)

                // Cancel dismisses without saving; Save passes the field's text as a string to
                // saveSettingValue for the clicked setting.
                AlertDialog.Builder(activity)
                    .setTitle("Change value for ${item.settingName}")
                    .setView(editText)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.tSave) { _, _ ->
                        presenter.saveSettingValue(clickedItem, editText.text.toString())
                    }
                    .setCancelable(true)
                    .create()

            }
            else -> super.createDialog(which, data)
        }
    }

    override fun onRestoreState(stateBundle: Bundle) {
        super.onRestoreState(stateBundle)
        // Restores the scroll position stored by onSaveState; a bundle without that key leaves the
        // list as created.
        stateBundle.getParcelable<Parcelable>(KEY_LIST_STATE)?.let {
            mList.layoutManager!!.onRestoreInstanceState(it)
        }
    }

    override fun onSaveState(stateBundle: Bundle) {
        super.onSaveState(stateBundle)
        stateBundle.putParcelable(KEY_LIST_STATE, mList.layoutManager!!.onSaveInstanceState())
    }

    private fun onItemClick(item: DeveloperSettingsPresenter.Item) {
        // The presenter decides for each setting whether a click opens the edit dialog or toggles
        // the boolean in place.
        if (presenter.shouldShowEditDialog(item.setting)) {
            val bundle = Bundle(1).apply { putSerializable(KEY_ITEM_CLICKED, item.setting) }
            showDialog(DIALOG_VALUE_CHANGE, bundle)
        } else {
            presenter.toggleBoolSetting(item)
        }
    }
}

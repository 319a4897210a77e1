/*
 * Shows a filterable list of settings with a letter indexer, an owner dropdown and a details
 * dialog for a tapped row. onCreate builds the adapter from the presenter's cached snapshot and
 * restores the scroll position. onStart then wires the streams, all held in mStartStopDisposables:
 * presenter upgrade data rebuilds the dropdown, debounced filter text and dropdown choices are
 * pushed into the presenter's subjects, and each new adapter snapshot updates the indexer
 * clusters. onStop unsubscribes the presenter.
 */
package com.lanvino.voip.ui.main.settings.developer.settings2

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lanvino.common.controller.settings.core.SettingData
import com.lanvino.common.controller.settings.core.utils.SettingsLog
import com.lanvino.common.customelements.IndexLettersAZ
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.rx.subscribeOnStart
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.settings.developer.settings2.SettingsViewerPresenter.Item
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.jakewharton.rxbinding2.widget.RxTextView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

@Layout(R.layout.settings_viewer_screen)
@Menu(R.menu.settings_viewer_menu)
class SettingsViewerScreen : AbstractScreen<SettingsViewerPresenter>() {

    /**
     * This getter reads the shared graph on every access instead of caching the value.
     */
    private val branding: Branding get() = BriaGraph.branding

    private lateinit var adapter: SettingsViewerAdapter

    @Clickable
    @InjectView(R.id.settings_viewer_clear)
    private lateinit var clearButton: ImageView

    @InjectView(R.id.settings_viewer_filter)
    private lateinit var filterEditBox: EditText

    @InjectView(R.id.settings_viewer_indexer)
    private lateinit var indexer: IndexLettersAZ

    @InjectView(R.id.settings_viewer_list)
    private lateinit var list: RecyclerView

    @InjectView(R.id.settings_viewer_dropdown)
    private lateinit var ownersDropdown: Spinner

    private val dropdownListener = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, index: Int, id: Long) {
            val adapter = ownersDropdown.adapter
            val selectedOwner: String = adapter.getItem(index) as String
            // The display name shown for the empty owner is turned back into "", so the presenter
            // receives the same owner value it supplies.
            presenter.ownerSubject.onNext(if (selectedOwner == DEFAULT_USERNAME) "" else selectedOwner)
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {}
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        adapter = SettingsViewerAdapter(presenter.cachedAdapterData, presenter.itemsObservable, ::onItemClicked,
                {
                    // Runs after each new snapshot has been bound, so the indexer's clusters match
                    // the rows on screen.
                    indexer.updateClusters(it.indexerClusters)
                }, branding)

        list.adapter = adapter
        // Restores the scroll position saved in onSaveState. On first creation the bundle is null.
        list.layoutManager!!.onRestoreInstanceState(savedInstanceState?.getParcelable(KEY_RECYCLER_LAYOUT_STATE))
        // Puts the presenter's current filter back into the box so it survives recreation.
        // blockingFirst waits on the calling thread until the subject yields a value.
        filterEditBox.setText(presenter.filterSubject.blockingFirst())
        ownersDropdown.onItemSelectedListener = dropdownListener
        // The indexer scrolls the list through this layout manager, so the list must already have
        // its adapter and layout manager set.
        indexer.setRecyclerLayoutManager(list.layoutManager as LinearLayoutManager)
    }

    @SuppressLint("CheckResult")
    override fun onStart(savedInstanceState: Bundle?) {
        super.onStart(savedInstanceState)
        presenter.subscribe(this)

        presenter.settingsUpgradeDataObservable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOnStart(mStartStopDisposables, {
                    val owners = it.owners
                    // The index is looked up before the empty owner is renamed, because the
                    // subject holds "" rather than the display name. For example, with owners ["",
                    // "u1"] and the current owner "", the index is 0 and the list becomes
                    // [DEFAULT_USERNAME, "u1"].
                    val selectedItemId = owners.indexOf(presenter.ownerSubject.blockingFirst())
                    // The empty owner is shown under its display name
                    owners[owners.indexOf("")] = DEFAULT_USERNAME
                    // The listener is detached while the adapter is replaced and the selection is
                    // restored. Otherwise that programmatic selection would fire onItemSelected
                    // and push an owner back into the subject.
                    ownersDropdown.onItemSelectedListener = null
                    ownersDropdown.adapter = ArrayAdapter(activity, R.layout.settings_viewer_dropdown_item, owners)
                    ownersDropdown.setSelection(selectedItemId)
                    ownersDropdown.onItemSelectedListener = dropdownListener
                })

        // Waits until typing has paused for 300 ms on the computation scheduler, and drops repeats
        // of the same text. Restoring the filter in onCreate therefore does not re-send an
        // unchanged value.
        RxTextView.afterTextChangeEvents(filterEditBox)
                .debounce(300, TimeUnit.MILLISECONDS, Schedulers.computation())
                .map { it.editable().toString() }
                .distinctUntilChanged()
                .subscribeOnStart(mStartStopDisposables, {
                    presenter.filterSubject.onNext(it)
                })

        // The adapter subscribes last, using the same container, so its subscription is disposed
        // together with the others.
        adapter.onStart(mStartStopDisposables)
    }

    override fun onClick(v: View) {
        super.onClick(v)
        when(v.id) {
            // Clearing the box goes through the text-change stream above, which sends "" to the
            // filter subject after the debounce.
            R.id.settings_viewer_clear -> filterEditBox.setText("")
        }
    }

    override fun onStop(finishing: Boolean) {
        super.onStop(finishing)
        // Pairs with presenter.subscribe in onStart.
        presenter.unsubscribe()
    }

    override fun onSaveState(stateBundle: Bundle) {
        super.onSaveState(stateBundle)
        // Read back in onCreate to restore the scroll position.
        stateBundle.putParcelable(KEY_RECYCLER_LAYOUT_STATE, list.layoutManager!!.onSaveInstanceState())
    }

    override fun onDestroy(finishing: Boolean) {
        super.onDestroy(finishing)
    }

    override fun onPresenterEvent(event: PresenterEvent) {}

    override fun onMenuItemClick(item: MenuItem?): Boolean {
        when {
            // Refresh and benchmark are handed to the presenter, and the item is still passed to
            // super.
            item?.itemId == R.id.settings_viewer_refresh -> presenter.refresh()
            item?.itemId == R.id.settings_viewer_benchmark -> presenter.benchmark()
        }

        return super.onMenuItemClick(item)
    }

    private fun onItemClicked(index: Int) {
        // A tap on a row that is no longer bound reports NO_POSITION and is ignored.
        if (index == RecyclerView.NO_POSITION) return
        // Only the index is passed. The row is looked up in adapter.data when the dialog is
        // created.
        showDialog(DIALOG_SETTING_DETAILS, Bundle().apply {
            putInt(DIALOG_INDEX_KEY, index)
        })
    }

    override fun getPresenterClass(): Class<out SettingsViewerPresenter> {
        return SettingsViewerPresenter::class.java
    }

    override fun getTitle(): String {
        return "Settings Viewer"
    }

    override fun createDialog(which: Int, data: Bundle?): Dialog? {
        when (which) {
            DIALOG_SETTING_DETAILS -> {
                // If the key is missing, the first row is used.
                val dataIndex = data!!.getInt(DIALOG_INDEX_KEY, 0)
                val settingData: SettingData = (adapter.data.items[dataIndex] as Item).settingData
                val dialogLayout = View.inflate(activity, R.layout.settings_viewer_dialog, null)

                (dialogLayout.findViewById<View>(R.id.settings_viewer_dialog_setting_name) as TextView?)?.text = settingData.settingStr
                (dialogLayout.findViewById<View>(R.id.settings_viewer_dialog_setting_type) as TextView?)?.text = settingData.dataTypeId
                (dialogLayout.findViewById<View>(R.id.settings_viewer_dialog_setting_owner_type) as TextView?)?.text = settingData.ownerTypeStr
                (dialogLayout.findViewById<View>(R.id.settings_viewer_dialog_setting_owner) as TextView?)?.text = if (settingData.owner.isEmpty()) DEFAULT_USERNAME else settingData.owner
                (dialogLayout.findViewById<View>(R.id.settings_viewer_dialog_setting_origin) as TextView?)?.text = settingData.originStr
                (dialogLayout.findViewById<View>(R.id.settings_viewer_dialog_setting_value) as TextView?)?.text = settingData.data.toPrettyJson()
                (dialogLayout.findViewById<View>(R.id.settings_viewer_dialog_setting_value) as TextView?)?.movementMethod = ScrollingMovementMethod()
                (dialogLayout.findViewById<View>(R.id.settings_viewer_dialog_setting_id) as TextView?)?.text = settingData.id.toString()

                return AlertDialog.Builder(activity).setView(dialogLayout).create()
            }
        }

        return super.createDialog(which, data)
    }

    /**
     * Parses the string into a JSON tree and writes it back with Gson's pretty printing, so
     * {"a":1} becomes a multi-line object with two-space indentation.
     */
    private fun String.toPrettyJson(): String {
        val json = JsonParser().parse(this)
        val gson = GsonBuilder().setPrettyPrinting().create()
        return gson.toJson(json)
    }

    companion object {
        /**
         * The display string for the empty owner, shared by the dropdown and the details dialog.
         */
        private val DEFAULT_USERNAME: String = SettingsLog.getOwnerDisplayStr("")
        private const val KEY_RECYCLER_LAYOUT_STATE = "KEY_RECYCLER_LAYOUT_STATE"
        private const val DIALOG_SETTING_DETAILS = 1
        private const val DIALOG_INDEX_KEY = "index_key"
    }
}

package com.lanvino.voip.ui.main.im.filetransfer

import android.os.Bundle
import android.view.MenuItem
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.lanvino.common.controller.im.dataprovider.FilePickerData
import com.lanvino.common.ui.setVisible
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R

/**
 * Lets the user pick files of the device storage to send in a conversation. A folder opens on
 * click, back goes to the parent folder; files are selected by click or long click, and "done"
 * returns the paths of the selected files as a [Result].
 */
@Layout(R.layout.file_picker_screen)
@Menu(R.menu.picker_screen_menu)
class FilePickerScreen : AbstractScreen<FilePickerPresenter>() {

    /** The paths of the chosen files. */
    class Result(val files: List<String>)

    @InjectView(R.id.file_picker_screen_recycler_view)
    private lateinit var recycler: RecyclerView

    @InjectView(R.id.file_picker_screen_no_files)
    private lateinit var noFiles: TextView

    private lateinit var adapter: FilePickerListAdapter

    override fun getPresenterClass() = FilePickerPresenter::class.java

    override fun getTitle(): String = presenter.title

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        adapter = FilePickerListAdapter(activity,
                ::onItemClicked,
                ::onItemLongClicked,
                presenter.dataProvider,
                RequestOptions(),
                Glide.with(activity),
                ::onListLoaded)
        recycler.layoutManager = LinearLayoutManager(activity)
        recycler.adapter = adapter
    }

    override fun onPresenterEvent(event: PresenterEvent) {}

    private fun onItemClicked(item: FilePickerData, position: Int) {
        if (position == RecyclerView.NO_POSITION) {
            return
        }
        if (item.type == TYPE_FOLDER) {
            presenter.dataProvider.openFolder(item)
            adapter.reload()
            updateTitle()
        } else {
            adapter.toggleSelectionByIndex(position)
        }
    }

    private fun onItemLongClicked(item: FilePickerData, position: Int) {
        if (position != RecyclerView.NO_POSITION && item.type != TYPE_FOLDER) {
            adapter.toggleSelectionByIndex(position)
        }
    }

    private fun onListLoaded() {
        val empty = adapter.getFileList().isEmpty()
        noFiles.setVisible(empty)
        recycler.setVisible(!empty)
    }

    /** Back leaves a sub-folder first; only in the top folder does it leave the screen. */
    override fun onBackPressed(willGoToParent: Boolean): Boolean {
        if (presenter.dataProvider.goUp()) {
            adapter.reload()
            updateTitle()
            return true
        }
        return super.onBackPressed(willGoToParent)
    }

    override fun onMenuItemClick(item: MenuItem?): Boolean {
        if (item?.itemId == R.id.picker_screen_menu_item_done) {
            dismissWithObjectResult(Result(presenter.dataProvider.selectedFiles))
            return true
        }
        return super.onMenuItemClick(item)
    }

    companion object {
        /** [FilePickerData.type] of a folder; 3 is a file. */
        private const val TYPE_FOLDER = 2
    }
}

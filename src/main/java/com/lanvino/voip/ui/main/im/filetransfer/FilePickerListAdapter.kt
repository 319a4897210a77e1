/*
 * Lists the files and folders emitted by a FilePickerDataProvider in a RecyclerView and marks the
 * ones the provider reports as selected. On construction the adapter subscribes to the provider's
 * source on the main thread and asks it to reload. Each emitted list replaces fileList, runs
 * onListLoaded and redraws every row. Rows read selection state from the provider when bound, so
 * toggleSelectionByIndex changes it there and then redraws only that row. Click and long-click
 * handlers are attached once per view holder and report the holder's current item and position.
 */
package com.lanvino.voip.ui.main.im.filetransfer

import android.content.Context
import android.graphics.PorterDuff
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.MainThread
import androidx.recyclerview.widget.RecyclerView

import com.lanvino.common.controller.im.dataprovider.FilePickerData
import com.lanvino.common.controller.im.dataprovider.FilePickerDataProvider
import com.lanvino.common.controller.im.filetransfer.FileTransferUtils
import com.lanvino.common.ui.onClick
import com.lanvino.common.ui.onLongClick
import com.lanvino.common.uiframework.lists.recycler.inflateForRecycler
import com.lanvino.voip.R
import com.bumptech.glide.RequestManager
import com.bumptech.glide.request.RequestOptions

import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

class FilePickerListAdapter(val context: Context,
                            private val onItemClicked: (item: FilePickerData, position: Int) -> Unit,
                            private val onItemLongClicked: (item: FilePickerData, position: Int) -> Unit,
                            val dataProvider: FilePickerDataProvider,
                            val options: RequestOptions,
                            val glide: RequestManager,
                            private val onListLoaded: () -> Unit) : RecyclerView.Adapter<FilePickerListAdapter.ViewHolder>() {

    /**
     * Snapshot of the last emitted list; positions given to binding and selection index into it,
     * and it is only replaced in onNext on the main thread.
     */
    private var fileList: List<FilePickerData> = listOf()
    /**
     * Holds the source subscription; the clear in subscribeOnProvide drops any earlier
     * subscription before a new one is added.
     */
    private val mDisposable = CompositeDisposable()

    init {
        subscribeOnProvide()
    }

    private fun subscribeOnProvide() {
        mDisposable.clear()
        dataProvider.source.observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<List<FilePickerData>> {
                    override fun onComplete() {
                    }

                    override fun onSubscribe(d: Disposable) {
                        mDisposable.add(d)
                    }

                    override fun onNext(t: List<FilePickerData>) {
                        // Copied so later changes to the emitted list object do not change what
                        // the adapter shows until the next emission.
                        fileList = t.toMutableList()
                        onListLoaded()
                        notifyDataSetChanged()
                    }

                    override fun onError(e: Throwable) {
                    }
                })
        // Called after subscribing so that any list the reload causes the source to emit reaches
        // onNext.
        dataProvider.reload()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = fileList[position]
        with(holder) {
            this.item = item
            // Selection lives in the provider rather than the holder, so a recycled view shows the
            // state of the item it is now bound to.
            selected.visibility = if (dataProvider.isSelected(item)) View.VISIBLE else View.GONE
            name.text = item.name
            // Type 3 is a file, type 2 is a folder
            if (item.type == 3) {
                image.setColorFilter(context.getColor(R.color.primary_light), PorterDuff.Mode.SRC_ATOP)
                size.text = FileTransferUtils.readableFileSize(item.size)
                image.setImageResource(R.drawable.ic_file_24dp)
            } else if (item.type == 2) {
                image.setColorFilter(context.getColor(R.color.primary_accent), PorterDuff.Mode.SRC_ATOP)
                // The size line of a folder shows a pluralised child count, so for example
                // childrenCount 1 and childrenCount 5 can use different plural forms of the same
                // resource.
                size.text = context.resources.getQuantityString(R.plurals.items, item.childrenCount, item.childrenCount)
                image.setImageResource(R.drawable.ic_folder_black_24dp)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = inflateForRecycler(parent, R.layout.file_picker_item)
        val viewHolder = ViewHolder(v, context)
        // The handlers read viewHolder.item and adapterPosition when the click happens, so they
        // follow whichever item the holder was last bound to.
        v.onClick(handler = { onItemClicked(viewHolder.item, viewHolder.adapterPosition) })
        v.onLongClick(handler = { onItemLongClicked(viewHolder.item, viewHolder.adapterPosition) })
        return viewHolder
    }

    override fun getItemCount(): Int = fileList.size

    class ViewHolder(itemView: View, val context: Context) : RecyclerView.ViewHolder(itemView) {
        /**
         * Set in onBindViewHolder; as a lateinit property, reading it before the first bind
         * throws.
         */
        lateinit var item: FilePickerData
        val image: ImageView = itemView.findViewById(R.id.file_picker_item_image)
        val selected: FrameLayout = itemView.findViewById(R.id.file_picker_item_selected_container)
        val name: TextView = itemView.findViewById(R.id.file_picker_item_name)
        val size: TextView = itemView.findViewById(R.id.file_picker_item_size)
    }

    val selectedCount: Int
        get() = dataProvider.selectedCount

    @MainThread
    fun toggleSelectionByIndex(index: Int) {
        // index must be valid for the current fileList, the same list the click positions refer
        // to.
        val item = fileList[index]
        dataProvider.toggleSelection(item)
        notifyItemChanged(index)
    }

    @MainThread
    fun reload() {
        dataProvider.reload()
    }

    fun getFileList(): List<FilePickerData> = fileList
}

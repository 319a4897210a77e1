/*
 * Shows the device pictures in a grid of square cells, and lets the user open albums and select
 * pictures through the presenter's data provider. The provider holds the browsing state:
 * openFolder(), goUp() and toggleSelection() act on it. Its source stream delivers item lists,
 * which onStart() subscribes to and hands to the inner adapter. The adapter keeps only the latest
 * list and asks the provider at bind time whether a picture is selected, so the checkmarks follow
 * the provider's selection rather than any state in the cells.
 */
package com.lanvino.voip.ui.main.im.filetransfer

import android.os.Bundle
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.lanvino.common.controller.im.dataprovider.GalleryListDataProvider
import com.lanvino.common.ui.setVisible
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.util.CrashInDebug
import com.lanvino.voip.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo

/**
 * Lets the user pick pictures of the device gallery to send to [GalleryPresenter.senderName]
 * (bundle key "SENDER_NAME"). The albums come first; an album opens on click and back returns
 * to the albums. Pictures are selected by click, and "done" returns them as a [Result].
 */
@Layout(R.layout.gallery_screen)
@Menu(R.menu.picker_screen_menu)
class GalleryScreen : AbstractScreen<GalleryPresenter>() {

    /** The chosen pictures. */
    class Result(val galleryItems: List<GalleryListDataProvider.GalleryItem>)

    @InjectView(R.id.gallery_screen_recycler_view)
    private lateinit var recycler: RecyclerView

    @InjectView(R.id.gallery_screen_no_images)
    private lateinit var noImages: TextView

    private val adapter = Adapter()

    override fun getPresenterClass() = GalleryPresenter::class.java

    override fun getTitle(): String = presenter.title

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // Only a bundle holding "SENDER_NAME" sets the sender. A null bundle or a missing key
        // leaves the presenter's value as it is.
        bundle?.getString("SENDER_NAME")?.let { presenter.senderName = it }
        recycler.layoutManager = GridLayoutManager(activity, SPAN_COUNT)
        recycler.adapter = adapter
    }

    override fun onStart(bundle: Bundle?) {
        super.onStart(bundle)
        // Each emission replaces the whole list and redraws every cell. An empty list shows the
        // empty text in place of the grid, and the title is read from the presenter again. The
        // subscription lives in mStartStopDisposables.
        presenter.dataProvider.source
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ items ->
                    adapter.items = items
                    adapter.notifyDataSetChanged()
                    noImages.setVisible(items.isEmpty())
                    recycler.setVisible(items.isNotEmpty())
                    updateTitle()
                }, { CrashInDebug.with(TAG, it) })
                .addTo(mStartStopDisposables)
        // Every start subscribes afresh and then asks the provider for a new load.
        presenter.dataProvider.reload()
    }

    /** The folder and the pick go with the screen: the next opening starts afresh. */
    override fun onDestroy(finishing: Boolean) {
        super.onDestroy(finishing)
        destroyPresenter()
    }

    override fun onPresenterEvent(event: PresenterEvent) {}

    private fun onItemClicked(item: GalleryListDataProvider.GalleryItem, position: Int) {
        // A folder click and onBackPressed() leave the adapter untouched, so the grid changes only
        // when the source stream emits a new list.
        if (item.isFolder) {
            presenter.dataProvider.openFolder(item)
        } else {
            presenter.dataProvider.toggleSelection(item)
            // A toggle changes only this picture's checkmark, so only its cell is rebound.
            adapter.notifyItemChanged(position)
        }
    }

    /** Back leaves an album first; only in the album list does it leave the screen. */
    override fun onBackPressed(willGoToParent: Boolean): Boolean {
        // True means an album was left and back is consumed. False falls through to the base
        // screen's handling.
        if (presenter.dataProvider.goUp()) {
            return true
        }
        return super.onBackPressed(willGoToParent)
    }

    override fun onMenuItemClick(item: MenuItem?): Boolean {
        if (item?.itemId == R.id.picker_screen_menu_item_done) {
            dismissWithObjectResult(Result(presenter.dataProvider.selectedItems))
            return true
        }
        return super.onMenuItemClick(item)
    }

    private inner class Adapter : RecyclerView.Adapter<ViewHolder>() {
        /**
         * Replaced as a whole. The caller must notify the adapter afterwards, as onStart() does
         * with notifyDataSetChanged().
         */
        var items: List<GalleryListDataProvider.GalleryItem> = emptyList()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val context = parent.context
            // square cells, as high as a column is wide (the grid may not be laid out yet)
            val cell = object : FrameLayout(context) {
                // Measuring with the width spec for both sides makes a cell square. For example, a
                // 1080-pixel-wide grid with 3 columns gives 360 by 360 cells.
                override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) =
                        super.onMeasure(widthMeasureSpec, widthMeasureSpec)
            }
            cell.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            val image = ImageView(context)
            image.scaleType = ImageView.ScaleType.CENTER_CROP
            // FrameLayout draws children in the order added, so the name and the checkmark added
            // after the image appear on top of it.
            cell.addView(image, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            val name = TextView(context)
            cell.addView(name, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            val selected = ImageView(context)
            selected.setImageResource(R.drawable.ic_checkmark)
            cell.addView(selected, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            val holder = ViewHolder(cell, image, name, selected)
            cell.setOnClickListener {
                // The position is read at click time, because the one known at creation or bind
                // can be stale. NO_POSITION, returned while an update is pending, is ignored.
                val position = holder.adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    onItemClicked(items[position], position)
                }
            }
            return holder
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]
            // Loading into the same view replaces the request a recycled cell had for its earlier
            // item.
            Glide.with(holder.image).load(item.uri).into(holder.image)
            // Cells are reused, so a picture's cell gets an empty name rather than keeping a
            // folder name.
            holder.name.text = if (item.isFolder) item.name else ""
            // Set on every bind for the same reason: the checkmark shows only for a selected
            // picture, never for a folder.
            holder.selected.setVisible(!item.isFolder && presenter.dataProvider.isSelected(item))
        }

        override fun getItemCount(): Int = items.size
    }

    private class ViewHolder(cell: FrameLayout, val image: ImageView, val name: TextView, val selected: ImageView) :
            RecyclerView.ViewHolder(cell)

    companion object {
        private const val TAG = "GalleryScreen"
        /**
         * Span count of the grid, so each cell takes a third of the grid's width.
         */
        private const val SPAN_COUNT = 3
    }
}

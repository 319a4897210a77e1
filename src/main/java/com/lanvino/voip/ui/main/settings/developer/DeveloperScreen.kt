package com.lanvino.voip.ui.main.settings.developer

import android.os.Bundle
import android.view.MenuItem
import android.widget.Button
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lanvino.common.customelements.internal.views.undo.UndoActionView
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.ui.onClick
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.lists.recycler.ScrollLinearLayoutManager
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.misc.EMainScreenList
import com.lanvino.voip.ui.main.settings.developer.DeveloperScreenPresenter.Item

@Layout(R.layout.developer_screen)
@Menu(R.menu.developer_screen_menu)
class DeveloperScreen : AbstractScreen<DeveloperScreenPresenter>() {

    /**
     * SCROLL selects what a click on an item without a func does: 0 scrolls, DELETE removes with
     * undo; only this class can change it.
     */
    var SCROLL = 0
        private set
    val DELETE = 1

    @InjectView(R.id.developer_screen_recycler)
    private lateinit var recycler: RecyclerView
    private lateinit var layoutManager: RecyclerView.LayoutManager
    @InjectView(R.id.developer_screen_btn_click_me)
    private lateinit var btnClickMe: Button
    private lateinit var adapter: DeveloperScreenAdapter //use either ListView adapter or RecyclerView Adapter

    private val branding: Branding
        get() = BriaGraph.branding

    override fun getPresenterClass(): Class<out DeveloperScreenPresenter> {
        return DeveloperScreenPresenter::class.java
    }

    override fun onPresenterEvent(event: PresenterEvent) {}

    override fun getTitle(): String? {
        return getString(R.string.tDeveloperOptions)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //regular onClick example
        btnClickMe.onClick { btnClickMeClicked() }

        //RecyclerView
        recycler.setHasFixedSize(true)
        layoutManager = ScrollLinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false)
        recycler.setLayoutManager(layoutManager)

        //setsup adapter
        adapter = DeveloperScreenAdapter(
            presenter.items,
            this::onItemClicked,
            this::onItemLongClicked,
            branding)
        recycler.adapter = adapter

    }

    override fun onStop(finishing: Boolean) {
        super.onStop(finishing)

        //hiding any undo actions when leaving this screen
        if(undoAction != null && !undoAction!!.isHidden()) {
            // Leaving the screen hides the undo bar, so the removal it offered stays final.
            undoAction!!.hide(true)
        }
    }

    /**
     * Handles the toolbar menu actions, then passes the click on to super.
     */
    override fun onMenuItemClick(menuItem: MenuItem): Boolean {
        //0 and 1 scroll the list, 2 refreshes the options menu
        when(menuItem.getItemId()) {
            0, 1 -> moveLayoutManager(menuItem.getItemId())
            2 -> getActivity().invalidateOptionsMenu()
            R.id.developer_menu_settings -> coordinator.flow().goTo(EMainScreenList.DEVELOPER_SETTINGS)
            R.id.developer_menu_settings_viewer -> coordinator.flow().goTo(EMainScreenList.SETTINGS_VIEWER)
        }

        // Menu ids 0 to 2 are handled here and still passed on to super.
        return super.onMenuItemClick(menuItem)
    }

    private fun moveLayoutManager(menuItemId: Int) {
        var index = -1
        val firstVisibleItem = recycler.getChildAt(0)
        val firstVisibleItemIndex = recycler.getChildAdapterPosition(firstVisibleItem)
        if (menuItemId == 0) {
            // With nothing attached, getChildAt(0) is null, the adapter position is -1 and this
            // gives 2, so an empty list still reaches the bounds check below.
            index = firstVisibleItemIndex + 3//increasing so that item gets to top, not just near bottom of screen
        }else if(menuItemId == 1) {
            index = firstVisibleItemIndex - 3//decreasing so that item gets to top, not just near bottom of screen
        }

        //clamps to the last item, falls back to the first one when below zero
        index = if(index >= 0) {
            // Clamps a forward scroll past the end to the last item, e.g. first visible 8 in a
            // 10-item list gives 11, clamped to 9; any negative index becomes 0.
            if (index >= presenter.items.size) presenter.items.size - 1 else index
        } else 0

        //checks to confirm that index is valid
        if (index >= 0 && index < presenter.items.size) {
            layoutManager.smoothScrollToPosition(recycler, null, index)
        }
    }

    private fun btnClickMeClicked() {
        toastLong("Go, add some code here.")
    }

    private fun onItemClicked(item: Item, index: Int) {
        if(item.func != null) {//regular lines that calls any method on presenter
            presenter.call(item.func)
        }else if(SCROLL == 0) {//example 0 - scrolls to 2 items bellow the item that was clicked
            // The position may be past the last item; the scroll target is not clamped here,
            // unlike in moveLayoutManager.
            layoutManager.smoothScrollToPosition(recycler, null, index + 2)
        }else if (SCROLL == DELETE) {//example 1 - undo an action, decide what should happen when it's hidden or restored
            // The item is captured before removal so the undo listener can reinsert this exact
            // object at the same index.
            val toHandle = presenter.items[index]
            presenter.removeItemAt(index)
            adapter.notifyItemRemoved(index)

            //making sure that undo action is hidden before configuring and showing it
            if(!undoAction!!.isHidden()) {
                undoAction!!.hide(true)
            }

            //UndoActionView customization
            undoAction!!.setMessageText(R.string.tPlaceholderUndoAction).setListener(object : UndoActionView.UndoActionListener {
                override fun onUndoClicked() {//onUndoButton clicked
                    Toast.makeText(getActivity(), "Reverting.. index: $index", Toast.LENGTH_SHORT).show()
                    // Reinserts at the old index, which is only the right spot if no other
                    // removals or moves happened while the undo was showing.
                    presenter.addItemAt(index, toHandle)
                    adapter.notifyItemInserted(index)
                    recycler.invalidate()
                }

                override fun onUndoHidden() {//undo action hidden, deletion stays
                    Toast.makeText(getActivity(), "Item permanently deleted, index: $index", Toast.LENGTH_SHORT).show()
                }
            }).show(1)
        }
    }

    private fun onItemLongClicked(item: Item, index: Int) {
        //moves the item two positions down
        val toHandle = presenter.items[index]
        // Needs one item beyond the target: index 5 in a 9-item list passes (8 <= 8) and moves to
        // 7, while index 6 is refused even though 8 would exist.
        if (index + 3 <= presenter.items.size - 1) {//not allowing move to the bottom
            presenter.removeItemAt(index)
            // The remove shifts later items up by one first, so inserting at index + 2 places the
            // item two rows below where it started, matching notifyItemMoved.
            presenter.addItemAt(index + 2, toHandle)
            adapter.notifyItemMoved(index, index + 2)
        }
    }

}

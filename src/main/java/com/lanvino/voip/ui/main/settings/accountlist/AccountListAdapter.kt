/*
 * Shows the account list as rows built in code, starting with the cached list and replacing it
 * with each list the data observable emits once onStart subscribes. Each ViewHolder keeps the item
 * last bound to it, and its click listeners, set once when the holder is created, read that item
 * when they fire. This way a recycled row reports the account it shows now. The switch listener is
 * replaced on each bind, so toggles go to onItemToggled for the current item only.
 */
package com.lanvino.voip.ui.main.settings.accountlist

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.rx.subscribeOnStart
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.voip.R

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable

/**
 * The account rows: name, address with registration state, and a switch that enables the account.
 * Shows the cached list at once and each list the presenter emits while started.
 */
class AccountListAdapter(
    cachedData: List<AccountListPresenter.Item>,
    private val data: Observable<List<AccountListPresenter.Item>>,
    private val onItemClick: (AccountListPresenter.Item.AccountItem) -> Unit,
    private val onItemLongClick: (AccountListPresenter.Item.AccountItem, View) -> Unit,
    private val onItemToggled: (AccountListPresenter.Item.AccountItem, Boolean) -> Unit,
    private val branding: Branding
) : RecyclerView.Adapter<AccountListAdapter.ViewHolder>() {

    /**
     * Shown until the first emission, so the list is not empty while the subscription starts.
     */
    private var items: List<AccountListPresenter.Item> = cachedData

    fun onStart(disposables: CompositeDisposable) {
        data.subscribeOnStart(disposables) {
            items = it
            // Each emission replaces the whole list, and there is no diff, so every row is
            // redrawn.
            notifyDataSetChanged()
        }
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val context = parent.context
        // Converts 16 dp to pixels; for example, a density of 2.0 gives 32 px on each side.
        val padding = (16 * context.resources.displayMetrics.density).toInt()
        val row = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setPadding(padding, padding, padding, padding)
        }
        val texts = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        val name = TextView(context).apply { setTextAppearance(android.R.style.TextAppearance_Medium) }
        val details = TextView(context).apply { setTextAppearance(android.R.style.TextAppearance_Small) }
        texts.addView(name)
        texts.addView(details)
        // With width 0 and weight 1, the text column takes all the width the switch leaves free,
        // and the switch keeps its natural size at the end.
        row.addView(texts, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        val enabled = SwitchCompat(context)
        row.addView(enabled)
        branding.rippleOnTouchBounded(row, ESetting.ColorSelection)
        return ViewHolder(row, name, details, enabled).apply {
            // Set once per holder; item is read at click time, so these listeners follow each new
            // bind.
            row.setOnClickListener { onItemClick(item) }
            row.setOnLongClickListener {
                onItemLongClick(item, it)
                true
            }
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The cast holds because AccountItem is the only subclass of the sealed Item.
        val item = items[position] as AccountListPresenter.Item.AccountItem
        holder.item = item
        val account = item.account
        // Falls back to the identifier when the nickname is null or empty.
        holder.name.text = account.nickname.takeUnless { it.isNullOrEmpty() } ?: account.identifier
        val state = if (account.isEnabled) account.state.name else ""
        val primary = if (item.isPrimary) holder.itemView.context.getString(R.string.tAccountListPrimary) else ""
        // Empty parts are dropped, so a disabled account that is not primary shows just its
        // identifier, while an enabled primary one shows the identifier, state name and primary
        // label separated by " · ".
        holder.details.text = listOf(account.identifier, state, primary).filter { it.isNotEmpty() }.joinToString(" · ")
        // The listener is set after the state, so binding does not count as a toggle.
        holder.enabled.setOnCheckedChangeListener(null)
        holder.enabled.isChecked = account.isEnabled
        // The lambda captures this bind's item, so a recycled row never reports a toggle for the
        // account it showed before.
        holder.enabled.setOnCheckedChangeListener { _, isChecked -> onItemToggled(item, isChecked) }
    }

    class ViewHolder(
        itemView: View,
        val name: TextView,
        val details: TextView,
        val enabled: SwitchCompat
    ) : RecyclerView.ViewHolder(itemView) {
        /** Set on every bind, before the row can be clicked. */
        lateinit var item: AccountListPresenter.Item.AccountItem
    }
}

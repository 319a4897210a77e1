/*
 * Shows a RecyclerView list of SMS recipients from a ListData snapshot. It starts with the cached
 * data and replaces it whenever dataFlowable emits after onStart. A row click passes the holder's
 * bound item to the callback. select and unselect change the selectedItems of the current snapshot
 * in place and refresh only the matching row. Each row shows a check mark or an avatar, a name
 * and, for phone book items, a labelled number; with Filtered data, query matches are colorized.
 * Section lookups for fast scrolling are passed on to data.sections.
 */
package com.lanvino.voip.ui.shared.pickers

import android.graphics.drawable.Drawable
import android.provider.ContactsContract
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SectionIndexer
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.RecyclerView

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.kotlin.ensure
import com.lanvino.common.rx.subscribeOnStart
import com.lanvino.common.ui.getGlideSafe
import com.lanvino.common.ui.loadAvatar
import com.lanvino.common.ui.onClick
import com.lanvino.common.ui.setVisible
import com.lanvino.common.ui.tintWithColorProper
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.lists.recycler.inflateForRecycler
import com.lanvino.voip.R

import io.reactivex.Flowable
import io.reactivex.disposables.CompositeDisposable

class SmsPickerAdapter(
		cachedData: SmsPickerPresenter.ListData,
		private var dataFlowable: Flowable<SmsPickerPresenter.ListData>,
		private val onItemClicked: (SmsPickerPresenter.Item) -> Unit,
		private val branding: Branding
) : RecyclerView.Adapter<SmsPickerAdapter.ViewHolder>(), SectionIndexer {

	/**
	 * Replaced as a whole on each emission, while selection changes edit its selectedItems in
	 * place.
	 */
	private var data = cachedData

	/**
	 * Until this is called, the cached snapshot stays on screen; the subscription belongs to
	 * startStopDisposables, so updates stop when that container is disposed.
	 */
	fun onStart(startStopDisposables: CompositeDisposable) {
		dataFlowable.subscribeOnStart(startStopDisposables) {
			data = it
			// A full refresh is used because the whole snapshot, items and selection alike, may
			// have changed.
			notifyDataSetChanged()
		}
	}

	override fun getItemCount() = data.items.size

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
		val view = inflateForRecycler(parent, R.layout.sms_picker_item)
		val holder = ViewHolder(view, branding)
		// holder.item is read when the click happens, so a recycled holder reports whatever item
		// it is bound to now.
		view.onClick { onItemClicked(holder.item) }
		branding.rippleOnTouchBounded(view, ESetting.ColorSelection)
		return holder
	}

	override fun onBindViewHolder(holder: ViewHolder, position: Int) {
		val item = data.items[position]
		holder.bind(data, item)
	}

	fun select(item: SmsPickerPresenter.Item) {
		// This edits the current snapshot only, so a later emission from dataFlowable replaces
		// this selection with its own.
		data.selectedItems += item
		updateSelection(item)
	}

	fun unselect(item: SmsPickerPresenter.Item) {
		// Every entry equal to item is removed, duplicates included, and the same collection is
		// refilled instead of being reassigned.
		val filtered = data.selectedItems.filter { it != item }
		data.selectedItems.clear()
		data.selectedItems += filtered
		updateSelection(item)
	}

	private fun updateSelection(item: SmsPickerPresenter.Item) {
		// Matching uses equality, and an item that is not in the current items (index -1) triggers
		// no refresh.
		data.items.indexOfFirst { it == item }.also {
			if (it >= 0) {
				notifyItemChanged(it)
			}
		}
	}

	override fun getSections() = data.sections.sections

	override fun getPositionForSection(sectionIndex: Int) = data.sections.getPositionForSection(sectionIndex)

	override fun getSectionForPosition(position: Int) = data.sections.getSectionForPosition(position)

	class ViewHolder(
			itemView: View,
			private val branding: Branding
	) : RecyclerView.ViewHolder(itemView) {

		// Set by bind before the row is shown, and read by the click listener set up in
		// onCreateViewHolder.
		lateinit var item: SmsPickerPresenter.Item

		private val avatar: ImageView = itemView.findViewById(R.id.sms_picker_item_avatar)
		private val name: TextView = itemView.findViewById(R.id.sms_picker_item_name)
		private val number: TextView = itemView.findViewById(R.id.sms_picker_item_number)

		// Lazy, so each holder loads and tints the check mark once, on its first selected bind.
		private val checkMark: Drawable by lazy {
			AppCompatResources.getDrawable(avatar.context, R.drawable.ic_checkmark)!!
					.tintWithColorProper(branding.colorBrandTint.value)
		}

		fun bind(data: SmsPickerPresenter.ListData, item: SmsPickerPresenter.Item) {
			this.item = item

			// Selected items show a check mark in place of the avatar
			val isSelected = data.selectedItems.any { it == item }
			if (isSelected) {
				avatar.getGlideSafe().load(checkMark).into(avatar)
				avatar.contentDescription = avatar.context.getString(R.string.tSelected)
			} else {
				avatar.loadAvatar(item.getAvatar())
				avatar.contentDescription = avatar.context.getString(R.string.tNotSelected)
			}

			// A Literal item shows the send-to text plus its number in both modes; only PhoneBook
			// names are highlighted when filtered.
			name.text = when (data) {
				is SmsPickerPresenter.ListData.Unfiltered -> {
					when (item) {
						is SmsPickerPresenter.Item.Literal -> {
							name.context.getString(R.string.tSendTo) + " " + item.number
						}
						is SmsPickerPresenter.Item.PhoneBook -> {
							item.contact.nameForDisplay
						}
					}
				}

				is SmsPickerPresenter.ListData.Filtered -> {
					when (item) {
						is SmsPickerPresenter.Item.Literal -> {
							name.context.getString(R.string.tSendTo) + " " + item.number
						}
						is SmsPickerPresenter.Item.PhoneBook -> {
							data.queryFilter.colorizeMatches(SpannableString(item.contact.nameForDisplay), data.queryTokens)
						}
					}
				}
			}

			// Reading a property on this when makes it an expression, so the compiler requires it
			// to cover every item type. Literal rows hide the number line because their name line
			// already holds the number.
			when (item) {
				is SmsPickerPresenter.Item.Literal -> {
					number.setVisible(false)
				}
				is SmsPickerPresenter.Item.PhoneBook -> {
					number.setVisible(true)
					number.text = when (data) {
						is SmsPickerPresenter.ListData.Unfiltered -> {
							when (item) {
								is SmsPickerPresenter.Item.PhoneBook.Phone -> {
									// An empty custom label is passed, so the row reads as the
									// type label, a colon and the number.
									ContactsContract.CommonDataKinds.Phone.getTypeLabel(number.context.resources, item.numberType, "")
											.toString() + ": " + item.number
								}
								is SmsPickerPresenter.Item.PhoneBook.Sip -> {
									number.context.getString(R.string.tPhoneTypeSoftphone) + ": " + item.number
								}
							}
						}

						is SmsPickerPresenter.ListData.Filtered -> {
							when (item) {
								is SmsPickerPresenter.Item.PhoneBook.Phone -> {
									// Only the number is highlighted, not the type label in front
									// of it.
									val highlighted = data.queryFilter.colorizeMatches(SpannableString(item.number), data.queryTokens)
									SpannableStringBuilder()
											.append(ContactsContract.CommonDataKinds.Phone.getTypeLabel(number.context.resources, item.numberType, ""))
											.append(": ")
											.append(highlighted)
								}

								is SmsPickerPresenter.Item.PhoneBook.Sip -> {
									// Built the same way as the Phone branch, with the softphone
									// string as its label.
									val highlighted = data.queryFilter.colorizeMatches(SpannableString(item.number), data.queryTokens)
									SpannableStringBuilder()
											.append(number.context.getString(R.string.tPhoneTypeSoftphone))
											.append(": ")
											.append(highlighted)
								}
							}
						}
					}
				}
			}.ensure
		}
	}
}

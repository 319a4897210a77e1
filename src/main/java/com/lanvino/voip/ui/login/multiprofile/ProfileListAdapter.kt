/*
 * Shows a list of profiles in a RecyclerView, with a name, a delete button, a keep-password
 * checkbox and an expandable section toggled by an arrow in each row. onStart subscribes to the
 * Observable on the main thread, and the subscription is added to the CompositeDisposable it is
 * given. Each emission replaces items and redraws every row. Expansion state lives in a shared set
 * of usernames rather than in the views, so bind reapplies it whenever a recycled holder is
 * reused. Clicks and checkbox changes go out through the constructor callbacks.
 */
package com.lanvino.voip.ui.login.multiprofile

import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.ProfileInfo
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.lists.recycler.inflateForRecycler
import com.lanvino.voip.R

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo

class ProfileListAdapter(
        private val observableList: Observable<List<ProfileInfo>>,
        private val mExpandedItems: MutableSet<String>,
        private val onProfileSelected: (ProfileInfo) -> Unit,
        val onKeepPasswordNewValue: (ProfileInfo, Boolean) -> Unit,
        val onDeleteClicked: (ProfileInfo) -> Unit,
        private val branding: Branding
) : RecyclerView.Adapter<ProfileListAdapter.ViewHolder>() {

    /**
     * Empty until the first emission after onStart, so getItemCount returns 0 until then.
     */
    private var items: List<ProfileInfo> = emptyList()

    override fun getItemCount() = items.size

    fun onStart(startStopDisposables: CompositeDisposable) {
        // Switching to the main thread before assigning items keeps list changes and
        // notifyDataSetChanged on the UI thread. An error is only logged and ends the
        // subscription, so the last list stays on screen.
        observableList.observeOn(AndroidSchedulers.mainThread())
                .subscribe({ items = it; notifyDataSetChanged() }, { Log.e("ProfileListAdapter", "Profile list update failed", it) })
                .addTo(startStopDisposables)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = inflateForRecycler(parent, R.layout.profile_list_screen_list_item)
        val viewHolder = ViewHolder(view)
        // The listener reads viewHolder.profileInfo when the click happens, so the one listener
        // set per holder stays correct after the holder is rebound to another profile.
        view.setOnClickListener { onProfileSelected(viewHolder.profileInfo) }
        branding.rippleOnTouchBounded(view, ESetting.ColorSelection)
        return viewHolder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position])
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var name: TextView = itemView.findViewById(R.id.profile_screen_list_item_name)
        var deleteAccountImageView: ImageView = itemView.findViewById(R.id.profile_screen_list_item_delete)
        var keepPasswordCheckBox: CheckBox = itemView.findViewById(R.id.profile_screen_list_item_keep_password_checkbox)
        var moreContainer: ViewGroup = itemView.findViewById(R.id.profile_screen_list_item_more_container)
        var moreArrow: ImageView = itemView.findViewById(R.id.profile_screen_list_item_arrow_more)
        lateinit var profileInfo: ProfileInfo

        fun bind(item: ProfileInfo) {
            profileInfo = item
            name.text = item.username

            // Stored state is applied here without animation, unlike the toggle below, so a reused
            // row shows its state at once.
            if (mExpandedItems.contains(item.username)) {
                moreContainer.visibility = View.VISIBLE
                moreArrow.rotation = 180f
            } else {
                moreContainer.visibility = View.GONE
                moreArrow.rotation = 0f
            }
            moreArrow.setOnClickListener {
                // The current visibility decides which way to toggle, and the set is updated
                // alongside it so later rebinds restore the same state.
                if (moreContainer.visibility == View.VISIBLE) {
                    mExpandedItems.remove(item.username)
                    moreContainer.visibility = View.GONE
                    moreArrow.animate().rotation(0f)
                } else {
                    mExpandedItems.add(item.username)
                    moreContainer.visibility = View.VISIBLE
                    moreArrow.animate().rotation(180f)
                }
            }
            deleteAccountImageView.setOnClickListener { onDeleteClicked(item) }
            // Detach the listener so restoring the checked state doesn't report a change
            keepPasswordCheckBox.setOnCheckedChangeListener(null)
            keepPasswordCheckBox.isChecked = item.keepPassword

            // profileInfo was set to item at the top of bind, so the callback reports the profile
            // bound right now.
            keepPasswordCheckBox.setOnCheckedChangeListener { _, isChecked -> onKeepPasswordNewValue(profileInfo, isChecked) }

        }

    }
}

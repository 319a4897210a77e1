/*
 * Drives the push-to-talk part of the contact list screen. onCreate binds the views and adapters
 * once. onStart then subscribes RxJava streams for service status, channel enablement, channel
 * lists, the default channel, mute state and overlay permission, and each stream keeps one group
 * of views in step. Every subscription goes into the caller's CompositeDisposable, so disposing it
 * stops all of them together. onCreate must run before onStart, because onStart writes to the
 * lateinit views. A tap or long press on the default channel tile reads pttChannels.defaultChannel
 * and opens the channel, shows a toast, or shows a menu to remove the channel or toggle whether it
 * is enabled.
 */
package com.lanvino.voip.ui.main.contacts

import android.graphics.Rect
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.permission.PermissionChecker
import com.lanvino.common.permission.showManageOverlayPermissionActivity
import com.lanvino.common.pushtotalk.PttChannel
import com.lanvino.common.pushtotalk.PttChannels
import com.lanvino.common.pushtotalk.PttConnectionStatus
import com.lanvino.common.pushtotalk.PttMute
import com.lanvino.common.pushtotalk.PttService
import com.lanvino.common.pushtotalk.PushToTalk
import com.lanvino.common.rx.subscribeOnStart
import com.lanvino.common.ui.onClick
import com.lanvino.common.ui.setVisible
import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.common.uireusable.onMenuItemClickWithCatch
import com.lanvino.common.util.AndroidUtils
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.rxkotlin.Flowables
import io.reactivex.rxkotlin.Observables
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

/**
 * Collaborators come in as functions and services, so the class itself holds only view references,
 * the two adapters and the connection-status helper.
 */
class ContactListPtt(
        private val getString: (stringRes: Int) -> String,
        private val activity: AbstractActivity,
        private val showPopupMenu: (PopupMenu) -> Unit,
        private val openUIForChannel: (PttChannel) -> Unit,
        private val toast: (String) -> Unit,
        private val permissionChecker: PermissionChecker,
        private val pushToTalk: PushToTalk,
        private val pttService: PttService,
        private val pttChannels: PttChannels,
        private val pttMute: PttMute
) {

    /**
     * Both adapters are built at construction, attached to their RecyclerViews in onCreate, and
     * subscribed in onStart.
     */
    private val allChannelsAdapter = PttAllChannelsAdapter(showPopupMenu, openUIForChannel, toast, pttChannels)
    private val pinChannelsAdapter = PttPinnedChannelsAdapter(openUIForChannel, toast, pttChannels)
    /**
     * Reading any lateinit view before onCreate assigns it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var recyclerAllChannels: RecyclerView
    private lateinit var recyclerPinnedChannels: RecyclerView

    private lateinit var defaultChannel: View
    private lateinit var btnMissingPermission: View
    private lateinit var pttIsMuted: View
    private lateinit var defaultChannelDefined: View
    private lateinit var pttConnectionStatusText: TextView
    private lateinit var defaultChannelLabel: TextView
    private lateinit var tapToSetDefaultChannelNote: TextView
    private lateinit var pinnedChannelLabel: TextView
    private lateinit var noChannelsAreAvailable: View
    private lateinit var defaultChannelId: TextView

    /**
     * The helper gets its image view in onCreate and its subscriptions in onStart, the same order
     * this class follows.
     */
    private val pttConnectionStatus = PttConnectionStatus(getString, pushToTalk, pttService)

    fun onCreate(pttContainer: View) {
        pttConnectionStatusText = pttContainer.findViewById(R.id.ptt_channels_connection_status)
        pttConnectionStatus.onCreate(pttContainer.findViewById(R.id.ptt_connection_status_image))

        btnMissingPermission = pttContainer.findViewById(R.id.ptt_channels_missing_permission)
        // The request code lets the activity recognize the result that comes back from the overlay
        // permission screen.
        btnMissingPermission.onClick {
            showManageOverlayPermissionActivity(activity, REQUEST_MANAGE_OVERLAY_PERMISSION_DEFAULT_CHANNEL)
        }
        pttIsMuted = pttContainer.findViewById(R.id.ptt_is_muted)
        noChannelsAreAvailable = pttContainer.findViewById(R.id.ptt_channels_no_channels_available)
        defaultChannel = pttContainer.findViewById(R.id.ptt_channels_default_channel)
        // The tile's child views are looked up inside defaultChannel or defaultChannelDefined
        // rather than the whole container.
        defaultChannelDefined = defaultChannel.findViewById(R.id.ptt_default_channel_defined)
        defaultChannelDefined.setOnClickListener {
            handleDefaultChannelClicked()
        }
        defaultChannelDefined.setOnLongClickListener {
            handleDefaultChannelLongClicked()
        }
        defaultChannelId = defaultChannelDefined.findViewById(R.id.ptt_channel_id)
        defaultChannelLabel = defaultChannelDefined.findViewById(R.id.ptt_channel_label)
        tapToSetDefaultChannelNote = defaultChannel.findViewById(R.id.ptt_tap_to_set_default)
        recyclerPinnedChannels = pttContainer.findViewById(R.id.ptt_channels_pinned_channels)
        recyclerAllChannels = pttContainer.findViewById(R.id.ptt_channels_all_channels)
        pinnedChannelLabel = pttContainer.findViewById(R.id.ptt_channels_pinned_label)

        recyclerPinnedChannels.adapter = pinChannelsAdapter
        recyclerAllChannels.adapter = allChannelsAdapter
        // The 16 dp spacing is converted to pixels once. The decoration's column math assumes
        // GRID_SPAN_COUNT columns, so that constant has to match the grid's real column count or
        // the offsets land in the wrong place.
        recyclerAllChannels.addItemDecoration(GridSpacingItemDecoration(GRID_SPAN_COUNT, AndroidUtils.convertDpsToPixels(pttContainer.context, 16).toInt()))

        // This first value checks only the overlay permission. The stream started in onStart also
        // requires pttCallHeadsAllowed, but its first value arrives no earlier than one second
        // after onStart.
        btnMissingPermission.setVisible(!permissionChecker.specialPermissions.canDrawOverlays())
    }

    /**
     * This assumes a default channel exists. The tile is made visible only when defaultChannel has
     * a value, which is the else branch of the default-channel subscription.
     */
    private fun handleDefaultChannelClicked() {
        val channel = pttChannels.defaultChannel!!
        if (!channel.enabled) {
            val msg = activity.getString(R.string.tPttChannelIsDisabled)
            toast(msg)
            Log.d(TAG, "Tapped on disabled channel.")
        } else {
            openUIForChannel(channel)
        }
    }

    /**
     * Returning true consumes the long press, so the tile's click listener does not also fire.
     */
    private fun handleDefaultChannelLongClicked(): Boolean {
        val popup = PopupMenu(defaultChannelDefined.context, defaultChannelDefined)
        popup.inflate(R.menu.ptt_default_channel_menu)
        val menu = popup.menu
        val channel = pttChannels.defaultChannel!!
        val enableItem = menu.findItem(R.id.ptt_enable_channel)
        val disableItem = menu.findItem(R.id.ptt_disable_channel)
        // Only one of the two items is shown, chosen by the channel's current enabled state.
        enableItem.isVisible = !channel.enabled
        disableItem.isVisible = channel.enabled

        popup.onMenuItemClickWithCatch {
            when (it.itemId) {
                R.id.ptt_remove_default -> pttChannels.removeDefaultChannel()
                // Both items call the same toggle. The visibility set above ensures the shown item
                // matches the change the toggle will make.
                R.id.ptt_enable_channel -> pttChannels.toggleEnabledState(channel)
                R.id.ptt_disable_channel -> pttChannels.toggleEnabledState(channel)
            }
        }
        showPopupMenu(popup)
        return true
    }

    fun onStart(startStopDisposables: CompositeDisposable) {
        // Debouncing for 20 ms on the computation scheduler collapses bursts of status changes
        // into the last one. The map builds the accessibility text as the status label followed by
        // the status name.
        pttService.serviceStatusFlowable
                .debounce(20, TimeUnit.MILLISECONDS, Schedulers.computation())
                .observeOn(Schedulers.computation())
                .map { "${getString(R.string.tPttConnectionStatus)} ${getString(it.status.stringRes)}" }
                .subscribeOnStart(startStopDisposables) {
                    pttConnectionStatusText.contentDescription = it
                }

        pttConnectionStatus.onStart(startStopDisposables)

        // The "no channels" view is shown when channels are disabled or the list is empty. For
        // example, enabled=true with an empty list gives true, so the view is visible.
        Observables.combineLatest(
                pushToTalk.areChannelsEnabledObservable,
                pttChannels.allChannelsObservable
        ) { enabled: Boolean, channels: List<PttChannel> ->
            return@combineLatest !enabled || channels.isEmpty()
        }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    noChannelsAreAvailable.setVisible(it)
                }, catchAndLog)
                .addTo(startStopDisposables)

        // The muted indicator appears only when push-to-talk is enabled and also muted. Muting
        // while PTT is disabled shows nothing.
        Observables.combineLatest(
                pushToTalk.isEnabledObservable(),
                pttMute.isMutedObservable
        ) { enabled: Boolean, muted: Boolean ->
            return@combineLatest enabled && muted
        }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    pttIsMuted.setVisible(it)
                }, catchAndLog)
                .addTo(startStopDisposables)

        btnMissingPermissionIsVisible
                .subscribeOnStart(startStopDisposables) {
                    Log.d(TAG, "btnMissingPermissionIsVisible: $it")
                    btnMissingPermission.setVisible(it)
                }

        // The tile has four cases, checked in order: channels disabled, no channels, no default
        // chosen, or a default set. Only the third case shows the "tap to set" note, and only the
        // last shows the channel tile.
        Observables.combineLatest(
                pushToTalk.areChannelsEnabledObservable,
                pttChannels.defaultChannelObservable,
                pttChannels.allChannelsObservable
        )
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ (areChannelsEnabled, defaultChannel, allChannels) ->
                    when {
                        !areChannelsEnabled -> {
                            defaultChannelDefined.visibility = View.GONE
                            tapToSetDefaultChannelNote.visibility = View.GONE
                        }
                        allChannels.isEmpty() -> {
                            defaultChannelDefined.visibility = View.GONE
                            tapToSetDefaultChannelNote.visibility = View.GONE
                        }
                        !defaultChannel.hasValue -> {
                            defaultChannelDefined.visibility = View.GONE
                            tapToSetDefaultChannelNote.visibility = View.VISIBLE
                        }
                        else -> {
                            tapToSetDefaultChannelNote.visibility = View.GONE
                            defaultChannelDefined.visibility = View.VISIBLE
                            // The tile's background color marks whether the default channel is
                            // enabled. Its name goes into defaultChannelId.
                            defaultChannel.value.let {
                                defaultChannelId.text = it.name
                                defaultChannelDefined.setBackgroundColor(ContextCompat.getColor(defaultChannelDefined.context, if (it.enabled) R.color.ptt_channel_default_background else R.color.ptt_tile_background_disabled))
                            }
                        }
                    }
                }, catchAndLog)
                .addTo(startStopDisposables)

        // The pinned label and the pinned list always share one visibility. Both are hidden when
        // channels are disabled or nothing is pinned.
        Observables.combineLatest(
                pushToTalk.areChannelsEnabledObservable,
                pttChannels.pinnedChannelsObservable
        )
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ (areChannelsEnabled, pinChannels) ->
                    if (!areChannelsEnabled) {
                        pinnedChannelLabel.visibility = View.GONE
                        recyclerPinnedChannels.visibility = View.GONE
                    } else {
                        pinnedChannelLabel.visibility = if (pinChannels.isEmpty()) View.GONE else View.VISIBLE
                        recyclerPinnedChannels.visibility = if (pinChannels.isEmpty()) View.GONE else View.VISIBLE
                    }
                }, catchAndLog)
                .addTo(startStopDisposables)


        // The all-channels list follows the same rule: it is hidden when channels are disabled or
        // the list is empty.
        Observables.combineLatest(
                pushToTalk.areChannelsEnabledObservable,
                pttChannels.allChannelsObservable
        )
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ (areChannelsEnabled, allChannels) ->
                    recyclerAllChannels.run {
                        if (!areChannelsEnabled) {
                            visibility = View.GONE
                        } else {
                            visibility = if (allChannels.isEmpty()) View.GONE else View.VISIBLE
                        }
                    }
                }, catchAndLog)
                .addTo(startStopDisposables)

        // The adapters add their own subscriptions to the same disposable, so they stop together
        // with the streams above.
        allChannelsAdapter.onStart(startStopDisposables)
        pinChannelsAdapter.onStart(startStopDisposables)
    }

    // Polls every second, since the overlay permission can change outside the app
    private val btnMissingPermissionIsVisible: Flowable<Boolean>
        get() {
            // Each one-second tick re-reads canDrawOverlays. onBackpressureLatest drops surplus
            // ticks instead of queueing them. distinctUntilChanged passes a value on only when the
            // visibility actually flips.
            return Flowables.combineLatest(
                    Flowable.interval(1, TimeUnit.SECONDS, Schedulers.computation()).onBackpressureLatest(),
                    pushToTalk.pttCallHeadsAllowedFlowable
            ) { _, pttCallHeadsAllowed ->
                pttCallHeadsAllowed && !permissionChecker.specialPermissions.canDrawOverlays()
            }
                    .distinctUntilChanged()
                    .doOnNext { Log.d(TAG, "btnMissingPermissionIsVisible: $it") }
        }

    /**
     * The decoration splits the gap between columns so the outer edges get no inset. With
     * spanCount 2 and spacing 40, column 0 gets left 0 and right 40 - 1*40/2 = 20. Column 1 gets
     * left 40*1/2 = 20 and right 40 - 2*40/2 = 0. Adjacent items are therefore 20 + 20 = 40 apart.
     */
    private class GridSpacingItemDecoration(private val spanCount: Int, private val spacing: Int) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val position = parent.getChildAdapterPosition(view) // item position
            val column = position % spanCount // item column

            outRect.left = spacing * column / spanCount
            outRect.right = spacing - (column + 1) * spacing / spanCount

            // Positions below spanCount form the first row, so only later rows get a top gap
            // between rows.
            if (position >= spanCount) {
                outRect.top = spacing
            }
        }
    }

    companion object {
        private const val TAG = "ContactListPtt"
        private const val GRID_SPAN_COUNT = 2
        private const val REQUEST_MANAGE_OVERLAY_PERMISSION_DEFAULT_CHANNEL = 5

        /**
         * This is the shared error handler for the main-thread subscriptions. It only logs the
         * error, and Rx ends that subscription after onError, so the affected views stop updating
         * until the next onStart.
         */
        private val catchAndLog = Consumer<Throwable> { Log.e(TAG, "Error", it) }
    }
}

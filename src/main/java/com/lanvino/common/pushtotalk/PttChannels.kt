/*
 * Turns the push-to-talk channel lists kept in settings into PttChannel objects, both as snapshots
 * read straight from settings and as observables that recombine the provisioned, pinned and
 * enabled lists as they emit. Construction starts two subscriptions that clear a default channel
 * and drop pinned channels no longer provisioned, writing corrected values back to settings;
 * shutdown disposes them. Mutators only write settings and never push to the observables directly.
 */
package com.lanvino.common.pushtotalk

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.rx.Optional
import com.lanvino.common.util.Log
import com.lanvino.common.util.rx.SettingRxObservable
import com.lanvino.common.util.rx.StringSettingRxObservable
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.rxkotlin.Observables
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

private const val TAG = "PttChannels"

class PttChannels(private val settings: Settings) {

    /**
     * Although lazy, this stream and the default and pinned streams are created during
     * construction because init subscribes to them; the enabled stream waits until a channel
     * observable is first read.
     */
    val pttChannelsRx: SettingRxObservable<List<String>> by lazy { SettingRxObservable<List<String>>(settings, ESetting.PttChannels) }

    private val pttDefaultChannelRx by lazy { StringSettingRxObservable(settings, ESetting.PttDefaultChannel) }

    private val pttPinnedChannelsRx: SettingRxObservable<List<String>> by lazy { SettingRxObservable<List<String>>(settings, ESetting.PttPinnedChannels) }
    private val pttEnabledChannelsRx: SettingRxObservable<List<String>> by lazy { SettingRxObservable<List<String>>(settings, ESetting.PttEnabledChannels) }

    /**
     * Holds only the two subscriptions started in init.
     */
    private val compositeDisposable = CompositeDisposable()

    /**
     * A new chain is built on every read, so each subscriber gets its own subscription.
     * combineLatest emits only after all three lists have emitted, and the 100 ms debounce on the
     * computation scheduler merges a burst, such as pinned and enabled lists written back to back,
     * into one list delivered on that scheduler.
     */
    val allChannelsObservable: Observable<List<PttChannel>>
        get() = Observables.combineLatest(
                pttChannelsRx.observable,
                pttPinnedChannelsRx.observable,
                pttEnabledChannelsRx.observable)
                .debounce(100, TimeUnit.MILLISECONDS, Schedulers.computation())
                .map { (channelIds, pinnedChannels, enabledChannels) ->
                    mapToPttChannelObjects(channelIds, pinnedChannels, enabledChannels)
                }

    /**
     * Reads settings directly, skipping streams and debounce, so a write shows here at once while
     * the observables lag by at least 100 ms.
     */
    val allChannels: List<PttChannel>
        get() {
            val allChannels = settings.getList(ESetting.PttChannels, String::class.java)
            val pinnedChannels = settings.getList(ESetting.PttPinnedChannels, String::class.java)
            val enabledChannels = settings.getList(ESetting.PttEnabledChannels, String::class.java)
            return mapToPttChannelObjects(allChannels, pinnedChannels, enabledChannels)
        }

    val pinnedChannelsObservable: Observable<List<PttChannel>>
        get() = allChannelsObservable
                .map { channels -> channels.filter { it.pinned } }

    val disabledChannels: List<PttChannel>
        get() {
            return allChannels.filter { !it.enabled }
        }

    val enabledChannels: List<PttChannel>
        get() {
            return allChannels.filter { it.enabled }
        }

    /**
     * Debounced twice, once inside allChannelsObservable and again here, so a change can take
     * about 200 ms to appear. An Optional wrapping null is emitted when the stored id matches no
     * channel name.
     */
    val defaultChannelObservable: Observable<Optional<PttChannel>>
        get() = Observables.combineLatest(allChannelsObservable, pttDefaultChannelRx.observable)
                .debounce(100, TimeUnit.MILLISECONDS, Schedulers.computation())
                .map { (channels, defaultChannelId) ->
                    Optional(channels.firstOrNull { it.name == defaultChannelId })
                }

    /**
     * Matches on name, the value setDefaultChannel stores.
     */
    val defaultChannel: PttChannel?
        get() {
            val defaultChannelName = settings.getStr(ESetting.PttDefaultChannel)
            return allChannels.firstOrNull { it.name == defaultChannelName }
        }

    /**
     * Runs after the property initializers above, so compositeDisposable already exists when the
     * checks add to it.
     */
    init {
        ensureDefaultChannelIsAmongProvisionedOnes()
        ensurePinnedChannelsAreAmongProvisionedOnes()
    }

    /**
     * Example: default "B" with channels ["A"] is reset; a cleared default is skipped by
     * isNotEmpty, so the reset does not fire again. An error is only logged and ends this check
     * for the object's lifetime.
     */
    private fun ensureDefaultChannelIsAmongProvisionedOnes() {
        val defaultChannelCheckDisposable =
                Observables.combineLatest(pttDefaultChannelRx.observable, pttChannelsRx.observable)
                        .debounce(100, TimeUnit.MILLISECONDS, Schedulers.computation())
                        .subscribe(
                                Consumer<Pair<String, List<String>>> { (defaultChannelId, channels) ->

                                    if (defaultChannelId.isNotEmpty() &&
                                            !channels.contains(defaultChannelId)) {
                                        Log.i(TAG, "$defaultChannelId not among provisioned channels. Resetting to empty.")
                                        settings.set(ESetting.PttDefaultChannel, "")
                                    }
                                },
                                Consumer<Throwable> { Log.e(TAG, it.toString()) }
                        )
        defaultChannelCheckDisposable.addTo(compositeDisposable)
    }

    /**
     * Example: pinned [A, C, A] with channels [A, B] removes {C} and rewrites [A]; converting to
     * sets collapses duplicates but only when a rewrite happens.
     */
    private fun ensurePinnedChannelsAreAmongProvisionedOnes() {
        val pinnedChannelsCheckDisposable =
                Observables.combineLatest(pttPinnedChannelsRx.observable, pttChannelsRx.observable)
                        .debounce(100, TimeUnit.MILLISECONDS, Schedulers.computation())
                        .map { (pinnedChannelsIds, channels) -> pinnedChannelsIds.toSet() to channels.toSet() }
                        .subscribe(
                                Consumer<Pair<Set<String>, Set<String>>> { (pinnedChannelsIds, channels) ->

                                    val channelsToBeRemoved = pinnedChannelsIds - channels
                                    // Writing only on removal keeps the rewrite from triggering
                                    // itself, since afterwards the difference is empty.
                                    if (channelsToBeRemoved.isNotEmpty()) {
                                        Log.d(TAG, "$channelsToBeRemoved not among provisioned channels. Removing from pinned channels.")
                                        val adjustedChannels: Set<String> = pinnedChannelsIds - channelsToBeRemoved
                                        settings.set(ESetting.PttPinnedChannels, adjustedChannels.toList())
                                    }
                                },
                                Consumer<Throwable> { Log.e(TAG, it.toString()) }
                        )
        pinnedChannelsCheckDisposable.addTo(compositeDisposable)
    }

    fun isProvisioned(channelId: String): Boolean {
        return allChannels.any { it.name == channelId }
    }

    /**
     * A name that is not provisioned also gives false.
     */
    fun isDisabled(channelId: String): Boolean {
        return disabledChannels.any { it.name == channelId }
    }

    /**
     * The direction comes from the passed object's pinned flag, not the stored list; unpinning
     * removes the first occurrence of the name and pinning appends it at the end.
     */
    fun togglePinnedState(pttChannel: PttChannel) {
        Log.d(TAG, "Toggling pinned state for ${pttChannel.name}")

        val current = settings.getList(ESetting.PttPinnedChannels, String::class.java)
        val new = if (pttChannel.pinned) current.minus(pttChannel.name) else
            current.plus(pttChannel.name)
        settings.set(ESetting.PttPinnedChannels, new)
    }

    fun toggleEnabledState(pttChannel: PttChannel) {
        toggleEnabledState(pttChannel, settings)
    }

    fun removeDefaultChannel() {
        Log.d(TAG, "Removing default channel.")

        settings.set(ESetting.PttDefaultChannel, "")
    }

    /**
     * Stores the name without checking that it is provisioned.
     */
    fun setDefaultChannel(pttChannel: PttChannel) {
        Log.d(TAG, "Setting default channel to ${pttChannel}.")

        settings.set(ESetting.PttDefaultChannel, pttChannel.name)
    }

    /**
     * Ends only the two init checks; observables from the properties stay with their subscribers.
     */
    fun shutdown() {
        compositeDisposable.dispose()
    }
}

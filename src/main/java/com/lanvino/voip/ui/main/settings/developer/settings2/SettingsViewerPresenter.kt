/*
 * Holds the stored setting values in a subject and combines them with the filter and owner
 * subjects, so a change to any of the three rebuilds the list. Rows keep only the chosen owner,
 * match the filter case-insensitively in name or value, are sorted by name and come with A-to-Z
 * index clusters. refresh reloads the values. The owners observable offers every owner found, with
 * the default owner first.
 */
package com.lanvino.voip.ui.main.settings.developer.settings2

import com.lanvino.common.controller.settings.core.SettingData
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.customelements.IndexLettersAZ
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.util.Log
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject

/**
 * The stored setting values, filtered by owner and by a text in the setting name or value.
 */
class SettingsViewerPresenter : AbstractPresenter() {

    class Item(val name: String, val type: String, val value: String, val settingData: SettingData)

    class AdapterData(val items: List<Any>, val indexerClusters: List<IndexLettersAZ.Cluster>)

    /** The owners the stored values belong to; "" is the default owner. */
    class SettingsUpgradeData(val owners: MutableList<String>)

    private val settings: Settings
        get() = BriaGraph.settings

    val filterSubject: BehaviorSubject<String> = BehaviorSubject.createDefault("")
    val ownerSubject: BehaviorSubject<String> = BehaviorSubject.createDefault("")

    /**
     * Read once when the presenter is built; later changes to the stored values show only after
     * refresh.
     */
    private val settingDataSubject: BehaviorSubject<List<SettingData>> =
        BehaviorSubject.createDefault(settings.getSettingData())

    /** The data of the last emission, shown before the observable emits again. */
    var cachedAdapterData: AdapterData = AdapterData(emptyList(), emptyList())
        private set

    /**
     * Each read of this property builds a new chain. combineLatest emits only once all three
     * subjects have a value, which their defaults give at once.
     */
    val itemsObservable: Observable<AdapterData>
        get() = Observable.combineLatest(settingDataSubject, filterSubject, ownerSubject,
            { data: List<SettingData>, filter: String, owner: String -> toAdapterData(data, filter, owner) })
            .subscribeOn(Schedulers.computation())
            .doOnNext { cachedAdapterData = it }

    val settingsUpgradeDataObservable: Observable<SettingsUpgradeData>
        get() = settingDataSubject.map { data ->
            val owners = data.map { it.owner }.distinct().sorted().toMutableList()
            // Sorting already puts "" first when present; when it is absent it is inserted at
            // index 0, so owners ["b", "a"] become ["", "a", "b"].
            if (!owners.contains("")) owners.add(0, "")
            SettingsUpgradeData(owners)
        }

    fun refresh() {
        settingDataSubject.onNext(settings.getSettingData())
    }

    /** Logs how long reading every stored value takes. */
    fun benchmark() {
        val start = System.nanoTime()
        val data = settings.getSettingData()
        // Integer division truncates, so 2,500,000 ns is logged as 2 ms.
        val millis = (System.nanoTime() - start) / 1_000_000
        Log.d(TAG, "benchmark: read ${data.size} setting values in $millis ms")
    }

    private fun toAdapterData(data: List<SettingData>, filter: String, owner: String): AdapterData {
        // The owner must match exactly. An empty filter keeps every row of that owner; otherwise
        // "sip", for example, matches a name or value containing "SIP".
        val items = data
            .filter { it.owner == owner }
            .filter { filter.isEmpty() || it.settingStr.contains(filter, true) || it.data.contains(filter, true) }
            .sortedBy { it.settingStr }
            .map { Item(it.settingStr, it.dataTypeId, it.data, it) }
        return AdapterData(items, IndexLettersAZ.clustersOf(items) { it.name })
    }

    companion object {
        private const val TAG = "SettingsViewerPresenter"
    }
}

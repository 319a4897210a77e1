/*
 * Holds a list of items plus a user selection and exposes the list as one replayed stream. Lists
 * pushed into remotlyChanged and lists re-emitted locally are merged, each one is copied into
 * list, and the latest is replayed to new subscribers. Subclasses provide reload.
 */
package com.lanvino.common.uireusable.dataprovider

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

abstract class AbstractDiffDataProvider<T> {
    var source: Observable<List<T>>
    val selectedItems = ArrayList<T>()
    var list: ArrayList<T> = ArrayList()

    private val sourceOfManuallyChangedList: Subject<ArrayList<T>> = PublishSubject.create<ArrayList<T>>().toSerialized()
    var remotlyChanged: Subject<List<T>> = PublishSubject.create<List<T>>().toSerialized()

    init {
        // autoConnect subscribes to the subjects only when source gets its first subscriber, so
        // lists pushed before then are dropped by the PublishSubjects and never reach list.
        source =
            remotlyChanged.mergeWith(
                sourceOfManuallyChangedList
            ).map { list.clear(); list.addAll(it); it }
                .replay(1).autoConnect()
    }

    private fun cleanData() {
        this.sourceOfManuallyChangedList.onNext(ArrayList())
    }

    fun clearSelection() {
        selectedItems.clear()
        // Emits a copy because the map step clears list before adding the emitted items; passing
        // list itself would leave it empty.
        this.sourceOfManuallyChangedList.onNext(ArrayList(list))
    }

    fun isSelected(entity: T): Boolean {
        return selectedItems.contains(entity)
    }

    /**
     * The first call adds the entity and the next call removes it; matching goes through contains,
     * so equal items count as one.
     */
    fun toggleSelection(entity: T) {
        if (selectedItems.contains(entity)) {
            selectedItems.remove(entity)
        } else {
            selectedItems.add(entity)
        }
    }

    fun getSelectedItems(): List<T> {
        return selectedItems
    }

    val selectedCount: Int
        get() = selectedItems.size
    abstract fun reload()
}

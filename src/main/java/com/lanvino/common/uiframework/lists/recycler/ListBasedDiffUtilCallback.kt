/*
 * Adapts DiffUtil's position-based callback to comparisons of items. Sizes come from the two
 * lists, and each position pair is looked up and passed to the abstract item methods.
 */
package com.lanvino.common.uiframework.lists.recycler

import androidx.recyclerview.widget.DiffUtil

/**
 * A DiffUtil callback over two lists; subclasses compare the items themselves instead of their
 * positions.
 */
abstract class ListBasedDiffUtilCallback<T>(private val oldData: List<T>, private val newData: List<T>) : DiffUtil.Callback() {

    /**
     * True when both items stand for the same entity, even if their content changed. DiffUtil asks
     * areContentsTheSame only for such pairs.
     */
    abstract fun areItemsTheSame(l: T, r: T): Boolean

    abstract fun areContentsTheSame(l: T, r: T): Boolean

    override fun getOldListSize(): Int = oldData.size

    override fun getNewListSize(): Int = newData.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
            areItemsTheSame(oldData[oldItemPosition], newData[newItemPosition])

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
            areContentsTheSame(oldData[oldItemPosition], newData[newItemPosition])
}

package com.lanvino.common.uiframework.lists.recycler

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

/**
 * Passes false for attachToRoot because RecyclerView attaches item views itself; attaching here
 * would fail.
 */
fun <VH : RecyclerView.ViewHolder> RecyclerView.Adapter<VH>.inflateForRecycler(parent: ViewGroup, layout: Int): View =
        LayoutInflater
                .from(parent.context)
                .inflate(layout, parent, false)

/**
 * Calculate diff for two data classes
 * @param oldList List with old data
 * @param newList List with new data
 * @param getId Lambda that returns id of given data class
 */
fun <T, TId> diffDataClassLists(oldList: List<T>, newList: List<T>, getId: (d: T) -> TId) =
        diffLists(oldList, newList,
                areItemsSame = { a, b -> getId(a) == getId(b) },
                areItemsEqual = { a, b -> a == b })

/**
 * Both lists are read by index while the diff runs, so neither may change until calculateDiff
 * returns.
 */
fun <T> diffLists(oldList: List<T>, newList: List<T>, areItemsSame: (a: T, b: T) -> Boolean, areItemsEqual: (a: T, b: T) -> Boolean) =
        DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize(): Int = oldList.size
            override fun getNewListSize(): Int = newList.size
            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int) = areItemsSame(oldList[oldItemPosition], newList[newItemPosition])
            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int) = areItemsEqual(oldList[oldItemPosition], newList[newItemPosition])
        })

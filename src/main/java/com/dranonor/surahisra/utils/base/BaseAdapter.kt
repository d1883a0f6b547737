/*
 * Subclasses create holders and bind one item at a time. The base keeps the list, reports its size
 * and passes each position's item to bindView.
 */
package com.dranonor.surahisra.utils.base

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding

abstract class BaseAdapter<VB : ViewBinding, T, VH : BaseViewHolder<VB>> : RecyclerView.Adapter<VH>() {
    private var list = listOf<T>()

    @SuppressLint("NotifyDataSetChanged")
    fun updateList(list: List<T>) {
        // The caller's list is kept as given, not copied.
        this.list = list
        // Every call redraws all rows, whatever changed.
        notifyDataSetChanged()
    }

    abstract fun getViewHolder(inflater: LayoutInflater, container: ViewGroup?): VH
    abstract fun bindView(holder: VH, pos: Int, item: T)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = getViewHolder(LayoutInflater.from(parent.context), parent)

    override fun onBindViewHolder(holder: VH, position: Int) = bindView(holder, position, list[position])

    override fun getItemCount() = list.size
}

/**
 * Keeps the row's binding so bindView can reach its views.
 */
open class BaseViewHolder<VB : ViewBinding>(val viewBinding: VB) : RecyclerView.ViewHolder(viewBinding.root)

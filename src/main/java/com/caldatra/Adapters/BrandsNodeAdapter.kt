/*
 * Lists brand groups, each row showing a group key as a title above a nested list of that group's
 * brands drawn by BrandsAdapter. BrandsNodeAdapter(list, listener) must run first so the lateinit
 * listener exists. That listener is passed through to every nested adapter, so brand taps from any
 * group reach the same handler.
 */
package com.caldatra.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.caldatra.Interfaces.OnBrandButtonClick
import com.caldatra.Network.MenuResponse
import com.caldatra.R
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent

class BrandsNodeAdapter : RecyclerView.Adapter<BrandsNodeAdapter.ViewHolder>() {

    private var brandsNodeList = arrayListOf<MenuResponse>()
    private lateinit var listener: OnBrandButtonClick
    private lateinit var context: Context

    fun BrandsNodeAdapter(brandsNodeList: ArrayList<MenuResponse>, listener: OnBrandButtonClick) {
        this.brandsNodeList = brandsNodeList
        this.listener = listener
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Both views are looked up as nullable and used through safe calls, so a layout without
         * them simply skips that part of the row.
         */
        private val tvName = view.findViewById<TextView?>(R.id.tvName)
        private val rvBrandList = view.findViewById<RecyclerView?>(R.id.rvBrandList)

        fun bind(item: MenuResponse, listener: OnBrandButtonClick, context: Context) {
            tvName?.text = item.key

            // A fresh adapter and FlexboxLayoutManager are made on every bind, so a recycled row
            // drops the previous group's brands and lays the new ones out in a row from the start
            // edge.
            val adapter = BrandsAdapter()
            adapter.BrandsAdapter(item.brands, listener)

            rvBrandList?.setHasFixedSize(true)
            val layoutManager = FlexboxLayoutManager(context)
            layoutManager.flexDirection = FlexDirection.ROW
            layoutManager.justifyContent = JustifyContent.FLEX_START
            rvBrandList?.layoutManager = layoutManager
            rvBrandList?.adapter = adapter
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        context = parent.context
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_brand_node_list, parent, false))
    }

    override fun getItemCount() = brandsNodeList.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val response = brandsNodeList[position]
        holder.bind(response, listener, context)
    }
}

/*
 * Lists brands by name, one TextView per row. A tap on the name reports that CategoryItemResponse
 * to an OnSearchFilterClick listener with the code 1. The SearchBrandsAdapter method supplies the
 * list and the listener and must run before the first bind. onCreateViewHolder stores the parent's
 * context, which bind receives but does not read.
 */
package com.ixtetec.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.caldatra.Interfaces.OnSearchFilterClick
import com.caldatra.Network.CategoryItemResponse
import com.caldatra.R

class SearchBrandsAdapter : RecyclerView.Adapter<SearchBrandsAdapter.ViewHolder>() {

    private var productList: List<CategoryItemResponse> = arrayListOf()
    private lateinit var listener: OnSearchFilterClick
    private lateinit var context: Context

    /**
     * This is an ordinary method, not a constructor; the list is kept by reference and replaces
     * the empty default.
     */
    fun SearchBrandsAdapter(productList: List<CategoryItemResponse>, listener: OnSearchFilterClick) {
        this.productList = productList
        this.listener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        context = parent.context
        return ViewHolder(inflater.inflate(R.layout.item_brand_search, parent, false))
    }

    override fun getItemCount(): Int {
        return productList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = productList[position]
        holder.bind(item, context)
        holder.setListener(item, listener)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val tvBrandName = view.findViewById(R.id.tvBrandName) as TextView

        fun bind(item: CategoryItemResponse, context: Context) {
            // The name is shown as given; a null name leaves the view empty.
            tvBrandName.text = item.name
        }

        fun setListener(item: CategoryItemResponse, listener: OnSearchFilterClick) {
            // Only the name text is clickable.
            tvBrandName.setOnClickListener {
                listener.onSearchFilterClick(item, 1)
            }
        }
    }
}

/*
 * Displays SupportTypeBody entries in a RecyclerView, one item_support row each with title,
 * description and icon. The list and Context are set through SupportAdapter(...) after
 * construction. onCreateViewHolder also stores the parent's context, which onBindViewHolder passes
 * to ViewHolder.bind for Glide image loading.
 */
package com.caldatra.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.caldatra.Network.SupportTypeBody
import com.caldatra.R

import java.util.ArrayList

class SupportAdapter() : RecyclerView.Adapter<SupportAdapter.ViewHolder>() {

    var supportList: MutableList<SupportTypeBody> = ArrayList()
    lateinit var context: Context

    /**
     * This is an ordinary member function, not a constructor: until it is called, supportList
     * stays the empty ArrayList and getItemCount returns 0.
     */
    fun SupportAdapter( supportList: MutableList<SupportTypeBody>, context: Context ) {

        this.supportList = supportList
        this.context = context
    }

    override fun onCreateViewHolder(parent: ViewGroup,viewType: Int): ViewHolder {

        val inflater = LayoutInflater.from(parent.context)
        // Setting context here means bind always gets an initialized lateinit value, even if
        // SupportAdapter(...) was never called.
        context = parent.context
        val view = inflater.inflate(R.layout.item_support, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {

        return supportList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        holder.bind(supportList[position], context)
    }

    class ViewHolder(view: View): RecyclerView.ViewHolder(view) {

        val tvTitle = view.findViewById(R.id.tvSupportTitle) as TextView
        val tvDescription = view.findViewById(R.id.tvSupportDescription) as TextView
        val imgSupport = view.findViewById(R.id.imgSupport) as ImageView

        fun bind(item: SupportTypeBody, context: Context) {
            tvTitle.text = item.titleMovil
            tvDescription.text = item.description

            val options = RequestOptions()
            options.diskCacheStrategy(DiskCacheStrategy.ALL)
            options.centerCrop()
            // The splash drawable shows until the icon loads, and DiskCacheStrategy.ALL caches
            // both the source and the resized image.
            options.placeholder(R.drawable.ic_splash)

            Glide.with(context).load(item.icon).apply(options).into(imgSupport)
        }
    }
}

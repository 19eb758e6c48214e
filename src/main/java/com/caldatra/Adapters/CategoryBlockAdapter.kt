/*
 * Shows category buttons in a RecyclerView, each with its description, its stock count in
 * parentheses and a thumbnail loaded with Glide. The adapter takes no constructor arguments, so
 * the same-named method CategoryBlockAdapter must run first: it fills the list and sets the
 * lateinit listener that onBindViewHolder reads. The Context is captured in onCreateViewHolder and
 * passed to each bind, and a tap on a row's container reports that row's item to the listener.
 */
package com.caldatra.Adapters

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.caldatra.Interfaces.OnCategoryBlockClick
import com.caldatra.Network.CategoryMenuButtonResponse
import com.caldatra.R
import com.caldatra.Utils.Utilities

class CategoryBlockAdapter : RecyclerView.Adapter<CategoryBlockAdapter.ViewHolder>() {

    var categoryBlockList: List<CategoryMenuButtonResponse> = ArrayList()
    lateinit var listener: OnCategoryBlockClick
    lateinit var context: Context

    /**
     * This is an ordinary method, not a constructor. It keeps only items whose stock is above
     * zero; for example, stocks 3, 0 and 5 leave two items. A null stock throws
     * NullPointerException at the !! check.
     */
    fun CategoryBlockAdapter(
        categoryBlockList: List<CategoryMenuButtonResponse>,
        listener: OnCategoryBlockClick
    ) {
        val items: ArrayList<CategoryMenuButtonResponse> = ArrayList()

        for (item in categoryBlockList) {
            if (item.stock!! > 0) {
                items.add(item)
            }
        }

        this.categoryBlockList = items
        this.listener = listener
    }

    //INFLAR EL CUSTOM LAYOUT
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // RecyclerView creates a holder before binding it, so context is already set by the time
        // bind needs it.
        context = parent.context
         val v = inflater.inflate(R.layout.item_category, parent, false)

        return ViewHolder(v)
    }

    //PARA QUE SE INICIALIZE CUANDO CREE
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = categoryBlockList[position]

        holder.bind(item, context)
        // The click handler is replaced on every bind, so a recycled holder reports the item now
        // at its position.
        holder.setListener(item, listener)
    }

    //PARA SABER EL NRO DE REGISTROS A MOSTRAR
    override fun getItemCount(): Int {
        return categoryBlockList.size
    }

    //ViewHolder(clase estatica, clase por defecto)
    class ViewHolder(view: View) :
        RecyclerView.ViewHolder(view) {

        private val tvTitle = view.findViewById(R.id.tvTitle) as TextView
        private val tvStock = view.findViewById(R.id.tvStock) as TextView
        private val imgCategory = view.findViewById(R.id.imgCategory) as ImageView
        private val containerCategory = view.findViewById(R.id.containerCategory) as LinearLayout

        fun bind(item: CategoryMenuButtonResponse, context: Context) {
            tvTitle.text = item.description
            // The text is a gray "(", then the stock from numberFormat in bold, then a gray ")".
            tvStock.text = TextUtils.concat(
                Utilities().generateSpannableGray(context, "("),
                Utilities().generateSpannableSecondaryBold(
                    context, Utilities().numberFormat(item.stock)
                ),
                Utilities().generateSpannableGray(context, ")")

            )

            val options = RequestOptions()
            options.diskCacheStrategy(DiskCacheStrategy.ALL)
            options.fitCenter()

            // The thumbnail URL is the picturesThumbsUrl string resource followed by item.image.
            Glide.with(context)
                .load(context.getString(R.string.picturesThumbsUrl) + item.image)
                .apply(options)
                .centerCrop()
                .centerInside()
                .fitCenter()
                .placeholder(R.drawable.ic_placeholdershoes)
                .into(imgCategory)

            // Zero or positive stock shows the container and negative stock hides it. Items kept
            // by the filter method all have stock above zero.
            if (item.stock!! >= 0) {
                containerCategory.visibility = View.VISIBLE
            }else{
                containerCategory.visibility = View.GONE
            }
        }

        fun setListener(item: CategoryMenuButtonResponse, listener: OnCategoryBlockClick) {
            containerCategory.setOnClickListener { listener.onCategoryBlockClick(item) }
        }
    }
}

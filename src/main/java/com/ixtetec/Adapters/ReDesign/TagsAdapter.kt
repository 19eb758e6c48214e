/*
 * Renders product tags as pills: each tag's text is drawn in its own color over a rounded
 * rectangle of the same color at one fifth of its alpha. The data method only stores the list.
 * bind parses the color and builds a fresh background for each row.
 */
package com.ixtetec.Adapters.ReDesign

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.caldatra.Network.TagsResponse
import com.caldatra.R
import kotlin.math.roundToInt
import top.defaults.drawabletoolbox.DrawableBuilder

class TagsAdapter : RecyclerView.Adapter<TagsAdapter.ViewHolder>() {

    var tagsList: MutableList<TagsResponse> = mutableListOf()
    lateinit var context: Context

    // Sets the adapter's data; called on an already created instance
    fun TagsAdapter(tagsList: MutableList<TagsResponse>) {
        this.tagsList = tagsList
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        context = parent.context
        val view = layoutInflater.inflate(R.layout.item_product_tags, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = tagsList.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = tagsList[position]
        holder.bind(item)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val tvTag = view.findViewById(R.id.tvTag) as TextView

        fun bind(item: TagsResponse) {
            tvTag.text = item.text
            // Color.parseColor throws an IllegalArgumentException for a string it cannot parse,
            // and nothing here catches it.
            tvTag.setTextColor(Color.parseColor(item.color))
            val tagColor = Color.parseColor(item.color)
            val tagTransparentColor = getColorWithAlpha(tagColor, 0.2f)
            val background: Drawable = DrawableBuilder()
                .rectangle()
                .solidColor(tagTransparentColor)
                .cornerRadius(6)
                .build()
            tvTag.background = background
        }

        /**
         * Scales only the alpha channel and keeps red, green and blue unchanged. An opaque color
         * (alpha 255) at ratio 0.2 gets alpha 51, and alpha 128 gives 25.6, which rounds to 26.
         */
        private fun getColorWithAlpha(color: Int, ratio: Float): Int {
            val alpha = (Color.alpha(color) * ratio).roundToInt()
            val r: Int = Color.red(color)
            val g: Int = Color.green(color)
            val b: Int = Color.blue(color)
            val newColor = Color.argb(alpha, r, g, b)
            return newColor
        }
    }
}

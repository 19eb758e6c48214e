/*
 * Shows a list of GridConfigs images in a RecyclerView, loading each image URL with Glide into a
 * rounded image and spacing the cells with margins on the image's container. The
 * GridsBlockAdapterDesign method stores the list, the click listener and the layout settings. It
 * has to run before any binding, because the listener is lateinit. onCreateViewHolder then
 * captures the parent's context, and onBindViewHolder passes every setting to ViewHolder.bind and
 * attaches the click listener. The margins depend on gridMobile, columns and the item's position,
 * so one adapter serves a two-column grid, a row of positions 0 to 2, and a single stacked column.
 */
package com.ixtetec.Adapters.ReDesign

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.ixtetec.Interfaces.ReDesign.OnGridItemClick
import com.caldatra.Network.GridConfigs
import com.caldatra.R
import com.caldatra.Utils.Utilities
import com.makeramen.roundedimageview.RoundedImageView

class GridsBlockAdapterDesign : RecyclerView.Adapter<GridsBlockAdapterDesign.ViewHolder>() {

    /**
     * Items in display order. Positions index straight into this list, so getItemCount and
     * onBindViewHolder follow whichever list the setup method stored last.
     */
    private var fixesList: List<GridConfigs> = arrayListOf()
    /**
     * Set by the setup method and set again in onCreateViewHolder from the parent, so binding uses
     * the RecyclerView's context.
     */
    private lateinit var context: Context
    private lateinit var listener: OnGridItemClick
    var borderRadius = 0
    /**
     * An empty string means no background is set. Any other value goes to Color.parseColor, which
     * throws IllegalArgumentException for a string it cannot parse.
     */
    var backgroundColor = ""
    var gridMobile = false
    /**
     * Values below 1 become 0.5 in bind, so margins are never zero.
     */
    var separationItems: Int = 0
    /**
     * Only the value 2 takes the two-column branch. With gridMobile on, any other value uses the
     * branch that sets margins for positions 0 to 2.
     */
    var columns: Int = 2

    /**
     * This is a plain method, not a constructor. It overwrites every field and does not notify the
     * adapter, so calling it after attachment does not by itself redraw rows.
     */
    fun GridsBlockAdapterDesign(
        fixesList: List<GridConfigs>,
        context: Context,
        listener: OnGridItemClick,
        borderRadius: Int,
        backgroundColor: String,
        gridMobile: Boolean,
        separationItems: Int,
        columns: Int
    ) {
        this.fixesList = fixesList
        this.context = context
        this.listener = listener
        this.borderRadius = borderRadius
        this.backgroundColor = backgroundColor
        this.gridMobile = gridMobile
        this.separationItems = separationItems
        this.columns = columns
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        context = parent.context
        return ViewHolder(
            inflater.inflate(
                R.layout.item_grid_block_design,
                parent,
                false
            )
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = fixesList[position]
        holder.bind(
            item,
            context,
            position,
            borderRadius,
            backgroundColor,
            gridMobile,
            separationItems,
            columns
        )
        // The listener is set on every bind so that a recycled holder reports the item it shows
        // now, not the item it was created for.
        holder.setListener(item, listener)
    }

    override fun getItemCount(): Int {
        return fixesList.size
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val gridImage: RoundedImageView = view.findViewById(R.id.gridImage)
        val imageContainer: LinearLayout = view.findViewById(R.id.imageContainer)

        fun bind(
            item: GridConfigs,
            context: Context,
            position: Int,
            borderRadius: Int,
            backgroundColor: String,
            gridMobile: Boolean,
            separationItems: Int,
            columns: Int
        ) {
            // Worked values: 0 becomes 0.5, so each half-gap is 0.25; 8 stays 8, so each half-gap
            // is 4.
            val sepAmount = if (separationItems < 1) 0.5f else separationItems.toFloat()
            val options = RequestOptions()
            // Requests disk caching of all image data and fit-center scaling. These options are
            // applied in the Glide chain below.
            options.diskCacheStrategy(DiskCacheStrategy.ALL).fitCenter()

            if (backgroundColor.isNotEmpty()) {
                gridImage.setBackgroundColor(Color.parseColor(backgroundColor))
            }

            // borderRadius is passed through unchanged as the corner radius.
            gridImage.cornerRadius = borderRadius.toFloat()

            when (context.resources.displayMetrics.density) {
                in 1.0f..1.9f -> {
                }
                in 2.0f..2.9f -> {
                }
                in 3.0f..3.9f -> {
                }
                in 4.0f..4.9f -> {
                }
                5.0f -> {
                }
            }

            // New params on every bind, so margins left over from a previously bound position
            // never carry into a recycled holder. Position 0 in the stacked layout keeps these
            // params with no margins.
            val lp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )

            imageContainer.layoutParams = lp

            // The !! throws NullPointerException when item.image is null. The placeholder shows
            // until the load finishes.
            Glide.with(context).load(item.image!!.url)
                .apply(options)
                .placeholder(R.drawable.ic_placeholdershoes)
                .into(gridImage)

            if (gridMobile) {
                if (columns == 2) {
                    // Even positions give 0 (left column) and odd positions give 1 (right column).
                    // For example, position 5 gives 1, so it gets the left-side half-gap.
                    val extraBecauseOddItems = position % columns
                    when {
                        // In the two-column grid, each cell gets half the separation on its inner
                        // side. With a separation of 8, the left and right cells together leave 8
                        // dp between columns. Rows after the first take a top half and a bottom
                        // half; the first row takes only a bottom half.
                        position > 1 -> {
                            when (extraBecauseOddItems) {
                                0 -> {
                                    lp.setMargins(
                                        Utilities().pxFromDp(context, 0.0f),
                                        Utilities().pxFromDp(context, sepAmount / 2),
                                        Utilities().pxFromDp(context, sepAmount / 2),
                                        Utilities().pxFromDp(context, sepAmount / 2)
                                    )
                                }
                                else -> {
                                    lp.setMargins(
                                        Utilities().pxFromDp(context, sepAmount / 2),
                                        Utilities().pxFromDp(context, sepAmount / 2),
                                        Utilities().pxFromDp(context, 0.0f),
                                        Utilities().pxFromDp(context, sepAmount / 2)
                                    )
                                }
                            }
                            // Assigning the same params object again makes the view request a new
                            // layout with the margins just set.
                            imageContainer.layoutParams = lp
                        }
                        else -> {
                            // Positions 0 and 1 form the first row. They get no top margin, so the
                            // grid starts flush with its top.
                            when (extraBecauseOddItems) {
                                0 -> {
                                    lp.setMargins(
                                        Utilities().pxFromDp(context, 0.0f),
                                        Utilities().pxFromDp(context, 0.0f),
                                        Utilities().pxFromDp(context, sepAmount / 2),
                                        Utilities().pxFromDp(context, sepAmount / 2)
                                    )
                                }
                                else -> {
                                    lp.setMargins(
                                        Utilities().pxFromDp(context, sepAmount / 2),
                                        Utilities().pxFromDp(context, 0.0f),
                                        Utilities().pxFromDp(context, 0.0f),
                                        Utilities().pxFromDp(context, sepAmount / 2)
                                    )
                                }
                            }
                            imageContainer.layoutParams = lp
                        }
                    }
                } else {
                    when (position) {
                        0 -> {
                            lp.setMargins(
                                Utilities().pxFromDp(context, 0.0f),
                                Utilities().pxFromDp(context, 0.0f),
                                Utilities().pxFromDp(context, sepAmount / 2),
                                Utilities().pxFromDp(context, 0.0f)
                            )
                        }
                        1 -> {
                            lp.setMargins(
                                Utilities().pxFromDp(context, sepAmount / 2),
                                Utilities().pxFromDp(context, 0.0f),
                                Utilities().pxFromDp(context, sepAmount / 2),
                                Utilities().pxFromDp(context, 0.0f)
                            )
                        }
                        2 -> {
                            lp.setMargins(
                                Utilities().pxFromDp(context, sepAmount / 2),
                                Utilities().pxFromDp(context, 0.0f),
                                Utilities().pxFromDp(context, 0.0f),
                                Utilities().pxFromDp(context, 0.0f)
                            )
                        }
                    }
                    imageContainer.layoutParams = lp
                }
            } else {
                // Single stacked column: every item after the first gets the full separation above
                // it. For example, 8 puts 8 between each pair and nothing above position 0.
                when {
                    position > 0 -> {
                        lp.setMargins(
                            Utilities().pxFromDp(context, 0.0f),
                            Utilities().pxFromDp(context, sepAmount),
                            Utilities().pxFromDp(context, 0.0f),
                            Utilities().pxFromDp(context, 0.0f)
                        )
                        imageContainer.layoutParams = lp
                    }
                }
            }
        }

        /**
         * Replaces any earlier click listener on the image. The lambda captures the item passed in
         * this call.
         */
        fun setListener(item: GridConfigs, listener: OnGridItemClick) {
            gridImage.setOnClickListener {
                listener.onGridItemClick(item)
            }
        }
    }
}

/*
 * Shows shipment tracking events in a RecyclerView, one row per ShippingMethodTrackingDetail with
 * its formatted date, event and location. The same-named method below hands in the list, which
 * getItemCount and onBindViewHolder then read. Each bind also receives the list size, so the final
 * row can hide the progress body view that links it to a following step.
 */
package com.caldatra.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.caldatra.Network.ShippingMethodTrackingDetail
import com.caldatra.R
import com.caldatra.Utils.Utilities

class OrderTrackingStepsAdapter : RecyclerView.Adapter<OrderTrackingStepsAdapter.ViewHolder>() {

    private lateinit var context: Context
    /**
     * Starts empty, so getItemCount is 0 until the setter below supplies steps.
     */
    private var status: List<ShippingMethodTrackingDetail> = ArrayList()

    // Sets the tracking steps shown by this adapter
    fun OrderTrackingStepsAdapter(status: List<ShippingMethodTrackingDetail>) {
        // No change is notified here, so rows already on screen update only once the RecyclerView
        // is told of a change.
        this.status = status
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val tvTrackingPipelineDate: TextView? = view.findViewById(R.id.tvTrackingPipelineDate)
        private val vProgressHeader: View? = view.findViewById(R.id.vProgressHeader)
        private val vProgressBody: View? = view.findViewById(R.id.vProgressBody)
        private val tvTrackingPipeline: TextView? = view.findViewById(R.id.tvTrackingPipeline)
        private val tvTrackingAddress: TextView? = view.findViewById(R.id.tvTrackingAddress)

        fun bind(item: ShippingMethodTrackingDetail, arrayLength: Int, position: Int, context: Context) {
            tvTrackingPipelineDate?.text = Utilities().formatDate12Hours(item.date)
            tvTrackingPipeline?.text = item.event
            tvTrackingAddress?.text = item.location

            // Only the final step hides the body connector: with 3 steps, position 2 gets GONE and
            // positions 0 and 1 stay VISIBLE.
            if (position == arrayLength-1) {
                vProgressBody?.visibility = View.GONE
            } else {
                vProgressBody?.visibility = View.VISIBLE
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        context = parent.context
        return ViewHolder(inflater.inflate(R.layout.item_tracking_pipeline, parent, false))
    }

    override fun getItemCount(): Int {
        return status.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(status[position], status.size, position, context)
    }

}

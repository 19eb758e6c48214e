/*
 * Renders an order's status steps as a row of labelled bars, green up to and including the current
 * step and gray after it. The steps and the current index are set together through
 * OrderTrackingPipelineAdapter(...), which the order item holder calls on each bind. getItemCount
 * and onBindViewHolder read these values, and the context comes from onCreateViewHolder.
 */
package com.caldatra.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.caldatra.Network.OrderStatusSteps
import com.caldatra.R

class OrderTrackingPipelineAdapter: RecyclerView.Adapter<OrderTrackingPipelineAdapter.ViewHolder>() {
	private var status = listOf<OrderStatusSteps>()
	private var currentStatus = 0
	private lateinit var context: Context

	fun OrderTrackingPipelineAdapter(status: List<OrderStatusSteps>, currentStatus: Int) {
		this.status = status
		this.currentStatus = currentStatus
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
		val inflater = LayoutInflater.from(parent.context)
		context = parent.context
		val itemView = inflater.inflate(R.layout.item_order_pipeline_design, parent, false)
		return ViewHolder(itemView)
	}

	override fun getItemCount(): Int = status.size

	override fun onBindViewHolder(holder: ViewHolder, position: Int) {
		val item = status[position]
		holder.bind(item, position, currentStatus, context)
	}

	class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
		private val tvPipeline = itemView.findViewById<TextView>(R.id.tvPipeline)
		private val vPipelineProgress = itemView.findViewById<View>(R.id.vPipelineProgress)
		private val tvPipelineDate = itemView.findViewById<TextView>(R.id.tvPipelineDate)

		fun bind(item: OrderStatusSteps, position: Int, currentStatus: Int, context: Context) {
			tvPipeline?.text = item.name
			// Position is compared with currentStatus as a zero-based index: with currentStatus 1,
			// positions 0 and 1 are green and position 2 onward is gray; a negative value leaves
			// every bar gray.
			if (position <= currentStatus) {
				vPipelineProgress?.background = context.resources.getDrawable(R.drawable.background_line_green_rounded)
			} else {
				vPipelineProgress?.background = context.resources.getDrawable(R.drawable.background_line_gray_rounded)
			}
			tvPipelineDate?.visibility = View.GONE
		}
	}
}

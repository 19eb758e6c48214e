/*
 * Lists FAQ entries in a RecyclerView, showing each question and its answer, and reports a tap on
 * a row's arrow to an OnFaqClick listener together with that row's RelativeLayout container. The
 * FaqAdapter method is not a constructor. It sets the list and the listener and must run before
 * any row binds, because listener is lateinit. It stores the given list reference, not a copy.
 */
package com.caldatra.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.caldatra.Interfaces.OnFaqClick
import com.caldatra.Network.FaqResponse
import com.caldatra.R

class FaqAdapter : RecyclerView.Adapter<FaqAdapter.ViewHolder>() {

    var faqTypeList: List<FaqResponse> = ArrayList()
    lateinit var listener: OnFaqClick
    lateinit var context: Context

    fun FaqAdapter(
        faqTypeList: List<FaqResponse>,
        listener: OnFaqClick
    ) {
        this.faqTypeList = faqTypeList
        this.listener = listener
    }

    //INFLAR EL CUSTOM LAYOUT
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // This is kept for bind, which takes a Context but does not use it here.
        context = parent.context
         val v = inflater.inflate(R.layout.item_faq, parent, false)

        return ViewHolder(v)
    }

    //PARA QUE SE INICIALIZE CUANDO CREE
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = faqTypeList[position]

        holder.bind(item, context)
        holder.setListener(item, listener)
    }

    //PARA SABER EL NRO DE REGISTROS A MOSTRAR
    override fun getItemCount(): Int {
        return faqTypeList.size
    }

    //ViewHolder(clase estatica, clase por defecto)
    class ViewHolder(view: View) :
        RecyclerView.ViewHolder(view) {

        private val rvFaqContainer = view.findViewById(R.id.rvFaqContainer) as RelativeLayout
        private val tvAnswer = view.findViewById(R.id.tvAnswer) as TextView
        private val tvQuestion = view.findViewById(R.id.tvQuestion) as TextView
        private val imgArrow = view.findViewById(R.id.imgArrow) as ImageView

        fun bind(item: FaqResponse, context: Context) {
            tvQuestion.text = item.question
            tvAnswer.text = item.answer
        }

        fun setListener(item: FaqResponse, listener: OnFaqClick) {
            // Only the arrow takes taps. Passing rvFaqContainer lets the listener act on this
            // row's own view, and resetting the handler on each bind keeps the reported item
            // current after recycling.
            imgArrow.setOnClickListener { listener.onFaqClick(item, rvFaqContainer) }
        }
    }

}

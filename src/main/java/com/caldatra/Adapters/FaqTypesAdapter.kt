/*
 * Lists FAQ types by name in a RecyclerView and reports a tap on a row's arrow image to an
 * OnFaqTypeClick listener with that row's FaqTypeResponse. The FaqTypesAdapter method must be
 * called before binding because it sets the lateinit listener. An empty list simply shows no rows.
 */
package com.caldatra.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.caldatra.Interfaces.OnFaqTypeClick
import com.caldatra.Network.FaqTypeResponse
import com.caldatra.R

class FaqTypesAdapter : RecyclerView.Adapter<FaqTypesAdapter.ViewHolder>() {

    var faqTypeList: List<FaqTypeResponse> = ArrayList()
    lateinit var listener: OnFaqTypeClick
    lateinit var context: Context

    /**
     * This is a plain method that shares the class name, not a constructor. It keeps the caller's
     * list reference rather than a copy.
     */
    fun FaqTypesAdapter(
        faqTypeList: List<FaqTypeResponse>,
        listener: OnFaqTypeClick
    ) {
        this.faqTypeList = faqTypeList
        this.listener = listener
    }

    //INFLAR EL CUSTOM LAYOUT
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        context = parent.context
         val v = inflater.inflate(R.layout.item_faq_type, parent, false)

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

        private val tvFaqType = view.findViewById(R.id.tvFaqType) as TextView
        private val imgFaqTypeGo = view.findViewById(R.id.imgFaqTypeGo) as ImageView

        fun bind(item: FaqTypeResponse, context: Context) {
            tvFaqType.text = item.name
        }

        fun setListener(item: FaqTypeResponse, listener: OnFaqTypeClick) {
            // Only the arrow image takes taps, not the whole row. The handler is replaced on each
            // bind, so it reports the item currently shown.
            imgFaqTypeGo.setOnClickListener { listener.onFaqTypeClick(item) }
        }
    }

}

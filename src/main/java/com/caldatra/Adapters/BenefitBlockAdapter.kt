/*
 * Shows four benefit cards in a RecyclerView, each with a title, a description and an image loaded
 * through Glide. The caller must first call the BenefitBlockAdapter method, which fills the list
 * it is given with either store entries or wallet entries; until then the adapter reports zero
 * items. The context captured when a holder is created is passed into each bind. There, the banner
 * field picks either a bundled drawable or a remotely loaded image.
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
import com.caldatra.Network.ConfigsItemsResponse
import com.caldatra.R

class BenefitBlockAdapter :
    RecyclerView.Adapter<BenefitBlockAdapter.ViewHolder>() {

    /**
     * Starts empty, so getItemCount returns 0 until the init method runs. After that it holds the
     * very list object the caller passed in, so the adapter and the caller share its contents.
     */
    var benefitBlockList = mutableListOf<ConfigsItemsResponse>()
    /**
     * Set in onCreateViewHolder. RecyclerView creates a holder before it binds one, so this is
     * initialized by the time onBindViewHolder reads it.
     */
    lateinit var context : Context

    // option 1 loads the store benefits; any other value loads the wallet benefits
    fun BenefitBlockAdapter(benefitBlockList : MutableList<ConfigsItemsResponse>, option : Int) {
        this.benefitBlockList = benefitBlockList
        // The field now refers to the caller's list, so this clears the caller's own contents.
        // Whatever that list held is replaced by the four entries added below.
        benefitBlockList.clear()
        if (option == 1){
            this.benefitBlockList.clear()
            this.benefitBlockList.add(ConfigsItemsResponse("https://imgur.com/C1hzvzq.jpeg","Pares exclusivos.","Encuentra una exclusiva variedad de calzado 100% original."))
            this.benefitBlockList.add(ConfigsItemsResponse("https://imgur.com/qf5sUFH.jpeg","Envíos grátis.","Enviamos a toda la república mexicana de manera rápida y segura."))
            this.benefitBlockList.add(ConfigsItemsResponse("https://imgur.com/mtzYUBX.jpeg","Garantía y soporte.","Nuestro objetivo es que tengas una experiencia increíble."))
            this.benefitBlockList.add(ConfigsItemsResponse("https://imgur.com/ZDLRqrO.jpeg","Compra fácil y segura.","Contamos con métodos de pago y tecnología que garantizan tu compra."))
        } else {
            this.benefitBlockList.clear()
            // In this branch banner holds a digit from 1 to 4 instead of an image address, and
            // bind maps each digit to a bundled drawable.
            this.benefitBlockList.add(ConfigsItemsResponse("1","1 = $1","Fácil de usar, cada punto equivale a $1 peso (M.N.) que puedes utilizar en tu siguiente compra."))
            this.benefitBlockList.add(ConfigsItemsResponse("2","Multimarca","Usa tu Monedero Azul ® en cualquiera de nuestras tiendas físicas o sitios web de Grupo Ejemplo."))
            this.benefitBlockList.add(ConfigsItemsResponse("3","Promociones exclusivas","Conoce nuestras promociones y dinámicas exclusivas para miembros de Monedero Azul ®."))
            this.benefitBlockList.add(ConfigsItemsResponse("4","100 puntos gratis","Regístrate, activa tu Monedero Azul ® y obtén $100 pesos en tu siguiente compra."))
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder { //Aqui se define el layout que se va a usar en cada item
        val layoutInflater = LayoutInflater.from(parent.context)
        this.context = parent.context
        return ViewHolder(layoutInflater.inflate(R.layout.item_benefit, parent, false))
    }

    override fun getItemCount() = benefitBlockList.size //Numero de elementos del viewholder

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(benefitBlockList[position], context)
    }


    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val tvTitle = view.findViewById<View>(R.id.tvBenefitTitle) as TextView
        private val tvDescription = view.findViewById<View>(R.id.tvBenefitDescription) as TextView
        private val imgBenefit = view.findViewById<View>(R.id.imgBenefit) as ImageView


        fun bind(item: ConfigsItemsResponse, context: Context) {

            tvTitle.text = item.title
            tvDescription.text = item.description

            // All four branches share these options: cache both source and transformed images on
            // disk, crop the image to fill the view, and show colorPrimary until the image
            // arrives.
            val options = RequestOptions()
            options.diskCacheStrategy(DiskCacheStrategy.ALL)
            options.centerCrop()
            options.placeholder(R.color.colorPrimary)

            // Example: banner "3" loads ic_benefit3 from resources. Any other value, such as the
            // image addresses used for option 1, is handed to Glide unchanged as a string model.
            if (item.banner == "1"){
                Glide.with(context).load(R.drawable.ic_benefit1).apply(options).into(imgBenefit)
            } else if (item.banner == "2"){
                Glide.with(context).load(R.drawable.ic_benefit2).apply(options).into(imgBenefit)
            } else if (item.banner == "3"){
                Glide.with(context).load(R.drawable.ic_benefit3).apply(options).into(imgBenefit)
            } else if (item.banner == "4"){
                Glide.with(context).load(R.drawable.ic_benefit4).apply(options).into(imgBenefit)
            } else {
                Glide.with(context).load(item.banner).apply(options).into(imgBenefit)
            }

        }
    }


}

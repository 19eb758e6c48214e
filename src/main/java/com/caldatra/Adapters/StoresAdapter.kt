/*
 * Shows a list of stores in a RecyclerView, one item_store row per StoreResponse, with name,
 * phone, formatted address, distance from the user and a logo picked by business unit code. The
 * adapter holds the list, the click listener and the user's location, all set through the
 * StoresAdapter method, and it takes the Context when it creates holders. onBindViewHolder passes
 * these into the holder's bind and setListener. Button taps go back through OnStoreClick with an
 * action number.
 */
package com.caldatra.Adapters

import android.content.Context
import android.location.Location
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
import com.caldatra.Interfaces.OnStoreClick
import com.caldatra.Network.StoreResponse
import com.caldatra.R
import com.caldatra.Utils.Utilities

import java.math.RoundingMode
import java.text.DecimalFormat

class StoresAdapter : RecyclerView.Adapter<StoresAdapter.ViewHolder>() {

    /**
     * Starts empty, so getItemCount returns 0 until StoresAdapter(...) supplies a list.
     */
    var storesList: List<StoreResponse> = ArrayList()
    /**
     * Assigned in onCreateViewHolder from the parent, so it is set before any onBindViewHolder
     * reads it.
     */
    lateinit var context: Context
    lateinit var listener: OnStoreClick
    lateinit var userLocation: Location

    /**
     * This is an ordinary method, not a constructor. listener and userLocation are lateinit, so it
     * must be called before the first bind, or reading them throws
     * UninitializedPropertyAccessException. It replaces the list reference but does not notify the
     * adapter.
     */
    fun StoresAdapter(
        storesList: List<StoreResponse>,
        listener: OnStoreClick,
        userLocation: Location
    ) {
        this.storesList = storesList
        this.listener = listener
        this.userLocation = userLocation
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        context = parent.context
        return ViewHolder(layoutInflater.inflate(R.layout.item_store, parent, false))
    }

    override fun getItemCount(): Int {
        return storesList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = storesList[position]
        holder.bind(item, context, userLocation)
        // Listeners are reattached on every bind so that a recycled holder reports the item it
        // currently shows.
        holder.setListener(item, listener)
    }


    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val tvStoreName = view.findViewById<TextView>(R.id.tvStoreName)
        val tvPhone = view.findViewById<TextView>(R.id.tvPhoneStore)
        val btnLocation = view.findViewById<LinearLayout>(R.id.btnLocation)
        val imgTypeStore = view.findViewById<ImageView>(R.id.imgTypeStore)
        val btnCall = view.findViewById<ImageView>(R.id.btnCall)
        val btnShare = view.findViewById<ImageView>(R.id.btnShare)
        val tvDistance = view.findViewById<TextView>(R.id.tvDistance)
        val tvAddressStore = view.findViewById<TextView>(R.id.tvAddressStore)

        fun bind(item: StoreResponse, context: Context, userLocation: Location) {
            var interiorNumber = ""
            if (item.id.length > 0) {
                interiorNumber = " int " + item.interiorNumber
            }

            tvStoreName.text = "${item.name}"
            tvPhone.text = "Teléfono: ${Utilities().formatPhone(item.phone)}"
            // Any exception while building the address is caught, and tvAddressStore is then left
            // unchanged.
            try {
                // A non-empty interior number goes in parentheses after the exterior number:
                // street Reforma, exterior 12, interior 3 gives "Reforma #12 (3)".
                val interiorNumber =
                    if (item.interiorNumber.length > 0) " (${item.interiorNumber})" else ""
                tvAddressStore.text = TextUtils.concat(
                    "${item.street} #${item.exteriorNumber}$interiorNumber",
                    "\n",
                    item.suburb,
                    "\n",
                    "${item.municipality}, ${item.state}\n",
                    "C.P. ${item.zip}"
                ).toString()
            } catch (e: Exception) {

            }

            val storeLocation = Location("")
            storeLocation.latitude = item.lat
            storeLocation.longitude = item.lng
            // distanceTo gives metres, so dividing by 1000 gives kilometres. With "#.##" and
            // CEILING rounding, 1234.5 m becomes 1.2345 and shows as "1.24 KM".
            val distance = storeLocation.distanceTo(userLocation) / 1000
            val dformat = DecimalFormat("#.##")
            dformat.roundingMode = RoundingMode.CEILING

            // A blank or whitespace-only phone hides both the phone text and the call button.
            tvPhone.visibility = if (item.phone.trim() == "") View.GONE else View.VISIBLE
            btnCall.visibility = if (item.phone.trim() == "") View.GONE else View.VISIBLE

            tvDistance.text = dformat.format(distance) + " KM"

            var urlLogo = ""
            // The !! throws NullPointerException if businessUnit is null. Codes 1 and 8 share one
            // logo. Any code not listed, such as 5, leaves urlLogo as it was set above.
            when (item.businessUnit!!.code) {
                1 -> {
                    urlLogo =
                        "https://assets.shoestore.example/store_types/main.png"
                }
                2 -> {
                    urlLogo =
                        "https://assets.shoestore.example/store_types/urbanna.png"
                }
                3 -> {
                    urlLogo =
                        "https://assets.shoestore.example/store_types/confort.png"

                }
                4 -> {
                    urlLogo =
                        "https://assets.shoestore.example/store_types/adidas.png"

                }
                8 -> {
                    urlLogo =
                        "https://assets.shoestore.example/store_types/main.png"
                }
                9 -> {
                    urlLogo =
                        "https://assets.shoestore.example/store_types/kelder.png"
                }
                10 -> {
                    urlLogo =
                        "https://assets.shoestore.example/store_types/kids.png"
                }
                11 -> {
                    urlLogo =
                        "https://assets.shoestore.example/store_types/sport.png"
                }
                12 -> urlLogo = "https://assets.shoestore.example/store_types/flexi.png"

            }
            // Caches both the source and the transformed image on disk, and crops the logo to fill
            // imgTypeStore.
            val requestOptions = RequestOptions()
            requestOptions.diskCacheStrategy(DiskCacheStrategy.ALL)
            requestOptions.centerCrop()
            Glide
                .with(context)
                .load(urlLogo)
                .apply(requestOptions)
                .into(imgTypeStore)
        }

        /**
         * Each button sends the same item with its own action number: 1 for location, 2 for call,
         * 3 for share.
         */
        fun setListener(item: StoreResponse, listener: OnStoreClick) {
            btnLocation.setOnClickListener {
                listener.onStoreClick(item, 1)
            }
            btnCall.setOnClickListener {
                listener.onStoreClick(item, 2)
            }
            btnShare.setOnClickListener {
                listener.onStoreClick(item, 3)
            }
        }
    }
}

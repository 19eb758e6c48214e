/*
 * Shows a list of addresses in a RecyclerView, where each row has a name, a multi-line formatted
 * address and a favorite checkbox. The caller fills the adapter through the AddressAdapterDesign
 * method, which stores the list, the click listener and the returnAddress flag. That method must
 * run before rows are bound, since onBindViewHolder reads the lateinit listener. The context comes
 * from the parent in onCreateViewHolder and is passed to each ViewHolder.bind. deleteAddress and
 * setMainAddress change the stored list in place and then redraw every row.
 */
package com.ixtetec.Adapters.ReDesign

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.caldatra.Interfaces.OnAddressClick
import com.caldatra.Network.AddressResponse
import com.caldatra.R

class AddressAdapterDesign : RecyclerView.Adapter<AddressAdapterDesign.ViewHolder>() {
    private lateinit var context: Context
    private lateinit var listener: OnAddressClick
    private var returnAddress: Boolean = false
    /**
     * After setup this is the caller's own list, not a copy, so deleteAddress also removes the
     * entry from the caller's list.
     */
    private var addressList: MutableList<AddressResponse> = ArrayList()

    // Sets the adapter data after construction.
    fun AddressAdapterDesign(
        addressList: MutableList<AddressResponse>,
        listener: OnAddressClick,
        returnAddress: Boolean
    ) {
        this.addressList = addressList
        this.listener = listener
        this.returnAddress = returnAddress
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Kept for bind, which means no row can be bound before at least one holder has been
        // created.
        context = parent.context
        val view = inflater.inflate(R.layout.item_address_design, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return addressList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = addressList[position]
        holder.bind(item, context)
        holder.setListener(item, listener)
    }

    fun deleteAddress(address: AddressResponse) {
        // Removes the first entry equal to the given address; if none matches, the list stays the
        // same but all rows are still redrawn.
        addressList.remove(address)
        notifyDataSetChanged()
    }

    fun setMainAddress(address: AddressResponse) {
        for (ad in addressList) {
            // Only addresses whose addressId equals the given one become favorite. With ids 1, 2
            // and 3 and address 2, only 2 ends up favorite, and an id that is not in the list
            // clears every favorite.
            ad.favorite = ad.addressId == address.addressId
        }
        notifyDataSetChanged()
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvAddressName: TextView = view.findViewById(R.id.tvAddressName)
        val tvAddress: TextView = view.findViewById(R.id.tvAddress)
        val checkFavorite: CheckBox = view.findViewById(R.id.checkFavorite)
        val favorite: LinearLayout = view.findViewById(R.id.favorite)

        fun bind(item: AddressResponse, context: Context) {
            // The favorite layout shows only on the favorite row, which matches the checkbox state
            // set below.
            if (item.favorite) {
                favorite.visibility = View.VISIBLE
            } else {
                favorite.visibility = View.GONE
            }
            // With interiorNumber "B" the first line reads "Main #12 (B)", and an empty one gives
            // just "Main #12".
            val interiorNumber = if (item.interiorNumber.isNotEmpty()) " (${item.interiorNumber})" else ""
            val name =  if (item.name.isNotEmpty()) item.name + "\n" else ""

            val address = TextUtils.concat(
                "${item.street} #${item.exteriorNumber}${interiorNumber}", "\n",
                "${item.type} ${item.location}", "\n",
                "${item.municipality}, ${item.state}\n",
                "C.P. ${item.zip}"
            ).toString()

            tvAddressName.text = item.name
            tvAddress.text = address
            checkFavorite.isChecked = item.favorite
        }

        fun setListener(item: AddressResponse, listener: OnAddressClick) {
            // Only the checkbox reacts to clicks, and it reports the row's item with the fixed
            // code 2.
            checkFavorite.setOnClickListener { listener.onAddressClick(item, 2) }
        }
    }
}

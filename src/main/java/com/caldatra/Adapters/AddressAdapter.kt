/*
 * Shows a list of AddressResponse rows in a RecyclerView and reports taps on each row's edit,
 * checkbox and delete views to an OnAddressClick listener, along with an action code. The
 * AddressAdapter method must run after construction and before the first bind, because it supplies
 * the list and the listener. The context is captured when a holder is created and is then reused
 * for binding. The mutators change the shared list in place and redraw every row.
 */
package com.caldatra.Adapters

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.caldatra.Interfaces.OnAddressClick
import com.caldatra.Network.AddressResponse
import com.caldatra.R

class AddressAdapter(): RecyclerView.Adapter<AddressAdapter.ViewHolder>() {

    private var addressList = mutableListOf<AddressResponse>()
    private lateinit var listener: OnAddressClick
    private lateinit var context: Context
    /**
     * When true, rows hide the edit and delete views, so only the text and the checkbox stay
     * usable.
     */
    private var returnAddress = false

    /**
     * Holds the given list itself, not a copy, so later deleteAddress and setMainAddress calls
     * also change the caller's list.
     */
    fun AddressAdapter(
        addressList: MutableList<AddressResponse>,
        listener: OnAddressClick,
        returnAddress: Boolean
    ) {
        this.addressList = addressList
        this.listener = listener
        this.returnAddress = returnAddress
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).also { context = parent.context }
                .inflate(
                    R.layout.item_address,
                    parent,
                    false
                )
        )
    }

    override fun getItemCount() = addressList.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val addressItem: AddressResponse = addressList[position]
        if (returnAddress) {
            holder.tvEditAddress.visibility = View.GONE
            holder.tvDeleteAddress.visibility = View.GONE
        }
        holder.bind(addressItem, context)
        holder.setListener(addressItem, listener)
    }

    /**
     * Removes the first element equal to address; if none matches, the list is unchanged but all
     * rows are still redrawn.
     */
    fun deleteAddress(address: AddressResponse) {
        addressList.remove(address)
        notifyDataSetChanged()
    }

    /**
     * Marks favorites by addressId: with ids 4, 7 and 9 and an address with id 7, only the second
     * becomes favorite, and equal ids would all be marked. setSelectedAddress does exactly the
     * same.
     */
    fun setMainAddress(address: AddressResponse) {
        for (addresses in addressList) {
            addresses.favorite = addresses.addressId == address.addressId
        }
        notifyDataSetChanged()
    }

    fun setSelectedAddress(address: AddressResponse) {
        for (addresses in addressList) {
            addresses.favorite = addresses.addressId == address.addressId
        }
        notifyDataSetChanged()
    }


    class ViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val tvAddress: TextView = view.findViewById(R.id.tvAddress)
        val tvAddressName: TextView = view.findViewById(R.id.tvAddressName)
        val tvEditAddress: TextView = view.findViewById(R.id.tvEditAddress)
        val tvDeleteAddress: TextView = view.findViewById(R.id.tvDeleteAddress)
        val check_isMainAddress: CheckBox = view.findViewById(R.id.check_isMainAddress)

        fun bind(item: AddressResponse, context: Context) {
            var recipient = "${item.name} ${item.lastName}"
            // Example: an interiorNumber of 4B gives a first line like Main #12 (4B), while an
            // empty one adds nothing after the exterior number.
            var interiorNumber = if(item.interiorNumber.isNotEmpty()) " (${item.interiorNumber})" else ""
            if(item.name.isNotEmpty()) "${item.name}\n"
            var address = TextUtils.concat(
                "${item.street} #${item.exteriorNumber}${interiorNumber}\n",
                "${item.type} ${item.location}\n",
                "${item.municipality}, ${item.state}\n",
                "C.P. ${item.zip}"
            )

            tvAddressName.text = recipient
            tvAddress.text = address
            // A rebind resets the checkbox to favorite, so a tap only sticks if that item's
            // favorite is changed, for instance through setMainAddress.
            check_isMainAddress.isChecked = item.favorite
        }

        /**
         * Sends action code 1 for the edit view, 2 for the checkbox and 3 for the delete view,
         * always together with this row's item.
         */
        fun setListener(item: AddressResponse, listener: OnAddressClick) {
            tvEditAddress.setOnClickListener {
                listener.onAddressClick(item, 1)
            }

            check_isMainAddress.setOnClickListener {
                listener.onAddressClick(item, 2)
            }

            tvDeleteAddress.setOnClickListener {
                listener.onAddressClick(item, 3)
            }
        }
    }
}

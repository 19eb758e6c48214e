/*
 * Shows a user's saved addresses as a list. Each row has a heading, which is the alias or the full
 * name, and a multi-line address text. Tapping the address text reports that address to an
 * OnAddressClick listener with the code 1. The CheckoutAddressUserAdapter method supplies the list
 * and the listener and must run before the first bind, because onBindViewHolder reads the lateinit
 * listener. onCreateViewHolder inflates a row and keeps the parent's context, and onBindViewHolder
 * fills the row through bind and setListener.
 */
package com.ixtetec.Adapters

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.caldatra.Interfaces.OnAddressClick
import com.caldatra.Network.AddressResponse
import com.caldatra.R

class CheckoutAddressUserAdapter : RecyclerView.Adapter<CheckoutAddressUserAdapter.ViewHolder>() {

    var addressUSer = ArrayList<AddressResponse>()
    lateinit var listener: OnAddressClick
    lateinit var context: Context

    /**
     * This is an ordinary method, not a constructor, so a caller must invoke it after creating the
     * adapter. The list reference is stored as given, so later changes to that list are read on
     * the next bind.
     */
    fun CheckoutAddressUserAdapter(addressUSer: ArrayList<AddressResponse>, listener : OnAddressClick) {
        this.addressUSer = addressUSer
        this.listener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        context = parent.context
        val view = inflater.inflate(R.layout.item_address_checkout, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val itemUser = addressUSer[position]
        holder.bind(itemUser)
        holder.setListener(itemUser, listener)
    }

    override fun getItemCount(): Int {
        return addressUSer.size
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvAddressAlias = view.findViewById(R.id.tvAddressAlias) as TextView
        val tvAddress = view.findViewById(R.id.tvAddress) as TextView
        val tvEditAddress = view.findViewById(R.id.tvEditAddress) as TextView

        fun bind(selectedAddress: AddressResponse) {
            // If anything inside throws, the stack trace is printed and both TextViews keep their
            // earlier text, which on a recycled holder belongs to the previous address.
            try {
                // The interior number follows the exterior one in parentheses, e.g. "Main #12
                // (4B)". An empty interior number adds nothing.
                val interior = when {
                    selectedAddress.interiorNumber.isNotEmpty() -> " (${selectedAddress.interiorNumber})"
                    else -> ""
                }
                // A null or empty alias falls back to name, a space and lastName.
                val aliasSame = when {
                    selectedAddress.alias.isNullOrEmpty() -> selectedAddress.name + " " +selectedAddress.lastName
                    else -> selectedAddress.alias
                }
                // Builds four lines: street with numbers, type with location, municipality with
                // state, and "C.P." with the zip.
                val desc = TextUtils.concat(
                    "${selectedAddress.street} #${selectedAddress.exteriorNumber}$interior", "\n",
                    "${selectedAddress.type} ${selectedAddress.location}", "\n",
                    "${selectedAddress.municipality}, ${selectedAddress.state}\n",
                    "C.P. ${selectedAddress.zip}"
                ).toString()
                tvAddressAlias.text = aliasSame
                tvAddress.text = desc
            } catch (e: Exception) { e.printStackTrace()  }
        }

        fun setListener(address: AddressResponse, listener: OnAddressClick) {
            // Only the address text is clickable; the alias heading has no listener.
            tvAddress.setOnClickListener {
                listener.onAddressClick(address, 1)
            }
        }

    }
}

/*
 * Shows a titled alert with one button that closes it. newInstance packs a title resource id and a
 * message into the arguments bundle, and onCreateDialog reads them back, so the fragment must be
 * created through newInstance.
 */
package com.ixtetec.OpenPay

import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.os.Bundle

/**
 * A simple [Fragment] subclass.
 */
class MessageDialogFragment : DialogFragment() {

    companion object {
        fun newInstance(title: Int, message: String?):
                MessageDialogFragment {
            val frag = MessageDialogFragment()
            val args = Bundle()
            // These keys must match the ones read in onCreateDialog.
            args.putInt("title", title)
            args.putString("message", message)
            frag.arguments = args
            return frag
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val title = arguments!!.getInt("title")
        val message = arguments!!.getString("message")

        return AlertDialog.Builder(activity).setTitle(title)
            .setMessage(message).setPositiveButton(
                "ok"
            ) { dialog, _ -> dialog.dismiss() }
            .create()
    }
}

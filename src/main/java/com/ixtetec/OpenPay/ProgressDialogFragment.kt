/*
 * Shows a progress dialog whose message comes from a string resource id that newInstance stores in
 * the arguments.
 */
package com.ixtetec.OpenPay

import android.app.Dialog
import android.app.ProgressDialog
import android.os.Bundle

import androidx.fragment.app.DialogFragment

/**
 * A simple [Fragment] subclass.
 */
class ProgressDialogFragment : DialogFragment() {

    companion object {
        fun newInstance(msgId: Int): ProgressDialogFragment {
            val frag = ProgressDialogFragment()
            val args = Bundle()
            args.putInt("msgId", msgId)
            frag.arguments = args
            return frag
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Throws if the fragment was created without newInstance, because arguments are then null.
        val msgId = this.arguments!!.getInt("msgId")

        val dialog = ProgressDialog(
            this.activity
        )
        // Resolves the id through the hosting activity's resources.
        dialog.setMessage(activity!!.resources.getString(msgId))
        return dialog
    }
}

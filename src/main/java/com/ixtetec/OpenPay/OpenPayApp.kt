/*
 * Holds one Openpay client, which is created only when OpenPayApp() is called.
 */
package com.ixtetec.OpenPay

import mx.openpay.android.Openpay

class OpenPayApp {

    private var openpay: Openpay? = null

    fun OpenPayApp() {

        openpay = Openpay("MERCHANT_ID_PLACEHOLDER","PUBLIC_API_KEY_PLACEHOLDER", true)

    }

    /**
     * Returns null until OpenPayApp() has run.
     */
    fun getOpenPay() : Openpay? { return this.openpay }


}

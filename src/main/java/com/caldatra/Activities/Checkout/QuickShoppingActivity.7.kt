package com.caldatra.Activities.Checkout

import android.graphics.Bitmap
import android.util.Base64
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import com.ixtetec.Interfaces.OnTaxDataClick
import com.caldatra.R
import com.caldatra.Network.AddressResponse
import com.caldatra.Network.AdminServices
import com.caldatra.Network.CheckoutResponse
import com.caldatra.Network.DataEditAddressLatLng
import com.caldatra.Network.DataLocationsProducts
import com.caldatra.Network.EditAddressLatLngRequest
import com.caldatra.Network.LocationsProductsRequest
import com.caldatra.Network.PaymentMethodsResponse
import com.caldatra.Network.ProductLocationRequest
import com.caldatra.Network.RetrofitClient
import com.caldatra.Network.StockRequest
import com.caldatra.Network.ValidateCredivale
import com.caldatra.Network.ValidateCredivaleRequest
import com.caldatra.Utils.Utilities
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import java.io.ByteArrayOutputStream

class QuickShoppingActivity : AppCompatActivity(), OnMapReadyCallback, OnTaxDataClick {

    //--- Global variables ---//
    lateinit var retrofitClient: AdminServices
    private var credivaleBitmap: Bitmap? = null
    private var paymentMethodSelected: PaymentMethodsResponse? = null
    var addressSelected: AddressResponse? = null
    private var base64Vale: String? = null
    private var shippingMethodSelected = 1

    private lateinit var checkout: CheckoutResponse

    //--- Views variables ---//
    private lateinit var cbDeliveryExpress: CheckBox

    private suspend fun locationsProducts() {
        findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
        findViewById<ProgressBar>(R.id.progressBar)?.bringToFront()
        try {
            val listProductsLocationRequest =
                ArrayList<ProductLocationRequest>()
            // Only the first cart product is sent, with quantity 1. An empty or null cart throws
            // here, and the catch leaves the express option and shipping method unchanged.
            val checkoutProductId =
                checkout.cart!!.products[0].code
            val selection =
                checkout.cart!!.products[0].selection!!
            val size = selection.size
            val productLocationRequest =
                ProductLocationRequest(
                    checkoutProductId, size,
                    StockRequest(true, ""), 1
                )
            listProductsLocationRequest.add(productLocationRequest)
            val locationsProductsRequest =
                LocationsProductsRequest(
                    addressSelected!!.zip,
                    listProductsLocationRequest
                )
            val dataLocationsProducts =
                DataLocationsProducts(locationsProductsRequest)
            val productsLocationResponseList =
                retrofitClient.getProductsLocations(dataLocationsProducts).await()
            // The spinner is hidden again after the branches, so every path that returns normally
            // ends with it gone.
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
            var expressDeliveryAvailable = false
            // The loop stops at the first product offering express delivery. An empty response
            // leaves it false, which selects standard shipping.
            for (product in productsLocationResponseList) {
                expressDeliveryAvailable = product.expressDelivery
                if (expressDeliveryAvailable) {
                    break
                }
            }
            // Express delivery is offered unless payment method 4 is selected
            if (expressDeliveryAvailable) {
                if (paymentMethodSelected != null && paymentMethodSelected!!.id == 4) {
                    findViewById<LinearLayout>(R.id.llExpressDeliveryContainer)?.visibility = View.GONE
                    cbDeliveryExpress.isChecked = false
                    // Shipping method 1 is standard and 4 is express. The checkbox and the method
                    // are always set together.
                    shippingMethodSelected = 1
                } else {
                    findViewById<LinearLayout>(R.id.llExpressDeliveryContainer)?.visibility = View.VISIBLE
                    cbDeliveryExpress.isChecked = true
                    shippingMethodSelected = 4
                }
            } else {
                findViewById<LinearLayout>(R.id.llExpressDeliveryContainer)?.visibility = View.GONE
                cbDeliveryExpress.isChecked = false
                shippingMethodSelected = 1
            }
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
        } catch (e: Exception) {
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
            e.printStackTrace()
        }
    }

    private suspend fun validateCredivale() {
        val folio = findViewById<TextInputEditText>(R.id.etFolioVale)?.text.toString().trim()
        val amount = findViewById<TextInputEditText>(R.id.etAmountVale)?.text.toString().trim()
        // This returns before the spinner is shown, so there is nothing to hide. The amount must
        // pass Utilities().isNumber.
        if (folio.isEmpty() || !Utilities().isNumber(amount)) {
            Snackbar.make(
                findViewById(android.R.id.content),
                "Debes ingresar los datos del CrediVale \u00ae",
                Snackbar.LENGTH_SHORT
            ).show()
            return
        }
        findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
        findViewById<ProgressBar>(R.id.progressBar)?.bringToFront()
        try {
            val validateCredivale = ValidateCredivale(folio, amount)
            val validateCredivaleRequest =
                ValidateCredivaleRequest(validateCredivale)
            val validateCredivaleResponse =
                RetrofitClient.buildService(AdminServices::class.java).validateCredivale(
                    validateCredivaleRequest
                ).await()
            if (validateCredivaleResponse == null) {
                Snackbar.make(
                    findViewById(android.R.id.content),
                    getString(R.string.unexpected_error),
                    Snackbar.LENGTH_SHORT
                ).show()
            } else {
                // A response whose validate flag is false shows no message.
                if (validateCredivaleResponse.validate) {
                    Snackbar.make(
                        findViewById(android.R.id.content),
                        validateCredivaleResponse.message,
                        Snackbar.LENGTH_SHORT
                    ).show()
                }
            }
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
        } catch (e: Exception) {
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
            Snackbar.make(
                findViewById(android.R.id.content),
                resources.getString(R.string.unexpected_error),
                Snackbar.LENGTH_SHORT
            ).show()
            e.printStackTrace()
        }
    }

    private suspend fun updateAddress(latitude: Double?, longitude: Double?): Boolean {
        try {
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
            findViewById<ProgressBar>(R.id.progressBar)?.bringToFront()
            // Without a selected address the request is never sent and the result is false.
            if (addressSelected == null) {
                findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
                return false
            }
            // The coordinates are sent as strings built with toString.
            val request =
                EditAddressLatLngRequest(
                    latitude.toString(),
                    longitude.toString(),
                    addressSelected!!.addressId
                )
            // This builds the service with this activity as context, unlike the retrofitClient
            // field.
            val favoriteAddressResponse =
                RetrofitClient.buildService(AdminServices::class.java, this).editAddressUser(
                    DataEditAddressLatLng(request)
                ).await()
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
            // Any exception is caught below and reported as false, and the spinner is hidden on
            // every path.
            return favoriteAddressResponse.updated
        } catch (e: Exception) {
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
            e.printStackTrace()
        }
        return false
    }

    private suspend fun checkCellphone(): Boolean {
        try {
            // A failed call is reported as not validated. No spinner is shown here.
            return retrofitClient.checkCellphone().await().validated
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    // Scales the voucher image down to at most 1250000 pixels before encoding it
    private fun scaleBitmap() {
        val width = credivaleBitmap!!.width
        val height = credivaleBitmap!!.height
        val size = width * height
        if (size <= 1250000) {
            compressImage(credivaleBitmap!!)
        } else {
            val scale =
                Math.sqrt(1250000.toDouble() / size
                )
            // Rounding down both sides keeps the scaled pixel count at or under 1250000.
            val newWidth =
                Math.floor(width * scale).toInt()
            val newHeight =
                Math.floor(height * scale).toInt()
            // The scaled copy replaces the stored bitmap, so later reads see the reduced image.
            credivaleBitmap = Bitmap.createScaledBitmap(
                credivaleBitmap!!,
                newWidth,
                newHeight,
                true
            )
            compressImage(credivaleBitmap!!)
        }
    }

    private fun compressImage(bitMap: Bitmap) {
        val baos = ByteArrayOutputStream()
        bitMap.compress(Bitmap.CompressFormat.JPEG, 90, baos)
        val imageBytes = baos.toByteArray()
        // Base64.DEFAULT wraps the output with line breaks. Each call overwrites the previous
        // encoding.
        base64Vale = Base64.encodeToString(imageBytes, Base64.DEFAULT)
    }

}

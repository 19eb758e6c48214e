package com.caldatra.Activities.Checkout

import android.text.TextUtils
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.NestedScrollView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.ixtetec.Interfaces.OnTaxDataClick
import com.ixtetec.Utils.DeviceFinger
import com.caldatra.R
import com.caldatra.Network.AdminServices
import com.caldatra.Network.CardResponse
import com.caldatra.Network.CheckoutRequest
import com.caldatra.Network.CheckoutResponse
import com.caldatra.Network.DataCheckout
import com.caldatra.Network.PaymentMethodsResponse
import com.caldatra.Network.ProductRequest
import com.caldatra.Utils.Utilities
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.material.snackbar.Snackbar
import java.util.Locale

class QuickShoppingActivity : AppCompatActivity(), OnMapReadyCallback,
    OnTaxDataClick {

    private lateinit var retrofitClient: AdminServices
    private var deviceFinger: DeviceFinger = DeviceFinger()

    private lateinit var checkout: CheckoutResponse
    private var isCredit: Boolean = false
    private lateinit var itemCart: ProductRequest
    private var pointsToExchange: Double = 0.0

    private var userCards: MutableList<CardResponse> = ArrayList()
    private var paymentMethod: MutableList<PaymentMethodsResponse> = ArrayList()
    private var paymentMethodSelected: PaymentMethodsResponse? = null
    private var shippingMethodSelected: Int = 0

    private var newCard: Boolean = false

    private var itemName: String? = null
    private var bluepointsBalance: String? = null
    private var coupon: String? = null

    private var paymentMethodList: MutableList<String> = ArrayList()
    private var cards: MutableList<String> = ArrayList()
    private var firstEntry: Boolean = false

    private val NETPAY: Int = 0
    private val OPENPAY: Int = 0
    private val CREDIVALE: Int = 0

    // Obtiene la información del checkout y llena la pantalla con precios, formas de pago,
    // tarjetas, cupón y puntos azules.
    suspend fun getCheckoutInfo() {
        try {
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
            findViewById<ProgressBar>(R.id.progressBar)?.bringToFront()
            // The device fingerprint is built only once, on the first call where its info is null
            // or empty; later calls reuse it.
            if (deviceFinger.info.isNullOrEmpty()) deviceFinger.init(this)
            // Every call sends the whole current state (credit flag, coupon, item, points,
            // shipping and payment choice), so changing any of them means calling this again to
            // get fresh totals.
            val request = CheckoutRequest(isCredit, coupon, itemCart, pointsToExchange, shippingMethodSelected, paymentMethodSelected)
            // A null response skips all screen updates below, but the progress bar is still hidden
            // and the content still shown.
            val checkout = retrofitClient.getCheckout(DataCheckout(request)).await()
            checkout?.let {
                this.checkout = it

                //Si se intenta cambiar un numero mayor de puntos azules al total de la compra se limpian los puntos
                //ingresados.
                if (pointsToExchange > this.checkout.cashPrices!!.total) {
                    // The `!!` on cashPrices throws if the response has no cash prices; the catch
                    // below then hides only the progress bar.
                    Snackbar.make(findViewById(android.R.id.content), "La cantidad de puntos no debe ser mayor al total de la compra.", Snackbar.LENGTH_SHORT).show()
                    clearBluePoints()
                }

                // The product header, image and payment spinner are built only while firstEntry is
                // set; later calls refresh only cards, points, prices and coupon.
                if (firstEntry) {
                    firstEntry = false
                    // An empty product list throws here and lands in the catch, which leaves the
                    // scroll view and buttons hidden.
                    val product = it.cart!!.products[0]
                    findViewById<TextView>(R.id.tvProductName)?.text = itemName
                    findViewById<TextView>(R.id.tvProductCode)?.text = "Código: ${product.code}"
                    findViewById<TextView>(R.id.tvProductSize)?.text = "Talla: ${product.selection!!.size}"

                    //Se carga la imagen del producto.
                    val requestOptions = RequestOptions()
                    requestOptions.diskCacheStrategy(DiskCacheStrategy.ALL)
                    requestOptions.fitCenter()
                    if (product.photos.isNotEmpty()) {
                        // The image URL is the picturesBaseUrl resource followed by the first
                        // photo's description; with no photos the image view is left untouched.
                        val imageUri = getString(R.string.picturesBaseUrl) + product.photos[0].description
                        findViewById<ImageView>(R.id.imgProduct)?.let { imgProduct ->
                            Glide.with(applicationContext)
                                .load(imageUri)
                                .apply(requestOptions)
                                .placeholder(R.drawable.ic_placeholdershoes)
                                .into(imgProduct)
                        }
                    }

                    //Se añade el nombre del método de pago al spinner.
                    paymentMethodList.clear()
                    var position = 0
                    var moveSelection = true
                    it.paymentMethods.forEachIndexed { index, method ->
                        paymentMethodList.add(method.name)
                        paymentMethod.add(method)

                        // When shippingMethodSelected is 3, the restricted-product rule is skipped
                        // and no method is preselected here.
                        if (shippingMethodSelected != 3) {
                            //Con un producto restringido se selecciona Credivale como forma de pago.
                            if (it.cart!!.products[0].restricted && method.id == CREDIVALE) {
                                paymentMethodSelected = method
                                moveSelection = false
                            }
                        }
                        position = if (moveSelection) 0 else index
                    }
                    val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, paymentMethodList)
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                    findViewById<Spinner>(R.id.spnPaymentMethod)?.adapter = adapter
                    findViewById<Spinner>(R.id.spnPaymentMethod)?.setSelection(position)
                    // If nothing was preselected, the first payment method becomes the default; an
                    // empty method list throws here.
                    if (paymentMethodSelected == null) paymentMethodSelected = paymentMethod[0]
                    validateRestricted()
                }

                // The card list is rebuilt on every call so the spinner matches the payment method
                // now selected.
                cards.clear()
                // The two card sources are checked with separate ifs, so a method id matching both
                // would append both lists.
                if (paymentMethodSelected!!.id == NETPAY) {
                    if (it.cards.isNullOrEmpty()) {
                        cards.add("No se encontraron tarjetas registradas.")
                    } else {
                        userCards.addAll(it.cards)
                        it.cards.forEach { card ->
                            val cardType = card.type!!.toUpperCase(Locale.getDefault())
                            val titular = card.titular!!.toUpperCase(Locale.getDefault())
                            // Each entry reads like "VISA - 1234 / TITULAR (alias)", with type and
                            // holder upper-cased in the device locale.
                            val data = "$cardType - ${card.number} / $titular (${card.alias})"
                            cards.add(data)
                        }
                    }
                }
                if (paymentMethodSelected!!.id == OPENPAY) {
                    if (it.cardsOpenpay.isNullOrEmpty()) {
                        cards.add("No se encontraron tarjetas registradas.")
                    } else {
                        userCards.addAll(it.cardsOpenpay)

                        it.cardsOpenpay.forEach { card ->
                            val cardType = card.type!!.toUpperCase(Locale.getDefault())
                            val titular = card.titular!!.toUpperCase(Locale.getDefault())
                            val data = "$cardType - ${card.number} / $titular (${card.alias})"
                            cards.add(data)
                        }
                    }
                }

                val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, cards)
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                findViewById<Spinner>(R.id.spnCardsUser)?.adapter = adapter

                if (newCard) {
                    newCard = false
                    // After a card is added, the last entry is selected.
                    findViewById<Spinner>(R.id.spnCardsUser)?.setSelection(cards.size - 1)
                }

                if (it.bluePoints != null) {
                    if (it.bluePoints!!.win > 0) {
                        findViewById<TextView>(R.id.tvBluePointsWins)?.text = "${it.bluePoints!!.win} puntos azules genera esta compra."
                        findViewById<LinearLayout>(R.id.llBluePointsWinContainer)?.visibility = View.VISIBLE
                    } else {
                        findViewById<LinearLayout>(R.id.llBluePointsWinContainer)?.visibility = View.GONE
                    }
                    if (it.bluePoints!!.conditions!!.exchange) {
                        // The balance string must parse as a float; a null or non-numeric value
                        // throws and falls into the catch.
                        var points = Utilities().shortPriceFormat(bluepointsBalance!!.toFloat())
                        // Drops the "$" so the balance reads as a point count rather than money.
                        points = points.replace("$", "")
                        val tvBluepointsBalance = TextUtils.concat(
                            Utilities().generateSpannableBlack(this, "Tienes "),
                            Utilities().generateSpannableBlackBold(this, points),
                            Utilities().generateSpannableBlack(this, " puntos en tu Monedero Azul ®."))

                        findViewById<TextView>(R.id.tvBluePointsBalance)?.text = tvBluepointsBalance
                        findViewById<TextView>(R.id.tvBluePointsBalance)?.visibility = View.VISIBLE
                        findViewById<LinearLayout>(R.id.containerExchangeTrue)?.visibility = View.VISIBLE
                        findViewById<LinearLayout>(R.id.containerExchangeFalse)?.visibility = View.GONE
                    } else {
                        findViewById<TextView>(R.id.tvMessageBluepointsConditions).text = it.bluePoints!!.conditions!!.message
                        findViewById<TextView>(R.id.tvBluePointsBalance)?.visibility = View.GONE
                        findViewById<LinearLayout>(R.id.containerExchangeTrue)?.visibility = View.GONE
                        findViewById<LinearLayout>(R.id.containerExchangeFalse)?.visibility = View.VISIBLE
                    }
                    if (it.bluePoints!!.exchange > 0) {
                        val points = "- " + Utilities().shortPriceFormat(it.bluePoints!!.exchange.toFloat())
                        findViewById<TextView>(R.id.tvBluePoints)?.text = Utilities().generateSpannableSecondaryStrike(this, points)
                        findViewById<RelativeLayout>(R.id.rlBluePointsContainer)?.visibility = View.VISIBLE
                    } else {
                        findViewById<RelativeLayout>(R.id.rlBluePointsContainer)?.visibility = View.GONE
                    }
                }
                // Credivale totals come from creditPrices and every other method uses prices; the
                // discount is kept for the coupon line below.
                val prices = if (paymentMethodSelected?.id == CREDIVALE) it.creditPrices else it.prices
                var discount = 0f
                prices?.let { priceInfo ->
                    discount = priceInfo.discount
                    findViewById<TextView>(R.id.tvSubtotal)?.text = Utilities().shortPriceFormat(priceInfo.subtotal)
                    findViewById<TextView>(R.id.tvTotal)?.text = Utilities().shortPriceFormat(priceInfo.total)
                    findViewById<TextView>(R.id.tvRecharge)?.text = Utilities().shortPriceFormat(priceInfo.recharge)
                    findViewById<TextView>(R.id.tvPagoCredivale)?.visibility = if (paymentMethodSelected?.id == CREDIVALE) View.VISIBLE else View.GONE
                    findViewById<RelativeLayout>(R.id.rlRechargeContainer)?.visibility = if (it.cart!!.products[0].recharge) View.VISIBLE else View.GONE
                    // A cost above zero shows "name (cost)"; a zero cost shows "GRATIS" unless the
                    // method id is 3, which shows only its name.
                    findViewById<TextView>(R.id.tvShippingCost)?.text = if (priceInfo.shippingCost > 0) "${it.shippingMethod!!.name} (${Utilities().shortPriceFormat(priceInfo.shippingCost)})"
                    else if (it.shippingMethod!!.id != 3) "GRATIS" else it.shippingMethod!!.name
                }

                if (it.coupon != null) {
                    //Se marca que existe un cupón aplicado.
                    setExistCoupon(true)
                    if (it.coupon!!.name.isNotEmpty()) {
                        findViewById<RelativeLayout>(R.id.rlCouponContainer)?.visibility = View.VISIBLE
                        //Validamos si el porcentaje del descuento tiene centavos, si no tiene centavos quitamos la parte decimal de la cadena.
                        val currentDice = it.coupon!!.percentageDiscount.split(".")
                        val percentageDiscount = if (currentDice.size > 1) {
                            if (currentDice[1] == "00") currentDice[0] else it.coupon!!.percentageDiscount
                        } else {
                            it.coupon!!.percentageDiscount
                        }
                        val priceDiscount = TextUtils.concat(
                            Utilities().generateSpannableBlack(this, Utilities().shortPriceFormat(discount) + " ("),
                            Utilities().generateSpannableSecondary(this, "$percentageDiscount%"),
                            Utilities().generateSpannableBlack(this, ")")
                        )
                        findViewById<TextView>(R.id.tvDiscount)?.text = priceDiscount
                    } else {
                        findViewById<RelativeLayout>(R.id.rlCouponContainer)?.visibility = View.GONE
                    }
                } else {
                    findViewById<RelativeLayout>(R.id.rlCouponContainer)?.visibility = View.GONE
                }
            }
            // These run on both the filled and the null-response paths, never after an exception.
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
            findViewById<NestedScrollView>(R.id.nsvQuickShopping).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.llButtonsContainer).visibility = View.VISIBLE
        } catch (exception: Exception) {
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
            exception.printStackTrace()
        }
    }

}

/*
 * Sends shopping-cart, checkout and purchase events to Firebase Analytics. Each event method
 * builds a Bundle of string parameters from the app's network responses and the Session, then logs
 * it under a fixed event name. Every event method stores a fresh FirebaseAnalytics instance from
 * the given Context into the shared field before logging, so none of them needs init to have run
 * first. All methods except init wrap their work in a try whose catch is empty, so an exception,
 * such as one from a !! on a null field, drops that event and does not reach the caller. Card
 * numbers, vale folios and INE values pass through maskTail before they are put in a bundle.
 */
package com.caldatra.Firebase

import android.content.Context
import android.os.Bundle
import com.caldatra.Clases.PaymentMethod
import com.caldatra.Network.AddressResponse
import com.caldatra.Network.CardResponse
import com.caldatra.Network.CategoryItemResponse
import com.caldatra.Network.CheckoutResponse
import com.caldatra.Network.CreateOrderResponse
import com.caldatra.Network.NewItemCartRequest
import com.caldatra.Network.ShoppingCartResponse
import com.caldatra.Utils.Session
import com.google.firebase.analytics.FirebaseAnalytics

class AppFirebaseAnalytics {
    /**
     * Holds the only state in the class. Each event method assigns it before use, so in those
     * methods it is never read before it is initialized.
     */
    private lateinit var mFirebaseAnalytics: FirebaseAnalytics

    fun init(context: Context,id:String,name:String) {
        // Unlike the event methods, init has no try, so a failure here propagates to the caller.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context)
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, id)
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name)
        // The event name is the caller's name argument itself, and the same string is also sent as
        // ITEM_NAME.
        mFirebaseAnalytics.logEvent(name, bundle)
    }

    fun eventShoppingCart(
        context: Context,
        itemCart: NewItemCartRequest,
        product: CategoryItemResponse) {
        try {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(context)
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, itemCart.product)
            bundle.putString(FirebaseAnalytics.Param.ITEM_VARIANT, itemCart.article)
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, product.name)
            // If brand is null, the !! throws and the catch swallows it, so the whole add_to_cart
            // event is lost, not just this parameter.
            bundle.putString(FirebaseAnalytics.Param.ITEM_BRAND, product.brand!!.name)
            bundle.putString("start_date", product.buyDate)
            // Quantity is always sent as "1", whatever the request holds.
            bundle.putString(FirebaseAnalytics.Param.QUANTITY, "1")
            bundle.putString("gender_code", "${product.genderCode}")
            bundle.putString("saving_price", "${product.savingPrice}")
            // The offer flag is derived from the saving price. For example, savingPrice 15.0 gives
            // "true", while 0.0 or any negative value gives "false".
            if (product.savingPrice > 0.0)
                bundle.putString("offer", "true")
            else
                bundle.putString("offer", "false")
            bundle.putString("credit_price", "${product.creditPrice}")
            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "${product.categoryCode}")
            bundle.putString(FirebaseAnalytics.Param.PRICE, "${product.price}")
            mFirebaseAnalytics.logEvent("add_to_cart", bundle)
        } catch (e: Exception) {
        }
    }

    fun eventUpdateShoppingCart(
        context: Context,
        shoppingCartResponse: ShoppingCartResponse,
        updateItem: String) {
        try {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(context)
            val bundle = Bundle()
            bundle.putString("cart_uuid", shoppingCartResponse.uuid)
            bundle.putString("cart_user", "${shoppingCartResponse.user}")
            bundle.putString("cart_id", shoppingCartResponse.id)
            bundle.putString("cart_totalProducts", shoppingCartResponse.totalProducts)
            bundle.putString("cart_subtotal", shoppingCartResponse.subtotal)
            // The last matching product wins
            val cart = shoppingCartResponse.products.lastOrNull { it.code == updateItem }
            // If no product has a code equal to updateItem, the event is still logged, carrying
            // only the cart-level fields above.
            if (cart != null) {
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, cart.code)
                // A null selection or brand throws before logEvent is reached, so the cart-level
                // fields already in the bundle are not sent either.
                bundle.putString(FirebaseAnalytics.Param.ITEM_VARIANT, cart.selection!!.article)
                bundle.putString("quantity", "${cart.selection!!.quantity}")
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, cart.name)
                bundle.putString(FirebaseAnalytics.Param.ITEM_BRAND, cart.brand!!.name)
                bundle.putString("start_date", cart.buyDate)
            }
            mFirebaseAnalytics.logEvent("update_shopping_cart", bundle)
        } catch (e: Exception) {
        }
    }

    fun eventDeleteShoppingCart(
        context: Context,
        shoppingCartResponse: ShoppingCartResponse,
        updateItem: String) {
        try {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(context)
            val bundle = Bundle()
            bundle.putString("cart_uuid", shoppingCartResponse.uuid)
            bundle.putString("cart_user", "${shoppingCartResponse.user}")
            bundle.putString("cart_id", shoppingCartResponse.id)
            bundle.putString("cart_totalProducts", shoppingCartResponse.totalProducts)
            bundle.putString("cart_subtotal", shoppingCartResponse.subtotal)
            // The last matching product wins
            val cart = shoppingCartResponse.products.lastOrNull { it.code == updateItem }
            if (cart != null) {
                // The delete event records only the removed product's code and article, under its
                // own keys rather than the standard item parameters.
                bundle.putString("item_deleted", cart.code)
                bundle.putString("article_deleted", cart.selection!!.article)
            }
            mFirebaseAnalytics.logEvent("delete_shopping_cart", bundle)
        } catch (e: Exception) {
        }
    }

    fun eventProductDetail(
        context: Context,
        product: CategoryItemResponse) {
        try {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(context)
            val bundle = Bundle()
            // The item is keyed by the product's own code here, while add_to_cart uses the product
            // field of the cart request.
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, product.code)
            // This event adds model_code and omits quantity. The other price and offer fields
            // match add_to_cart.
            bundle.putString("model_code", product.modelCode)
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, product.name)
            bundle.putString(FirebaseAnalytics.Param.ITEM_BRAND, product.brand!!.name)
            bundle.putString("start_date", product.buyDate)
            bundle.putString("gender_code", "${product.genderCode}")
            bundle.putString("saving_price", "${product.savingPrice}")
            if (product.savingPrice > 0.0)
                bundle.putString("offer", "true")
            else
                bundle.putString("offer", "false")
            bundle.putString("credit_price", "${product.creditPrice}")
            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "${product.categoryCode}")
            bundle.putString(FirebaseAnalytics.Param.PRICE, "${product.price}")
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle)
        } catch (e: Exception) {
        }
    }

    fun eventViewShoppingCart(
        context: Context,
        shoppingCartResponse: ShoppingCartResponse) {
        try {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(context)
            val bundle = Bundle()
            bundle.putString("cart_uuid", shoppingCartResponse.uuid)
            bundle.putString("cart_user", "${shoppingCartResponse.user}")
            bundle.putString("cart_id", shoppingCartResponse.id)
            bundle.putString("cart_totalProducts", shoppingCartResponse.totalProducts)
            bundle.putString("cart_subtotal", shoppingCartResponse.subtotal)
            // Only the cart summary is sent; no per-product data goes into this event.
            mFirebaseAnalytics.logEvent("view_shopping_cart", bundle)
        } catch (e: Exception) {
        }
    }

    fun eventBeginCheckout(
        context: Context,
        session: Session) {
        try {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(context)
            val bundle = Bundle()
            // The Session getters' values are put as returned. The three user fields are repeated
            // in every checkout and purchase event.
            bundle.putString("user_id", session.getCode())
            bundle.putString("user_name", session.getUserName())
            bundle.putString("user_zip", session.getZipCode())
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.BEGIN_CHECKOUT, bundle)
        } catch (e: Exception) {
        }
    }

    fun eventCheckoutSelectAddress(
        context: Context,
        session: Session,
        address: AddressResponse) {
        try {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(context)
            val bundle = Bundle()
            bundle.putString("user_id", session.getCode())
            bundle.putString("user_name", session.getUserName())
            bundle.putString("user_zip", session.getZipCode())
            // The address id is turned into a string through a template, unlike the other address
            // fields, which are passed directly.
            bundle.putString("address_selected", "${address.id}")
            bundle.putString("address_municipality", address.municipality)
            bundle.putString("address_state", address.state)
            bundle.putString("address_zip", address.zip)
            mFirebaseAnalytics.logEvent("set_checkout_address", bundle)
        } catch (e: Exception) {
        }
    }

    fun eventCheckoutSelectPaymentMethod(
        context: Context,
        session: Session,
        payment: PaymentMethod,
        selectedCard: CardResponse?) {
        try {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(context)
            val bundle = Bundle()
            bundle.putString("user_id", session.getCode())
            bundle.putString("user_name", session.getUserName())
            bundle.putString("user_zip", session.getZipCode())
            bundle.putString("payment_id", "${payment.id}")
            bundle.putString("payment_name", payment.name)
            // The folio and INE are masked so that only their last four characters stay readable.
            // The vale amount is sent unmasked.
            bundle.putString("payment_credivale_folio", maskTail(payment.folioVale))
            bundle.putString("payment_credivale_amount", payment.ammountVale)
            bundle.putString("payment_credivale_ine", maskTail(payment.INE))
            // With no selected card, both card keys are still present as empty strings, so every
            // set_checkout_payment event carries the same keys.
            if (selectedCard!=null) {
                bundle.putString("payment_card_number", maskTail(selectedCard.number))
                bundle.putString("payment_card_type", selectedCard.type)
            } else{
                bundle.putString("payment_card_number", "")
                bundle.putString("payment_card_type", "")
            }
            mFirebaseAnalytics.logEvent("set_checkout_payment", bundle)
        } catch (e: Exception) {
        }
    }

    fun eventAddCoupon(
        context: Context,
        session: Session,
        checkout: CheckoutResponse){
        try {
            // Without a coupon, the Firebase instance is not fetched and nothing is logged at all.
            if (checkout.coupon!=null) {
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(context)
                val bundle = Bundle()
                bundle.putString("user_id", session.getCode())
                bundle.putString("user_name", session.getUserName())
                bundle.putString("user_zip", session.getZipCode())
                bundle.putString(FirebaseAnalytics.Param.COUPON, checkout.coupon!!.name)
                bundle.putString("coupon_description", checkout.coupon!!.description)
                bundle.putString("coupon_percentageDiscount", checkout.coupon!!.percentageDiscount)
                // Uses the standard PRESENT_OFFER event, with the coupon name under the standard
                // COUPON parameter.
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.PRESENT_OFFER, bundle)
            }
        } catch (e: Exception) {
        }
    }

    fun eventPurchase(
        context: Context,
        session: Session,
        responseCreateOrderResponse: CreateOrderResponse,
        checkout: CheckoutResponse) {
        try {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(context)
            val bundle = Bundle()
            bundle.putString("user_id", session.getCode())
            bundle.putString("user_name", session.getUserName())
            bundle.putString("user_zip", session.getZipCode())
            bundle.putString("purchase_paymentWay", "${responseCreateOrderResponse.paymentWay}")
            // With no coupon, the description defaults to an empty string and the discount to "0",
            // so the purchase event always has both keys.
            if (checkout.coupon!=null){
                bundle.putString("coupon_description", checkout.coupon!!.description)
                bundle.putString("coupon_percentageDiscount", checkout.coupon!!.percentageDiscount)
            } else{
                bundle.putString("coupon_description", "")
                bundle.putString("coupon_percentageDiscount", "0")
            }
            // A paymentWay of 2 selects checkout.creditPrices. Any other value, for example 1,
            // uses checkout.prices. The chosen price object must be non-null, or the event is lost
            // in the catch.
            if (responseCreateOrderResponse.paymentWay==2){
                //Credit
                bundle.putString("purchase_discount", "${checkout.creditPrices!!.discount}")
                bundle.putString("purchase_shippingCost", "${checkout.creditPrices!!.shippingCost}")
                bundle.putString("purchase_subtotal", "${checkout.creditPrices!!.subtotal}")
                bundle.putString("purchase_total", "${checkout.creditPrices!!.total}")
            }else{
                bundle.putString("purchase_discount", "${checkout.prices!!.discount}")
                bundle.putString("purchase_shippingCost", "${checkout.prices!!.shippingCost}")
                bundle.putString("purchase_subtotal", "${checkout.prices!!.subtotal}")
                bundle.putString("purchase_total", "${checkout.prices!!.total}")
            }
            // The cart and shippingMethod are also required. If either is null, the !! throws
            // before logEvent and no purchase event is recorded.
            bundle.putString("purchase_totalProducts", checkout.cart!!.totalProducts)
            bundle.putString("purchase_cart_uuid", checkout.cart!!.uuid)
            bundle.putString("purchase_cart_id", checkout.cart!!.id)
            bundle.putString("shippingMethod_name", checkout.shippingMethod!!.name)
            bundle.putString("shippingMethod_description", checkout.shippingMethod!!.description)
            bundle.putString("shippingMethod_cost", "${checkout.shippingMethod!!.cost}")
            // Logged under a custom name, not Firebase's standard purchase event, and with every
            // value as a string.
            mFirebaseAnalytics.logEvent("ecommerce_purchase", bundle)
        } catch (e: Exception) {
        }
    }

    /**
     * Returns null or an empty string unchanged. A value of four characters or fewer is fully
     * replaced with stars, and a longer value keeps only its last four characters. For example,
     * "4111222233334444" becomes twelve stars followed by "4444", and "123" becomes "***".
     */
    private fun maskTail(value: String?): String? {
        if (value.isNullOrEmpty()) return value
        val visible = 4
        return if (value.length <= visible) "*".repeat(value.length)
        else "*".repeat(value.length - visible) + value.takeLast(visible)
    }

}

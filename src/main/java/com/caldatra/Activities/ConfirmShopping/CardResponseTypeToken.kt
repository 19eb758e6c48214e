/*
 * Gson TypeToken subclass that keeps the CardResponse type for deserialization.
 */
package com.caldatra.Activities.ConfirmShopping

import com.caldatra.Network.CardResponse
import com.google.gson.reflect.TypeToken

class CardResponseTypeToken : TypeToken<CardResponse>()

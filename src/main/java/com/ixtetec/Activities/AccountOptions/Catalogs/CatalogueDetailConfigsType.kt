/*
 * Supplies the reflected generic type CatalogueDetailConfigs for Gson deserialization.
 */
package com.ixtetec.Activities.AccountOptions.Catalogs

import com.caldatra.Network.CatalogueDetailConfigs
import com.google.gson.reflect.TypeToken

class CatalogueDetailConfigsType : TypeToken<CatalogueDetailConfigs>() {

}

/*
 * Bundles one set of filter choices into an immutable value: a type label plus optional offer and
 * points flags and optional selections from the network filter types.
 */
package com.caldatra.Clases

import com.caldatra.Network.AttributesFilter
import com.caldatra.Network.BranchesFilter
import com.caldatra.Network.BrandsFilter
import com.caldatra.Network.GendersFilter
import com.caldatra.Network.PricesFilter
import com.caldatra.Network.SizesFilter
import com.caldatra.Network.SubCategoriesFilter
import com.caldatra.Network.ZonesFilter

/**
 * Only type is required; any other field may be null when unset, and data-class equality compares
 * all eleven fields.
 */
data class SelectedFilter (
    val type: String,
    val withOffers: Boolean?,
    val withBluePoints: Boolean?,
    val selectedBranch: BranchesFilter?,
    val selectedGender: GendersFilter?,
    val selectedSubcategories: SubCategoriesFilter?,
    val selectedBrands: BrandsFilter?,
    val selectedSizes: SizesFilter?,
    val selectedAttributes: AttributesFilter?,
    val selectedPrices: PricesFilter?,
    val selectedZones: ZonesFilter?
)

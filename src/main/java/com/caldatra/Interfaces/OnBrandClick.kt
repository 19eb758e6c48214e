/*
 * Callback that receives the clicked BrandBlock and takes no other arguments.
 */
package com.caldatra.Interfaces

import com.caldatra.Clases.BrandBlock

interface OnBrandClick {
    fun onBrandClick(brandBlock: BrandBlock)
}

/*
 * Callback that receives a BannerConfigs value as the clicked fixes entry.
 */
package com.caldatra.Interfaces

import com.caldatra.Network.BannerConfigs

interface OnFixesClick {
    fun onFixesClick(fixes: BannerConfigs)
}

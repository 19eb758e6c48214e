/*
 * Single-method callback passing a HomeSectionesResponse item; its method name matches the
 * interface name.
 */
package com.ixtetec.Interfaces

import com.caldatra.Network.HomeSectionesResponse

interface OnSectionMenuClick {
    fun OnSectionMenuClick(item: HomeSectionesResponse)

}

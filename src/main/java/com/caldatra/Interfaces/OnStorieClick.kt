/*
 * Callback that receives the ConfigsStoryResponse behind a clicked story block.
 */
package com.caldatra.Interfaces

import com.caldatra.Network.ConfigsStoryResponse

interface OnStorieClick {
    fun onStorieClick(storiesBlock: ConfigsStoryResponse)
}

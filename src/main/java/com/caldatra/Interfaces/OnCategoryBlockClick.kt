/*
 * Callback that receives the CategoryMenuButtonResponse item behind a category block click.
 */
package com.caldatra.Interfaces

import com.caldatra.Network.CategoryMenuButtonResponse

interface OnCategoryBlockClick {
    fun onCategoryBlockClick(item: CategoryMenuButtonResponse)
}

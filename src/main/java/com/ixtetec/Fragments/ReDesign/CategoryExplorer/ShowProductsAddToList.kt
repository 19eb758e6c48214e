/*
 * Delegates straight to the fragment's addToList; callable only from coroutine code.
 */
package com.ixtetec.Fragments.ReDesign.CategoryExplorer

internal suspend fun showProductsAddToList(fragment: ProductListFragment) { fragment.addToList() }

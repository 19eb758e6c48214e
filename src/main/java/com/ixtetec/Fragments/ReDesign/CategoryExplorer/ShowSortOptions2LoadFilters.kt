/*
 * Delegates straight to the fragment's loadFilters; callable only from coroutine code.
 */
package com.ixtetec.Fragments.ReDesign.CategoryExplorer

internal suspend fun showSortOptions2LoadFilters(fragment: ProductListFragment) { fragment.loadFilters() }

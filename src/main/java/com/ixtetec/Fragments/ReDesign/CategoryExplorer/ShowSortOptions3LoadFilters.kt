/*
 * Calls the fragment's loadFilters and nothing else, from a suspending function.
 */
package com.ixtetec.Fragments.ReDesign.CategoryExplorer

internal suspend fun showSortOptions3LoadFilters(fragment: ProductListFragment) { fragment.loadFilters() }

/*
 * Passes control directly to the fragment's loadFilters, adding no logic.
 */
package com.ixtetec.Fragments.ReDesign.CategoryExplorer

internal suspend fun showSortOptions4LoadFilters(fragment: ProductListFragment) { fragment.loadFilters() }

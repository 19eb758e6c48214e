/*
 * Runs the given fragment's loadFilters, callable only from coroutine code.
 */
package com.ixtetec.Fragments.ReDesign.CategoryExplorer

internal suspend fun showSortOptions7LoadFilters(fragment: ProductListFragment) { fragment.loadFilters() }

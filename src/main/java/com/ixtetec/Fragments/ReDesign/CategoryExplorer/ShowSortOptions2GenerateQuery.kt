/*
 * Delegates straight to the fragment's generateQuery; callable only from coroutine code.
 */
package com.ixtetec.Fragments.ReDesign.CategoryExplorer

internal suspend fun showSortOptions2GenerateQuery(fragment: ProductListFragment) { fragment.generateQuery() }

/*
 * Suspending wrapper whose only step is the fragment's generateQuery call.
 */
package com.ixtetec.Fragments.ReDesign.CategoryExplorer

internal suspend fun showSortOptions6GenerateQuery(fragment: ProductListFragment) { fragment.generateQuery() }

/*
 * Calls the fragment's generateQuery and nothing else, from a suspending function.
 */
package com.ixtetec.Fragments.ReDesign.CategoryExplorer

internal suspend fun showSortOptions3GenerateQuery(fragment: ProductListFragment) { fragment.generateQuery() }

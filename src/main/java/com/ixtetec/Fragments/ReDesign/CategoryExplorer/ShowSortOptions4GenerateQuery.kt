/*
 * Passes control directly to the fragment's generateQuery, adding no logic.
 */
package com.ixtetec.Fragments.ReDesign.CategoryExplorer

internal suspend fun showSortOptions4GenerateQuery(fragment: ProductListFragment) { fragment.generateQuery() }

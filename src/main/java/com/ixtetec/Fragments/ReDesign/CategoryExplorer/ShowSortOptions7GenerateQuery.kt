/*
 * Runs the given fragment's generateQuery, callable only from coroutine code.
 */
package com.ixtetec.Fragments.ReDesign.CategoryExplorer

internal suspend fun showSortOptions7GenerateQuery(fragment: ProductListFragment) { fragment.generateQuery() }

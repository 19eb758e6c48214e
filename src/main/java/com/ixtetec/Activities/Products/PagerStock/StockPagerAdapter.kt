/*
 * Supplies a two-page pager: position 0 creates a StockListFragment titled "Lista de tiendas", and
 * every other position creates a StockMapFragment titled "Mapa". Each fragment gets the same
 * optional bundle. getCount returns 2, so only positions 0 and 1 are requested.
 */
package com.ixtetec.Activities.Products.PagerStock

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.ixtetec.Fragments.ReDesign.Stock.StockListFragment
import com.ixtetec.Fragments.ReDesign.Stock.StockMapFragment

class StockPagerAdapter(fm: FragmentManager, val bundle: Bundle?) : FragmentStatePagerAdapter(fm){

    override fun getItem(position: Int): Fragment {
        return when(position){
            0 -> StockListFragment(bundle)
            else -> StockMapFragment(bundle)
        }
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return when(position){
            0 -> "Lista de tiendas"
            else -> "Mapa"
        }
    }

    override fun getCount(): Int  = 2

}

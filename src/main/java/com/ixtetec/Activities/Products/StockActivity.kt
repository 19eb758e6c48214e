/*
 * Shows a product's in-store availability. onCreate reads the product, its stock, size and
 * measurement lists from the intent extras, decoding the lists from JSON with Gson. setLocations
 * then builds the size spinner, and a ViewPager hosts list and map tabs. Choosing a size maps any
 * displayed measurement label back to its size and sends it to both fragments, which register
 * themselves through onAttachFragment. setLocations must run after the extras are parsed, and it
 * builds the spinner only while firstTime is true.
 */
package com.ixtetec.Activities.Products

import android.app.Activity
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.ixtetec.Activities.Products.PagerStock.StockPagerAdapter
import com.ixtetec.Fragments.ReDesign.Stock.StockListFragment
import com.ixtetec.Fragments.ReDesign.Stock.StockMapFragment
import com.ixtetec.Interfaces.ReDesign.FragmentCommunicator
import com.caldatra.Network.StockResponse
import com.caldatra.R
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.android.synthetic.main.activity_stock.*

class StockActivity : AppCompatActivity() {
    private var productId: String? = null
    private var itemDescription: String? = null
    private var productUrl: String = ""
    // Size text in the same form setLocations gives stock sizes, e.g. "9" for 9.0 or "9.5".
    var selectedSize: String = ""
    // After setLocations, holds only the entries whose formatted size equals selectedSize.
    private lateinit var stock: MutableList<StockResponse>
    private var allStock: List<StockResponse>? = null
    // True until the first spinner selection; while true, setLocations collects allSizes and
    // builds the spinner.
    private var firstTime: Boolean = true
    // Parallel to measurements: measurements[j] is the label shown for sizes[j].
    private lateinit var sizes: List<String>
    // Backing list of the spinner, so a spinner position indexes it; holds distinct sizes in
    // numeric order, with labels in place of sizes that have one.
    var allSizes: MutableList<String> = ArrayList()
    private lateinit var measurements: List<String>
    var fragmentList: FragmentCommunicator? = null
    var fragmentMap: FragmentCommunicator? = null

    // Keeps the list and map fragments so the spinner listener can forward size changes; until one
    // attaches, its field stays null and it receives nothing.
    override fun onAttachFragment(fragment: Fragment) {
        super.onAttachFragment(fragment)
        if (fragment is StockListFragment)
            fragmentList = fragment

        if (fragment is StockMapFragment)
            fragmentMap = fragment
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stock)

        val extras = intent.extras
        productId = extras?.getString("productId")
        itemDescription = extras?.getString("itemDescription")

        this.productUrl = extras?.getString("productImage") ?: ""
        this.selectedSize = extras?.getString("selectedSize") ?: ""
        // stock and allStock are decoded separately from the same JSON, so clearing stock in
        // setLocations leaves allStock intact.
        this.stock = Gson().fromJson(extras?.getString("stock"), object : TypeToken<MutableList<StockResponse>>() {}.type)
        this.allStock = Gson().fromJson(extras?.getString("stock"), object : TypeToken<List<StockResponse>>() {}.type)
        this.sizes = Gson().fromJson(extras?.getString("sizes"), object : TypeToken<List<String>>() {}.type)
        this.measurements = Gson().fromJson(extras?.getString("measurements"), object : TypeToken<List<String>>() {}.type)

        // setLocations reads the lists decoded above and fills the spinner before init attaches
        // its listener.
        setLocations()
        setToolbar()
        adminPager()
        init()
    }

    private fun setToolbar() {
        setSupportActionBar(findViewById(R.id.main_toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_back)
        supportActionBar?.title = "Disponibilidad en tienda"
    }

    private fun adminPager() {
        val localExtras = intent.extras
        val adapter = StockPagerAdapter(
            supportFragmentManager,
            localExtras
        )
        val viewPager = findViewById<ViewPager>(R.id.viewpager_stock)
        viewPager.adapter = adapter
        val tabLayout = findViewById<TabLayout>(R.id.tabs_stock)
        tabLayout.setupWithViewPager(viewPager)
    }

    fun init() {
        val strImageUrl = resources.getString(R.string.picturesThumbsUrl)
        val requestOptions = RequestOptions()
        requestOptions.diskCacheStrategy(DiskCacheStrategy.ALL)
        requestOptions.centerCrop()

        Glide.with(this)
            .load(strImageUrl + productUrl)
            .apply(requestOptions)
            .centerCrop()
            .centerInside()
            .fitCenter()
            .placeholder(R.drawable.ic_placeholdershoes)
            .into(productImage)
        tvProductDescription.text = itemDescription
        // Spinner selections from here on are mapped and forwarded to the fragments.
        spnSizes.onItemSelectedListener = SpinnerSizesOnItemSelectedListener()
    }

    fun setLocations() {
        try {
            var list = mutableListOf<StockResponse>()
            // If anything below throws, the catch leaves stock in this cleared state.
            stock.clear()

            // With no stock at all, stock ends up as the empty list.
            if (!allStock.isNullOrEmpty()) {
                for (x in allStock!!) {
                    // Drops a ".0" fraction: 9.0 becomes "9" while 9.5 stays "9.5"; text without a
                    // dot makes get(1) throw, which the catch logs.
                    val size = x.size.toString().split(".")
                    var sizeString = if (size.get(1) == "0") size.get(0) else x.size.toString()

                    if (sizeString == selectedSize)
                        list.add(x)

                    if (firstTime) {
                        if (!allSizes.contains(sizeString))
                            allSizes.add(sizeString)
                    }
                }

                if(firstTime){
                    // Sorted by numeric value, so "9" sorts before "10".
                    allSizes.sortBy { it.toDoubleOrNull() }

                    // index ends at the position of selectedSize, found by comparing sizes before
                    // labels replace them; with no match it equals allSizes.size.
                    var isFound = false
                    var i = 0
                    var index = 0

                    for(x in allSizes){
                        if(!isFound){
                            if(x == selectedSize){
                                isFound = true
                            } else {
                                index++
                            }
                        }

                        // Show the measurement label in place of the size when one is given
                        if(!measurements.isNullOrEmpty()){
                            var j = 0
                            for(y in sizes){
                                if(x == y){
                                    allSizes[i] = measurements[j]
                                }
                                j++
                            }
                        }

                        i++
                    }

                    val adapter = ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, allSizes)
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                    // The adapter wraps allSizes itself, so a spinner position read later returns
                    // the displayed text.
                    spnSizes?.adapter = adapter
                    spnSizes?.setSelection(index)
                }
            }

            // Only the entries for selectedSize are kept.
            stock = list
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    // The toolbar's up arrow closes the screen.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    inner class SpinnerSizesOnItemSelectedListener : Activity(), AdapterView.OnItemSelectedListener {
        override fun onItemSelected(adapterView: AdapterView<*>, view: View?, position: Int, id: Long) {
            // This is the shown text, which may be a label; the fragments compare sizes, so it is
            // mapped back first.
            selectedSize = allSizes.get(position)
            // Map a measurement label back to its size
            var h = 0
            // Example: picking "M" at position 1 with measurements ["S","M"] and sizes ["26","27"]
            // sets selectedSize to "27"; a value matching no label is kept as is.
            for (y in measurements) {
                if (y == selectedSize) {
                    selectedSize = sizes.get(h)
                }
                h++
            }
            // Either fragment that has not attached yet is skipped.
            fragmentList?.passDataToFragment(selectedSize)
            fragmentMap?.passDataToFragment(selectedSize)
            // Later setLocations calls will not rebuild allSizes or the spinner.
            firstTime = false
        }

        override fun onNothingSelected(adapterView: AdapterView<*>) {
        }
    }
}

/*
 * Shows the stores that hold stock of one product in a selected size, nearest first, and lets the
 * user choose the size from a spinner. onCreate reads the stock, size and measurement lists from
 * the arguments as JSON, and setLocations narrows the stock to the selected size. start gets the
 * device's last location and then launches getStores, which fetches every store and hands off to
 * setStoreList to match, measure, sort and bind the rows. passDataToFragment repeats the filtering
 * for a new size. setStoreList needs both myLocation and responseStores to be set first, which
 * only the start-then-getStores path does.
 */
package com.ixtetec.Fragments.ReDesign.Stock

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Spinner
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixtetec.Adapters.ReDesign.StockListAdapter
import com.ixtetec.Interfaces.ReDesign.FragmentCommunicator
import com.caldatra.Clases.StoreItemStock
import com.caldatra.Network.AdminServices
import com.caldatra.Network.RetrofitClient
import com.caldatra.Network.StockResponse
import com.caldatra.Network.StoreResponse
import com.caldatra.R
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class StockListFragment(extras: Bundle? = null) : Fragment(), FragmentCommunicator {

    /** Kept as the fragment's arguments, so a fragment that the system recreates has it again. */
    val bundle: Bundle? get() = arguments
    init { arguments = extras }

    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private lateinit var myLocation: Location
    private var storesJob: Job? = null
    /**
     * Holds only the rows for the selected size; setLocations replaces it on every call, while
     * allStock keeps the full list.
     */
    private var stock: MutableList<StockResponse> = mutableListOf()
    private var allStock: MutableList<StockResponse>? = null
    private var productId: String? = null
    private var selectedSize: String? = null
    /**
     * Counts how many times the last location came back null; it is never reset, so it also counts
     * across later start calls.
     */
    var countIntent = 0
    private val REQUEST_LOCATION = 1000
    private var itemDescription: String? = null
    private var productUrl: String = ""
    /**
     * Set by getStores before its request completes; init uses it to choose between a full start
     * and a rebuild of the list.
     */
    private var running = false
    var responseStores: MutableList<StoreResponse> = mutableListOf()
    private var storesList: MutableList<StoreItemStock> = mutableListOf()
    var allSizes: MutableList<String> = mutableListOf()
    private var measurements: MutableList<String> = mutableListOf()
    private var sizes: MutableList<String> = mutableListOf()
    /**
     * Lets setLocations fill the size list and spinner once; later calls only refilter stock.
     */
    private var firstTime = true

    var stockAdapter: StockListAdapter = StockListAdapter()


    /**
     * Called from outside with a new size: stock is refiltered first so that the rebuild that
     * follows reads the narrowed rows.
     */
    override fun passDataToFragment(size: String) {
        selectedSize = size
        setLocations()
        init()
    }

    override fun setUserVisibleHint( isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // stock and allStock are parsed separately from the same JSON so they are distinct lists;
        // setLocations clears stock, which would also empty allStock if both were one list.
        this.stock = Gson().fromJson(bundle?.getString("stock"), object : TypeToken<List<StockResponse?>?>() {}.type)
        this.allStock = Gson().fromJson(bundle?.getString("stock"), object : TypeToken<List<StockResponse?>?>() {}.type)
        this.sizes = Gson().fromJson(bundle?.getString("sizes"), object : TypeToken<List<String?>?>() {}.type)
        this.measurements = Gson().fromJson(bundle?.getString("measurements"), object : TypeToken<List<String?>?>() {}.type)
        setLocations()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_stock_list, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        start()
    }

    /**
     * Once getStores has run, responseStores is already loaded, so only the list is rebuilt
     * instead of fetching the location and stores again.
     */
    private fun init(){
        if(!running){
            start()
        }else{
            setStoreList()
        }
    }

    private fun start() {
        // Both fine and coarse location permissions must be granted; otherwise the system dialog
        // is shown and onRequestPermissionsResult resumes the flow.
        if (checkPermission()) {
            try {
                fusedLocationClient = LocationServices.getFusedLocationProviderClient(context!!)

                fusedLocationClient.lastLocation.addOnSuccessListener {
                    // The last known location can be null. Each null raises countIntent and
                    // schedules another try through reTryStart.
                    if (it == null) {
                        countIntent++
                        reTryStart()
                    } else {
                        myLocation = Location(it)
                        // The coroutine runs on the main dispatcher, so getStores can touch views
                        // after await; the job is kept so onDestroy can cancel it, since
                        // GlobalScope is not tied to this fragment.
                        storesJob = GlobalScope.launch(Dispatchers.Main) {
                            getStores()
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else requestPermission()
    }

    override fun onDestroy() {
        storesJob?.cancel()
        super.onDestroy()
    }

    private fun reTryStart() {
        // Gives up once the counter reaches 4: the first three nulls each schedule another start 3
        // seconds later, and the fourth shows a message and closes the activity 6 seconds after
        // that.
        if (countIntent < 4) {
            val handler = Handler()
            handler.postDelayed({
                start()
            }, 3000)
        } else {
            Snackbar.make(
                activity!!.findViewById(android.R.id.content),
                "No se pudo obtener su ubicación actual.",
                Snackbar.LENGTH_LONG
            )
                .show()

            val handler = Handler()
            handler.postDelayed({
                try {
                    activity!!.finish()
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
            }, 6000)
        }
    }

    private fun checkPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            context!!,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
            context!!,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    private fun requestPermission() {
        requestPermissions(
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ), REQUEST_LOCATION
        )
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_LOCATION) {
            // The result is read in the order the permissions were requested, fine then coarse,
            // and both must be granted to go on.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                start()
            } else {
                // On denial the message is posted to the main looper and the activity is finished
                // right after showing it.
                val mainHandler = Handler(Looper.getMainLooper())
                mainHandler.post(object : Runnable {
                    override fun run() {
                        Snackbar.make(
                            requireView(),
                            R.string.permissionLocation,
                            Snackbar.LENGTH_SHORT
                        )
                            .show()
                        activity!!.finish()
                    }
                })
            }
        }
    }

    suspend fun getStores() {
        // Set before the request, so a passDataToFragment call made while the fetch is still
        // pending takes the rebuild branch.
        running = true
        try {
            val service: AdminServices = RetrofitClient.buildService(AdminServices::class.java, context!!)
            val call: Deferred<MutableList<StoreResponse>> = service.getStoresInfo()

            val data: MutableList<StoreResponse> = call.await()

            responseStores.clear()
            // The fetched list replaces the old reference outright; setStoreList later reads this
            // field.
            responseStores = data

            for (a in responseStores) {
                if(this.stock != null){
                    for (b in this.stock!!) {
                        // A stock row belongs to a store when the store's code contains the row's
                        // branch text, so one store can match several rows and be added once for
                        // each.
                        if (a.code.contains(b.branch)) {
                            storesList.add(
                                StoreItemStock(
                                    b.stock, a.id, a.name, a.phone, a.street, a.exteriorNumber, a.interiorNumber,a.suburb, a.zip, a.municipality,
                                    a.state, a.lat, a.lng, a.storeType, a.businessUnit!!.name,0.0f
                                )
                            )
                        }
                    }
                }
            }

            storesList.distinct()

            // setStoreList clears storesList and rebuilds it with real distances, so the rows
            // added above with distance 0 are replaced.
            setStoreList()

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun setStoreList() {
        try {
            storesList.clear()
            for (a in responseStores) {
                if(this.stock != null){
                    for (b in this.stock!!) {
                        // Same matching rule as getStores, but each row gets its distance from the
                        // device's location.
                        if (a.code.contains(b.branch)) {

                            val anotherLocation = Location("")
                            anotherLocation.latitude = a.lat
                            anotherLocation.longitude = a.lng

                            // distanceTo returns metres, so dividing by 1000 gives kilometres; for
                            // example 2500 m becomes 2.5.
                            val distance = anotherLocation.distanceTo(myLocation) / 1000

                            storesList.add(StoreItemStock(b.stock,a.id,a.name,a.phone,a.street,a.exteriorNumber,a.interiorNumber,a.suburb,a.zip,a.municipality,a.state,a.lat,a.lng, a.storeType, a.businessUnit!!.name,distance) )
                        }
                    }
                }
            }
            // Duplicates are removed by StoreItemStock equality, which folds together stores that
            // matched several rows with identical values.
            val distinctStores = storesList.distinct()
            storesList.clear()
            storesList.addAll(distinctStores)

            // Ascending by distance, so the nearest store is listed first.
            storesList.sortWith { o1, o2 -> o1.storeDistance.compareTo(o2.storeDistance) }

            stockAdapter.StockListAdapter(
                storesList,
                myLocation
            )

            // The view lookups are null-safe, so when no view exists yet the adapter is filled but
            // nothing is bound.
            view?.findViewById<RecyclerView>(R.id.rvStoreStock)?.setHasFixedSize(true)
            view?.findViewById<RecyclerView>(R.id.rvStoreStock)?.layoutManager = LinearLayoutManager(context!!)
            view?.findViewById<RecyclerView>(R.id.rvStoreStock)?.adapter = stockAdapter

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun setLocations() {
        try {
            val stockAux: MutableList<StockResponse> = mutableListOf()
            this.stock.clear()

            // With no stock at all, stock ends empty and the size spinner is left untouched.
            if (!allStock.isNullOrEmpty()) {
                for (item in allStock!!) {
                    var allSizes = ""
                    // Drops a trailing ".0" so the size text matches the spinner labels; a size
                    // printed as 9.0 becomes 9, while 9.5 stays 9.5.
                    allSizes = if (item.size.toString().split(".")[1] == "0") {
                        item.size.toString().split(".")[0]
                    } else item.size.toString()

                    if (allSizes == selectedSize.toString()) {
                        stockAux.add(item)
                    }

                    if(firstTime){
                        if(!this.allSizes.contains(allSizes)){
                            this.allSizes.add(allSizes)
                        }
                    }
                }

                if(firstTime){
                    // Sorted by numeric value, so "9" sorts before "10".
                    this.allSizes.sortBy { it.toDoubleOrNull() }

                    var index =0
                    var selection = 0
                    var position = 0
                    // Finds the spinner position of selectedSize: selection counts the labels
                    // before the first match. With labels 8, 9, 10 and size 9, selection ends at
                    // 1.
                    for (item in this.allSizes){
                        if(index == 0){
                            if(item == selectedSize){
                                index = 1
                            }else selection++
                        }

                        // Replace the size label with its measurement when one is available
                        if(measurements.isNotEmpty()){
                            // sizes and measurements are parallel lists: a label equal to sizes[k]
                            // is shown as measurements[k]. The swap comes after the selection
                            // check, so that check compares the original label.
                            var index = 0
                            for(i in sizes){
                                if(item == i){
                                    this.allSizes[position] = measurements[index]
                                }
                                index++
                            }
                        }
                        position++
                    }

                    val adapter = ArrayAdapter(context!!, android.R.layout.simple_spinner_item,
                        allSizes)
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                    view?.findViewById<Spinner>(R.id.spnSizes)?.adapter = adapter

                    view?.findViewById<Spinner>(R.id.spnSizes)?.setSelection(selection)
                    firstTime = false
                }
            }

            // Replaced even when nothing matched, so a size with no stock leaves an empty store
            // list.
            this.stock = stockAux

        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }
}

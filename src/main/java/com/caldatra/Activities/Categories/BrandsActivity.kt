package com.caldatra.Activities.Categories

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.caldatra.Adapters.BrandsNodeAdapter
import com.caldatra.Interfaces.OnBrandButtonClick
import com.caldatra.Network.MenuBrands
import com.caldatra.Network.MenuResponse
import com.caldatra.R
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Lists the brands passed in as JSON and returns the chosen brand to the calling screen as its
 * result.
 */
class BrandsActivity : AppCompatActivity(), OnBrandButtonClick {

    private val mAdapter = BrandsNodeAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_brands)
        setToolbar()

        // The "brands" extra is expected to hold a JSON array that Gson can read as MenuResponse
        // items.
        val brandsArray: ArrayList<MenuResponse> = Gson().fromJson(
            this.intent.extras?.getString("brands"),
            object : TypeToken<ArrayList<MenuResponse>>() {}.type
        )

        mAdapter.BrandsNodeAdapter(brandsArray, this)
        findViewById<RecyclerView>(R.id.rvBrandNodeList)?.setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.rvBrandNodeList)?.layoutManager =
            LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.rvBrandNodeList)?.adapter = mAdapter
    }

    private fun setToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.main_toolbar)
        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_back)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The back arrow reports RESULT_CANCELED so the caller can tell leaving apart from
            // choosing a brand.
            setResult(RESULT_CANCELED)
            finish()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * The caller reads "brandCode" and "brandName" from the result data only when the result is
     * RESULT_OK.
     */
    override fun onBrandButtonClick(item: MenuBrands) {
        val intent = Intent().apply {
            this.putExtra("brandCode", item.code)
            this.putExtra("brandName", item.name)
        }

        setResult(RESULT_OK, intent)
        finish()
    }
}

/*
 * Activity that only inflates the activity_hot_shopping layout in onCreate, keeping no state and
 * handling no events.
 */
package com.ixtetec.Activities.ConfirmShopping

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.caldatra.R

class HotShoppingActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hot_shopping)
    }
}

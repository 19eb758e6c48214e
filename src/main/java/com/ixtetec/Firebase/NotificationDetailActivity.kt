/*
 * Shows a notification's details using the extras of the intent that started it. onCreate puts the
 * "title" extra into tvTitle. Only for the START_JOURNEY type does it build a Spanish
 * order-in-transit message from the order, store and dealerName extras. With no extras, the layout
 * stays as inflated.
 */
package com.ixtetec.Firebase

import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.caldatra.R

class NotificationDetailActivity : AppCompatActivity() {

    var notificationType = ""
    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification_detail)
        val extras = intent.extras
        if (extras != null) {
            // A missing key makes getString return null, and toString turns that into the text
            // "null", which matches no type checked below.
            notificationType = extras.getString("notificationType").toString()
            val title = findViewById<TextView>(R.id.tvTitle)
            title.text = extras.getString("title")
            if (notificationType == "START_JOURNEY") {
                val message = findViewById<TextView>(R.id.tvMessage)
                message.text =
                    "Tu pedido " + extras.getString("order") + " adquirido en " + extras.getString("store") + " el día 13 de Mayo  va en camino. Será entregado por " + extras.getString(
                        "dealerName"
                    )
            }
        }
    }

    public override fun onBackPressed() {
        super.onBackPressed()
    }
}

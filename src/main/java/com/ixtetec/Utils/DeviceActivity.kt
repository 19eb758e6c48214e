/*
 * Registers the device from a screen that sets no layout. On create it fetches the Firebase
 * instance ID token and saves it in the session. It then sends device details with that token to
 * the dealer service and closes itself. Control moves from onCreate to the token listener, then to
 * a main-thread coroutine that runs sendRegistrationToServer. session.init and the service build
 * must be done before the listener fires, since both are used there.
 */
package com.ixtetec.Utils

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.format.Formatter
import android.util.Log

import androidx.appcompat.app.AppCompatActivity

import com.caldatra.Network.DealerRetrofitClient
import com.caldatra.Network.DealerServices
import com.caldatra.Network.DeviceRequest
import com.caldatra.Network.DeviceRequestData
import com.caldatra.Utils.Session
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.iid.FirebaseInstanceId

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class DeviceActivity : AppCompatActivity() {

    private lateinit var retrofitClient: DealerServices
    /**
     * Initialised with this activity in onCreate, before any token is stored in it.
     */
    private var session = Session()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        session.init(this)
        retrofitClient = DealerRetrofitClient.buildService(DealerServices::class.java,this)
        getTokenFB()

    }

    private fun getTokenFB() {
        try {
            // Only an exception thrown while starting the request reaches the catch below. A
            // failed task logs, closes the activity and returns.
            FirebaseInstanceId.getInstance().instanceId
                .addOnCompleteListener(OnCompleteListener { task ->
                    if (!task.isSuccessful) {
                        Log.w("", "getInstanceId failed", task.exception)
                        finish()
                        return@OnCompleteListener
                    }
                    // Get new Instance ID token
                    val token = task.result?.token!!
                    session.setTokenFirebase(token)
                    // The send runs in a coroutine so the suspending network call can await its
                    // reply without a callback.
                    GlobalScope.launch(Dispatchers.Main) {
                        sendRegistrationToServer(token)
                    }
                })
        }catch (e : Exception) {
            finish()
        }
    }

    suspend fun sendRegistrationToServer(token: String) {
        try {
            val androidDeviceID = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
            val androidosVersion = Build.VERSION.RELEASE
            val manager = applicationContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            val mobileCarrier = manager.networkOperatorName
            val wm = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            // The Wi-Fi address arrives as an int and is formatted as dotted decimal; an address
            // of 0 gives 0.0.0.0.
            val ip: String = Formatter.formatIpAddress(wm.connectionInfo.ipAddress)
            val request = DeviceRequest(token,
                androidDeviceID,"Android",androidosVersion, ip, mobileCarrier)
            val apiCall = retrofitClient.saveDeviceInfo(DeviceRequestData(request))
            // Suspends until the server answers. The created field is read but not used, and the
            // activity closes whether the call succeeds or throws.
            apiCall.await().created
            finish()
        }catch (e : Exception) {
            finish()
        }
    }
}

/*
 * Runs the launch screen: it readies local session and instance storage, then, for an active
 * session, fetches a Firebase instance token and reports it with device details before going on;
 * otherwise it goes on at once. Going on means reading notification extras from the launching
 * intent and, when Wi-Fi is reported, asking the admin service for this instance's configuration.
 * The reply leads to a blocking update dialog, a maintenance dialog, or, after one second, either
 * order tracking or the start screen. Both success and failure of the device registration lead
 * into getExtrasNotification, so the configuration check still runs.
 */
package com.caldatra.Activities.OnBoarding

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.format.Formatter
import android.util.Base64
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.ixtetec.Activities.AccountOptions.Orders.TrackingActivity
import com.caldatra.Activities.Components.StartActivity
import com.caldatra.Network.AdminServices
import com.caldatra.Network.DealerRetrofitClient
import com.caldatra.Network.DealerServices
import com.caldatra.Network.DeviceRequest
import com.caldatra.Network.DeviceRequestData
import com.caldatra.Network.Metadata
import com.caldatra.Network.RetrofitClient
import com.caldatra.R
import com.caldatra.Utils.InstanceConfig
import com.caldatra.Utils.Session
import com.caldatra.Utils.Utilities
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.Gson

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class SplashActivity : AppCompatActivity() {

    /**
     * Both stores must have init called in onCreate before any getter or setter is used.
     */
    private val session = Session()
    private val instanceConfig = InstanceConfig()

    private val HOME_DELIVERY = 1001

    /**
     * Read from a string resource in onCreate; it is both the uuid filter of the configuration
     * query and the UUID saved by startApp.
     */
    private lateinit var instance: String
    /**
     * Set only by getExtrasNotification; after a good configuration reply it chooses openTracking
     * over startApp.
     */
    var notification = false
    var orderFolio = ""
    var notificationType = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        val context: Context = this
        // Runs before anything else and swallows its own errors, so a signature lookup failure
        // never stops the launch.
        printHashKey(context)
        session.init(context)
        instanceConfig.init(context)
        // The instance store is created once if absent, so setPhoneUUID below always has storage
        // to write to; a null Android ID is saved as an empty string.
        if (!instanceConfig.isExists()) instanceConfig.create()
        instanceConfig.setPhoneUUID(getAndroidId() ?: "")
        instance = getString(R.string.INSTANCE)
        // An active session registers the device first and reaches getExtrasNotification from the
        // token callbacks; an inactive one goes there directly.
        if (session.getIsActive()) getTokenFB(session.getToken())
        else getExtrasNotification()
    }

    private fun init(){
        val utilities = Utilities()
        if (utilities.hasWifi(this)) {
            // getConfig is suspending and later shows dialogs and posts to a Handler, so it is
            // launched on the main dispatcher.
            GlobalScope.launch(Dispatchers.Main) {
                getConfig()
            }
        } else {
            Snackbar.make(findViewById(android.R.id.content),  getString(R.string.no_wifi), Snackbar.LENGTH_LONG).show()
            // Without Wi-Fi the screen closes itself 4000 ms after showing the message, so no
            // configuration request is made.
            Handler().postDelayed({ finish() }, 4000)
        }
    }

    /**
     * Missing extras become empty strings, which leaves notification false; the match is a
     * case-sensitive substring, so a type such as "X_DELIVERY" sets it true.
     */
    private fun getExtrasNotification(){
        try {
            orderFolio = intent.getStringExtra("orderFolio") ?: ""
            notificationType = intent.getStringExtra("type") ?: ""
            if(notificationType.contains("DELIVERY")) {
                notification = true
            }
            init()
        } catch (e: Exception) {
            // Any failure while reading extras still continues the launch.
            init()
        }
    }

    /**
     * Hands the folio and type on under the extra names "folio" and "notificationType" and
     * finishes the splash so it is not left behind the tracking screen.
     */
    private fun openTracking() {
        val intent = Intent(this, TrackingActivity::class.java)
        intent.addFlags(
            Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
        )
        intent.putExtra("folio", orderFolio)
        intent.putExtra("notificationType", notificationType)
        startActivity(intent)
        finish()
    }

    /**
     * Hashes each signing certificate with SHA, Base64-encodes the digest and prints it; only the
     * last certificate's value reaches the log line after the loop.
     */
    private fun printHashKey(pContext: Context) {
        try {
            var encodedHashString = ""
            val info = pContext.packageManager.getPackageInfo(
                pContext.packageName,
                PackageManager.GET_SIGNATURES
            )
            for (signature in info.signatures) {
                val md = MessageDigest.getInstance("SHA")
                md.update(signature.toByteArray())
                val hashKey = String(Base64.encode(md.digest(), 0))
                encodedHashString = hashKey;
                println("Hash Key: $hashKey")
            }
            Log.e("HashKey_Facebook:", "HashKey_Facebook:" + encodedHashString)
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun startApp(){
        val isActive = session.getIsActive()
        // For an inactive session the stored profile is recreated with every field blank, or 0 for
        // gender, so later screens read defaults instead of stale values.
        if(!isActive){
            session.create()
            session.setIsActive(false)
            session.setCode("")
            session.setMessage("")
            session.setFacebookId("")
            session.setProfilePhotoId("")
            session.setWalletId("")
            session.setShoeSizeId("")
            session.setGenderId(0)
            session.setFavoriteAddressId("")
            session.setBirthday("")
            session.setName("")
            session.setFirstLastName("")
            session.setSecondLastName("")
            session.setUserName("")
            session.setEmail("")
            session.setPhone("")
            session.setCellphone("")
            session.setReference("")
            session.setLastOrderId("")
            session.setToken("")
            session.setTokenFirebase("")
        }

        instanceConfig.setUUID(instance)
        // Metadata is the JSON of the Wi-Fi IP, the UUID just stored and the Android ID, so
        // setUUID must come first.
        instanceConfig.setMetadata(Gson().toJson(Metadata(getIp(), instanceConfig.getUUID(), getAndroidId() ?: "")))

        val intent  = Intent(this, StartActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // The start screen is told not to go straight to shopping; the splash finishes so Back
        // does not return to it.
        intent.putExtra("goShopping", false)
        startActivity(intent)
        finish()
    }

    private fun getIp():String {
        val wm = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val ip = wm.connectionInfo.ipAddress
        val ipString = String.format(
            "%d.%d.%d.%d",
            ip and 0xff,
            ip shr 8 and 0xff,
            ip shr 16 and 0xff,
            ip shr 24 and 0xff
        )
        return ipString
    }

    private fun getAndroidId(): String? {
        return Settings.Secure.getString(
            contentResolver,
            Settings.Secure.ANDROID_ID
        )
    }

    private suspend fun getConfig(){
        try {
            // The filter asks for the active Android configuration whose uuid is this instance and
            // includes its configs relation.
            val strWhere = "{\"where\":{\"uuid\":[\"$instance\"],\"status\":1,\"android\":1},\"include\":[\"configs\"]}"
            val service =  RetrofitClient.buildService(AdminServices::class.java, this)
            val response = service.getInitConfig(strWhere).await()
            // Only status 1 counts as available; any other status, or any exception such as a
            // network error or a null configs, shows the maintenance dialog.
            if(response.status == 1){
                session.setBusinessUnit(response.configs!!.businessUnit)
                // The installed version code is 55; a higher one on the server forces an update
                if(55 < response.androidVersionCode) {
                    updateApp("Nueva versión disponible. Actualiza tu app para continuar.")
                } else {
                    // A successful check without a forced update waits 1000 ms, then routes by the
                    // notification flag.
                    Handler().postDelayed({
                        if (notification) {
                            openTracking()
                        } else {
                            startApp()
                        }
                    }, 1000)
                }
            } else {
                appDisable("App en mantenimiento. Regresamos en un momento.")
            }
        } catch (e: Exception) {
            appDisable("App en mantenimiento. Regresamos en un momento.")
        }
    }

    /**
     * The token arrives asynchronously, so the listener runs after this method returns and the
     * surrounding try only covers the request setup.
     */
    private fun getTokenFB(userToken: String?){
        try {
            FirebaseInstanceId.getInstance().instanceId
                .addOnCompleteListener(OnCompleteListener { task ->
                    if (!task.isSuccessful) {
                        Log.w("", "getInstanceId failed", task.exception)
                        // A failed token request skips registration but still continues the
                        // launch.
                        getExtrasNotification()
                        return@OnCompleteListener
                    }

                    // Get new Instance ID token
                    val token = task.result?.token

                    // The Firebase token is saved locally before the server call, so it stays
                    // stored even if registration fails.
                    session.setTokenFirebase(token!!)
                    GlobalScope.launch(Dispatchers.Main) {
                        sendRegistrationToServer(token!!, userToken!!)
                    }
                })
        } catch (e: Exception) {
            e.printStackTrace()
            getExtrasNotification()
        }
    }

    /**
     * Builds the device record from the Firebase token, the Android ID, the fixed platform
     * "Android", the OS release, the dotted Wi-Fi IP and the carrier name, and posts it through a
     * client built with the user's session token.
     */
    suspend fun sendRegistrationToServer(tokenFirebase: String, userToken: String) {
        try {
            val dealerService = DealerRetrofitClient.buildService(DealerServices::class.java, this@SplashActivity)
            val uuid = Settings.Secure.getString(contentResolver,
                Settings.Secure.ANDROID_ID)
            val version = Build.VERSION.RELEASE
            val tManager = applicationContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            val carrierName = tManager.networkOperatorName
            val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val ip = Formatter.formatIpAddress(wifiManager.connectionInfo.ipAddress)
            val dealerService2 = DealerRetrofitClient.buildService(DealerServices::class.java, userToken)
            val deviceRequest = DeviceRequest(tokenFirebase, uuid, "Android", version, ip, carrierName)

            dealerService2.saveDeviceInfo(DeviceRequestData(deviceRequest)).await()
            // Success and failure both continue to getExtrasNotification, so registration problems
            // never block startup.
            getExtrasNotification()
        } catch (e: Exception) {
            e.printStackTrace()
            getExtrasNotification()
        }
    }

    /**
     * The Exit button is hidden, so the only choice is to update.
     */
    private fun updateApp(message: String){
        val alertDialogBuilder = AlertDialog.Builder(this)
        val view = layoutInflater.inflate(R.layout.dialog_confirm_basic, null)
        alertDialogBuilder.setView(view)

        val tvTitle = view.findViewById<TextView>(R.id.tvAction)
        val tvQuestion = view.findViewById<TextView>(R.id.tvQuestion)
        val btnAction = view.findViewById<Button>(R.id.btnAction)
        val btnCancel = view.findViewById<Button>(R.id.btnCancel)

        val alertDialog = alertDialogBuilder.create()

        btnAction.setOnClickListener {
            alertDialog.dismiss()
            // Tries the store app's market URI first; if no activity handles it, the web store
            // page for the same package opens instead.
            val url = "market://details?id=" + this.packageName
            val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            i.addFlags(
                Intent.FLAG_ACTIVITY_NO_HISTORY or
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT or
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK
            )
            try {
                startActivity(i)
            } catch (e: ActivityNotFoundException) {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + this.packageName)
                    )
                )
            }
        }

        // This handler only runs if the hidden button is made visible again.
        btnCancel.setOnClickListener {
            alertDialog.dismiss()
            finish()
        }

        tvTitle.text = "Alerta"
        tvQuestion.text = message
        btnAction.text = "Actualizar"
        btnCancel.text = "Salir"
        btnCancel.visibility = View.INVISIBLE

        alertDialog.show()
    }

    /**
     * Uses the same layout as updateApp, but its action opens the baseURLInstance web address and
     * finishes the screen.
     */
    private fun appDisable(message: String){
        val alertDialogBuilder = AlertDialog.Builder(this)
        val view = layoutInflater.inflate(R.layout.dialog_confirm_basic, null)
        alertDialogBuilder.setView(view)

        val tvTitle = view.findViewById<TextView>(R.id.tvAction)
        val tvQuestion = view.findViewById<TextView>(R.id.tvQuestion)
        val btnAction = view.findViewById<Button>(R.id.btnAction)
        val btnCancel = view.findViewById<Button>(R.id.btnCancel)

        val alertDialog = alertDialogBuilder.create()

        btnAction?.setOnClickListener {
            alertDialog.dismiss()
            val url = getString(R.string.baseURLInstance)
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            finish()
        }

        btnCancel?.setOnClickListener {
            alertDialog.dismiss()
            finish()
        }

        tvTitle?.text = "Alerta"
        tvQuestion?.text = message
        btnAction?.text = "Ir a la web"
        btnCancel?.text = "Salir"
        // As in updateApp, the Exit button is hidden, leaving the web action as the only choice.
        btnCancel?.visibility = View.INVISIBLE

        alertDialog.show()
    }
}

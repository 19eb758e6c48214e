/*
 * Turns incoming Firebase Cloud Messaging pushes into a system notification that opens
 * SplashActivity, and sends each refreshed messaging token with device details to the dealer
 * backend. onMessageReceived reads the title and body from the notification payload and the type
 * and folio from the data values. It wraps an Intent into a one-shot PendingIntent and posts it on
 * a single channel. onNewToken starts a main-dispatcher coroutine that calls
 * sendRegistrationToServer, which builds a DeviceRequest and awaits saveDeviceInfo.
 */
package com.caldatra.Firebase

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.format.Formatter
import android.util.Log
import androidx.core.app.NotificationCompat
import com.caldatra.Activities.OnBoarding.SplashActivity
import com.caldatra.Network.DealerRetrofitClient
import com.caldatra.Network.DealerServices
import com.caldatra.Network.DeviceRequest
import com.caldatra.Network.DeviceRequestData
import com.caldatra.R
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class MessagingService : FirebaseMessagingService() {
    /**
     * Used as both the channel id and the channel's visible name, so the builder and the channel
     * created for Oreo and later refer to the same channel.
     */
    private val CHANNEL_ID: String? = "All Notifications"

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        // A message without a notification payload has a null title and body here.
        val title = remoteMessage.notification?.title
        val body = remoteMessage.notification?.body
        val values = ArrayList<String>()
        // Values are collected in the map's iteration order, and the positional reads below depend
        // on that order.
        for (i in remoteMessage.data.values) {
            values.add(i.toString())
        }
        // Type and folio are taken by position from the data values. A missing one reads as empty,
        // so a push with fewer than two entries just opens SplashActivity.
        val notificationType = values.getOrElse(0) { "" }
        val folio = values.getOrElse(1) { "" }
        var intent = Intent(this, SplashActivity::class.java)
        // The check is a substring match, so a type such as "ORDER_DELIVERY" also gets the folio
        // and type extras, while other types open the splash screen with no extras.
        if (notificationType.contains("DELIVERY")) {
            intent.putExtra("orderFolio", folio)
            intent.putExtra("type", notificationType)
        }
        // NEW_TASK is needed because the activity is started from a service context, and CLEAR_TOP
        // with SINGLE_TOP reuses a SplashActivity that is already on top instead of stacking
        // another.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        val pendingIntent = PendingIntent.getActivity(applicationContext, 0, intent, PendingIntent.FLAG_ONE_SHOT)

        val sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder = NotificationCompat.Builder(this, CHANNEL_ID!!)
            .setSmallIcon(R.drawable.ic_splash)
            .setContentTitle(title).setContentText(body)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_MAX).setSound(sound).setContentIntent(pendingIntent)

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Since android Oreo notification channel is needed.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // IMPORTANCE_HIGH lets the notification pop up, and calling createNotificationChannel
            // again for an existing id leaves the user's importance setting unchanged.
            val channel = NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_HIGH)
            channel.enableLights(true)
            notificationManager.createNotificationChannel(channel)
        }
        // The fixed id 1 means each new push replaces the previous notification, so at most one is
        // shown at a time.
        notificationManager.notify(1, notificationBuilder.build())
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.d("tokenFb", "Refreshed token")
        // The coroutine runs on the main dispatcher, and the await inside suspends instead of
        // blocking the main thread during the upload.
        GlobalScope.launch(Dispatchers.Main) {
            sendRegistrationToServer(token)
        }
    }

    suspend fun sendRegistrationToServer(token: String) {
        try {
            val dealerServices = DealerRetrofitClient.buildService(DealerServices::class.java, this)
            val deviceId = Settings.Secure.getString(this.contentResolver, Settings.Secure.ANDROID_ID)
            val versionSO = android.os.Build.VERSION.RELEASE
            val telephonyManager = applicationContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            val carrierName = telephonyManager.networkOperatorName
            val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val ipAddress = Formatter.formatIpAddress(wifiManager.connectionInfo.ipAddress)

            // The arguments are positional, so their order must follow the DeviceRequest
            // constructor: token, device id, platform, OS version, IP, then carrier.
            val requetsDevice = DeviceRequest(token, deviceId, "Android", versionSO, ipAddress, carrierName)
            val request =  DeviceRequestData(requetsDevice)
            // Any failure, from the network or the device lookups, is logged by the outer
            // catch, and nothing here retries the token upload.
            val deviceInfoResponse = dealerServices.saveDeviceInfo(request).await()
            try {
                deviceInfoResponse.created
            } catch (e: Exception) {
            }
        } catch (e: Exception) {
            Log.e("tokenFb", "Token upload failed", e)
        }

    }
}

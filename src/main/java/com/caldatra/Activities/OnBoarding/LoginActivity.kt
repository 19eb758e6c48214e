/*
 * Runs the sign-in screen: the user logs in with email and password or through Facebook, the
 * server's user profile is saved into Session, and the device is registered for push messages.
 * Email login goes straight to startApp. Facebook login fetches the profile with a Graph request,
 * then checkEmail asks the server whether that email exists and either calls startApp or opens
 * CreateAccountActivity. After a good login, startApp fills the session, getTokenFB gets the
 * Firebase token, and sendRegistrationToServer posts device details and closes with RESULT_OK.
 * Profile values from the Facebook callback are kept in member fields that these steps share.
 */
package com.caldatra.Activities.OnBoarding

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.telephony.TelephonyManager
import android.text.format.Formatter
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.caldatra.Firebase.AppFirebaseAnalytics
import com.caldatra.Network.AdminServices
import com.caldatra.Network.CheckEmailParams
import com.caldatra.Network.CheckEmailRequest
import com.caldatra.Network.DealerRetrofitClient
import com.caldatra.Network.DealerServices
import com.caldatra.Network.DeviceRequest
import com.caldatra.Network.DeviceRequestData
import com.caldatra.Network.LoginRequest
import com.caldatra.Network.LoginResponse
import com.caldatra.Network.Metadata
import com.caldatra.Network.RetrofitClient
import com.caldatra.R
import com.caldatra.Utils.InstanceConfig
import com.caldatra.Utils.Session
import com.caldatra.Utils.Utilities
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.GraphRequest
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.Gson

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.json.JSONObject

import retrofit2.HttpException

class LoginActivity : AppCompatActivity() {

    /**
     * Request code for CreateAccountActivity, used both when opening it and when checking its
     * result in onActivityResult.
     */
    private var CREATE_ACCOUNT = 100
    /**
     * onActivityResult compares incoming request codes with this value to decide which results to
     * pass to callbackManager.
     */
    private var LOGIN_WITH_FACEBBOK = 64206

    /**
     * Receives the Facebook login result through onActivityResult and sends it to the callback
     * registered in facebookLogin.
     */
    private lateinit var callbackManager: CallbackManager
    private var loginButton : Button? = null
    /**
     * Built in onCreate; used for the email check and the login call.
     */
    private lateinit var retrofitClient: AdminServices

    private var btnClose : ImageView? = null

    private var session = Session()
    private var instanceConfig = InstanceConfig()
    private var mFirebaseAnalytics = AppFirebaseAnalytics()

    /**
     * These fields are filled by the Graph callback in facebookLogin and read later by checkEmail
     * and startApp. A field the response leaves out keeps its value from an earlier attempt.
     */
    private var name : String? = null
    private var lastName : String? = null
    private var email : String? = null
    private var facebookId : String? = null
    private var accessToken : String? = null
    /**
     * Built first in onCreate, then replaced in sendRegistrationToServer by a client built with
     * the logged-in user's token.
     */
    private lateinit var dealerRetrofitClient: DealerServices

    // --------------------------------------------------------
    // Life
    // --------------------------------------------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The application id is set before sdkInitialize, so the SDK starts up with it.
        FacebookSdk.setApplicationId("YOUR_FACEBOOK_APP_ID")
        FacebookSdk.sdkInitialize(this)
        setContentView(R.layout.activity_login)

        // Session and InstanceConfig are initialised before the analytics id and
        // instanceConfig.uuid are read just below.
        session.init(this)
        instanceConfig.init(this)

        mFirebaseAnalytics.init(this, session.getAnalyticsId(), "OnBoarding_login")

        // Stores device metadata as JSON (wifi IP, instance uuid, Android id) in instanceConfig. A
        // null Android id becomes an empty string so that the Metadata constructor always gets a
        // String.
        instanceConfig.metadata = Gson().toJson(Metadata(this.getIp(), instanceConfig.uuid, this.getAndroidId() ?: ""))

        retrofitClient = RetrofitClient.buildService(AdminServices::class.java, this)
        dealerRetrofitClient = DealerRetrofitClient.buildService(DealerServices::class.java, this)

        loginButton = findViewById(R.id.btnLogin)
        btnClose = findViewById(R.id.btnClose)

        findViewById<RelativeLayout>(R.id.btnFacebookLogin).setOnClickListener { facebookLogin() }

        loginButton?.setOnClickListener {
            // When no view has focus, a new View is passed. Its window token is null, so the hide
            // request does nothing.
            hideKeyboard(currentFocus ?: View(this))
            login()
        }

        btnClose?.setOnClickListener {
            // Closing returns RESULT_CANCELED, while the success paths return RESULT_OK, so the
            // caller can tell the two apart.
            setResult(Activity.RESULT_CANCELED, Intent())
            finish()
        }

        findViewById<TextView>(R.id.tvCreateAccount)?.setOnClickListener { goCreateAccount() }
        findViewById<TextView>(R.id.tvForgotPassword)?.setOnClickListener { goRecoveryPassword() }

        callbackManager = CallbackManager.Factory.create();
    }

    // --------------------------------------------------------
    // Main methods
    // --------------------------------------------------------

    private fun facebookLogin(){
        // Starts the Facebook login with read permissions for the public profile and email. The
        // result comes back through onActivityResult into callbackManager and then to the callback
        // registered below.
        LoginManager.getInstance().logInWithReadPermissions(this, listOf("public_profile", "email" ))

        LoginManager.getInstance().registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(loginResult: LoginResult) {
                val request = GraphRequest.newMeRequest(
                    loginResult.accessToken
                ) { json, _ -> // Application code
                    try {

                        // Each field is read only if present. A missing first_name leaves name
                        // unchanged while middle_name is still appended after a space.
                        if (json.has("first_name")){
                            name = json?.getString("first_name")
                        }

                        if (json.has("middle_name")){
                            name = "${name} ${json?.getString("middle_name")}"
                        }

                        if (json.has("last_name")){
                            lastName = json?.getString("last_name")
                        }

                        if (json.has("email")){
                            email = json?.getString("email")
                        }

                        if (json.has("id")){
                            facebookId = json?.getString("id")
                        }

                        // The Facebook access token is kept so that startApp can send it in the
                        // LoginRequest.
                        accessToken = loginResult.accessToken.token

                        // A missing or invalid email stops the flow here, because checkEmail needs
                        // an email to look up.
                        if (!Utilities().isValidEmail(email)) {
                            Snackbar.make(findViewById(android.R.id.content), getString(R.string.failEmail), Snackbar.LENGTH_SHORT).show()
                        } else {

                            GlobalScope.launch(Dispatchers.Main) {

                                checkEmail()
                            }
                        }
                    } catch (ex: Exception) {
                        Snackbar.make(findViewById(android.R.id.content), getString(R.string.unexpected_error), Snackbar.LENGTH_SHORT).show()
                        ex.printStackTrace()
                    }
                }
                val parameters = Bundle()
                // Limits the Graph "me" response to the fields the callback reads above.
                parameters.putString("fields", "id, first_name, middle_name, last_name, email")
                request.parameters = parameters
                request.executeAsync()
            }

            override fun onCancel() {
                Snackbar.make(findViewById(android.R.id.content), getString(R.string.unexpected_error), Snackbar.LENGTH_SHORT).show()
            }

            override fun onError(exception: FacebookException) {
                // A Facebook error clears any saved session, while a cancel only shows a message.
                session.clear()
                Snackbar.make(findViewById(android.R.id.content), getString(R.string.unexpected_error), Snackbar.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Asks the server whether the Facebook email is already registered. If it is, the user logs in
     * with facebookId as the credential. If not, the profile goes to CreateAccountActivity with
     * facebookId sent as the "password" extra, and a successful result puts the email into the
     * login field through onActivityResult.
     */
    suspend fun checkEmail(){
        try {
            val events = retrofitClient.checkEmail(CheckEmailRequest(CheckEmailParams(email = email ?: "")))
            val result = events.await()
            if (result.exist){
                // In the Facebook branch of startApp the password argument is not put into the
                // request.
                startApp(email ?: "", facebookId ?: "", true)
            } else {
                val intent = Intent(this@LoginActivity, CreateAccountActivity::class.java)
                intent.putExtra("withFacebook", true)
                intent.putExtra("name", name)
                intent.putExtra("lastName", lastName)
                intent.putExtra("password", facebookId)
                intent.putExtra("email", email)
                startActivityForResult(intent, CREATE_ACCOUNT)
            }
        } catch (ex: Exception) {
            Snackbar.make(findViewById(android.R.id.content), getString(R.string.unexpected_error), Snackbar.LENGTH_SHORT).show()
            ex.printStackTrace()
        }
    }

    private fun login(){

        // Both inputs are trimmed, so input made only of spaces counts as empty and shows the
        // emptyValuesLogin message.
        val userEmail = findViewById<TextInputEditText>(R.id.etUserEmail)?.text.toString().trim()
        val userPassword = findViewById<TextInputEditText>(R.id.etUserPassword)?.text.toString().trim()

        if (userEmail.isNotEmpty() && userPassword.isNotEmpty()) {

            GlobalScope.launch(Dispatchers.Main) {

                startApp(userEmail, userPassword, false)
            }
        } else {
            Snackbar.make(findViewById(android.R.id.content), getString(R.string.emptyValuesLogin), Snackbar.LENGTH_SHORT).show()
        }
    }

    /**
     * Logs in on the server and, on a non-null response, saves the returned profile into Session,
     * resets instance metadata, and continues to the Firebase token step. The activity finishes
     * only through that later step. An HTTP error shows the server's message; any other error
     * clears the session.
     */
    private suspend fun startApp(email : String, password : String, withFacebook : Boolean){
        try {

            val request = if (withFacebook) {
                // facebookId and accessToken are passed in both branches, so an email login
                // carries whatever the last Facebook attempt left, or null.
                LoginRequest(email = email, withFacebook = withFacebook, facebookId = facebookId, accessToken = accessToken)
            } else {
                LoginRequest(email = email, password = password, withFacebook = withFacebook, facebookId = facebookId, accessToken = accessToken)
            }

            val loginEvent = retrofitClient.login(request)
            val response = loginEvent.await()
            val instance = getString(R.string.INSTANCE)
            if(response != null) {

                // The session is created and marked active before the profile fields are written
                // into it.
                session.create()

                session.setIsActive(true)

                    // The session code falls back to facebookId when ixtetecUserId is null or
                    // empty.
                    if(response?.ixtetecUserId.isNullOrEmpty())
                        session.setCode(response?.facebookId)
                    else
                        session.setCode(response?.ixtetecUserId)

                    session.setMessage(response?.message)
                    session.setFacebookId(response?.facebookId)
                    session.setProfilePhotoId(response?.profilePhotoId)
                    session.setWalletId(response?.walletId)
                    session.setShoeSizeId(response?.shoeSizeId)
                    // A null or empty genderId is stored as 0. Otherwise it is parsed, so "2"
                    // gives 2. A non-numeric value throws and ends in the general catch, which
                    // clears the session.
                    if(response?.genderId.isNullOrEmpty()) session.setGenderId(0) else session.setGenderId(response?.genderId?.toInt() ?: 1)
                    session.setFavoriteAddressId(response?.favoriteAddressId)
                    session.setBirthday(response?.birthday)
                    session.setName(response?.name)
                    session.setFirstLastName(response?.firstLastName)
                    session.setSecondLastName(response?.secondLastName)
                    session.setUserName(response?.username)
                    session.setEmail(response?.email)
                    session.setPhone(response?.phone)
                    session.setCellphone(response?.cellphone)
                    session.setReference(response?.reference)
                    session.setLastOrderId(response?.lastOrderId)
                    session.setToken(response?.token)
                    // The Firebase token is reset here and set again by getTokenFB once a new one
                    // arrives.
                    session.setTokenFirebase("")


                // uuid is replaced by the INSTANCE string resource, and the metadata is rebuilt so
                // the JSON carries the new value.
                instanceConfig.uuid = instance
                instanceConfig.metadata = Gson().toJson(Metadata(this.getIp(), instanceConfig.uuid, getAndroidId() ?: ""))

                getTokenFB(response?.token)
            }

        } catch (ex: HttpException) {

            val message = try {
                // The error body is expected to hold an "error" object with a "message" string,
                // for example {"error":{"message":"Invalid password"}} gives "Invalid password". A
                // missing body, missing keys or bad JSON falls back to unexpected_error.
                val error = JSONObject(ex.response()?.errorBody()!!.string()).get("error").toString()
                val errormessage: JSONObject = JSONObject(error)
                errormessage.getString("message")
            } catch (e: Exception) {
                getString(R.string.unexpected_error)
            }

            Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_SHORT).show()

        } catch (ex: Exception) {

            session.clear()
            Snackbar.make(findViewById(android.R.id.content), getString(R.string.unexpected_error), Snackbar.LENGTH_SHORT).show()
            ex.printStackTrace()
        }
    }

    /**
     * CLEAR_TOP removes any activities above an existing CreateAccountActivity in the task. The
     * request code lets a successful result fill in the email field.
     */
    private fun goCreateAccount(){
        val intent = Intent(this, CreateAccountActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, CREATE_ACCOUNT)
    }

    private fun goRecoveryPassword(){
        startActivity(Intent(this, RecoveryPasswordActivity::class.java))
    }

    // ---------------------------------------------
    // Util
    // ---------------------------------------------

    private fun getIp() : String {
        val wm = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val ip = wm.connectionInfo.ipAddress
        return String.format("%d.%d.%d.%d",
            ip and 0xff,
            ip shr 8 and 0xff,
            ip shr 16 and 0xff,
            ip shr 24 and 0xff)
    }

    private fun getAndroidId(): String? {
        return android.provider.Settings.Secure.getString(this.contentResolver, android.provider.Settings.Secure.ANDROID_ID)
    }

    // ---------------------------------------------
    // On activity result
    // ---------------------------------------------

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
       super.onActivityResult(requestCode, resultCode, data)
        if (requestCode === LOGIN_WITH_FACEBBOK) {
            callbackManager.onActivityResult(requestCode, resultCode, data)
        } else if (requestCode === CREATE_ACCOUNT && resultCode == Activity.RESULT_OK) {
            // CreateAccountActivity returns the new account's email, which is put into the login
            // field so the user only needs to enter the password.
            findViewById<TextInputEditText>(R.id.etUserEmail).setText(data?.getStringExtra("email"))
        }
    }

    // ---------------------------------------------
    // Firebase token
    // ---------------------------------------------

    private fun getTokenFB(userToken : String? ){
        try {
            FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener(OnCompleteListener { task ->
                if (!task.isSuccessful) {
                    Log.w("", "getInstanceId failed", task.exception)
                    setResult(Activity.RESULT_OK, Intent())
                    finish()
                    return@OnCompleteListener
                }

                val token = task.result?.token
                // The Firebase token is saved into the session before the server registration, so
                // it is kept even if that request fails.
                session.setTokenFirebase(token!!)

                GlobalScope.launch(Dispatchers.Main) {
                    sendRegistrationToServer(token, userToken!!)
                }
            })
        } catch (e: Exception) {
            setResult(Activity.RESULT_OK, Intent())
            finish()
        }
    }

    /**
     * Sends the Firebase token and device details to the dealer service, authenticated with the
     * user's token. Errors are swallowed, so the activity always ends with RESULT_OK once the call
     * completes.
     */
    suspend fun sendRegistrationToServer( tokenFirebase : String, userToken: String ) {
        try {
            val androidID = android.provider.Settings.Secure.getString(this.contentResolver, android.provider.Settings.Secure.ANDROID_ID)
            // deviceModel is filled from Build.VERSION.RELEASE, the Android OS release string.
            val deviceModel = Build.VERSION.RELEASE
            val tManager = applicationContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            val carrierName = tManager.networkOperatorName
            val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val ip = wifiManager.connectionInfo.ipAddress
            // Formatter.formatIpAddress gives the same dotted form that getIp builds by hand.
            val ipAddress = Formatter.formatIpAddress(ip)

            // The client is rebuilt with the user token, because the one built in onCreate used
            // the activity context.
            dealerRetrofitClient = DealerRetrofitClient.buildService(DealerServices::class.java, userToken)

            var tokenF = DeviceRequest(tokenFirebase, androidID, "Android", deviceModel, ipAddress, carrierName)

            val saveEvent = dealerRetrofitClient.saveDeviceInfo(DeviceRequestData(tokenF))
            // Awaiting makes the activity finish only after the server responds or the call fails;
            // the created flag is read but not used.
            saveEvent.await().created

        } catch (ex: Exception) { }

        setResult(Activity.RESULT_OK, Intent())
        finish()
    }

    /**
     * Hides the soft keyboard for the window of the given view. The flag value 0 means no hide
     * options are set, and exceptions are printed instead of being thrown.
     */
    fun Context.hideKeyboard(view: View) {
        try {
            val inputMethodManager = getSystemService(
                Activity.INPUT_METHOD_SERVICE
            ) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
}

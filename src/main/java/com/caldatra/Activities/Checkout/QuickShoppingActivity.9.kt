package com.caldatra.Activities.Checkout

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.ixtetec.Interfaces.OnTaxDataClick
import com.caldatra.Activities.Shopping.ReDesign.ThankYouPageDesign
import com.caldatra.Network.AddressResponse
import com.caldatra.R
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

class QuickShoppingActivity : AppCompatActivity(), OnMapReadyCallback, OnTaxDataClick {

    private lateinit var  mMap: GoogleMap

    /**
     * Request codes must stay distinct because onActivityResult branches on the value alone. They
     * also need to fit in 16 bits for FragmentActivity; the largest, 54874, is below 65536.
     */
    private val NEW_ADDRESS = 1000
    private val NEW_CARD = 5500
    private val WEBVIEW = 5501
    private var CHECK_CELLPHONE = 5502
    private val HOME_DELIVERY = 5503

    private val REQUEST_CAMERA = 54874
    private val REQUEST_GALLERY = 4522
    private val READ_STORAGE = 4523

    private val NEW_TAX_DATA = 5521

    var addressSelected : AddressResponse? = null

    private var newCard = false
    private var globalPaymentMethodId = 0
    private var shippingMethodSelected = 0

    private var ticketPaynet: String? = null

    private var credivaleBitmap : Bitmap? = null
    
    private var currentPhotoPath: String? = null
    
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        if(requestCode == NEW_ADDRESS){
            if(resultCode == Activity.RESULT_OK){
                Snackbar.make(findViewById(android.R.id.content), "Se ha guardado la dirección correctamente", Snackbar.LENGTH_SHORT).show()
                GlobalScope.launch(Dispatchers.Main) {
                    getAddressInfo()
                }
            }
        }else if(requestCode == NEW_CARD){
            if(resultCode == Activity.RESULT_OK){
                newCard = true
                GlobalScope.launch(Dispatchers.Main) {
                    getCheckoutInfo()
                }
            }
        }else if(requestCode == WEBVIEW){
            if(resultCode == Activity.RESULT_OK){
                // The result from the web view is read under "responseOrder". It must parse as a
                // JSON object, or JSONObject throws.
                val responseOrder = data?.getStringExtra("responseOrder")
                if(responseOrder != null){
                    val orderResponse = JSONObject(responseOrder)
                    orderResponse.put("paymentWay", globalPaymentMethodId)
                    // With org.json, putting a null value removes the key, so the thank-you page
                    // gets no "ticketPaynet" while it is unset.
                    orderResponse.put("ticketPaynet", ticketPaynet)
                    val intent = Intent(this, ThankYouPageDesign::class.java)
                    intent.putExtra("responseOrder", orderResponse.toString())
                    startActivity(intent)
                    // The result is set before finish so the caller sees RESULT_OK once the order
                    // has gone through.
                    setResult(Activity.RESULT_OK, Intent())
                    finish()
                }else{
                    Snackbar.make(this.findViewById(android.R.id.content), getString(R.string.transactionError), Snackbar.LENGTH_SHORT).show()
                }
            }else{
                Snackbar.make(this.findViewById(android.R.id.content), getString(R.string.transactionError), Snackbar.LENGTH_SHORT).show()
            }
        }else if(requestCode == CHECK_CELLPHONE){
            if(resultCode == Activity.RESULT_OK){
                // Shopping finishes only if an address is chosen and the shipping method is not 3.
                // Otherwise a validated phone just returns to the screen.
                if(addressSelected != null && shippingMethodSelected != 3) {
                    GlobalScope.launch(Dispatchers.Main) {
                        finishShopping()
                    }
                }
            }else{
                Snackbar.make(this.findViewById(android.R.id.content), "Es necesario validar el número celular para continuar", Snackbar.LENGTH_SHORT).show()
            }
        }else if(requestCode == HOME_DELIVERY){
            if(resultCode == Activity.RESULT_OK){
                GlobalScope.launch(Dispatchers.Main) {
                    handleHomeDelivery(data, this@QuickShoppingActivity)
                }
            }
        }else if(requestCode == REQUEST_CAMERA){
            // The photo is read from currentPhotoPath, set by createImageFile, not from data.
            // EXTRA_OUTPUT makes the camera write into that file. A null path or failed decode
            // ends in the catch or a null bitmap.
            try {
                val ff = File(currentPhotoPath)
                val decodeFile = BitmapFactory.decodeFile(currentPhotoPath)
                credivaleBitmap = decodeFile
                val scanFileIntent = Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE")
                scanFileIntent.data = Uri.fromFile(ff)
                sendBroadcast(scanFileIntent)
                findViewById<ImageView>(R.id.img_credivaleFisico).setImageBitmap(decodeFile)
            }catch (e: Exception){
                e.printStackTrace()
            }
        }else if(requestCode == REQUEST_GALLERY){
            try {
               if(data != null){
                   val uriUtilizada: Uri? = data.data
                   // A null Uri or an unreadable image throws and is caught, so credivaleBitmap
                   // keeps its previous value.
                   val bitmap = MediaStore.Images.Media.getBitmap(this.contentResolver, uriUtilizada)
                   findViewById<ImageView>(R.id.img_credivaleFisico).setImageBitmap(bitmap)
                   credivaleBitmap = bitmap
               }else{
                   Snackbar.make(this.findViewById(android.R.id.content), getString(R.string.unexpected_error), Snackbar.LENGTH_SHORT).show()
               }
            }catch (e: Exception){
                e.printStackTrace()
            }
        } else if(requestCode == NEW_TAX_DATA){
            if(resultCode == Activity.RESULT_OK){
                GlobalScope.launch(Dispatchers.Main) {
                    continueBilling()
                }
            }
        }
    }

    override fun onMapReady(googleMap: GoogleMap?) {
        if(googleMap != null){
            this.mMap = googleMap
            // MapView only draws once its lifecycle methods are forwarded, so it is resumed after
            // the map is ready.
            findViewById<MapView>(R.id.mapView)?.onResume()
            val sydney = LatLng(23.5806629, -102.4848047)
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(sydney, 4.1f))
        }
    }

    private fun showBottomSheetDialog() {
        // If permissions are missing, they are requested instead. A grant in
        // onRequestPermissionsResult calls this method again.
        if(checkPermission()) {
            val view = layoutInflater.inflate(R.layout.bottom_sheet_options_pictures, null)
            val dialog = BottomSheetDialog(this)
            dialog.setContentView(view)
            view.findViewById<LinearLayout>(R.id.optionGallery).setOnClickListener {
                uploadFromGallery(REQUEST_GALLERY)
                dialog.dismiss()
            }
            view.findViewById<LinearLayout>(R.id.optionCamera).setOnClickListener {
                takePicture(REQUEST_CAMERA)
                dialog.dismiss()
            }
            dialog.show()
        }else{
            requestPermission(READ_STORAGE)
        }
    }

    private fun uploadFromGallery(requestCode: Int) {
        //Intent para seleccionar una imagen desde el explorador de archivos
        val galleryIntent = Intent(
            Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        )
        //Lanzamos la actividad
        startActivityForResult(galleryIntent, requestCode)
    }

    private fun takePicture(requestCode: Int) {
        Intent(MediaStore.ACTION_IMAGE_CAPTURE).also { takePictureIntent ->
            takePictureIntent.resolveActivity(this.packageManager)?.also {
                try {
                    // The authority must match the FileProvider declared for the app, or
                    // getUriForFile throws. createImageFile also sets currentPhotoPath here.
                    val photoURI: Uri = FileProvider.getUriForFile(
                        applicationContext,
                        "com.caldatra.fileprovider",
                        createImageFile()
                    )
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                    startActivityForResult(takePictureIntent, requestCode)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    private fun checkPermission() =
        (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
    private fun requestPermission(requestCode: Int) = requestPermissions(
        arrayOf(
            android.Manifest.permission.CAMERA,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.READ_EXTERNAL_STORAGE
        ), requestCode)

    /**
     * The lint check is silenced because this override does not call super.
     */
    @SuppressLint("MissingSuperCall")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // The indexes follow the array order in requestPermission: 0 is CAMERA, 1 is
        // WRITE_EXTERNAL_STORAGE. An empty array means the request was interrupted. The request
        // code is not checked.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            showBottomSheetDialog()
        } else {
            Snackbar.make(
                this.findViewById(android.R.id.content),
                "Es obligatorio aceptar los permisos de camara y galería.",
                Snackbar.LENGTH_SHORT
            ).show()
        }
    }

    @Throws(IOException::class)
    private fun createImageFile(): File {
        //Establecemos un estamp time para nombrar la imagen
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        // This is app-specific storage. If it is unavailable this returns null, and createTempFile
        // falls back to the default temp directory.
        val storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        // createTempFile adds random digits between prefix and suffix, so two photos in the same
        // second still get different names.
        return File.createTempFile(
            "ixtetec_credivale_${timeStamp}",
            ".jpg",
            storageDir
        ).apply {
            // At this point the file is empty. It is scanned again in onActivityResult once the
            // camera has written it.
            Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE").also {
                val f = File(absolutePath)
                it.data = Uri.fromFile(f)
                sendBroadcast(it)
            }
            currentPhotoPath = absolutePath
        }
    }

    @TargetApi(12)
    protected fun sizeOf(bitmap: Bitmap): Int {
        // byteCount exists only from API 12. Before that the size is computed by hand, e.g. a
        // 100x50 ARGB_8888 bitmap gives rowBytes 400 × 50 = 20000 bytes.
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
            bitmap.rowBytes * bitmap.height
        } else {
            bitmap.byteCount
        }
    }

    private fun requestBill() {
        findViewById<Button>(R.id.btnConfirm)?.isEnabled = true
        val builder = AlertDialog.Builder(this)
        val view = layoutInflater.inflate(R.layout.dialog_confirm_basic, null )
        builder.setView(view)
        view.findViewById<TextView>(R.id.tvAction)?.text = "¿ Desea facturar su pedido ?"
        view.findViewById<TextView>(R.id.tvQuestion)?.text = "Solo podrá generar su factura al momento de la compra."
        // The generic layout's ids are reused with swapped meaning: btnCancel says "Si" and starts
        // billing, btnAccept says "No" and continues without it.
        view.findViewById<Button>(R.id.btnCancel)?.text = "Si"
        view.findViewById<Button>(R.id.btnAccept)?.text = "No"
        val dialog = builder.create()
        view.findViewById<Button>(R.id.btnCancel)?.setOnClickListener {
            dialog.dismiss()
            GlobalScope.launch(Dispatchers.Main) {
                confirmBill(this@QuickShoppingActivity)
            }
        }
        view.findViewById<Button>(R.id.btnAccept)?.setOnClickListener {
            dialog.dismiss()
            continueShopping()
        }
        dialog.show()
    }

}

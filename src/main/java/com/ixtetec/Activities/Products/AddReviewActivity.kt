/*
 * Lets the user rate a product, write a title and message, and attach up to three photos, then
 * posts the review to the server and closes with RESULT_OK once it is created. Photos come back
 * from the camera or gallery through onActivityResult. savePhoto puts each one into photosBitMap
 * at the slot that showBottomSheetDialog stored in positionPhoto, and adjustPhotos redraws the
 * three slots from that list. On save, validateReview scales and JPEG-encodes every bitmap into
 * photos and sends the request; an HTTP error lowers qualityImage and starts the whole save again.
 * Product details come from the launching intent and the customer name from Session, which is
 * initialized first.
 */
package com.ixtetec.Activities.Products

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Bitmap.CompressFormat
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.caldatra.Network.AdminServices
import com.caldatra.Network.CreateReviewRequest
import com.caldatra.Network.DataCreateReview
import com.caldatra.Network.PhotosReviewInfo
import com.caldatra.Network.RetrofitClient
import com.caldatra.R
import com.caldatra.Utils.Session
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.snackbar.Snackbar
import kotlinx.android.synthetic.main.activity_add_review.*
import kotlinx.android.synthetic.main.bottom_sheet_options_pictures.view.*

import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

import kotlin.math.floor

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class AddReviewActivity : AppCompatActivity() {

    /**
     * Slot index, 0 to 2, that the next picked or captured photo is meant for.
     * showBottomSheetDialog sets it; savePhoto and the permission callback read it later.
     */
    var positionPhoto = 0

    /**
     * Values from the launching intent's extras, each left empty if its extra is missing.
     * productCode is sent with the review and with every photo.
     */
    var productUrl = ""
    var productName = ""
    var productCode = ""

    //Fotografías
    private var currentPhotoPath: String? = null
    /**
     * validateReview rebuilds this from photosBitMap on every save attempt, clearing it first so a
     * retry does not send duplicate photos.
     */
    var photos = mutableListOf<PhotosReviewInfo>()
    /**
     * Request codes that let onActivityResult tell a camera capture from a gallery pick;
     * READ_STORAGE is only passed to the permission request.
     */
    private val REQUEST_CAMERA = 2000
    private val REQUEST_GALLERY = 3000
    private val READ_STORAGE = 100
    /**
     * Chosen photos in slot order; adjustPhotos shows the entry at index n in slot n.
     */
    private val photosBitMap = mutableListOf<Bitmap>()

    //Imágenes codificadas en base64
    private val photosEncoded = mutableListOf<String>()
    /**
     * JPEG quality for encoding. It is lowered on each save the server rejects and never raised again.
     */
    var qualityImage = 100

    var session = Session()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_review)

        setToolbar()

        // Session has to be initialized with this context before getName is read.
        session.init(this)
        tvCustomerName.setText(session.getName())

        val extras = intent.extras
        productUrl = extras?.getString("productImage") ?: ""
        productName = extras?.getString("productName") ?: ""
        productCode = extras?.getString("productCode") ?: ""


        //-- Producto
        val picturesThumbsUrl = getString(R.string.picturesThumbsUrl)
        val options = RequestOptions()
        options.diskCacheStrategy(DiskCacheStrategy.ALL)
        options.centerCrop()
        // Loads the product thumbnail from the configured base URL plus the image path, with disk
        // caching and a placeholder shown while loading.
        Glide.with(this)
            .load(picturesThumbsUrl+productUrl)
            .apply(options)
            .centerCrop()
            .centerInside()
            .fitCenter()
            .placeholder(R.drawable.ic_placeholdershoes)
            .into(productImage)
        tvProductName.text = productName


        btnSaveReview.setOnClickListener {
            // Code here executes on main thread after user presses button
            GlobalScope.launch(Dispatchers.Main) {
                validateReview()
            }
        }

        // The add button and the empty first slot both target slot 0; savePhoto then decides where
        // the photo lands.
        btnAddPhoto.setOnClickListener {
            showBottomSheetDialog(0)
        }

        llProductPictureOne.setOnClickListener {
            showBottomSheetDialog(0)
        }
        llProductPictureTwo.setOnClickListener {
            showBottomSheetDialog(1)
        }
        llProductPictureThree.setOnClickListener {
            showBottomSheetDialog(2)
        }

        imgProductPictureOne.setOnClickListener {
            showBottomSheetDialog(0)
        }
        imgProductPictureTwo.setOnClickListener {
            showBottomSheetDialog(1)
        }
        imgProductPictureThree.setOnClickListener {
            showBottomSheetDialog(2)
        }

        btnProductPictureOne.setOnClickListener {
            try {
                // removeAt shifts the later photos down one index, and adjustPhotos redraws them
                // in the freed slots. Removing an index that does not exist throws, and the
                // exception is only logged.
                photosBitMap.removeAt(0)
                adjustPhotos()
            } catch (e : Exception){
                e.printStackTrace()
            }
        }

        btnProductPictureTwo.setOnClickListener {
            try {
                photosBitMap.removeAt(1)
                adjustPhotos()
            } catch (e : Exception){
                e.printStackTrace()
            }
        }
        btnProductPictureThree.setOnClickListener {
            try {
                photosBitMap.removeAt(2)
                adjustPhotos()
            } catch (e : Exception){
                e.printStackTrace()
            }
        }
    }

    // ------------------ IMÁGENES DEL PRODUCTO -----------------------
    private fun adjustPhotos() {
        try {
            // With no photos, the slot container is hidden and only the add button shows.
            if (photosBitMap.isEmpty()){
                btnAddPhoto.visibility = View.VISIBLE
                containerPhotos.visibility = View.GONE
            } else{

                btnAddPhoto.visibility = View.GONE
                containerPhotos.visibility = View.VISIBLE

                val options = RequestOptions()
                options.diskCacheStrategy(DiskCacheStrategy.ALL)
                options.centerCrop()

                //Reset
                imgProductPictureOne.visibility = View.GONE
                btnProductPictureOne.visibility = View.GONE
                llProductPictureOne.visibility = View.VISIBLE

                imgProductPictureTwo.visibility = View.GONE
                btnProductPictureTwo.visibility = View.GONE
                llProductPictureTwo.visibility = View.VISIBLE

                imgProductPictureThree.visibility = View.GONE
                btnProductPictureThree.visibility = View.GONE
                llProductPictureThree.visibility = View.VISIBLE

                // Only indexes 0 to 2 are drawn; any entry beyond the third is not displayed.
                for ((index, bitmap) in photosBitMap.withIndex()){
                    if (index == 0 ){
                        imgProductPictureOne.visibility = View.VISIBLE
                        btnProductPictureOne.visibility = View.VISIBLE
                        llProductPictureOne.visibility = View.GONE
                        Glide.with(this)
                            .load(bitmap)
                            .apply(options)
                            .into(imgProductPictureOne)

                    } else if (index == 1){
                        imgProductPictureTwo.visibility = View.VISIBLE
                        btnProductPictureTwo.visibility = View.VISIBLE
                        llProductPictureTwo.visibility = View.GONE
                        Glide.with(this)
                            .load(bitmap)
                            .apply(options)
                            .into(imgProductPictureTwo)

                    } else if (index == 2){
                        imgProductPictureThree.visibility = View.VISIBLE
                        btnProductPictureThree.visibility = View.VISIBLE
                        llProductPictureThree.visibility = View.GONE
                        Glide.with(this)
                            .load(bitmap)
                            .apply(options)
                            .into(imgProductPictureThree)

                    }
                }
            }
        } catch (e: Exception){
            e.printStackTrace()
        }
    }

    private fun showBottomSheetDialog(position : Int) {
        // Stored before the permission check so that onRequestPermissionsResult can reopen the
        // sheet for the same slot.
        positionPhoto = position
        if (checkPermission()){
            val view = layoutInflater.inflate(R.layout.bottom_sheet_options_pictures, null)

            val dialog = BottomSheetDialog(this)
            dialog.setContentView(view)

            // Each option starts its activity and then closes the sheet; the chosen image arrives
            // later in onActivityResult.
            view.optionGallery.setOnClickListener {
                uploadFromGallery(REQUEST_GALLERY)
                dialog.dismiss()
            }

            view.optionCamera.setOnClickListener {
                takePicture(REQUEST_CAMERA)
                dialog.dismiss()
            }

            dialog.show()
        } else {
            // Unless all three permissions are held, no sheet is shown; the result callback
            // reopens it once they are granted.
            requestPermission(READ_STORAGE)
        }
    }

    private fun checkPermission(): Boolean {
        val camera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
        val writeStorage =
            ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val readStorage =
            ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)

        // True only when camera, write-storage and read-storage permissions are all granted.
        return camera == PackageManager.PERMISSION_GRANTED && writeStorage == PackageManager.PERMISSION_GRANTED
                && readStorage == PackageManager.PERMISSION_GRANTED
    }

    private fun requestPermission(requestCode: Int) {

        requestPermissions(
            arrayOf(
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ),
            requestCode
        )
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // requestCode is not checked. Only the first two results, CAMERA and
        // WRITE_EXTERNAL_STORAGE in the order requestPermission asks for them, decide whether the
        // sheet reopens. Otherwise a snackbar says the camera and gallery permissions are
        // required.
        if (grantResults.isNotEmpty()
            && grantResults[0] == PackageManager.PERMISSION_GRANTED
            && grantResults[1] == PackageManager.PERMISSION_GRANTED)
            showBottomSheetDialog(positionPhoto)
        else
            Snackbar.make(
                findViewById(android.R.id.content),
                "Es obligatorio aceptar los permisos de camara y galería.",
                Snackbar.LENGTH_SHORT
            ).show()
    }


    private fun uploadFromGallery(fromContainer: Int) {
        // The parameter becomes the request code, so passing REQUEST_GALLERY sends the result to
        // the gallery branch of onActivityResult.
        startActivityForResult(
            Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
            fromContainer
        )
    }

    private fun takePicture(requestCode: Int) {
        var intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // Nothing happens when no app can handle the capture intent.
        if (intent.resolveActivity(packageManager) != null) {
            try {
                // The file must exist and currentPhotoPath must be set before the camera starts.
                // The camera writes the full image to this URI, and onActivityResult decodes it
                // from that path.
                var photoFile = createImageFile()

                // The authority has to match the app's declared FileProvider, or getUriForFile
                // throws; any exception here is only logged and the camera is not opened.
                intent.putExtra(
                    MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(
                        applicationContext,
                        "com.caldatra.fileprovider",
                        photoFile
                    )
                )
                startActivityForResult(intent, requestCode)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun createImageFile(): File {

        // The name prefix is stamped to the second. createTempFile adds a unique suffix, so two
        // captures in the same second still get different files.
        val imageFileName =
            "ixtetec_product_" + SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val image = File.createTempFile(imageFileName, ".jpg", storageDir)

        // Asks the media scanner to index the new file.
        val addPicture = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
        addPicture.data = Uri.fromFile(image)
        sendBroadcast(addPicture)

        currentPhotoPath = image.absolutePath
        return image
    }

    private fun setToolbar() {
        val toolbar = findViewById<View>(R.id.main_toolbar) as Toolbar
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_back)
        supportActionBar?.setTitle("Escribir una opinión")
    }

    override fun onBackPressed() {
        super.onBackPressed()
        setResult(Activity.RESULT_CANCELED, Intent())
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when(item.itemId) {
            // The toolbar up arrow leaves the same way as back, reporting RESULT_CANCELED so the
            // caller can tell that nothing was saved.
            android.R.id.home -> {
                setResult(Activity.RESULT_CANCELED, Intent())
                finish()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    //-- Validación de los datos de la opinión
    suspend fun validateReview() {
        // Title and message may be empty. Only a zero rating stops the request from being sent.
        var realTitle = etReviewTitle.text.toString().trim()
        var realMessage = etReviewMessage.text.toString().trim()
        var ratingProduct = library_normal_ratingbar.rating
        var error = ""

        if (ratingProduct == 0f) error = "Es necesario capturar una calificación del producto."

        // Photos are scaled and encoded before the rating check, so they are rebuilt even when the
        // save stops on a missing rating.
        photos.clear()
        if (photosBitMap.isNotEmpty()){
            for ((index, bitmap) in photosBitMap.withIndex()) {
                // Each scaleBitmap call appends one entry to photos, in slot order, and may
                // replace the bitmap in photosBitMap with its scaled copy.
                scaleBitmap(index)
            }
        }

        if (error.isNotEmpty()) {
            Snackbar.make(findViewById(android.R.id.content), error, Snackbar.LENGTH_LONG).show()
            return
        }

        try {
            var review = CreateReviewRequest(productCode, ratingProduct, realTitle, realMessage, photos)

            val reviewService =
                RetrofitClient.buildService(AdminServices::class.java, this)

            // await suspends here until the server answers. The catch below treats a
            // retrofit2.HttpException raised here as a server rejection.
            val reviewCreated =  reviewService.setProductReviews(DataCreateReview(review)).await()


            // If the created flag is anything other than true, the user stays on the form and a
            // snackbar reports the failure.
            if (reviewCreated.created == true){
                setResult(Activity.RESULT_OK, Intent())
                finish()
            } else {
                Snackbar.make(findViewById(android.R.id.content), "No se pudo guardar la calificación del producto", Snackbar.LENGTH_LONG).show()
            }

        } catch (e: java.lang.Exception) {

            e.printStackTrace()
            // When the server rejects the request, retry with a lower JPEG quality until it reaches the minimum
            if (e is retrofit2.HttpException && qualityImage > 20){
                // Worked example: starting from 100, steps of 5 allow sixteen retries, at 95 down
                // to 20. Once the value is 20, the next HTTP error shows the generic message. The
                // lowered value stays in effect for later saves on this screen.
                qualityImage -= 5
                reTry()
            } else {
                Snackbar.make(findViewById(android.R.id.content), getString(R.string.unexpected_error), Snackbar.LENGTH_LONG)
                    .show()
            }
        }
    }

    private fun reTry(){
        // Launching a fresh coroutine on Main queues the retry to run after the current
        // validateReview returns, instead of nesting it inside that call's catch block.
        GlobalScope.launch(Dispatchers.Main) {
            validateReview()
        }
    }

    // ------------------ IMÁGENES DEL PRODUCTO -----------------------
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results are ignored and the photo slots stay unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CAMERA) {

                try {
                    // If currentPhotoPath is null, File() throws and the error snackbar shows. If
                    // decoding fails, decodeFile returns null and savePhoto drops it.
                    val imgFile = File(currentPhotoPath)

                    val imgBit = BitmapFactory.decodeFile(currentPhotoPath)

                    val addPicture = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
                    addPicture.data = Uri.fromFile(imgFile)
                    sendBroadcast(addPicture)

                    savePhoto(imgBit)
                } catch (e: java.lang.Exception) {
                    Snackbar.make(findViewById(android.R.id.content), getString(R.string.unexpected_error), Snackbar.LENGTH_SHORT).show()
                }

            } else if (requestCode == REQUEST_GALLERY) {
                try {
                    if (data != null) {

                        val uri = data.data
                        // Loads the picked image at full size into memory; any failure to open or
                        // decode it shows the generic error.
                        val imgBit = MediaStore.Images.Media.getBitmap(contentResolver, uri)

                        savePhoto(imgBit)
                    } else {
                        Snackbar.make(findViewById(android.R.id.content), getString(R.string.unexpected_error), Snackbar.LENGTH_SHORT).show()
                    }
                } catch (e: java.lang.Exception) {
                    Snackbar.make(findViewById(android.R.id.content), getString(R.string.unexpected_error), Snackbar.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun savePhoto(imageBitmap : Bitmap?) {

        // A null bitmap is dropped without any message.
        if (imageBitmap != null) {
            try {

                // Photos stay contiguous in the list. The third slot appends whenever it is free; the
                // others append only when they are the next free index and otherwise replace the
                // existing entry. Setting an index past the end
                // throws, and the catch below drops that photo.
                if (positionPhoto == 0) {
                    if (photosBitMap.size == 0) {
                        photosBitMap.add(imageBitmap!!)
                    } else {
                        photosBitMap.set(0, imageBitmap!!)
                    }
                } else if (positionPhoto == 1) {
                    // Example: with two photos stored, choosing slot 1 replaces index 1. With none
                    // stored, set(1) throws and the photo is lost.
                    if (photosBitMap.size == 1) {
                        photosBitMap.add(imageBitmap!!)
                    } else {
                        photosBitMap.set(1, imageBitmap!!)
                    }
                } else if (positionPhoto == 2) {
                    if (photosBitMap.size <= 2) {
                        photosBitMap.add(imageBitmap!!)
                    } else {
                        photosBitMap.set(2, imageBitmap!!)
                    }
                }


                // Redraws all slots from the updated list.
                adjustPhotos()

            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun scaleBitmap(position: Int) {

        // Shrinks a photo whose pixel count exceeds threshold to about that count, keeping its
        // aspect ratio, then encodes it. Example: 2500x2000 has an area of 5,000,000;
        // sqrt(1250000/5000000) is 0.5, giving 1250x1000. The scaled copy replaces the original in
        // photosBitMap, so a retry finds it under the threshold and only re-encodes it.
        val image = photosBitMap[position]

        var width = image.width
        var height = image.height

        val area = width * height

        val threshold = 1250000

        if (area <= threshold) {
            compressImage(photosBitMap[position])
        } else {
            val resize = kotlin.math.sqrt((threshold / area.toDouble()))
            // Flooring both sides keeps the new area at or below threshold.
            width = floor(width * resize).toInt()
            height = floor(height * resize).toInt()

            val resizedBitmap = Bitmap.createScaledBitmap(image, width, height, true)
            photosBitMap[position] = resizedBitmap
            compressImage(photosBitMap[position])
        }
    }

    private fun compressImage(image: Bitmap) {
        val baos = ByteArrayOutputStream()

        // Quality comes from qualityImage, so each retry re-encodes the same bitmap at the lowered
        // quality.
        image.compress(CompressFormat.JPEG, qualityImage, baos)

        val bytes = baos.toByteArray()

        //Set Weight Image
        val imageSize = sizeOf(image)

        //Set Width Image
        val imageWidth = image.width

        //Set Height Image
        val imageHeight = image.height

        //Individual Photo Encoded
        val photoEncoded = Base64.encodeToString(bytes, Base64.DEFAULT)

        // Entries are appended in call order, which validateReview keeps equal to slot order.
        photos.add(PhotosReviewInfo(productCode, photoEncoded, imageSize, imageHeight, imageWidth))
    }

    protected fun sizeOf(bitmap: Bitmap): Int {
        // Both branches count bytes in memory. Example: a 1250x1000 bitmap at 4 bytes per pixel
        // reports 5,000,000 either way.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            bitmap.byteCount
        } else bitmap.rowBytes * bitmap.height
    }
}

/*
 * Lets the user pick a gallery image or take a camera photo, then crops it to a 3:4 portrait
 * centred on a detected face and uploads it. onCreate first asks the server whether the user is
 * banned and only then starts the picker or the camera, based on the "do" extra. onActivityResult
 * loads the image into myBitmap and hands off to processImage, which straightens it and chooses
 * one of the crop methods. Every crop method ends in uploadToServer, which posts three JPEG sizes
 * and, if the server accepts them, calls updatedb to record the new name. The fields for the face
 * box are written by processImage and read by the crop methods, so they are only valid during that
 * one pass.
 */
package com.welnozo.welnozo

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.support.media.ExifInterface
import android.support.v7.app.AppCompatActivity
import android.support.v7.app.AlertDialog
import android.content.Intent
import android.util.Base64
import android.util.Log
import android.util.SparseArray
import android.widget.Toast

import com.welnozo.welnozo.classes.Functions
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.android.gms.vision.Frame
import com.google.android.gms.vision.face.Face
import com.google.android.gms.vision.face.FaceDetector
import com.loopj.android.http.AsyncHttpClient
import com.loopj.android.http.JsonHttpResponseHandler
import com.loopj.android.http.RequestParams

import cz.msebera.android.httpclient.Header

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.util.HashMap
import java.util.Random

import org.json.JSONObject

/**
 * Screen with no interactive layout of its own; all work is driven by the server check, the system
 * picker or camera, and network callbacks.
 */
class UploadImage : AppCompatActivity() {
    var prefs: SharedPreferences? = null
    /**
     * Number of faces found in the final, upright bitmap; a face-aware crop is used only when this
     * is exactly 1.
     */
    private var facecount = 0
    private val requestCodePickImage = 1
    private val requestCodeTakePhoto = 2
    /**
     * Bounding box of the last face returned by the detector, in pixels of myBitmap; read by
     * cropThatHorizontally and cropThatVertically.
     */
    private var fx1 = 0f
    private var fx2 = 0f
    private var fy1 = 0f
    private var fy2 = 0f
    private var fwidth = 0f
    private var fheight = 0f
    /**
     * Both output sizes are 3:4 (720x960 and 240x320), so every crop is first cut to 3:4 and then
     * scaled without distortion.
     */
    private val endImageMitteHeight = 960
    private val endImageMitteWidth = 720
    private val endImageKleinHeight = 320
    private val endImageKleinWidth = 240
    private val functions = Functions()
    /**
     * Value of the "from" extra; when it is "AskUploadProfileImage", leaving this screen goes on
     * to Home or back to AskUploadProfileImage instead of just finishing.
     */
    var from = ""
    /**
     * Camera image file resolved from the MediaStore row; it is deleted after processing, on
     * cancel and on back.
     */
    private var leFile: File? = null
    /**
     * Holds the content URI string of the MediaStore row made for the camera, not a file system
     * path.
     */
    private var mCurrentPhotoPath = ""
    /**
     * Assigned in onActivityResult before processImage runs; processImage may replace it with a
     * rotated copy and uploadToServer with a scaled-down copy.
     */
    private lateinit var myBitmap: Bitmap

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_upload_image)

        prefs = getSharedPreferences("userData", Context.MODE_PRIVATE)
        val extras = intent.extras
        // The "from" extra is required; a missing extras bundle or missing value throws here.
        from = extras!!.getString("from")!!

        val params = RequestParams()
        params.put("id", prefs!!.getString("le_id", ""))
        // The user id from preferences is sent to the ban check; only after its reply is the
        // picker or camera opened, so a banned user never reaches image selection.
        AsyncHttpClient().get(functions.mainDomain() + "android/check_if_banned.php", params, object : JsonHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, headers: Array<Header>?, response: JSONObject?) {
                if (response!!.getString("banned") == "yes") {
                    val hours = response.getString("hours")
                    val minutes = response.getString("minutes")
                    val message = this@UploadImage.resources.getString(R.string.banned, hours, minutes)
                    val builder = AlertDialog.Builder(this@UploadImage)
                    builder.setMessage(message).setCancelable(false)
                            .setPositiveButton("OK") { _, _ ->
                                if (from == "AskUploadProfileImage") {
                                    finish()
                                    val intent = Intent(this@UploadImage, Home::class.java)
                                    startActivity(intent)
                                } else {
                                    finish()
                                }
                            }
                    val alert = builder.create()
                    alert.show()
                } else {
                    // The "do" extra picks the source; any other value opens nothing and leaves
                    // the screen waiting.
                    if (extras.getString("do") == "take_photo") {
                        takePhoto()
                    }
                    if (extras.getString("do") == "pick_gallery") {
                        chooseImage()
                    }
                }
            }

            // A failed ban check does not block the upload; it goes on exactly as for a "not
            // banned" answer.
            override fun onFailure(statusCode: Int, headers: Array<Header>?, e: Throwable, response: JSONObject?) {
                if (extras.getString("do") == "take_photo") {
                    takePhoto()
                }
                if (extras.getString("do") == "pick_gallery") {
                    chooseImage()
                }
            }
        })
    }

    /**
     * Opens a system chooser for any image type; the result arrives in onActivityResult with
     * requestCodePickImage.
     */
    fun chooseImage() {
        val intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), requestCodePickImage)
    }

    /**
     * Creates an empty JPEG row in MediaStore so the camera app writes the full-size photo to that
     * URI instead of returning a thumbnail.
     */
    fun takePhoto() {
        val values = ContentValues(1)
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        // The row is inserted even if no camera app exists; if none resolves below, no intent is
        // started and no result ever arrives.
        val fileUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (intent.resolveActivity(packageManager) != null) {
            // The URI is kept as a string because onActivityResult needs it again to find the
            // written file.
            mCurrentPhotoPath = fileUri!!.toString()
            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri)
            // The camera app needs read and write access to the content URI it fills.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            startActivityForResult(intent, requestCodeTakePhoto)
        }
    }

    /**
     * Three outcomes: a picked image, a taken photo, or anything else (cancel, failure, no data),
     * which cleans up and leaves the screen.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == requestCodePickImage && resultCode == Activity.RESULT_OK && data != null) {
            val selectedImage = data.data
            myBitmap = MediaStore.Images.Media.getBitmap(this.contentResolver, selectedImage)
            processImage(selectedImage)
        } else if (requestCode == requestCodeTakePhoto && resultCode == Activity.RESULT_OK) {
            // The camera result intent carries no data, so the photo is found again through the
            // saved URI and its DATA column, which gives the file path.
            val fileUri = Uri.parse(mCurrentPhotoPath)
            val filePathColumn = arrayOf(MediaStore.Images.Media.DATA)
            // Throws if the query returns no cursor.
            val cursor = this.contentResolver.query(fileUri, filePathColumn, null, null, null)!!
            cursor.moveToFirst()
            val filePath = cursor.getString(0)
            cursor.close()
            leFile = File(filePath)
            val imageUri = Uri.fromFile(leFile)
            myBitmap = MediaStore.Images.Media.getBitmap(this.contentResolver, imageUri)
            processImage(imageUri)
            // Deleted only after processImage, because processImage reads this file again through
            // the URI for EXIF; the bitmaps being uploaded are already in memory.
            leFile!!.delete()
        } else {
            // leFile is null on the gallery path, so only a camera file is ever deleted here.
            if (leFile != null) {
                leFile!!.delete()
            }

            if (from == "AskUploadProfileImage") {
                finish()
                startActivity(Intent(this, AskUploadProfileImage::class.java))
            } else {
                finish()
            }
        }
    }

    /**
     * Back does the same cleanup and navigation as a cancelled result.
     */
    override fun onBackPressed() {
        if (leFile != null) {
            leFile!!.delete()
        }

        if (from == "AskUploadProfileImage") {
            finish()
            startActivity(Intent(this, AskUploadProfileImage::class.java))
        } else {
            finish()
        }
    }

    /**
     * Returns a new bitmap turned by the given degrees about its origin; filtering smooths the
     * rotated pixels.
     */
    private fun rotate(source: Bitmap, degrees: Float): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(degrees)
        return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
    }

    /**
     * Straightens myBitmap, then picks a crop: resize only if already 3:4, face-based crop if
     * exactly one face is found, centre crop otherwise or when the detector is not ready. Ratios
     * are compared by integer division, e.g. 720x960 gives 240 == 240 (resize only), 1000x1000
     * gives 333 > 250 (too wide).
     */
    private fun processImage(imgUri: Uri?) {
        val builder = FaceDetector.Builder(applicationContext)
        val detector = builder
                .setTrackingEnabled(false)
                .build()

        // From Android N on, the rotation is read from the image's EXIF tag; a missing tag
        // defaults to 1, which yields 0 degrees.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val inputStream: InputStream?
            inputStream = this.contentResolver.openInputStream(imgUri!!)
            val orientation = inputStream!!.use { ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, 1) }
            val rotationAngle: Float
            rotationAngle = when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                // FLIP_VERTICAL is treated the same as a 180 degree turn.
                ExifInterface.ORIENTATION_ROTATE_180, ExifInterface.ORIENTATION_FLIP_VERTICAL -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                ExifInterface.ORIENTATION_NORMAL -> 0f
                else -> 0f
            }
            // Rotating to 0 is skipped, so myBitmap stays the same object for upright images.
            if (rotationAngle != 0f){
                myBitmap=rotate(myBitmap, rotationAngle)
            }
        } else {
            // no EXIF orientation here: keep the first rotation in which a face is found
            var bmpRot = rotate(myBitmap, 90f)
            var frame = Frame.Builder().setBitmap(bmpRot).build()
            var faces: SparseArray<Face> = detector.detect(frame)
            if (faces.size() >= 1) {
                myBitmap = bmpRot
            } else {
                bmpRot = rotate(myBitmap, 270f)
                frame = Frame.Builder().setBitmap(bmpRot).build()
                faces = detector.detect(frame)
                if (faces.size() >= 1) {
                    myBitmap = bmpRot
                }
            }
        }

        // Without a working detector the choice depends only on the aspect ratio, always ending in
        // resizeOnly or a centred crop.
        if (!detector.isOperational) {
            Log.d("letsSee", "facedetector not working")
            // Integer division treats near-3:4 sizes as exact, e.g. 721x960 gives 240 == 240, and
            // the slight stretch is accepted.
            if (myBitmap.width / 3 == myBitmap.height / 4) {
                resizeOnly()
            } else {
                if (myBitmap.width / 3 > myBitmap.height / 4) {
                    cropJustMidHorizontally()
                } else {
                    cropJustMidVertically()
                }
            }
            return
        }

        // An image already at 3:4 needs no cropping, so face detection is skipped.
        if (myBitmap.width / 3 == myBitmap.height / 4) {
            resizeOnly()
            return
        }
        val frame = Frame.Builder().setBitmap(myBitmap).build()
        val faces: SparseArray<Face> = detector.detect(frame)
        // With several faces the loop leaves the fields holding the last face only, but those
        // values are used only when facecount is 1.
        facecount = faces.size()
        for (i in 0 until faces.size()) {
            val thisFace = faces.valueAt(i)
            val x1 = thisFace.position.x
            val y1 = thisFace.position.y
            val x2 = x1 + thisFace.width
            val y2 = y1 + thisFace.height
            fx1 = x1
            fx2 = x2
            fy1 = y1
            fy2 = y2
            fwidth = thisFace.width
            fheight = thisFace.height
        }

        // One face gives a crop placed around it; zero or several faces give a centred crop.
        if (facecount == 1) {
            if (myBitmap.width / 3 > myBitmap.height / 4) {
                cropThatHorizontally()
            } else {
                cropThatVertically()
            }
        } else {
            if (myBitmap.width / 3 > myBitmap.height / 4) {
                cropJustMidHorizontally()
            } else {
                cropJustMidVertically()
            }
        }
    }

    /**
     * For images wider than 3:4: cuts a full-height strip as wide as a 3:4 frame, with the face
     * centred when both sides have room, else pushed against the edge that lacks room.
     */
    private fun cropThatHorizontally() {
        // Width of a 3:4 strip at full height; verrechnung is the margin left on each side of the
        // face. Example: 1600x1200 with fx1=600, fwidth=300 gives heightFaktor about 900.2, margin
        // about 300.1, so both sides fit and the strip starts at x=299, width 900.
        val heightFaktor = myBitmap.height / 1.333
        val verrechnung = (heightFaktor - fwidth) / 2
        // space1 and space2 tell whether the margin fits left of and right of the face.
        val space1 = fx1 > verrechnung
        val space2 = myBitmap.width - fx2 > verrechnung
        val croppedImage: Bitmap?
        when {
            space1 && space2 -> {
                Log.d("letsSee", "pikaboo1a")
                croppedImage = Bitmap.createBitmap(myBitmap, (fx1 - verrechnung).toInt(), 0, (fwidth + 2 * verrechnung).toInt(), myBitmap.height)
            }
            !space1 && space2 -> {
                Log.d("letsSee", "pikaboo2a")
                croppedImage = Bitmap.createBitmap(myBitmap, 0, 0, heightFaktor.toInt(), myBitmap.height)
            }
            !space2 && space1 -> {
                Log.d("letsSee", "pikaboo3a")
                croppedImage = Bitmap.createBitmap(myBitmap, myBitmap.width - heightFaktor.toInt(), 0, heightFaktor.toInt(), myBitmap.height)
            }
            else -> {
                // Neither side has room, so the face is ignored and the strip is centred.
                Log.d("letsSee", "pikaboo4a")
                cropJustMidHorizontally()
                return
            }
        }
        croppedImage?.let {
            val resizedMitte = Bitmap.createScaledBitmap(it, endImageMitteWidth, this.endImageMitteHeight, false)
            val resizedKlein = Bitmap.createScaledBitmap(it, endImageKleinWidth, this.endImageKleinHeight, false)

            uploadToServer(resizedKlein, resizedMitte)
        }
    }

    /**
     * For images taller than 3:4: cuts a full-width band of 3:4 height, placing its top edge by
     * how much room there is above and below the face.
     */
    private fun cropThatVertically() {
        // widthFaktor is the 3:4 band height; verrechnung is the surplus height to remove;
        // distanceToBottom is the space above plus below the face. Example: 720x1280, face from
        // y=200 to y=500 gives band 960, surplus 320, free space 980.
        val widthFaktor = myBitmap.width / 3f * 4f
        val verrechnung = myBitmap.height - widthFaktor
        val distanceToBottom = myBitmap.height - fy2 + fy1
        var croppedImage: Bitmap?

        if (verrechnung > distanceToBottom) {
            // surplus height is bigger than the space above and below the face -> crop at a fixed part of the surplus
            if (fy1 > (myBitmap.height - fy2)) {
                // Taking 66% of the surplus from the top keeps more of the lower part, since the
                // face has more room above it than below.
                croppedImage = Bitmap.createBitmap(myBitmap, 0, (verrechnung * 0.66).toInt(), myBitmap.width, widthFaktor.toInt())
                Log.d("letsSee", "pikaboo1x")
            } else {
                croppedImage = Bitmap.createBitmap(myBitmap, 0, (verrechnung * 0.33).toInt(), myBitmap.width, widthFaktor.toInt())
                Log.d("letsSee", "pikaboo2x")
            }

            croppedImage?.let {
                val resizedMitte = Bitmap.createScaledBitmap(it, endImageMitteWidth, this.endImageMitteHeight, false)
                val resizedKlein = Bitmap.createScaledBitmap(it, endImageKleinWidth, this.endImageKleinHeight, false)

                uploadToServer(resizedKlein, resizedMitte)
            }
        } else {
            // place the top edge of the crop depending on the face's distance to the top
            var faceDistanceEdge = 0f

            // Face far enough down (below the surplus plus 2% of the band): the crop keeps the
            // bottom of the image.
            if (fy1 > verrechnung + (widthFaktor / 50)) {
                croppedImage = Bitmap.createBitmap(myBitmap, 0, verrechnung.toInt(), myBitmap.width, widthFaktor.toInt())
                Log.d("letsSee", "pikaboo1b")
            } else if (fy1 >= 10 * (widthFaktor / 100) && fy1 < 40 * (widthFaktor / 100) && verrechnung > (fy1 / widthFaktor) * 100 - 6) {
                // Puts the top edge 6% of the band above the face. In the example, fy1=200 is
                // 20.83% of 960, so the edge goes to 9.6 × 14.83, about 142, and the band covers
                // 142 to 1102.
                faceDistanceEdge = ((widthFaktor / 100) * ((fy1 / widthFaktor) * 100 - 6)).toInt().toFloat()

                croppedImage = Bitmap.createBitmap(myBitmap, 0, faceDistanceEdge.toInt(), myBitmap.width, widthFaktor.toInt())
                Log.d("letsSee", "pikaboo3b")
            } else if (fy1 < 10 * (widthFaktor / 100)) {
                // Face within the top 10% of the band: the crop starts at the top.
                croppedImage = Bitmap.createBitmap(myBitmap, 0, 0, myBitmap.width, widthFaktor.toInt())
                Log.d("letsSee", "pikaboo2b")
            } else {
                // Otherwise the surplus is removed above the face in proportion to the face's
                // share of the free space.
                faceDistanceEdge = verrechnung * (fy1 / distanceToBottom)
                croppedImage = Bitmap.createBitmap(myBitmap, 0, faceDistanceEdge.toInt(), myBitmap.width, widthFaktor.toInt())
                Log.d("letsSee", "pikaboo4b")
            }
            croppedImage?.let {
                val resizedMitte = Bitmap.createScaledBitmap(it, endImageMitteWidth, this.endImageMitteHeight, false)
                val resizedKlein = Bitmap.createScaledBitmap(it, endImageKleinWidth, this.endImageKleinHeight, false)

                uploadToServer(resizedKlein, resizedMitte)
            }
        }
    }

    /**
     * Centred full-height 3:4 strip. Example: 1000x1000 gives width about 750 starting at x=124.
     */
    private fun cropJustMidHorizontally() {
        Log.d("letsSee", "cropJustMidHorizontally")
        // 1.333 stands in for 4/3, so the width can be a pixel short of exact 3:4 before scaling.
        val heightFaktor = myBitmap.height / 1.333
        val verrechnung = (myBitmap.width - heightFaktor) / 2
        val croppedImage = Bitmap.createBitmap(myBitmap, verrechnung.toInt(), 0, heightFaktor.toInt(), myBitmap.height)
        val resizedMitte = Bitmap.createScaledBitmap(croppedImage, endImageMitteWidth, this.endImageMitteHeight, false)
        val resizedKlein = Bitmap.createScaledBitmap(croppedImage, endImageKleinWidth, this.endImageKleinHeight, false)

        uploadToServer(resizedKlein, resizedMitte)
    }

    /**
     * Full-width 3:4 band for images taller than 3:4, ignoring any face.
     */
    private fun cropJustMidVertically() {
        Log.d("letsSee", "cropJustMidVertically")
        val widthFaktor = myBitmap.width / 3f * 4f
        val verrechnung = myBitmap.height - widthFaktor
        // Starts a third of the way into the surplus, so less is removed from the top than from
        // the bottom.
        val croppedImage = Bitmap.createBitmap(myBitmap, 0, (verrechnung * 0.33).toInt(), myBitmap.width, widthFaktor.toInt())
        val resizedMitte = Bitmap.createScaledBitmap(croppedImage, endImageMitteWidth, this.endImageMitteHeight, false)
        val resizedKlein = Bitmap.createScaledBitmap(croppedImage, endImageKleinWidth, this.endImageKleinHeight, false)

        uploadToServer(resizedKlein, resizedMitte)
    }

    /**
     * Used when the image is already 3:4: only scales to the two output sizes.
     */
    private fun resizeOnly() {
        Log.d("letsSee", "resizeOnly")
        val resizedMitte = Bitmap.createScaledBitmap(myBitmap, endImageMitteWidth, this.endImageMitteHeight, false)
        val resizedKlein = Bitmap.createScaledBitmap(myBitmap, endImageKleinWidth, this.endImageKleinHeight, false)

        uploadToServer(resizedKlein, resizedMitte)
    }

    /**
     * Sends three Base64 JPEGs (klein, mitte and a full image capped at 1080 px high) with a
     * random name; on an accepted answer, updatedb records that name.
     */
    private fun uploadToServer(klein: Bitmap, mitte: Bitmap) {
        val baos = ByteArrayOutputStream()
        klein.compress(Bitmap.CompressFormat.JPEG, 90, baos)
        val imageKlein = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT)

        // One stream is reused, so it is reset between encodings to keep each image's bytes
        // separate.
        baos.reset()

        mitte.compress(Bitmap.CompressFormat.JPEG, 85, baos)
        val imageMitte = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT)

        baos.reset()
        // Keeps the aspect ratio while capping height at 1080; e.g. 1440x1920 has ratio 1.333 and
        // becomes 810x1080.
        if (myBitmap.height > 1080) {
            val scaleHeight = 1080
            val scaledWidth = (scaleHeight / (myBitmap.height / (myBitmap.width).toFloat())).toInt()
            myBitmap = Bitmap.createScaledBitmap(myBitmap, scaledWidth, scaleHeight, false)
        }
        myBitmap.compress(Bitmap.CompressFormat.JPEG, 85, baos)
        val imageNormal = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT)

        // random number from range.start up to, but not including, range.last
        fun Random.nextInt(range: IntRange): Int {
            // java.util.Random.nextInt(bound) gives 0 to bound-1, so here the result runs from
            // 100000 to 999998.
            return range.start + nextInt(range.last - range.start)
        }

        // Two six-digit numbers are joined into a twelve-digit name that the server address and
        // file name are built from.
        val randstart = (100000..999999).shuffled().last()
        val randend = Random().nextInt(100000..999999)
        // The same randfull is sent as bildname and later stored by updatedb, so the server and
        // the database refer to the same file.
        val randfull = "$randstart$randend"

        // The upload base address comes from functions.whichServer given the generated name.
        val request = object : StringRequest(Request.Method.POST, functions.whichServer(randfull) + "android_bildupload.php", Response.Listener<String> { response ->
            val jsonObject = JSONObject(response)
            Log.d("letsSee", "request1: " + jsonObject.getString("answer"))
            // Only the answer "tadaa" counts as success; anything else, including the error
            // listener, shows a toast and leaves the screen open.
            if (jsonObject.getString("answer") == "tadaa") {
                val bildname = "$randfull.jpg"
                updatedb(bildname)
            } else {
                Toast.makeText(this@UploadImage, R.string.something_went_wrong, Toast.LENGTH_LONG).show()
            }
        }, Response.ErrorListener { error ->
            Log.d("letsSee", "Fail1!: $error")
            Toast.makeText(this@UploadImage, R.string.something_went_wrong, Toast.LENGTH_LONG).show()
        }) {
            // Volley sends these as form-encoded POST fields.
            override fun getParams(): MutableMap<String, String> {
                val map: HashMap<String, String> = HashMap()
                map["klein"] = imageKlein
                map["mitte"] = imageMitte
                map["normal"] = imageNormal
                map["bildname"] = "$randfull.jpg"
                return map
            }
        }

        val rQueue = Volley.newRequestQueue(this)
        rQueue.add(request)
    }

    /**
     * Records the uploaded file name for the logged-in user; the response body is ignored, and any
     * successful reply counts as done.
     */
    private fun updatedb(bildname: String) {
        val request = object : StringRequest(Request.Method.POST, functions.mainDomain() + "android/do/update_db_bildname.php", Response.Listener<String> {
                // stored once the server has recorded it
                prefs!!.edit().putString("le_profilpic", bildname).apply()
                // Profile-image flow goes on to Home, passing the same "from" so Home can tell
                // where it came from.
                if (from == "AskUploadProfileImage") {
                    val bundle = Bundle()
                    bundle.putString("from", "AskUploadProfileImage")
                    finish()
                    val intent = Intent(this@UploadImage, Home::class.java)
                    intent.putExtras(bundle)
                    startActivity(intent)
                } else {
                    // Other callers are told through preferences to reload their pictures after
                    // this screen finishes.
                    prefs!!.edit().putBoolean("update_pics", true).apply()
                    finish()
                }
        }, Response.ErrorListener { error ->
            Log.d("letsSee", "Fail2!: $error")
            Toast.makeText(this@UploadImage, R.string.something_went_wrong, Toast.LENGTH_LONG).show()
        }) {
            override fun getParams(): MutableMap<String, String> {
                val map: HashMap<String, String> = HashMap()
                // Sends an empty id if none is stored in preferences.
                map["logid"] = prefs!!.getString("le_id", "")!!
                map["bildname"] = bildname
                return map
            }
        }

        val rQueue = Volley.newRequestQueue(this)
        rQueue.add(request)
    }
}

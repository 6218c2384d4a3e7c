/*
 * Lets a new user pick a gallery image, take a photo, or skip to Home. Each choice finishes this
 * activity and starts the next one with a "from" tag in its extras. The two image choices also add
 * a "do" action and open UploadImage. Taking a photo first needs camera and storage permissions,
 * and the permission result calls takePhoto again. Leaving by back takes two presses within two
 * seconds.
 */
package com.welnozo.welnozo

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.constraint.ConstraintLayout
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.widget.TextView
import android.widget.Toast

class AskUploadProfileImage : AppCompatActivity() {

    /**
     * True for two seconds after the first back press; a second press in that window lets the
     * default back handling run.
     */
    private var doubleBackToExitPressedOnce = false

    private val REQUEST_CODE_CAMERA = 123

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ask_upload_profile_image)

        findViewById<ConstraintLayout>(R.id.btnPickGallery).setOnClickListener {
            val bundle = Bundle()
            bundle.putString("from", "AskUploadProfileImage")
            bundle.putString("do", "pick_gallery")

            // Calling finish() removes this screen from the back stack, so backing out of the next
            // screen does not return here.
            finish()
            val i = Intent(this, UploadImage::class.java)
            i.putExtras(bundle)
            startActivity(i)
        }

        findViewById<ConstraintLayout>(R.id.btnTakePhoto).setOnClickListener { takePhoto() }

        findViewById<TextView>(R.id.laterBtn).setOnClickListener {
            val bundle = Bundle()
            bundle.putString("from", "AskUploadProfileImage")

            finish()
            val i = Intent(this, Home::class.java)
            i.putExtras(bundle)
            startActivity(i)
        }
    }

    private fun takePhoto() {
        val context: Context = this@AskUploadProfileImage
        val a = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val b = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
        // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum is 0 only when both are
        // granted; one denial gives -1 and two give -2.
        if (a + b != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The outcome is delivered to onRequestPermissionsResult under
                // REQUEST_CODE_CAMERA.
                requestPermissions(arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        REQUEST_CODE_CAMERA)
            }
        } else {
            val bundle = Bundle()
            bundle.putString("from", "AskUploadProfileImage")
            bundle.putString("do", "take_photo")

            finish()
            val i = Intent(context, UploadImage::class.java)
            i.putExtras(bundle)
            startActivity(i)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            REQUEST_CODE_CAMERA -> {
                // A partial grant ends here, as takePhoto would only ask again.
                if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                    // With every permission granted, this second call passes the check and goes on
                    // to UploadImage.
                    takePhoto()
                }
            }
        }
    }

    override fun onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed()
            return
        }
        doubleBackToExitPressedOnce = true
        Toast.makeText(this, R.string.press_back_again_to_exit_appname, Toast.LENGTH_SHORT).show()

        // Example: presses at 0 ms and 1500 ms leave the screen; presses at 0 ms and 2500 ms show
        // the toast again, because the flag was reset at 2000 ms.
        Handler().postDelayed({ doubleBackToExitPressedOnce = false }, 2000)
    }
}

/*
 * Offers three choices: pick a photo from the gallery, take a photo, or leave. Both photo choices
 * close this screen and open UploadImage with the extras "from" = "AddPhoto" and "do" set to
 * "pick_gallery" or "take_photo", so UploadImage can tell which action to start. The camera choice
 * first needs both camera and storage permission. If either is missing it requests both, and once
 * the result grants them all it calls takePhoto again, which checks them afresh before launching.
 */
package com.welnozo.welnozo

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.TextView

class AddPhoto : AppCompatActivity() {
    /**
     * Request code that onRequestPermissionsResult matches, so it acts only on the result of this
     * activity's own request.
     */
    private val requestCodeCAMERA = 123

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_photo)

        findViewById<ConstraintLayout>(R.id.btnPickGallery).setOnClickListener(object: View.OnClickListener{
            override fun onClick(arg0: View){
                val bundle = Bundle()
                bundle.putString("from", "AddPhoto")
                bundle.putString("do", "pick_gallery")
                // finish() only marks this screen to close, so the startActivity below still runs
                // and back navigation from UploadImage skips AddPhoto.
                finish()
                val intent = Intent(this@AddPhoto, UploadImage::class.java)
                intent.putExtras(bundle)
                startActivity(intent)
            }
        })
        findViewById<ConstraintLayout>(R.id.btnTakePhoto).setOnClickListener(object: View.OnClickListener{
            override fun onClick(arg0: View){
                takePhoto()
            }
        })
        findViewById<TextView>(R.id.laterBtn).setOnClickListener(object: View.OnClickListener{
            override fun onClick(arg0: View){
                finish()
            }
        })
    }
    private fun takePhoto(){
        // Sum of both checks is 0 only when both permissions are granted
        val permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) +
                ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
        if(permissionCheck != PackageManager.PERMISSION_GRANTED){
            // Below API 23 nothing is requested, so a denied check there leaves the tap with no
            // visible effect.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        requestCodeCAMERA)
            }
        } else {
            // Same extras as the gallery path except "do", which is the only value that tells the
            // two photo choices apart.
            val bundle = Bundle()
            bundle.putString("from", "AddPhoto")
            bundle.putString("do", "take_photo")
            finish()
            val intent = Intent(this@AddPhoto, UploadImage::class.java)
            intent.putExtras(bundle)
            startActivity(intent)
        }
    }
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Both permissions must be granted; takePhoto re-checks them before launching UploadImage.
        if (requestCode == requestCodeCAMERA && grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            takePhoto()
        }
    }
}

/*
 * Offers a user without a profile image three choices: pick one from the gallery, take a photo, or
 * close. The first two close this screen and open UploadImage with extras that name this screen as
 * the source and give the chosen action. Taking a photo needs camera and storage permissions. If
 * they are missing, they are requested, and takePhoto runs again from onRequestPermissionsResult
 * once all are granted.
 */
package com.welnozo.welnozo

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity

import kotlinx.android.synthetic.main.activity_you_need_profile_image.*

class YouNeedProfileImage : AppCompatActivity() {

    // Links the permission result back to the request made in takePhoto.
    private val requestCodeCAMERA: Int = 123

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_you_need_profile_image)

        btnPickGallery.setOnClickListener {
            val b = Bundle()
            b.putString("from","YouNeedProfileImage")
            b.putString("do", "pick_gallery")
            finish()
            val galleryIntent = Intent(this@YouNeedProfileImage, UploadImage::class.java)
            galleryIntent.putExtras(b)
            startActivity(galleryIntent)
        }

        btnTakePhoto.setOnClickListener {
            takePhoto()
        }
        laterBtn.setOnClickListener {
            finish()
        }

    }

    private fun takePhoto(){
        // PERMISSION_GRANTED is 0 and a denial is -1, so the sum equals 0 only when both
        // permissions are held.
        if(ContextCompat.checkSelfPermission(this@YouNeedProfileImage, Manifest.permission.WRITE_EXTERNAL_STORAGE) + ContextCompat.checkSelfPermission(this@YouNeedProfileImage, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE), requestCodeCAMERA)
            }
        }else{
            val b = Bundle()
            b.putString("from","YouNeedProfileImage")
            b.putString("do", "take_photo")
            finish()
            val galleryIntent = Intent(this, UploadImage::class.java)
            galleryIntent.putExtras(b)
            startActivity(galleryIntent)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {

        when (requestCode) {
            requestCodeCAMERA -> {

                // Retries only when every requested permission was granted. An empty result, as
                // after a cancelled request, does nothing.
                if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                    takePhoto()
                }
                return
            }
        }
    }


}

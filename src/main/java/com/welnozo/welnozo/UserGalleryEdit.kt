/*
 * Shows a user's gallery images full-screen in a swipeable pager opened at a given index, and lets
 * the user delete the current image or make it the profile image through server requests. The
 * current index lives in lePosition. A page listener keeps it in step with the pager, and it is
 * mirrored into preferences under le_galleryPosition. After a successful delete, imageUrls is
 * rebuilt without the removed URL, and renewViewPager rebinds the pager and indicator and clamps
 * the index. Both server calls set update_pics in preferences on success.
 */
package com.welnozo.welnozo

import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Toast

import com.welnozo.welnozo.classes.Functions
import com.welnozo.welnozo.classes.ViewPagerAdapterEdit
import com.loopj.android.http.AsyncHttpClient
import com.loopj.android.http.JsonHttpResponseHandler
import com.loopj.android.http.RequestParams
import com.viewpagerindicator.CirclePageIndicator

import cz.msebera.android.httpclient.Header

import kotlinx.android.synthetic.main.activity_user_gallery_edit.*

import org.json.JSONArray
import org.json.JSONObject

class UserGalleryEdit : AppCompatActivity() {

    /**
     * Index of the image currently shown. Both dialog actions read it to pick which URL to send.
     */
    var lePosition : Int = 0
    /**
     * Comes from the launching intent, is rewritten in place in onCreate, and is replaced by a
     * new, shorter array after each successful delete.
     */
    lateinit var imageUrls : Array<String>
    private lateinit var prefs: SharedPreferences

    private val functions = Functions()
    private lateinit var viewPager : ViewPager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_user_gallery_edit)

        prefs = getSharedPreferences("userData", Context.MODE_PRIVATE)

        // Both the extras bundle and the pics array are required, so a launch without them throws
        // here.
        val extras = intent.extras!!
        imageUrls = extras.getStringArray("pics")!!
        lePosition = extras.getInt("position")
        Log.d("letsSee","pos: " + lePosition.toString() + " anzahl: " + imageUrls.size.toString())

        // Show the large version of each image instead of the medium one
        for (i in 0 until imageUrls.size){
            imageUrls[i] = imageUrls[i].replace("mitte","normal")
        }

        viewPager = findViewById(R.id.view_pager_gallery_edit)
        val pagerAdapter = ViewPagerAdapterEdit(this, imageUrls)
        viewPager.adapter = pagerAdapter


        val indicator = findViewById(R.id.indicatorGalleryEdit) as CirclePageIndicator
        indicator.setViewPager(viewPager)
        indicator.radius = 12f
        // Set after the indicator is attached so that both start on the requested page. From then
        // on onPageSelected keeps lePosition and the stored position current.
        viewPager.currentItem = lePosition
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener{
            override fun onPageScrollStateChanged(p0: Int) {
            }

            override fun onPageScrolled(p0: Int, p1: Float, p2: Int) {
            }

            override fun onPageSelected(p0: Int) {
                prefs.edit().putInt("le_galleryPosition",p0).apply()
                lePosition = p0
            }

        })

        IDdeleteButton.setOnClickListener {
            val alert = AlertDialog.Builder(this@UserGalleryEdit)
            alert.setMessage(getString(R.string.delete_this_image))
            alert.setPositiveButton(getString(R.string.yes)) {_, _ ->
                GalleryEditContent.visibility = View.GONE
                // The content stays hidden behind the loading panel until deletePic's response
                // handler restores it, on success or failure.
                loadingPanelEdit.visibility = View.VISIBLE
                // The URL is read when the user confirms, so it is the page shown at that moment.
                this.deletePic(imageUrls[lePosition])
            }
            alert.setNegativeButton(getString(R.string.no)) {_,_ ->

            }
            val dialog = alert.create()
            dialog.show()
        }

        IDprofileImageButton.setOnClickListener {
            val alert = AlertDialog.Builder(this@UserGalleryEdit)
            alert.setMessage(getString(R.string.use_as_profile_image))
            alert.setPositiveButton(getString(R.string.yes)) {_, _ ->
                this.profilePic(imageUrls[lePosition])
            }
            alert.setNegativeButton(getString(R.string.no)) {_,_ ->

            }
            val dialog = alert.create()
            dialog.show()
        }

    }

    /**
     * Builds a fresh adapter from the current imageUrls and reattaches the indicator, because
     * deletePic has replaced the array. It then stores the index it settles on.
     */
    private fun renewViewPager(){
        viewPager = findViewById(R.id.view_pager_gallery_edit)
        val pagerAdapter = ViewPagerAdapterEdit(this, imageUrls)
        viewPager.adapter = pagerAdapter


        val indicator = findViewById(R.id.indicatorGalleryEdit) as CirclePageIndicator
        indicator.setViewPager(viewPager)
        indicator.radius = 12f
        // Clamp the position if the last image was removed
        if (lePosition > imageUrls.size-1){
            lePosition = imageUrls.size-1
            viewPager.currentItem = lePosition
            prefs.edit().putInt("le_galleryPosition",lePosition).apply()
        }else{
            viewPager.currentItem = lePosition
            prefs.edit().putInt("le_galleryPosition",lePosition).apply()
        }
    }

    /**
     * Sends the URL to the delete endpoint together with the stored le_id, or an empty string if
     * none is stored. On success the activity closes if this was the only image. Otherwise every
     * entry equal to the URL is dropped and the pager is rebuilt. On failure the content returns
     * and a toast is shown, and imageUrls is left unchanged.
     */
    internal fun deletePic(whichPic: String) {
        val client = AsyncHttpClient()
        val params = RequestParams()
        params.put("pass", getString(R.string.pass))
        params.put("logid", prefs.getString("le_id", ""))
        params.put("deletepic", whichPic)

        client.get(functions.mainDomain() + "android/do/deletephoto.php", params, object : JsonHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, headers: Array<Header>?, response: JSONArray?) {
                loadingPanelEdit.visibility = View.GONE
                GalleryEditContent.visibility = View.VISIBLE
                prefs.edit().putBoolean("update_pics",true).apply()
                // Closing here avoids rebuilding with an empty array, where the clamp in
                // renewViewPager would give index -1.
                if (imageUrls.size == 1){
                    finish()
                }else{
                    val newImageUrls = arrayListOf<String>()
                    for (id in 0 until imageUrls.size){
                        if (whichPic != imageUrls[id]){
                            newImageUrls.add(imageUrls[id])
                        }
                    }
                    imageUrls = newImageUrls.toTypedArray()
                    renewViewPager()
                }
            }

            override fun onFailure(statusCode: Int, headers: Array<Header>?, throwable: Throwable, errorResponse: JSONObject?) {
                Log.d("letsSee","fail")
                loadingPanelEdit.visibility = View.GONE
                GalleryEditContent.visibility = View.VISIBLE
                Toast.makeText(this@UserGalleryEdit, R.string.something_went_wrong, Toast.LENGTH_LONG).show()
            }
        })
    }

    /**
     * Asks the server to make the URL the profile image. The list and the pager stay as they are,
     * and only the update_pics flag and a toast report the result.
     */
    internal fun profilePic(whichPic: String){
        val client = AsyncHttpClient()
        val params = RequestParams()
        params.put("pass", getString(R.string.pass))
        params.put("logid", prefs.getString("le_id", ""))
        params.put("profilepic", whichPic)

        client.get(functions.mainDomain() + "android/do/profilephoto.php", params, object : JsonHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, headers: Array<Header>?, response: JSONArray?) {
                prefs.edit().putBoolean("update_pics",true).apply()
                Toast.makeText(this@UserGalleryEdit,getString(R.string.this_is_the_profile_image_now), Toast.LENGTH_LONG).show()
            }

            override fun onFailure(statusCode: Int, headers: Array<Header>?, throwable: Throwable, errorResponse: JSONObject?) {
                Log.d("letsSee","fail")
                Toast.makeText(this@UserGalleryEdit, R.string.something_went_wrong, Toast.LENGTH_LONG).show()
            }
        })
    }

}

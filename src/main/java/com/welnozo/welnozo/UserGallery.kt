package com.welnozo.welnozo

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.view.WindowManager

import com.welnozo.welnozo.classes.Functions
import com.welnozo.welnozo.classes.ViewPagerAdapterGallery
import com.viewpagerindicator.CirclePageIndicator

class UserGallery : AppCompatActivity() {
    private var prefs: SharedPreferences? = null

    private val functions = Functions()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_user_gallery)

        prefs = this.getSharedPreferences("userData", Context.MODE_PRIVATE)

        // The caller must supply "pics" or this throws. A missing "position" reads as 0.
        var args : Bundle = intent.extras!!;
        var pics = args.getStringArray("pics")!!;
        var myPos : Int = args.getInt("position");

        //use the normal size of the pics instead of the medium one
        for(i in 0..pics.size-1){
            val pic = pics[i]
            // Every "mitte" in each URL becomes "normal", in place, before the array reaches the
            // adapter.
            pics[i] = pic.replace("mitte", "normal")
        }

        //pager viewpager for user gallery and set the adapter class. Define which photo was clicked for what photo should be visible when the gallery opens (myPos)
        val myPager = findViewById<ViewPager>(R.id.view_pager_gallery)
        val adapter_gallery = ViewPagerAdapterGallery(this, pics)
        myPager.adapter = adapter_gallery
        //page indicator
        var indicator = findViewById<CirclePageIndicator>(R.id.indicatorGallery)
        // The indicator is bound only after the adapter is set, so it can read the page count.
        indicator.setViewPager(myPager)
        indicator.radius = 12.0f
        //set position and the right gallery should be open
        myPager.currentItem = myPos

        //save current position
        prefs!!.edit().putInt("le_galleryPosition", myPos).apply()
        //enable listener to pager to get the gallery position when user click somewhere
        myPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener{
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                // The listener is added after the start page is set, so that first position is
                // written separately above. From here on the key follows each page the user
                // selects.
                prefs!!.edit().putInt("le_galleryPosition", position).apply()
            }
        })
    }
}

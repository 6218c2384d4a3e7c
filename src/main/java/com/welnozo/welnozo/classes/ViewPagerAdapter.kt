/*
 * Shows one ImageView page per URL in a pager. Each page is created when the pager asks for it and
 * removed again in destroyItem. Because instantiateItem returns the view itself, isViewFromObject
 * compares by identity. Tapping a real image opens UserGallery with the whole URL array and the
 * tapped position.
 */
package com.welnozo.welnozo.classes

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.welnozo.welnozo.R
import com.welnozo.welnozo.UserGallery
import com.squareup.picasso.Picasso

open class ViewPagerAdapter(private val context: Context, private val imageUrls: Array<String>) : PagerAdapter() {

    override fun getCount(): Int {
        return imageUrls.size
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = ImageView(context)
        // The test matches "nopic" anywhere in the URL. Such pages show the local placeholder and
        // get no click handler below.
        if(!imageUrls[position].contains("nopic")){
            Picasso.get().load(imageUrls[position]).into(view)
        }else{
            view.setImageResource(R.drawable.nopic)
        }
        container.addView(view)
        if(!imageUrls[position].contains("nopic")){
            view.setOnClickListener{
                val bundle = Bundle()
                bundle.putStringArray("pics", imageUrls)
                bundle.putInt("position", position)
                val intent = Intent(context, UserGallery::class.java)
                intent.putExtras(bundle)
                context.startActivity(intent)
            }
        }
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        // obj is the ImageView that instantiateItem returned for this position.
        container.removeView(obj as View)
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view === obj
    }
}

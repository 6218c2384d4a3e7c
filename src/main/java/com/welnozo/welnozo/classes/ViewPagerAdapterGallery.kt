package com.welnozo.welnozo.classes

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.welnozo.welnozo.R
import com.squareup.picasso.Picasso

/**
 * Pages the full-size pictures of a gallery, one ImageView per URL. A tap opens nothing, since
 * this already is the gallery.
 */
open class ViewPagerAdapterGallery(private val context: Context, private val imageUrls: Array<String>) : PagerAdapter() {

    override fun getCount(): Int {
        return imageUrls.size
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = ImageView(context)
        if (!imageUrls[position].contains("nopic")) {
            Picasso.get().load(imageUrls[position]).into(view)
        } else {
            view.setImageResource(R.drawable.nopic)
        }
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view === obj
    }
}

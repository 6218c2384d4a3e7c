/*
 * Builds each gallery page through ViewPagerAdapter, then clears that page view's click listener,
 * so tapping a picture does nothing; ViewPagerAdapterEdit inherits this unchanged.
 */
package com.welnozo.welnozo.classes

import android.content.Context
import android.view.View
import android.view.ViewGroup

/**
 * Pages the full-size pictures of a gallery like ViewPagerAdapter, but a tap opens nothing, since
 * this already is the gallery.
 */
open class ViewPagerAdapterGallery(context: Context, imageUrls: Array<String>) : ViewPagerAdapter(context, imageUrls) {

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        return super.instantiateItem(container, position).also { (it as View).setOnClickListener(null) }
    }
}

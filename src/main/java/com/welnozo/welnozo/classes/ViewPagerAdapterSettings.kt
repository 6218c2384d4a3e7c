/*
 * Shows one ImageView page per URL in a pager. Each page loads its image with Picasso, or shows
 * the built-in nopic drawable when the URL contains "nopic". Tapping a loaded image opens
 * UserGalleryEdit with the whole URL array and the tapped index, so that screen can start at the
 * same picture.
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
import com.welnozo.welnozo.UserGalleryEdit
import com.squareup.picasso.Picasso

class ViewPagerAdapterSettings (private val context : Context, private val imageUrls : Array<String>) : PagerAdapter() {
    override fun getCount(): Int {
        return imageUrls.size
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        // instantiateItem returns the ImageView itself as the page key, so a page is matched to
        // its view by a direct comparison.
        return view == `object`
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val imageview = ImageView(context)

        if(!imageUrls[position].contains("nopic")) {
            Picasso.get().load(imageUrls[position]).into(imageview)
        } else{
            imageview.setImageResource(R.drawable.nopic)
        }

        container.addView(imageview)
        // Placeholder pages get no click listener, so only real pictures lead to the gallery
        // editor.
        if(!imageUrls[position].contains("nopic")) {
            imageview.setOnClickListener {
                val bundle = Bundle()
                bundle.putStringArray("pics", imageUrls)
                bundle.putInt("position", position)
                val intent = Intent(context, UserGalleryEdit::class.java)
                intent.putExtras(bundle)
                context.startActivity(intent)
            }
        }
        return imageview
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // The cast works only because instantiateItem returned the added ImageView as the page
        // object.
        container.removeView(`object` as View)
    }
}

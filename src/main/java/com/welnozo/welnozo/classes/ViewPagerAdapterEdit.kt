package com.welnozo.welnozo.classes

import android.content.Context

/**
 * Pages the user's own pictures in UserGalleryEdit, shown as in the gallery; the screen's buttons
 * act on the page shown.
 */
class ViewPagerAdapterEdit(context: Context, imageUrls: Array<String>) : ViewPagerAdapterGallery(context, imageUrls)

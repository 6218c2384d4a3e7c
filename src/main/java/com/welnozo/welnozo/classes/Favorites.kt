/*
 * Holds one favorited user's display and presence data, which FavoritesAdapter renders and passes
 * on to the profile screen.
 */
package com.welnozo.welnozo.classes

data class Favorites(
        val image: String,
        val status: String,
        val lastonlineseconds: Long,
        val wohnort: String,
        val nickname: String,
        val years: Int,
        val userid: Long
)

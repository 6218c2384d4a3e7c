/*
 * Holds one toplist entry's image address, percent text and user id.
 */
package com.welnozo.welnozo.classes

data class Toplist(val image: String, val prozent: String, val userid: Long)

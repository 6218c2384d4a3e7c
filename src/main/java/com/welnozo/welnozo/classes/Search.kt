/*
 * Immutable row model holding one search result's display and profile data.
 */
package com.welnozo.welnozo.classes

data class Search (val image: String, val status: String, val lastonlineseconds: Long, val wohnort: String, val nickname: String, val years: Int, val userid: Long)

/*
 * Holds one visitor's display data and id for VisitorsAdapter rows.
 */
package com.welnozo.welnozo.classes

data class Visitors(val image : String, val status : String, val lastonlineseconds : Long, val wohnort: String, val nickname: String, val years : Int, val userid : Long)

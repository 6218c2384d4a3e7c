package com.welnozo.welnozo.classes

/**
 * One chat line. ChatAdapter compares who only against "you"; any other value is drawn on the "me"
 * side.
 */
data class Chat(
    val message: String,
    val who: String  //me or you
)

/*
 * Holds the data that ContactsAdapter shows for one contact.
 */
package com.welnozo.welnozo.classes

data class Contacts(
        val image: String,
        val nickname: String,
        val status: String,
        val newmsg: Int,
        val userid: Long,
        val lastonlineseconds: Long
)

/*
 * These tests check what happens at launch. The App creates notification channels, and Landing
 * decides between MainActivity and Home by what le_id in prefs holds on the server. land() builds
 * Landing and returns the first intent it starts, or waits until one appears. Landing also stores
 * user data in prefs, and the tests check these prefs.
 */
package com.welnozo.welnozo

import android.app.NotificationManager
import android.content.Intent
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class StartTest : AppTest() {

    private fun land(): Intent? {
        val landing = Robolectric.buildActivity(Landing::class.java).setup().get()
        var next: Intent? = null
        idleUntil { next = shadowOf(landing).nextStartedActivity; next != null }
        return next
    }

    @Test
    fun appCreatesTheThreeNotificationChannels() {
        val manager = context.getSystemService(NotificationManager::class.java)
        // Sorting makes the check independent of the order in which the channels were created.
        assertEquals(listOf("chat", "like", "visit"), manager.notificationChannels.map { it.id }.sorted())
    }

    @Test
    fun withoutUserLandingStoresTheIpAndOpensMainActivity() {
        assertEquals(MainActivity::class.java.name, land()!!.component!!.className)
        assertEquals("127.0.0.1", prefs.getString("le_ip", null))
    }

    @Test
    fun signedUpUserIsStoredAndOpensHome() {
        val id = signUp("Carla", "female")
        prefs.edit().putString("le_id", id).apply()
        assertEquals(Home::class.java.name, land()!!.component!!.className)
        assertEquals("Carla", prefs.getString("le_name", null))
        // For a female user, Landing stores "male" as the search gender.
        assertEquals("male", prefs.getString("le_search_geschlecht", null))
    }

    @Test
    fun deletedUserIsClearedAndOpensMainActivity() {
        val id = signUp("Dora", "female")
        // Parsing the reply as JSON fails the test if the delete call does not answer with a JSON
        // object.
        JSONObject(call("android/do/deleteuser.php", "logid" to id))
        prefs.edit().putString("le_id", id).putString("le_name", "Dora").apply()
        assertEquals(MainActivity::class.java.name, land()!!.component!!.className)
        assertNull(prefs.getString("le_id", null))
        assertNull(prefs.getString("le_name", null))
    }
}

/*
 * Exercises the search tab of Home, its location handling and the SearchSettings screen against
 * the running backend. Tests place users at chosen coordinates and feed a fix to the shadow
 * LocationManager. They then read the FragSearch in the fragment container and compare its users
 * with the expected order. The geocoder is stubbed through DeviceGeocoder, so the place names and
 * country sent to the server are known in advance. Preferences carry the search settings and the
 * profile picture name between screens.
 */
package com.welnozo.welnozo

import android.Manifest
import android.location.Address
import android.location.LocationManager
import android.os.SystemClock
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import com.jaygoo.widget.RangeSeekBar
import com.welnozo.welnozo.classes.SearchAdapter
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.util.Locale

class SearchTest : AppTest() {

    /**
     * A getter, so each use fetches the shadow of the current LocationManager.
     */
    private val gps get() = shadowOf(context.getSystemService(LocationManager::class.java))

    private fun home(): ActivityController<Home> = Robolectric.buildActivity(Home::class.java).setup()

    /**
     * Relies on the container holding the search fragment; any other fragment fails the cast.
     */
    private fun search(home: Home) = home.supportFragmentManager.findFragmentById(R.id.fragment_container) as FragSearch

    private fun shown(home: Home, id: Int) = search(home).view!!.findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun searchShowsNearbyMatchesPagesOnAndOpensProfiles() {
        // The base latitude varies with the clock, from 10.00 to 19.99 in steps of 0.01 (a
        // nanoTime ending in 437 gives 14.37). This keeps this run's users apart from users left
        // by earlier runs.
        val latitude = 10.0 + (System.nanoTime() % 1000) / 100.0
        val me = signUp("Otto", "male", latitude = "$latitude", longitude = "20.0")
        // Each woman sits 0.001 degrees further north, so by distance the expected order is W1 to
        // W22.
        val near = (1..22).map { signUp("W$it", "female", latitude = "${latitude + it / 1000.0}", longitude = "20.0") }
        // A man and a woman born 1930, both at the searcher's spot, must stay out of the results.
        signUp("Man", "male", latitude = "$latitude", longitude = "20.0")
        signUp("Old", "female", year = 1930, latitude = "$latitude", longitude = "20.0")
        logIn(me)
        // Any name other than "nopic" counts as having a picture, which lets card taps open
        // profiles.
        prefs.edit().putString("le_profilpic", "1234567.jpg").apply()
        gpsOn(fix(latitude, 20.0))
        val controller = home()
        val home = controller.get()
        idleUntil { shown(home, R.id.IDSearchLayout) }
        val list = search(home).view!!.findViewById<RecyclerView>(R.id.recyclerViewSearch)
        val adapter = list.adapter as SearchAdapter
        // The first page holds the 20 nearest.
        assertEquals(near.take(20), search(home).users!!.map { it.userid.toString() })
        assertTrue((1..4).all { home.mBottomNavigation!!.getViewAtPosition(it)!!.isEnabled })
        val failures = java.util.concurrent.atomic.AtomicInteger()
        // The predicate matches only the first request for page 2. After it, the list is scrolled
        // to the top and back to the end, so a second page-2 load has to bring the item count past
        // 20.
        relay({ "page=2" in it && failures.getAndIncrement() == 0 }) {
            list.scrollToPosition(19)
            idleUntil { failures.get() > 0 }
            // Gives the matched page-2 request time to complete before the list is scrolled again.
            Thread.sleep(300)
            idleUntil { true }
            list.scrollToPosition(0)
            idleUntil { list.findViewHolderForAdapterPosition(0) != null }
            list.scrollToPosition(19)
            idleUntil { adapter.itemCount > 20 }
        }
        assertEquals(near, search(home).users!!.take(22).map { it.userid.toString() })
        // Neither the man, the woman born 1930 nor the searcher appears anywhere in the list.
        assertTrue(search(home).users!!.none { it.nickname in listOf("Man", "Old") || it.userid.toString() == me })

        list.scrollToPosition(0)
        idleUntil { list.findViewHolderForAdapterPosition(0) != null }
        val card = list.findViewHolderForAdapterPosition(0)!!.itemView
        // The card text is the nickname, a comma and space, and the server's age.
        assertEquals("W1, " + JSONObject(call("android/profile.php", "userid" to near[0])).getInt("years"), card.findViewById<TextView>(R.id.SearchTextNickname).text)
        card.findViewById<View>(R.id.cardviewSearch).performClick()
        val profile = shadowOf(home).nextStartedActivity
        assertEquals(Profile::class.java.name, profile.component!!.className)
        assertEquals(near[0], profile.getStringExtra("userid"))
        // With "nopic", the same tap leads to YouNeedProfileImage instead of Profile.
        prefs.edit().putString("le_profilpic", "nopic").apply()
        card.findViewById<View>(R.id.cardviewSearch).performClick()
        assertEquals(YouNeedProfileImage::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)

        search(home).view!!.findViewById<View>(R.id.SearchSettingsIcon).performClick()
        assertEquals(SearchSettings::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        // A changed search gender is picked up on resume and reloads the list, so "Man" comes
        // first.
        prefs.edit().putString("le_search_geschlecht", "male").apply()
        controller.pause().resume()
        idleUntil { search(home).users?.firstOrNull()?.nickname == "Man" }
        controller.pause().stop().destroy()
    }

    @Test
    fun searchAsksForLocationAndTakesANewPlaceToTheServer() {
        val me = signUp("Paul", "male", latitude = "1.0", longitude = "1.0")
        logIn(me)
        // Permission is denied and GPS is off, so Home opens on the no-signal view.
        shadowOf(context as android.app.Application).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        val controller = home()
        val home = controller.get()
        assertTrue(shown(home, R.id.IDnoSignalSearch))
        search(home).view!!.findViewById<View>(R.id.btnAllowGPSSearch).performClick()
        val request = shadowOf(home).lastRequestedPermission
        shadowOf(context as android.app.Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Result 0 is PERMISSION_GRANTED. With GPS still off, the screen only asks for it to be
        // enabled and stays on no-signal.
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0))
        assertEquals("Please enable GPS in the phone settings", ShadowToast.getTextOfLatestToast())
        assertTrue(shown(home, R.id.IDnoSignalSearch))

        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // A stubbed address whose country code DE is expected on the server as lowercase "de".
        DeviceGeocoder.addresses = listOf(Address(Locale.GERMANY).apply { locality = "Hamburg"; countryCode = "DE" })
        search(home).view!!.findViewById<View>(R.id.btnAllowGPSSearch).performClick()
        idleUntil { true }
        gps.simulateLocation(fix(53.55, 9.99))
        idleUntil { shown(home, R.id.IDSearchLayout) }
        assertEquals("53.55", prefs.getString("le_latitude", null))
        val user = JSONObject(call("android/landing.php", "logid" to me))
        assertEquals(listOf("53.55", "9.99", "de"), listOf(user.getString("latitude"), user.getString("longitude"), user.getString("land")))
        // The geocoder was asked from a thread other than the main one.
        assertTrue(DeviceGeocoder.asker != android.os.Looper.getMainLooper().thread)
        controller.pause().stop().destroy()

        // With no address found for the last known fix, a new Home stays on the no-signal view.
        DeviceGeocoder.addresses = emptyList()
        gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(60.0, 10.0))
        val unknown = home()
        idleUntil { shown(unknown.get(), R.id.IDnoSignalSearch) }
        unknown.pause().stop().destroy()
    }

    /**
     * Sends a down, a move and an up event at the bar's mid height, mapping ages 18 to 80 onto a
     * track that starts height/4 from the left and spans width minus height/2. For example, width
     * 1000 and height 100 put 18 at x 25 and 80 at x 975.
     */
    private fun drag(bar: RangeSeekBar, from: Float, to: Float) {
        val x = { v: Float -> bar.height / 4f + (v - 18f) / 62f * (bar.width - bar.height / 2f) }
        val time = SystemClock.uptimeMillis()
        for ((action, value) in listOf(MotionEvent.ACTION_DOWN to from, MotionEvent.ACTION_MOVE to to, MotionEvent.ACTION_UP to to)) {
            // All three events share one timestamp.
            bar.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x(value), bar.height / 2f, 0))
        }
    }

    private fun ages(activity: SearchSettings) =
        listOf(R.id.IDAgeFrom, R.id.IDAgeTill).map { activity.findViewById<TextView>(it).text.toString() }

    @Test
    fun searchSettingsKeepTheGapAndLimitsAndSaveToTheServer() {
        val me = signUp("Quinn", "female")
        logIn(me)
        // The stored range is what the screen opens with.
        prefs.edit().putString("le_search_agevon", "30").putString("le_search_agebis", "40").apply()
        val activity = Robolectric.buildActivity(SearchSettings::class.java).setup().get()
        idleUntil { true }
        // A woman's settings open with men selected.
        assertTrue(activity.findViewById<RadioButton>(R.id.radio_male).isChecked)
        assertEquals(listOf("30", "40"), ages(activity))
        val bar = activity.findViewById<RangeSeekBar>(R.id.IDseekbar)
        // Moving the lower thumb from 30 to 38 pushes the upper one from 40 to 42, keeping a gap
        // of at least 4.
        drag(bar, 30f, 38f)
        assertEquals(listOf("38", "42"), ages(activity))
        // The lower thumb can reach 18, the bottom limit, while the upper one stays where it was.
        drag(bar, 38f, 18f)
        assertEquals(listOf("18", "42"), ages(activity))
        // Dragging the upper thumb down to 19 stops it at 22, four above the lower one.
        drag(bar, 42f, 19f)
        assertEquals(listOf("18", "22"), ages(activity))
        // With both thumbs pushed to 79, the upper one caps at 80 and the lower one stays 4 below,
        // at 76.
        drag(bar, 22f, 79f)
        drag(bar, 18f, 79f)
        assertEquals(listOf("76", "80"), ages(activity))
        // Values set in code aren't held to the gap: 30 and 31 are shown as given.
        bar.setValue(30f, 31f)
        assertEquals(listOf("30", "31"), ages(activity))

        activity.findViewById<RadioButton>(R.id.radio_all).isChecked = true
        activity.findViewById<View>(R.id.IDSearchSettingsSave).performClick()
        idleUntil { activity.isFinishing }
        // "All" is stored as "beide", in preferences and on the server alike.
        assertEquals(listOf("30", "31", "beide"), listOf("le_search_agevon", "le_search_agebis", "le_search_geschlecht").map { prefs.getString(it, null) })
        val user = JSONObject(call("android/landing.php", "logid" to me))
        assertEquals(listOf("30", "31", "beide"), listOf("search_agevon", "search_agebis", "search_geschlecht").map { user.getString(it) })

        // A new screen reads the saved choice back, and cancel finishes it.
        val cancel = Robolectric.buildActivity(SearchSettings::class.java).setup().get()
        assertTrue(cancel.findViewById<RadioButton>(R.id.radio_all).isChecked)
        cancel.findViewById<View>(R.id.IDSearchSettingsCancel).performClick()
        assertTrue(cancel.isFinishing)
    }
}

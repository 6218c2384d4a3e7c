/*
 * Drives the Profile screen, and the UserGallery it opens, through Robolectric against the running
 * backend. Each test signs up users and logs one of them in. It then opens another user's profile
 * and checks both the views and what the server's endpoints report afterwards. Profile loads its
 * data asynchronously, so open waits for the main layout to turn visible, and later steps wait
 * again for single views or fields before asserting. Preferences serve as input to the screens
 * (visited list, premium end, last sent message) and as output from them (gallery position, block
 * flag).
 */
package com.welnozo.welnozo

import android.content.Intent
import android.support.v4.view.ViewPager
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.viewpagerindicator.CirclePageIndicator
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class ProfileTest : AppTest() {

    /**
     * Starts Profile with the "userid" extra and returns only once the profile layout is visible,
     * so callers can read the loaded fields at once. The controller is returned so tests can drive
     * pause and resume later.
     */
    private fun open(userid: String): ActivityController<Profile> {
        val controller = Robolectric.buildActivity(Profile::class.java, Intent(context, Profile::class.java).putExtra("userid", userid)).setup()
        idleUntil { controller.get().findViewById<View>(R.id.IDprofileLayout).visibility == View.VISIBLE }
        return controller
    }

    private fun text(profile: Profile, id: Int) = profile.findViewById<TextView>(id).text.toString()

    /**
     * Asks a list endpoint on behalf of id and returns the user ids it lists; used to read
     * visitors and likes from the server side.
     */
    private fun ids(path: String, id: String) = userIds(path, "logid" to id)

    @Test
    fun profileShowsTheUserPicturesAndAnswersAndSendsOneVisit() {
        val me = signUp("Rita", "female")
        val him = signUp("Sven", "male", year = 1985)
        val pictures = listOf(addPicture(him), addPicture(him))
        // The answer to question 7 is a single space, which the screen must treat as empty: quest7
        // is expected to be hidden below.
        call("extern/v/alldevices_fragebogenupdate.php", "logid" to him, "antwort3" to "Hiking", "antwort7" to " ")
        logIn(me)
        // Seeds the visited list with an entry that contains "$him|" as a substring but is not
        // that id. The expected list after opening is "9$him|$him|", so entries are matched whole
        // and the id is appended rather than taken as already seen.
        prefs.edit().putString("visited", "9$him|").apply()
        val profile = open(him).get()
        idleUntil { profile.findViewById<View>(R.id.answ3).visibility == View.VISIBLE }
        assertEquals("Sven", text(profile, R.id.IDuserNameProfile))
        // The age shown is the server's "years" value in parentheses, read back so the assertion
        // doesn't depend on today's date.
        assertEquals("(" + JSONObject(call("android/profile.php", "userid" to him)).getInt("years") + ")", text(profile, R.id.IDuserAge))
        assertEquals(context.getString(R.string.now_online), text(profile, R.id.IDprofileStatus))
        assertEquals("Hiking", text(profile, R.id.answ3))
        assertEquals(View.GONE, profile.findViewById<View>(R.id.quest7).visibility)
        val pager = profile.findViewById<ViewPager>(R.id.view_pager)
        assertEquals(2, pager.adapter!!.count)
        // The indicator keeps its pager in a private field; reading it by reflection proves the
        // indicator is bound to this very pager instance.
        val indicated = CirclePageIndicator::class.java.getDeclaredField("mViewPager").apply { isAccessible = true }
        assertTrue(indicated.get(profile.findViewById<CirclePageIndicator>(R.id.indicator)) === pager)
        // Opening the profile recorded exactly one visit, by me.
        assertEquals(listOf(me), ids("android/visitors.php", him))
        assertEquals("9$him|$him|", prefs.getString("visited", null))
        // A second open of the same profile must not add another visitor row, and opening one's
        // own profile records none.
        open(him)
        assertEquals(listOf(me), ids("android/visitors.php", him))
        open(me)
        assertEquals(emptyList<String>(), ids("android/visitors.php", me))

        // Tapping the first page starts UserGallery. The picture list keeps upload order, so entry
        // 0 ends with the first uploaded file under "mitte/".
        pager.getChildAt(0).performClick()
        val gallery = shadowOf(profile).nextStartedActivity
        assertEquals(UserGallery::class.java.name, gallery.component!!.className)
        assertTrue(gallery.getStringArrayExtra("pics")!![0].endsWith("mitte/" + pictures[0]))
    }

    @Test
    fun userGalleryShowsFullSizeAndProfileFollowsItsPage() {
        val him = signUp("Tom", "male")
        repeat(3) { addPicture(him) }
        logIn(signUp("Uta", "female"))
        val controller = open(him)
        // The picture list as the server reports it, turned into the String array that UserGallery
        // takes as "pics".
        val pics = JSONObject(call("android/profile.php", "userid" to him)).getJSONArray("pics").let { a -> Array(a.length()) { a.getString(it) } }
        val gallery = Robolectric.buildActivity(UserGallery::class.java, Intent(context, UserGallery::class.java)
            .putExtra("pics", pics).putExtra("position", 1)).setup().get()
        val pager = gallery.findViewById<ViewPager>(R.id.view_pager_gallery)
        assertEquals(1, pager.currentItem)
        // Opening at position 1 already writes that position to le_galleryPosition, and each page
        // change overwrites it.
        assertEquals(1, prefs.getInt("le_galleryPosition", -1))
        pager.currentItem = 2
        assertEquals(2, prefs.getInt("le_galleryPosition", -1))
        // A tap inside the gallery starts nothing, unlike a tap on the profile's pager.
        pager.getChildAt(0).performClick()
        assertNull(shadowOf(gallery).nextStartedActivity)
        // On resume, the profile that stayed open moves its pager to the stored gallery page (2)
        // and resets le_galleryPosition to 0.
        controller.pause().resume()
        assertEquals(2, controller.get().findViewById<ViewPager>(R.id.view_pager).currentItem)
        assertEquals(0, prefs.getInt("le_galleryPosition", -1))
    }

    @Test
    fun heartLikesOnceAndAlreadyLikedShowsFull() {
        val me = signUp("Vera", "female")
        val him = signUp("Willi", "male")
        logIn(me)
        val profile = open(him).get()
        val heart = profile.findViewById<ImageView>(R.id.IDheartImage)
        // Alpha 100 is the dim, not-yet-liked heart. The test waits for that state before tapping,
        // so the click doesn't land during loading.
        idleUntil { heart.imageAlpha == 100 }
        // Two quick taps must yield a single like: ilike lists him once and his new-like count is
        // 1.
        heart.performClick()
        heart.performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() == context.getString(R.string.added_to_your_favorites) }
        assertEquals(listOf(him), ids("android/ilike.php", me))
        assertEquals(1, JSONObject(call("extern/v/android_newlikes.php", "logid" to him)).getInt("answer"))
        assertEquals(listOf(me), ids("android/likeme.php", him))
        // Reopened, the heart shows alpha 255 for the existing like, and a further tap leaves the
        // like list unchanged.
        val again = open(him).get().findViewById<ImageView>(R.id.IDheartImage)
        idleUntil { again.imageAlpha == 255 }
        again.performClick()
        assertEquals(listOf(him), ids("android/ilike.php", me))
    }

    @Test
    fun blockClosesTheProfileAndHidesThePairFromEachOther() {
        val me = signUp("Xena", "female", latitude = "33.3", longitude = "44.4")
        val him = signUp("Yann", "male", latitude = "33.3", longitude = "44.4")
        logIn(me)
        // Searches from the shared place with the full 18 to 80 age range, so only blocking can
        // drop the other user from the results.
        val search = { who: String, gender: String -> userIds("android/search.php", "logid" to who, "search_geschlecht" to gender,
            "agevon" to 18, "agebis" to 80, "latitude" to "33.3", "longitude" to "44.4", "page" to 1) }
        assertTrue(him in search(me, "male"))
        // Round 1 blocks through the first item of the more menu; round 2 repeats this on a fresh
        // profile to reach the already-blocked path.
        for (round in 1..2) {
            val profile = open(him).get()
            profile.findViewById<View>(R.id.IDprofileMore).performClick()
            val menu = ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog
            shadowOf(menu.listView).performItemClick(0)
            if (round == 1) {
                idleUntil { profile.isFinishing }
                assertEquals(context.getString(R.string.user_blocked), ShadowToast.getTextOfLatestToast())
                assertTrue(prefs.getBoolean("closeMessagesActivity", false))
            } else {
                idleUntil { ShadowToast.getTextOfLatestToast() == context.getString(R.string.you_have_already_blocked_this_user) }
                // For an already blocked user there is only a toast, and the profile stays open.
                assertFalse(profile.isFinishing)
            }
        }
        // Blocking hides each side from the other: she vanishes from his search and he from hers.
        idleUntil { me !in search(him, "female") }
        assertFalse(him in search(me, "male"))
    }

    @Test
    fun writeMessageIsForPremiumWomenAndTheFirstChatOfTheDay() {
        val her = signUp("Zoe", "female")
        val me = signUp("Arno", "male")
        addPicture(her)
        logIn(me)
        // Server time, so the premium end and the last-sent offsets are measured on the server's
        // clock rather than the device's.
        val now = call("android/do/timestamp.php").toLong()
        // Each case is (premium end, last message sent, expected screen) for a man. Without
        // premium and with a message 100 s ago, the tap leads to VIP. Without premium but with the
        // last message 90000 s ago, more than the 86400 s of a day, it leads to Messages. With
        // premium ending 1000 s in the future, it leads to Messages despite the recent message.
        for ((premium, lastSent, screen) in listOf(Triple(0L, now - 100, VIP::class.java), Triple(0L, now - 90000, Messages::class.java),
                Triple(now + 1000, now - 100, Messages::class.java))) {
            prefs.edit().putLong("le_premium", premium).putLong("last_msg_sent_time", lastSent).apply()
            val profile = open(her).get()
            // Waits until the profile has a non-zero timeStamp before clicking, since the outcome
            // depends on time.
            idleUntil { profile.timeStamp != 0L }
            profile.findViewById<View>(R.id.IDwriteMessage).performClick()
            val next = shadowOf(profile).nextStartedActivity
            assertEquals(screen.name, next.component!!.className)
            if (screen == Messages::class.java) assertEquals("Zoe", next.getStringExtra("nickname"))
        }
        // A woman without premium who sent a message just now still reaches Messages.
        logIn(her)
        prefs.edit().putLong("last_msg_sent_time", now).apply()
        val profile = open(me).get()
        idleUntil { profile.timeStamp != 0L }
        profile.findViewById<View>(R.id.IDwriteMessage).performClick()
        assertEquals(Messages::class.java.name, shadowOf(profile).nextStartedActivity.component!!.className)
    }

    @Test
    fun statusLineFollowsTheThresholdsAndTellsWhomTheSameGenderSeeks() {
        logIn(signUp("Bodo", "male"))
        val profile = open(signUp("Cem", "male")).get()
        // Calls onlineStatus directly with a number of seconds and reads back the status line.
        val status = { seconds: Long -> profile.onlineStatus(seconds); text(profile, R.id.IDprofileStatus) }
        // Each value sits just under a threshold: 60 is still online, 3599 is under an hour, 7199
        // is one hour ago and 171999 is yesterday.
        assertEquals(listOf(R.string.now_online, R.string.was_online_less_than_one_hour_ago, R.string.was_online_one_hour_ago,
            R.string.was_online_yesterday).map { context.getString(it) }, listOf(60L, 3599L, 7199L, 171999L).map(status))
        // 85999 s is 23.9 hours and the expected text says 23, so the hour count is cut down, not
        // rounded.
        assertEquals(context.getString(R.string.was_online_hours_ago, "23"), status(85999L))
        // From 172000 s on, the line shows the sought age range instead. Both settings of
        // searchgender expect the same text for men aged 18 to 60.
        profile.searchgender = "male"
        assertEquals(context.getString(R.string.looking_for_men, "18", "60"), status(172000L))
        profile.searchgender = "female"
        assertEquals(context.getString(R.string.looking_for_men, "18", "60"), status(500000L))
    }
}

/*
 * Checks Home and its bottom tabs, login, the token service and Functions against the replacement
 * server. Tests put other users' likes, visits and messages on the server with call and open Home
 * through openHome. They use relay either to record the requests the app sends or to delay or fail
 * the list a tab loads. Controllers are taken through pause, stop and destroy to check that timers
 * and late network answers are handled once a screen is gone.
 */
package com.welnozo.welnozo

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import com.aurelhubert.ahbottomnavigation.notification.AHNotification
import com.welnozo.welnozo.classes.FirebaseInstanceIDService
import com.welnozo.welnozo.classes.Functions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

class HomeTest : AppTest() {

    @Test
    fun loginShowsWrongDataThenStoresTheUserAndOpensHome() {
        // nanoTime makes the email unique, so repeated runs do not collide with an existing
        // account.
        val email = "hana${System.nanoTime()}@example.org"
        val id = signUp("Hana", "female", email = email)
        val activity = Robolectric.buildActivity(Login::class.java).setup().get()
        val wrong = activity.findViewById<View>(R.id.IDwrongLoginData)
        activity.findViewById<EditText>(R.id.IDLoginEmailInput).setText(email)
        activity.findViewById<EditText>(R.id.IDLoginPassInput).setText("wrong!")
        activity.findViewById<Button>(R.id.btnLogin).performClick()
        // A wrong password shows IDwrongLoginData, and tapping the password field hides it again.
        idleUntil { wrong.visibility == View.VISIBLE }
        activity.findViewById<EditText>(R.id.IDLoginPassInput).performClick()
        assertEquals(View.GONE, wrong.visibility)

        activity.findViewById<EditText>(R.id.IDLoginPassInput).setText("secret1")
        // A relay that fails nothing records the sign-in: exactly one signin.php request, sent as
        // POST with the password in the body rather than the query.
        val signin = relay({ false }) {
            activity.findViewById<Button>(R.id.btnLogin).performClick()
            idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        }.single { "signin.php" in it }.lines()
        assertEquals("POST /android/signin.php", signin[0])
        assertTrue(signin[1], "password=secret1" in signin[1])
        assertEquals(Home::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals(id, prefs.getString("le_id", null))
        assertEquals("Hana", prefs.getString("le_name", null))
        assertEquals("male", prefs.getString("le_search_geschlecht", null))
    }

    /**
     * The bottom bar's badge texts by tab, read from its private notifications list.
     */
    private fun badges(home: Home): List<String?> {
        val field = home.mBottomNavigation!!.javaClass.getDeclaredField("notifications")
        field.isAccessible = true
        return (field.get(home.mBottomNavigation) as List<AHNotification>).map { it.text }
    }

    @Test
    fun homeShowsTabsAndTheBadgesOfWhatOthersDid() {
        val me = signUp("Ida", "female")
        val him = signUp("Jan", "male")
        call("extern/v/alldevices_likedb.php", "logid" to him, "userid" to me)
        call("extern/v/alldevices_visit.php", "logid" to him, "userid" to me)
        call("extern/v/alldevices_chatsend.php", "logid" to him, "userid" to me, "text" to "hi")
        call("extern/v/alldevices_chatsend.php", "logid" to him, "userid" to me, "text" to "there?")
        val controller = openHome(me)
        val home = controller.get()
        // One like, one visit and two messages from Jan appear as badges on tabs 1 to 3; subList
        // takes indices 1, 2 and 3.
        idleUntil { badges(home).subList(1, 4) == listOf("1", "1", "2") }
        val fragment = { home.supportFragmentManager.findFragmentById(R.id.fragment_container) }
        assertTrue(fragment() is FragSearch)

        for ((tab, screen) in listOf(1 to FragLikes::class.java, 2 to FragVisitors::class.java, 3 to FragContacts::class.java)) {
            tapTab(home, tab)
            idleUntil { screen.isInstance(fragment()) }
            // Opening a tab clears its badge to an empty string.
            assertEquals("", badges(home)[tab])
        }
        // Tab 4 starts Settings instead of showing a fragment; back from it, Home keeps tab 3 and
        // the same Contacts fragment instance.
        val contacts = fragment()
        tapTab(home, 4)
        assertEquals(Settings::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        controller.pause().resume()
        idleUntil { true }
        assertEquals(3, home.mBottomNavigation!!.currentItem)
        assertTrue(contacts === fragment())

        controller.pause().stop()
        // After stop and one second of looper time, both timers are gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertNull(home.onlineTimer)
        assertNull(home.newmsgTimer)
        controller.destroy()
    }

    @Test
    fun homeClosesWithoutUserAndExitsOnDoubleBack() {
        val controller = openHome(signUp("Kai", "male"))
        val home = controller.get()
        // The first back press only shows the toast; a second one finishes Home.
        home.onBackPressed()
        assertEquals(context.getString(R.string.press_back_again_to_exit_appname), ShadowToast.getTextOfLatestToast())
        assertFalse(home.isFinishing)
        home.onBackPressed()
        assertTrue(home.isFinishing)
        controller.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Destroying Home sends exactly one request, leave.php with the user's id; the sleep gives
        // the background request time to reach the relay.
        val left = relay({ false }) {
            controller.destroy()
            idleUntil { true }
            Thread.sleep(1000)
        }
        assertEquals(listOf("POST /android/do/leave.php\nlogid=" + prefs.getString("le_id", "") + "&"), left)

        // Without le_id, Home finishes as soon as it is created.
        prefs.edit().remove("le_id").apply()
        val alone = Robolectric.buildActivity(Home::class.java).setup().get()
        assertTrue(alone.isFinishing)
    }

    @Test
    fun aDestroyedHomeStopsPollingAndNoLongerFollowsTheApp() {
        val first = openHome(signUp("Olli", "male"))
        // A second Home for the same user; destroying the first clears both of its timers.
        val second = Robolectric.buildActivity(Home::class.java).setup()
        first.pause().stop().destroy()
        assertEquals(listOf(null, null), listOf(first.get().onlineTimer, first.get().newmsgTimer))
        second.pause().stop()
        // One second of looper time lets callbacks queued by the stop run before the restart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Starting the second Home again gives only it a new online timer; the destroyed one stays
        // at null.
        second.start()
        assertNotNull(second.get().onlineTimer)
        assertNull(first.get().onlineTimer)
        second.pause().stop().destroy()
    }

    /** The list each tab loads, by tab. */
    private val lists = listOf("android/search.php", "likeme.php", "visitors.php", "contacts.php")

    @Test
    fun tabsLeftBeforeTheirAnswersCloseQuietly() {
        val me = signUp("Pit", "male")
        for ((tab, list) in lists.withIndex()) {
            // The rule never fails a request but holds the tab's list for 500 ms. Home is
            // destroyed meanwhile, and the 800 ms sleep lets the late answer arrive, so idleUntil
            // delivers it to the closed screen. Lists are matched as substrings of the path and
            // query.
            relay({ if (list in it) Thread.sleep(500); false }) {
                val controller = openHome(me)
                // Tab 0, search, loads when Home opens; the other tabs load when tapped.
                if (tab > 0) tapTab(controller.get(), tab)
                shadowOf(Looper.getMainLooper()).idle()
                controller.pause().stop().destroy()
                Thread.sleep(800)
                idleUntil { true }
            }
        }
        logIn(me)
        // Last, a Home whose device has GPS on but no last location is stopped right after start
        // and then destroyed.
        gpsOn().setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, null)
        val stopped = Robolectric.buildActivity(Home::class.java).create().start().stop()
        idleUntil { true }
        stopped.destroy()
    }

    @Test
    fun tabsWhoseListFailsSaySoAndFreeTheOtherTabs() {
        val me = signUp("Rudi", "male")
        val loading = listOf(R.id.SearchLoadingPanel, R.id.LikesLoadingPanel, R.id.VisitorsLoadingPanel, R.id.loadingPanel)
        for ((tab, list) in lists.withIndex()) {
            // Resetting the toasts keeps the previous tab's error from ending this wait.
            ShadowToast.reset()
            // Failing only this tab's list must show something_went_wrong, hide that tab's loading
            // panel, and leave all five tabs enabled.
            relay({ list in it }) {
                val controller = openHome(me)
                val home = controller.get()
                if (tab > 0) tapTab(home, tab)
                idleUntil { ShadowToast.getTextOfLatestToast() == context.getString(R.string.something_went_wrong) }
                val view = home.supportFragmentManager.findFragmentById(R.id.fragment_container)!!.view!!
                assertEquals(View.GONE, view.findViewById<View>(loading[tab]).visibility)
                assertTrue((0..4).all { home.mBottomNavigation!!.getViewAtPosition(it)!!.isEnabled })
                controller.pause().stop().destroy()
            }
        }
    }

    @Test
    fun homeFromThePhotoPromptOpensTheQuestionnaire() {
        logIn(signUp("Lea", "female"))
        val intent = android.content.Intent(context, Home::class.java).putExtra("from", "AskUploadProfileImage")
        val controller = Robolectric.buildActivity(Home::class.java, intent).setup()
        // Coming from the photo prompt, Home starts Questionaire and passes the from extra on.
        val next = shadowOf(controller.get()).nextStartedActivity
        assertEquals(Questionaire::class.java.name, next.component!!.className)
        assertEquals("AskUploadProfileImage", next.getStringExtra("from"))
        controller.pause().stop().destroy()
    }

    @Test
    fun tokenRefreshRegistersTheTokenForALoggedInUserOnly() {
        // The application has already asked for the service with the INSTANCE_ID_EVENT action, and
        // that intent is reused to start it.
        val event = shadowOf(context as android.app.Application).nextStartedService
        assertEquals("com.google.firebase.INSTANCE_ID_EVENT", event.action)
        val received = relay({ false }) {
            Robolectric.buildService(FirebaseInstanceIDService::class.java, event).create().startCommand(0, 1)
            Thread.sleep(1000)
        }
        // Without a stored le_id the service sends nothing.
        assertEquals(emptyList<String>(), received)
        // With an id and a gender stored, exactly one push_register.php request carries the token,
        // the id and the gender.
        prefs.edit().putString("le_id", "7654321").putString("le_gender", "female").apply()
        val sent = relay({ false }) {
            Robolectric.buildService(FirebaseInstanceIDService::class.java, event).create().startCommand(0, 2)
            Thread.sleep(2000)
        }
        val token = com.google.firebase.iid.FirebaseInstanceId.getInstance().token!!
        assertEquals(listOf("POST /android/do/push_register.php\npass=welnozo-app&token=$token&logid=7654321&gender=female"), sent)
    }

    @Test
    fun functionsPickServerAndFoldersAndReportFailedPolls() {
        val functions = Functions()
        // whichServer accepts a seven-digit id or a name with five digits before .jpg; shorter
        // ids, shorter names and non-digits throw.
        assertEquals(server + "extern/v/", functions.whichServer("1234567"))
        assertEquals(server + "extern/v/", functions.whichServer("12345.jpg"))
        for (bad in listOf("1234", "12.jpg", "abx3456")) {
            assertNotNull(runCatching { functions.whichServer(bad) }.exceptionOrNull())
        }
        assertEquals("34/56/", functions.folders("123456"))
        val real = System.getProperty("welnozo.server")
        // With the property pointed at another loopback port, newmsg must answer 777; the finally
        // block restores the real address for later calls in this JVM.
        System.setProperty("welnozo.server", "http://127.0.0.1:9/")
        try {
            assertEquals(777, functions.newmsg("1234567"))
        } finally {
            System.setProperty("welnozo.server", real)
        }
        val me = signUp("Mia", "female")
        call("extern/v/alldevices_chatsend.php", "logid" to signUp("Nils", "male"), "userid" to me, "text" to "hey")
        // Against the real server, newmsg counts the one message Nils sent.
        assertEquals(1, functions.newmsg(me))
    }
}

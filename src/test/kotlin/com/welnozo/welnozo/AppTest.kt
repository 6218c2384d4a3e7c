/*
 * Shared setup and helpers for the app's Robolectric tests. The server address lives in the
 * welnozo.server system property and is filled from the lazy server value. Companion helpers such
 * as call, signUp and addPicture always use that value, while relay swaps only the property, so
 * the app's requests pass through the relay. Instance helpers arrange the device (preferences,
 * GPS, geocoder) and drive the main looper. startProcess runs before each test so that
 * process-wide state from one test does not carry into the next.
 */
package com.welnozo.welnozo

import android.Manifest
import android.arch.lifecycle.LifecycleRegistry
import android.arch.lifecycle.ProcessLifecycleOwner
import android.content.Context
import android.content.DialogInterface
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.widget.TextView
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLocationManager
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Base of the app's tests: the replacement server from stubs/ runs once per test JVM on a free
 * loopback port (or the one -Dwelnozo.server names), and each test starts with the manifest's
 * content providers created, as Android does at process start.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AppTest.DeviceGeocoder::class])
abstract class AppTest {

    /** The device's geocoder: answers every place with the addresses a test gives it. */
    @Implements(Geocoder::class)
    class DeviceGeocoder {
        /**
         * Shared by every shadowed Geocoder; startProcess clears addresses before each test, and
         * asker holds the thread of the last lookup.
         */
        companion object {
            var addresses: List<Address> = emptyList()
            var asker: Thread? = null
        }

        @Implementation
        fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> {
            asker = Thread.currentThread()
            // Answers at most maxResults of the given addresses, whatever the coordinates.
            return addresses.take(maxResults)
        }
    }

    companion object {
        /**
         * Reuses an address already in the property, set by -D or by an earlier test class in this
         * JVM; otherwise it starts the server once and publishes its address. relay later changes
         * the property but never this value.
         */
        val server: String by lazy {
            System.getProperty("welnozo.server") ?: startServer().also { System.setProperty("welnozo.server", it) }
        }

        private fun startServer(): String {
            // Port 0 lets the script pick a free port; stderr is merged, so all output arrives on
            // one stream.
            val process = ProcessBuilder("python3", File("stubs/server.py").absolutePath, "--port", "0")
                .redirectErrorStream(true).start()
            // The hook ends the script when the test JVM exits.
            Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
            // Blocks until the script's first line, whose text after listening on is the base URL;
            // that URL must end with a slash, since paths are appended without one.
            val line = process.inputStream.bufferedReader().readLine()
            return line.substringAfter("listening on ").trim()
        }

        /** Calls the replacement server directly, as another device would. */
        fun call(path: String, vararg params: Pair<String, Any>): String {
            // Values are URL-encoded and names are not: call of android/landing.php with logid
            // 1234567 requests the server address followed by android/landing.php?logid=1234567.
            // With no params the URL ends in a bare question mark.
            val query = params.joinToString("&") { it.first + "=" + URLEncoder.encode(it.second.toString(), "UTF-8") }
            val connection = URL(server + path + "?" + query).openConnection() as HttpURLConnection
            // A status of 400 or above makes inputStream throw, so a failing server call fails the
            // test.
            return connection.inputStream.bufferedReader().readText()
        }

        /**
         * Runs the block with the app pointed at a relay to the server that answers the requests
         * the rule picks (path and query) with a server error (a rule that waits delays the
         * answer); returns each request it got as "METHOD path?query" and its body on the next line.
         */
        fun relay(fails: (String) -> Boolean, block: () -> Unit): List<String> {
            // The handler runs on the HTTP server's dispatcher thread, not the test thread, hence
            // the synchronized list.
            val seen = java.util.Collections.synchronizedList(mutableListOf<String>())
            // Port 0 gives each relay a free port.
            val relay = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            relay.createContext("/") { exchange ->
                val request = exchange.requestURI.toString()
                val body = exchange.requestBody.readBytes()
                seen.add(exchange.requestMethod + " " + request + "\n" + body.decodeToString())
                // Without forwarding, the request is answered with status 500 and a JSON error
                // body.
                var code = 500
                var answer = "{\"error\": \"relay\"}".toByteArray()
                if (!fails(request)) {
                    val connection = URL(server + request.removePrefix("/")).openConnection() as HttpURLConnection
                    connection.requestMethod = exchange.requestMethod
                    exchange.requestHeaders.getFirst("Content-Type")?.let { connection.setRequestProperty("Content-Type", it) }
                    // A body is written only when the request had one, which also switches the
                    // connection to output.
                    if (body.isNotEmpty()) connection.apply { doOutput = true }.outputStream.use { it.write(body) }
                    code = connection.responseCode
                    // Error answers are read from errorStream, so the server's own status and body
                    // reach the app unchanged.
                    answer = (if (code < 400) connection.inputStream else connection.errorStream).readBytes()
                }
                exchange.sendResponseHeaders(code, answer.size.toLong())
                exchange.responseBody.use { it.write(answer) }
            }
            relay.start()
            // While the block runs, the app's requests go to the relay.
            System.setProperty("welnozo.server", "http://127.0.0.1:${relay.address.port}/")
            try {
                block()
            } finally {
                // Restored in finally, so a failing block does not leave later tests pointed at a
                // stopped relay.
                System.setProperty("welnozo.server", server)
                relay.stop(0)
            }
            // Copies the record after the relay has stopped, so the returned list no longer
            // changes.
            return seen.toList()
        }

        /** A user signed up through signup.php; returns the new id. */
        fun signUp(name: String, gender: String, email: String = "$name${System.nanoTime()}@example.org",
                   year: Int = 1990, latitude: String = "52.52", longitude: String = "13.40"): String =
            JSONObject(call("android/signup.php", "name" to name, "email" to email, "gender" to gender,
                "bday_day" to 1, "bday_month" to 0, "bday_year" to year, "password" to "secret1",
                "latitude" to latitude, "longitude" to longitude, "geocoder" to "")).getString("logid")

        /** The user ids of a list the server answers (search.php, likeme.php, ...). */
        fun userIds(path: String, vararg params: Pair<String, Any>): List<String> =
            JSONArray(call(path, *params)).let { list -> (0 until list.length()).map { list.getJSONObject(it).getString("userid") } }

        /** A picture uploaded and recorded for the user as UploadImage does; returns its name. */
        fun addPicture(id: String): String {
            // Two random six-digit numbers give a twelve-digit name ending in .jpg.
            val name = "${(100000..999999).random()}${(100000..999999).random()}.jpg"
            val jpeg = java.util.Base64.getEncoder().encodeToString(byteArrayOf(-1, -40, -1, -39))
            // The same bytes are sent for all three sizes; the name is then recorded for the user.
            call("extern/v/android_bildupload.php", "klein" to jpeg, "mitte" to jpeg, "normal" to jpeg, "bildname" to name)
            call("android/do/update_db_bildname.php", "logid" to id, "bildname" to name)
            return name
        }
    }

    /**
     * Both are read fresh on each use, from the application Robolectric made for the current test;
     * userData is the file logIn writes the le_ keys to.
     */
    val context: Context get() = RuntimeEnvironment.getApplication()
    val prefs: SharedPreferences get() = context.getSharedPreferences("userData", Context.MODE_PRIVATE)

    @Before
    fun startProcess() {
        // Reading server starts the script before the first test if it is not running yet.
        server
        DeviceGeocoder.addresses = emptyList()
        // a new process: the lifecycle library's process-wide state starts over
        val dispatcher = Class.forName("android.arch.lifecycle.LifecycleDispatcher").getDeclaredField("sInitialized")
        dispatcher.isAccessible = true
        (dispatcher.get(null) as AtomicBoolean).set(false)
        // Puts ProcessLifecycleOwner's counters, sent flags and registry back to their starting
        // values, so the first activity a test starts moves the process lifecycle up from the
        // beginning again.
        val owner = ProcessLifecycleOwner.get()
        for ((name, value) in listOf("mStartedCounter" to 0, "mResumedCounter" to 0, "mPauseSent" to true,
                "mStopSent" to true, "mRegistry" to LifecycleRegistry(owner))) {
            val field = ProcessLifecycleOwner::class.java.getDeclaredField(name)
            field.isAccessible = true
            field.set(owner, value)
        }
        // Each provider in the manifest is created and registered under its authority; orEmpty
        // covers a manifest without providers.
        val info = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PROVIDERS)
        for (provider in info.providers.orEmpty()) {
            @Suppress("UNCHECKED_CAST")
            Robolectric.setupContentProvider(Class.forName(provider.name) as Class<android.content.ContentProvider>, provider.authority)
        }
    }

    /** A GPS fix at the place. */
    fun fix(latitude: Double, longitude: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        this.latitude = latitude
        this.longitude = longitude
        // Stamped with the current time.
        time = System.currentTimeMillis()
    }

    /** The device's location: permission granted, GPS on, and its last fix, if any. */
    fun gpsOn(lastFix: Location? = null): ShadowLocationManager {
        shadowOf(context as android.app.Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val gps = shadowOf(context.getSystemService(LocationManager::class.java))
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // Without lastFix the provider is on but has no last known location.
        lastFix?.let { gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, it) }
        return gps
    }

    /** Home for the logged-in user, with the device at the user's stored place. */
    fun openHome(id: String): ActivityController<Home> {
        logIn(id)
        gpsOn(fix(prefs.getString("le_latitude", "")!!.toDouble(), prefs.getString("le_longitude", "")!!.toDouble()))
        return Robolectric.buildActivity(Home::class.java).setup()
    }

    /** Taps a bottom tab as a user can: once the loading tab has enabled it again. */
    fun tapTab(home: Home, tab: Int) {
        // getViewAtPosition can be null before the bar is built, so only an existing, enabled view
        // ends the wait.
        idleUntil { home.mBottomNavigation!!.getViewAtPosition(tab)?.isEnabled == true }
        home.mBottomNavigation!!.getViewAtPosition(tab)!!.performClick()
    }

    /** Stores the user's account as Landing does after landing.php. */
    fun logIn(id: String) {
        // Copies landing.php's fields under le_ keys; geschlecht becomes le_gender.
        val user = JSONObject(call("android/landing.php", "logid" to id))
        prefs.edit().putString("le_id", id).putString("le_name", user.getString("name"))
            .putString("le_gender", user.getString("geschlecht")).putString("le_profilpic", user.getString("profilpic"))
            .putLong("le_premium", user.getLong("premium")).putString("le_latitude", user.getString("latitude"))
            .putString("le_longitude", user.getString("longitude")).putString("le_search_agevon", user.getString("search_agevon"))
            .putString("le_search_agebis", user.getString("search_agebis"))
            .putString("le_search_geschlecht", user.getString("search_geschlecht")).apply()
    }

    /** Clicks a dialog's button and lets its handler run. */
    fun click(dialog: android.app.Dialog?, which: Int = DialogInterface.BUTTON_POSITIVE) {
        // Only AlertDialogs, support or platform, have buttons pressed here; for any other dialog
        // nothing is clicked, but the looper still runs.
        when (dialog) {
            is android.support.v7.app.AlertDialog -> dialog.getButton(which).performClick()
            is android.app.AlertDialog -> dialog.getButton(which).performClick()
        }
        // A condition that always holds makes idleUntil run the looper exactly once.
        idleUntil { true }
    }

    /** The message of the dialog showing now, if any. */
    fun dialogText(): String? = (ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        ?.findViewById<TextView>(android.R.id.message))?.text?.toString()

    /** Runs the main looper until the condition holds, as callbacks from the network arrive. */
    fun idleUntil(seconds: Int = 10, condition: () -> Boolean) {
        // With the default of 10 s the loop gives up after about 10000 ms. The condition is
        // checked after each idle, so one that already holds returns without sleeping. Otherwise
        // check throws IllegalStateException once time is up, and the 20 ms pause lets network
        // threads post their callbacks.
        val end = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "condition not met within $seconds s" }
            Thread.sleep(20)
        }
    }
}

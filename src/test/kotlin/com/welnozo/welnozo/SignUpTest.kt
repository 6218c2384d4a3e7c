/*
 * Walks through the sign-up screens one at a time: MainActivity for gender and place, then
 * AskName, AskBday, AskEmail, AskPassword, AskPhone and the photo prompts. Each test builds a
 * screen with Robolectric, seeds what earlier screens would have stored in preferences and acts as
 * a user would. It then checks the next started activity and the stored values. Location, country
 * and geocoder results come from shadows and DeviceGeocoder. Emails and phone numbers are made
 * unique with System.nanoTime, so repeated runs against the same server don't clash. Server
 * requests are matched and captured through relay.
 */
package com.welnozo.welnozo

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Address
import android.location.LocationManager
import android.telephony.TelephonyManager
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.hbb20.CountryCodePicker
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.Calendar
import java.util.Locale

class SignUpTest : AppTest() {

    /**
     * Takes the next started activity and returns its class name, or null if nothing was started.
     */
    private fun next(activity: Activity): String? = shadowOf(activity).nextStartedActivity?.component?.className

    /**
     * Sets the network country ISO that country-dependent screens read.
     */
    private fun country(iso: String) =
        shadowOf(context.getSystemService(TelephonyManager::class.java)).setNetworkCountryIso(iso)

    /** Opens the screen, types into its field and taps its button, as a user does. */
    private fun <T : Activity> enter(screen: Class<T>, field: Int, text: String, button: Int): T {
        val activity = Robolectric.buildActivity(screen).setup().get()
        activity.findViewById<EditText>(field).setText(text)
        activity.findViewById<Button>(button).performClick()
        return activity
    }

    private fun askName(name: String) = enter(AskName::class.java, R.id.inputName, name, R.id.btnAskNameMoveOn)

    @Test
    fun mainActivityStoresGenderAndTheLastFixThenAsksTheName() {
        // A last known fix exists, so the gender tap can move on without a live update.
        gpsOn(fix(48.1, 11.5))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<Button>(R.id.woman_btn).performClick()
        var opened: String? = null
        // The next screen starts asynchronously; polls until one has been started.
        idleUntil { opened = next(activity); opened != null }
        assertEquals(AskName::class.java.name, opened)
        assertEquals("female", prefs.getString("le_gender", null))
        // Coordinates are stored as strings.
        assertEquals("48.1", prefs.getString("le_latitude", null))
        assertEquals("11.5", prefs.getString("le_longitude", null))
    }

    @Test
    fun mainActivityWithoutLastFixTakesTheFirstLiveFix() {
        // GPS is on but has no last known fix.
        val gps = gpsOn()
        val left = Robolectric.buildActivity(MainActivity::class.java).setup()
        left.get().findViewById<Button>(R.id.man_btn).performClick()
        // Stopped before any fix arrives, so it doesn't move on.
        left.pause().stop()
        idleUntil { true }
        assertNull(next(left.get()))

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<Button>(R.id.man_btn).performClick()
        idleUntil { true }
        assertNull(next(activity))
        // The first live fix completes the waiting tap.
        gps.simulateLocation(fix(50.0, 8.2))
        idleUntil { true }
        assertEquals(AskName::class.java.name, next(activity))
        assertEquals("50.0", prefs.getString("le_latitude", null))
    }

    @Test
    fun mainActivityGoesOnWithoutPlaceWhenGpsIsOffOrPermissionRefused() {
        shadowOf(context as android.app.Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Permission is granted but GPS is off: the tap moves on at once, without a place.
        shadowOf(context.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        val gpsOff = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        gpsOff.findViewById<Button>(R.id.man_btn).performClick()
        assertEquals(AskName::class.java.name, next(gpsOff))

        shadowOf(context as android.app.Application).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val asked = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        asked.findViewById<Button>(R.id.man_btn).performClick()
        val request = shadowOf(asked).lastRequestedPermission
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0])
        // A refusal still moves on, with no latitude stored.
        asked.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(AskName::class.java.name, next(asked))
        assertNull(prefs.getString("le_latitude", null))

        // With the rationale flag set, the tap goes straight to AskName and keeps the chosen
        // gender.
        shadowOf(context.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true)
        val refused = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        refused.findViewById<Button>(R.id.woman_btn).performClick()
        assertEquals(AskName::class.java.name, next(refused))
        assertEquals("female", prefs.getString("le_gender", null))

        asked.findViewById<TextView>(R.id.btnLogin).performClick()
        assertEquals(Login::class.java.name, next(asked))
    }

    @Test
    fun askNameStoresAGoodNameAndAsksTheBirthday() {
        // A two-letter name is accepted.
        val activity = askName("Al")
        assertEquals("Al", prefs.getString("le_name", null))
        assertEquals(AskBday::class.java.name, next(activity))
        // Reopening the screen fills the field from le_name.
        prefs.edit().putString("le_name", "Bo").apply()
        assertEquals("Bo", Robolectric.buildActivity(AskName::class.java).setup().get().findViewById<EditText>(R.id.inputName).text.toString())
    }

    @Test
    fun askNameRejectsShortLongAndDoubleSpacedNames() {
        // "A" is below the minimum length, the 11-letter name exceeds ten, and two spaces in a row
        // are refused. Each shows its toast and opens nothing.
        for ((name, message) in listOf("A" to R.string.too_short, "Abcdefghijk" to R.string.ten_characters_max, "Al  Bo" to R.string.no_weird_inputs)) {
            val activity = askName(name)
            assertEquals(context.getString(message), ShadowToast.getTextOfLatestToast())
            assertNull(next(activity))
        }
        assertNull(prefs.getString("le_name", null))
    }

    /**
     * AskBday shows its date dialog on start. This helper sets the date (month counted from 0, as
     * in Calendar), confirms it and taps move on.
     */
    private fun pickBirthday(year: Int, month: Int, day: Int): AskBday {
        val activity = Robolectric.buildActivity(AskBday::class.java).setup().get()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        picker.updateDate(year, month, day)
        click(picker)
        activity.findViewById<Button>(R.id.btnAskBdayMoveOn).performClick()
        return activity
    }

    @Test
    fun askBdayOpensAtTheDefaultDateAndShowsThePickedOneInTheCountrysFormat() {
        country("us")
        val activity = Robolectric.buildActivity(AskBday::class.java).setup().get()
        val picker = (ShadowDialog.getLatestDialog() as DatePickerDialog).datePicker
        // The default is 15 July 1995 (month index 6). The US text reads month-day-year, with the
        // month counted from 1.
        assertEquals(listOf(1995, 6, 15), listOf(picker.year, picker.month, picker.dayOfMonth))
        assertEquals("7-15-1995", activity.findViewById<EditText>(R.id.inputeditbday).text.toString())
        // Picking 3 February 1990 (month index 1) reads as day.month.year for de and
        // day/month/year for fr.
        for ((iso, text) in listOf("de" to "3.2.1990", "fr" to "3/2/1990")) {
            country(iso)
            val picked = pickBirthday(1990, 1, 3)
            assertEquals(text, picked.findViewById<EditText>(R.id.inputeditbday).text.toString())
        }
        // Preferences keep the picker's month counted from 0.
        assertEquals(listOf(1990, 1, 3), listOf(prefs.getInt("le_bday_year", 0), prefs.getInt("le_bday_month", 0), prefs.getInt("le_bday_day", 0)))
    }

    @Test
    fun askBdayKeepsTheUnderAgeAndLetsAdultsOn() {
        // January 1 of the year 18 years back is at least 18 years ago on every day of this year;
        // January 1 of the year 17 years back is not.
        val year = Calendar.getInstance().get(Calendar.YEAR)
        val young = pickBirthday(year - 17, 0, 1)
        // Under age, a dialog is shown and nothing is opened.
        assertEquals(context.getString(R.string.you_must_be_at_least_18_to_use_appname), dialogText())
        assertNull(next(young))
        assertEquals(AskEmail::class.java.name, next(pickBirthday(year - 18, 0, 1)))
    }

    private fun askEmail(email: String) = enter(AskEmail::class.java, R.id.IDaskEmailInput, email, R.id.btnAskEmailMoveOn)

    @Test
    fun askEmailTakesANewAddress() {
        // A unique address, so it is new to the server.
        val activity = askEmail("new${System.nanoTime()}@example.org")
        var opened: String? = null
        idleUntil { opened = next(activity); opened != null }
        assertEquals(AskPassword::class.java.name, opened)
        assertTrue(prefs.getString("le_email", "")!!.startsWith("new"))
    }

    @Test
    fun askEmailRefusesTakenAndMalformedAddressesAndOffersLogin() {
        // Registered first, so the server already knows this address.
        val taken = "taken${System.nanoTime()}@example.org"
        signUp("Erna", "female", email = taken)
        for ((email, message) in listOf(taken to R.string.this_email_is_already_registred_use_login, "no-at-sign" to R.string.enter_a_valid_email_address)) {
            val activity = askEmail(email)
            // The check runs asynchronously; waits for the dialog.
            idleUntil { dialogText() != null }
            assertEquals(context.getString(message), dialogText())
            // Closing the dialog leaves the login link visible.
            click(ShadowDialog.getLatestDialog())
            val login = activity.findViewById<TextView>(R.id.askEmailLoginBtn)
            assertEquals(View.VISIBLE, login.visibility)
            login.performClick()
            assertEquals(Login::class.java.name, next(activity))
            // Clears the dialogs, so the next round waits for its own.
            ShadowDialog.reset()
        }
        assertNull(prefs.getString("le_email", null))
    }

    @Test
    fun askPasswordSignsUpAndTheNewUserIsFound() {
        // Seeds what the earlier sign-up screens store.
        prefs.edit().putString("le_name", "Fina").putString("le_email", "fina${System.nanoTime()}@example.org")
            .putString("le_gender", "female").putInt("le_bday_year", 1993).putInt("le_bday_month", 4).putInt("le_bday_day", 9)
            .putString("le_latitude", "52.51").putString("le_longitude", "13.39").apply()
        DeviceGeocoder.addresses = listOf(Address(Locale.GERMANY).apply { locality = "Berlin"; countryCode = "DE" })
        val activity = Robolectric.buildActivity(AskPassword::class.java).setup().get()
        val password = activity.findViewById<EditText>(R.id.inputPassword)
        // Five characters fail the length check and show a dialog.
        password.setText("12345")
        activity.findViewById<Button>(R.id.btnAskPasswordMoveOn).performClick()
        assertEquals(context.getString(R.string.six_till_20_characters), dialogText())
        password.setText("123456")
        val button = activity.findViewById<Button>(R.id.btnAskPasswordMoveOn)
        // The predicate matches the signup.php request. The screen must show the error toast and
        // make the button usable again.
        relay({ "signup.php" in it }) {
            button.performClick()
            idleUntil { ShadowToast.getTextOfLatestToast() == context.getString(R.string.something_went_wrong) }
        }
        assertEquals(View.VISIBLE, button.visibility)
        var opened: String? = null
        // Second attempt. relay returns the captured requests, of which exactly one is the signup
        // call, split into lines.
        val signup = relay({ "push_register.php" in it }) {
            button.performClick()
            idleUntil { opened = next(activity); opened != null }
        }.single { "signup.php" in it }.lines()
        assertEquals(AskUploadProfileImage::class.java.name, opened)
        // The first line is the request line; the next line carries the typed password.
        assertEquals("POST /android/signup.php", signup[0])
        assertTrue(signup[1], "password=123456" in signup[1])
        val id = prefs.getString("le_id", null)!!
        // land comes from the geocoder's DE, in lowercase.
        assertEquals("de", prefs.getString("le_land", null))
        // A woman's default search gender is male.
        assertEquals("male", prefs.getString("le_search_geschlecht", null))

        val him = signUp("Gus", "male")
        // searched from her own place, so the women the other tests sign up elsewhere in Berlin come after her
        val found = JSONArray(call("android/search.php", "logid" to him, "search_geschlecht" to "female", "agevon" to 18,
            "agebis" to 80, "latitude" to "52.51", "longitude" to "13.39", "page" to 1))
        // Exactly one search result carries her new id.
        val her = (0 until found.length()).map { found.getJSONObject(it) }.single { it.getString("userid") == id }
        assertEquals("Berlin", her.getString("wohnort"))
        assertEquals("Fina", her.getString("nickname"))
    }

    private fun askPhone(number: String) = enter(AskPhone::class.java, R.id.IDphoneNumber, number, R.id.btnAskPhoneMoveOn)

    @Test
    fun askPhoneStoresANewNumberAndRefusesAKnownOne() {
        country("de")
        // A number made unique per run from the clock.
        val number = "170" + (System.nanoTime() % 10000000)
        val first = askPhone(number)
        // The country picker follows the network country.
        assertEquals("DE", first.findViewById<CountryCodePicker>(R.id.ccp).selectedCountryNameCode)
        var opened: String? = null
        idleUntil { opened = next(first); opened != null }
        assertEquals(AccountKit::class.java.name, opened)
        // Stores the dial prefix 49 for DE, the number as typed and the ISO code.
        assertEquals(listOf("49", number, "DE"), listOf("le_vorwahl", "le_phone", "le_country_code").map { prefs.getString(it, null) })

        // The same number again is known to the server: a dialog, a login link and no next screen.
        val again = askPhone(number)
        idleUntil { dialogText() != null }
        click(ShadowDialog.getLatestDialog())
        assertEquals(View.VISIBLE, again.findViewById<TextView>(R.id.askPhoneLoginBtn).visibility)
        assertNull(next(again))
        again.findViewById<TextView>(R.id.askPhoneLoginBtn).performClick()
        assertEquals(Login::class.java.name, next(again))

        // With the phone confirmed, AskPhone moves straight on to AskPassword when it starts.
        prefs.edit().putString("le_phone_confirmed", "yes").apply()
        assertEquals(AskPassword::class.java.name, next(Robolectric.buildActivity(AskPhone::class.java).setup().get()))
    }

    private fun extras(intent: Intent) = listOf(intent.getStringExtra("from"), intent.getStringExtra("do"))

    @Test
    fun photoPromptsOpenGalleryOrCameraOrGoOn() {
        // The three screens are expected to offer the same buttons and behaviour.
        for (screen in listOf(AskUploadProfileImage::class.java, AddPhoto::class.java, YouNeedProfileImage::class.java)) {
            // Both permissions are denied at the start of each round.
            shadowOf(context as android.app.Application).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            val gallery = Robolectric.buildActivity(screen).setup().get()
            gallery.findViewById<View>(R.id.btnPickGallery).performClick()
            // The gallery button works with the permissions denied; its intent carries the source
            // screen and the action.
            assertEquals(listOf(screen.simpleName, "pick_gallery"), extras(shadowOf(gallery).nextStartedActivity))

            val camera = Robolectric.buildActivity(screen).setup().get()
            camera.findViewById<View>(R.id.btnTakePhoto).performClick()
            // Taking a photo first asks for camera and storage together.
            val request = shadowOf(camera).lastRequestedPermission
            assertEquals(setOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE), request.requestedPermissions.toSet())
            // The request shows up as a started permission activity.
            val asked = shadowOf(camera).nextStartedActivity
            assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", asked.action)
            shadowOf(context as android.app.Application).grantPermissions(Manifest.permission.CAMERA)
            // Answering with camera granted and storage denied (0, -1) starts nothing.
            shadowOf(camera).receiveResult(asked, Activity.RESULT_OK, Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(0, -1)))
            assertNull(shadowOf(camera).nextStartedActivity)
            shadowOf(context as android.app.Application).grantPermissions(*request.requestedPermissions)
            // Once both permissions are granted, the photo flow starts UploadImage with
            // take_photo.
            camera.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0, 0))
            val started = shadowOf(camera).nextStartedActivity
            assertEquals(UploadImage::class.java.name, started.component!!.className)
            assertEquals(listOf(screen.simpleName, "take_photo"), extras(started))

            val later = Robolectric.buildActivity(screen).setup().get()
            // Later finishes every screen; the first-run prompt also opens Home.
            later.findViewById<View>(R.id.laterBtn).performClick()
            assertTrue(later.isFinishing)
            if (screen == AskUploadProfileImage::class.java) {
                assertEquals(Home::class.java.name, shadowOf(later).nextStartedActivity.component!!.className)
                val back = Robolectric.buildActivity(screen).setup().get()
                // The first back press only shows a toast; leaving needs a second press.
                back.onBackPressed()
                assertEquals(context.getString(R.string.press_back_again_to_exit_appname), ShadowToast.getTextOfLatestToast())
                assertFalse(back.isFinishing)
            }
        }
    }
}

/*
 * Drives the account screens (Settings, UserGalleryEdit and Questionaire) under Robolectric
 * against the replacement server. Each test creates users with signUp, stores one with logIn,
 * opens a screen, and presses its views and dialogs. It waits on the main looper with idleUntil,
 * then checks the result both on screen and by asking the server directly with call, as another
 * device would. The relay helper makes chosen requests fail, so error paths can be checked.
 */
package com.welnozo.welnozo

import android.content.DialogInterface
import android.content.Intent
import android.support.v4.view.ViewPager
import android.telephony.TelephonyManager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class AccountTest : AppTest() {

    /**
     * Opens Settings and runs the looper until IDsettingsLayout is visible; idleUntil throws after
     * ten seconds if it never turns visible.
     */
    private fun settings(): ActivityController<Settings> {
        val controller = Robolectric.buildActivity(Settings::class.java).setup()
        idleUntil { controller.get().findViewById<View>(R.id.IDsettingsLayout).visibility == View.VISIBLE }
        return controller
    }

    private fun text(settings: Settings, id: Int) = settings.findViewById<TextView>(id).text.toString()

    private fun rename(settings: Settings, name: String) {
        settings.findViewById<View>(R.id.IDeditName).performClick()
        // The name field is found by descending from the dialog's custom frame through each first
        // child until a view that is not a ViewGroup; that leaf must be the EditText or the cast
        // throws.
        val dialog = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        (dialog.findViewById<ViewGroup>(android.R.id.custom)!!.let { generateSequence(it as View) { v -> (v as? ViewGroup)?.getChildAt(0) }.last() } as EditText).setText(name)
        click(dialog)
    }

    @Test
    fun settingsShowTheUserAndChangeNameAndBirthdayOnce() {
        // The network country is fixed to de before Settings reads anything; the dates below are
        // expected as day.month.year.
        shadowOf(context.getSystemService(TelephonyManager::class.java)).setNetworkCountryIso("de")
        // signUp sends day 1 and month 0, so the stored birthday is the first of January 1988,
        // which Settings shows as 1.1.1988, with the month plus one.
        val me = signUp("Rolf", "male", year = 1988)
        logIn(me)
        val activity = settings().get()
        // An account without a ban opens with no dialog; compare the banned user in the next test.
        assertNull(dialogText())
        assertEquals("Rolf", text(activity, R.id.IDSettingsName))
        assertEquals("1.1.1988", text(activity, R.id.IDbdate))
        // The new user has uploaded no pictures, yet the pager holds one page.
        assertEquals(1, activity.findViewById<ViewPager>(R.id.view_pager_settings).adapter!!.count)

        // A one-letter name is refused with the too_short toast, which is checked without running
        // the looper or waiting for the server.
        rename(activity, "R")
        assertEquals(context.getString(R.string.too_short), ShadowToast.getTextOfLatestToast())
        rename(activity, "Rolfi")
        idleUntil { ShadowToast.getTextOfLatestToast() == context.getString(R.string.name_changed) }
        // The server is asked directly to confirm that the new nickname was saved.
        assertEquals("Rolfi", JSONObject(call("android/settings.php", "logid" to me)).getString("nickname"))

        // The birthday edit first shows a dialog that must be confirmed; only then does the date
        // picker open.
        activity.findViewById<View>(R.id.IDeditBdate).performClick()
        click(ShadowDialog.getLatestDialog())
        val picker = ShadowDialog.getLatestDialog() as android.app.DatePickerDialog
        // The picker starts at the stored date with its zero-based month: (1988, 0, 1).
        assertEquals(listOf(1988, 0, 1), picker.datePicker.let { listOf(it.year, it.month, it.dayOfMonth) })
        // Picking month index 2 on the 4th of 1989 must show 4.3.1989 and reach the server as
        // bmonth 3.
        picker.updateDate(1989, 2, 4)
        click(picker)
        // le_bday_changed marks that the one allowed birthday change has been made.
        idleUntil { prefs.getBoolean("le_bday_changed", false) }
        assertEquals("4.3.1989", text(activity, R.id.IDbdate))
        assertEquals(listOf(4, 3, 1989), JSONObject(call("android/settings.php", "logid" to me)).let { listOf(it.getInt("bday"), it.getInt("bmonth"), it.getInt("byear")) })
        // Clears the shadow's record of dialogs, so the null below proves that a second click
        // opens none.
        ShadowDialog.reset()
        activity.findViewById<View>(R.id.IDeditBdate).performClick()
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun settingsOpenQuestionsPhotosRulesAndReloadOnReturn() {
        val me = signUp("Sara", "female")
        // A 60-minute ban makes Settings open with the upload_rules_broken message.
        call("admin/ban.php", "id" to me, "minutes" to 60)
        logIn(me)
        val controller = settings()
        val activity = controller.get()
        assertEquals(context.getString(R.string.upload_rules_broken), dialogText())
        click(ShadowDialog.getLatestDialog())
        activity.findViewById<View>(R.id.editAnsw5).performClick()
        val question = shadowOf(activity).nextStartedActivity
        assertEquals(Questionaire::class.java.name, question.component!!.className)
        // The answer row passes its question number, 5, so Questionaire can scroll to it.
        assertEquals(5, question.getIntExtra("scrollToQuest", 0))
        activity.findViewById<View>(R.id.btnAddPhoto).performClick()
        assertEquals(AddPhoto::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        activity.findViewById<View>(R.id.IDsettingsUploadRules).performClick()
        assertTrue(dialogText()!!.startsWith(context.getString(R.string.upload_rules_1)))

        // Changes answer 5 and adds a picture behind the screen's back, then sets the two flags
        // that ask Settings to reload them; pause and resume trigger the reload.
        call("extern/v/alldevices_fragebogenupdate.php", "logid" to me, "antwort5" to "Cats")
        val picture = addPicture(me)
        prefs.edit().putBoolean("update_questionaire", true).putBoolean("update_pics", true).apply()
        controller.pause().resume()
        // Waits for both reloads: the new answer, and a pager whose single page is now the added
        // picture.
        idleUntil { text(activity, R.id.answ5) == "Cats" && activity.findViewById<ViewPager>(R.id.view_pager_settings).adapter!!.count == 1 && activity.list!![0].endsWith(picture) }
        // Tapping a page of the settings pager opens the editable gallery.
        activity.findViewById<ViewPager>(R.id.view_pager_settings).getChildAt(0).performClick()
        assertEquals(UserGalleryEdit::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun logoutKeepsVisitsAndDeleteRemovesTheAccount() {
        val me = signUp("Tina", "female")
        logIn(me)
        // Seeds values that logout must keep: the visited list and the time of the last sent
        // message.
        prefs.edit().putString("visited", "1234567|").putLong("last_msg_sent_time", 42).apply()
        val activity = settings().get()
        activity.findViewById<View>(R.id.IDlogout).performClick()
        click(ShadowDialog.getLatestDialog())
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // Logout drops le_id but leaves visited and last_msg_sent_time untouched.
        assertEquals(listOf(null, "1234567|"), listOf(prefs.getString("le_id", null), prefs.getString("visited", null)))
        assertEquals(42, prefs.getLong("last_msg_sent_time", 0))

        // Deleting needs a fresh login, since logout cleared le_id.
        logIn(me)
        val again = settings().get()
        again.findViewById<View>(R.id.IDdelete).performClick()
        click(ShadowDialog.getLatestDialog())
        idleUntil { again.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
        assertNull(prefs.getString("le_id", null))
        assertEquals("deleted", JSONObject(call("android/landing.php", "logid" to me)).getString("status"))
    }

    /**
     * Opens UserGalleryEdit with the user's pictures as gallery.php lists them, positioned on the
     * last one; the profile and delete buttons act on that page.
     */
    private fun gallery(me: String): UserGalleryEdit {
        val pics = JSONArray(call("android/gallery.php", "userid" to me)).let { a -> Array(a.length()) { a.getString(it) } }
        return Robolectric.buildActivity(UserGalleryEdit::class.java, Intent(context, UserGalleryEdit::class.java)
            .putExtra("pics", pics).putExtra("position", pics.size - 1)).setup().get()
    }

    @Test
    fun galleryEditMakesTheProfilePictureAndDeletesPictures() {
        val me = signUp("Ulla", "female")
        val pictures = listOf(addPicture(me), addPicture(me))
        logIn(me)
        val activity = gallery(me)
        // The gallery's URLs point at the full-size, normal pictures.
        assertTrue(activity.imageUrls.all { "/normal/" in it })
        activity.findViewById<View>(R.id.IDprofileImageButton).performClick()
        click(ShadowDialog.getLatestDialog())
        idleUntil { ShadowToast.getTextOfLatestToast() == context.getString(R.string.this_is_the_profile_image_now) }
        // The last page shows the second picture added, so that picture becomes the profile
        // picture on the server and the first one in profile.php's list.
        assertEquals(pictures[1], JSONObject(call("android/settings.php", "logid" to me)).getString("profilpic"))
        assertTrue(JSONObject(call("android/profile.php", "userid" to me)).getJSONArray("pics").getString(0).endsWith(pictures[1]))

        // The relay fails only deletephoto.php, so the delete ends in the error toast and the
        // screen goes back from its loading panel to its content.
        relay({ "deletephoto.php" in it }) {
            activity.findViewById<View>(R.id.IDdeleteButton).performClick()
            click(ShadowDialog.getLatestDialog())
            idleUntil { ShadowToast.getTextOfLatestToast() == context.getString(R.string.something_went_wrong) }
        }
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(R.id.GalleryEditContent, R.id.loadingPanelEdit).map { activity.findViewById<View>(it).visibility })
        // A real delete removes the shown profile picture, and the remaining one, pictures[0],
        // becomes the profile picture.
        activity.findViewById<View>(R.id.IDdeleteButton).performClick()
        click(ShadowDialog.getLatestDialog())
        idleUntil { activity.imageUrls.size == 1 }
        assertEquals(1, activity.findViewById<ViewPager>(R.id.view_pager_gallery_edit).adapter!!.count)
        assertEquals(pictures[0], JSONObject(call("android/settings.php", "logid" to me)).getString("profilpic"))
        activity.findViewById<View>(R.id.IDdeleteButton).performClick()
        // Answering with the negative button deletes nothing; the server still lists one picture.
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE)
        assertEquals(1, JSONArray(call("android/gallery.php", "userid" to me)).length())
        // Deleting the last picture closes the gallery, leaves the profile as nopic, and sets
        // update_pics so Settings reloads its pictures.
        activity.findViewById<View>(R.id.IDdeleteButton).performClick()
        click(ShadowDialog.getLatestDialog())
        idleUntil { activity.isFinishing }
        assertEquals("nopic", JSONObject(call("android/settings.php", "logid" to me)).getString("profilpic"))
        assertTrue(prefs.getBoolean("update_pics", false))
    }

    @Test
    fun questionnaireLoadsFocusesAndSavesAllAnswers() {
        val me = signUp("Vito", "male")
        // Answers 1 and 12 are stored on the server before the questionnaire opens.
        call("extern/v/alldevices_fragebogenupdate.php", "logid" to me, "antwort1" to "Rome", "antwort12" to "Pasta")
        logIn(me)
        // When opened from Profile with scrollToQuest 12, the skip button reads cancel and answer
        // 12 gets the focus once the answers have loaded.
        val intent = Intent(context, Questionaire::class.java).putExtra("from", "Profile").putExtra("scrollToQuest", 12)
        val activity = Robolectric.buildActivity(Questionaire::class.java, intent).setup().get()
        val answer12 = activity.findViewById<EditText>(R.id.answ12)
        idleUntil { answer12.text.toString() == "Pasta" }
        assertEquals(context.getString(R.string.cancel), activity.findViewById<TextView>(R.id.IDQuestionaireSkip).text.toString())
        assertTrue(answer12.hasFocus())
        assertEquals("Rome", activity.findViewById<EditText>(R.id.answ1).text.toString())
        activity.findViewById<EditText>(R.id.answ18).setText("Jazz")
        // Saving sends every answer, closes the screen and sets update_questionaire for Settings.
        activity.findViewById<View>(R.id.IDQuestionaireSave).performClick()
        idleUntil { activity.isFinishing }
        assertTrue(prefs.getBoolean("update_questionaire", false))
        // The answers file sits in folders built from the id; for an id of 1234567 the path is
        // fragebogen/45/67/1234567.json. Question 2 was never answered and is saved as an empty
        // string.
        val answers = JSONObject(call("extern/v/fragebogen/" + me.substring(3, 5) + "/" + me.substring(5) + "/$me.json"))
        assertEquals(listOf("Rome", "Pasta", "Jazz", ""), listOf("1", "12", "18", "2").map { answers.getJSONObject(it).getString("antwort") })

        // When opened after the photo prompt, the button reads skip, and skipping closes without
        // saving: answer 1 stays Rome although Paris was typed.
        val first = Robolectric.buildActivity(Questionaire::class.java, Intent(context, Questionaire::class.java).putExtra("from", "AskUploadProfileImage")).setup().get()
        val skip = first.findViewById<TextView>(R.id.IDQuestionaireSkip)
        assertEquals(context.getString(R.string.skip), skip.text.toString())
        first.findViewById<EditText>(R.id.answ1).setText("Paris")
        skip.performClick()
        assertTrue(first.isFinishing)
        assertEquals("Rome", JSONObject(call("extern/v/fragebogen/" + me.substring(3, 5) + "/" + me.substring(5) + "/$me.json")).getJSONObject("1").getString("antwort"))
    }
}

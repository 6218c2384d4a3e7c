package com.welnozo.welnozo

import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class SignUpTest : AppTest() {

    private fun askName(name: String): AskName {
        val activity = Robolectric.buildActivity(AskName::class.java).setup().get()
        activity.findViewById<EditText>(R.id.inputName).setText(name)
        activity.findViewById<Button>(R.id.btnAskNameMoveOn).performClick()
        return activity
    }

    @Test
    fun askNameStoresAGoodNameAndAsksTheBirthday() {
        val activity = askName("Al")
        assertEquals("Al", prefs.getString("le_name", null))
        assertEquals(AskBday::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun askNameRejectsShortLongAndDoubleSpacedNames() {
        for ((name, message) in listOf("A" to R.string.too_short, "Abcdefghijk" to R.string.ten_characters_max, "Al  Bo" to R.string.no_weird_inputs)) {
            val activity = askName(name)
            assertEquals(context.getString(message), ShadowToast.getTextOfLatestToast())
            assertNull(shadowOf(activity).nextStartedActivity)
        }
        assertNull(prefs.getString("le_name", null))
    }
}

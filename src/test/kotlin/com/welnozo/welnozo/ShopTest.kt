/*
 * Checks the VIP purchase screen and the toplist adapter. VIP prices follow the network country
 * ISO set on the shadow TelephonyManager. A package is picked by tapping a side, which colours
 * that package's label with the accent. Buying goes through BillingClient, whose next flow pays
 * only after payNextFlowForTest. This lets one test check the unpaid path, then the paid one, and
 * compare the premium end stored locally with the server's.
 */
package com.welnozo.welnozo

import android.support.v4.content.ContextCompat
import android.telephony.TelephonyManager
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import com.welnozo.welnozo.classes.Toplist
import com.welnozo.welnozo.classes.ToplistAdapter
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class ShopTest : AppTest() {

    /**
     * Builds a new VIP screen and lets its startup work run, so the prices are filled in before
     * callers read them.
     */
    private fun vip(): VIP {
        val activity = Robolectric.buildActivity(VIP::class.java).setup().get()
        idleUntil { true }
        return activity
    }

    private fun prices(activity: VIP) = listOf(R.id.IDVIPoneMonthPrice, R.id.IDVIPthreeMonthPrice, R.id.IDVIPsixMonthPrice)
        .map { activity.findViewById<TextView>(it).text.toString() }

    @Test
    fun vipShowsPricesByCountryAndHighlightsThePickedPackage() {
        val telephony = shadowOf(context.getSystemService(TelephonyManager::class.java))
        for ((iso, all) in listOf("de" to listOf("7,99€", "19,99€", "29,99€"), "gb" to listOf("£7.99", "£19.99", "£29.99"),
                "us" to listOf("$7.99", "$19.99", "$29.99"))) {
            // Set before each screen is built, since prices are chosen when the screen starts.
            telephony.setNetworkCountryIso(iso)
            assertEquals(all, prices(vip()))
        }
        val activity = vip()
        val accent = ContextCompat.getColor(context, R.color.colorAccent)
        // Left picks the one-month package and right the six-month one; only the picked package
        // shows the accent colour.
        activity.findViewById<View>(R.id.VIPchooseLEFT).performClick()
        assertEquals(accent, activity.findViewById<TextView>(R.id.IDVIPoneMonthInt).currentTextColor)
        assertFalse(accent == activity.findViewById<TextView>(R.id.IDVIPthreeMonthInt).currentTextColor)
        activity.findViewById<View>(R.id.VIPchooseRIGHT).performClick()
        assertEquals(accent, activity.findViewById<TextView>(R.id.IDVIPsixMonthInt).currentTextColor)
        assertFalse(accent == activity.findViewById<TextView>(R.id.IDVIPoneMonthInt).currentTextColor)
    }

    @Test
    fun buyingGrantsNothingUnpaidAndPremiumOnlyAfterAPaidFlow() {
        val me = signUp("Wim", "male")
        logIn(me)
        val before = call("android/do/timestamp.php").toLong()
        val activity = vip()
        activity.findViewById<View>(R.id.VIPchooseLEFT).performClick()
        activity.findViewById<View>(R.id.btnGetVIP).performClick()
        // The unpaid flow ends with buyclicked reset, granting nothing and leaving the screen
        // open.
        idleUntil { !activity.buyclicked }
        assertEquals(0, prefs.getLong("le_premium", 0))
        assertFalse(activity.isFinishing)

        BillingClient.payNextFlowForTest()
        activity.findViewById<View>(R.id.btnGetVIP).performClick()
        idleUntil { activity.isFinishing }
        val till = prefs.getLong("le_premium", 0)
        // A paid flow sets premium to 7 days (604800 s) past the server time, bounded by the
        // server times taken before and after the purchase.
        assertTrue(till in before + 7 * 86400..call("android/do/timestamp.php").toLong() + 7 * 86400)
        assertTrue(prefs.getBoolean("VIPjustPurchased", false))
        assertEquals(till, JSONObject(call("android/landing.php", "logid" to me)).getLong("premium"))
    }

    @Test
    fun toplistShowsPercentAndOpensProfileOrVip() {
        // Gender and a picture name are seeded before the adapter is used.
        prefs.edit().putString("le_gender", "male").putString("le_profilpic", "1234567.jpg").apply()
        val host = Robolectric.buildActivity(AccountKit::class.java).setup().get()
        val entries = mutableListOf(Toplist("${server}extern/v/bilder/mitte/nopic.jpg", "87%", 7654321))
        // The same entry is bound twice: without premium a tap leads to VIP, with premium it leads
        // to the profile.
        val destinations = listOf(false, true).map { premium ->
            val adapter = ToplistAdapter(host, entries, premium) {}
            // A FrameLayout serves as the parent for inflating the row.
            val holder = adapter.onCreateViewHolder(FrameLayout(context), 0)
            adapter.onBindViewHolder(holder, 0)
            assertEquals("87%", holder.percent.text.toString())
            holder.body.performClick()
            shadowOf(host).nextStartedActivity.component!!.className
        }
        assertEquals(listOf(VIP::class.java.name, Profile::class.java.name), destinations)
    }
}


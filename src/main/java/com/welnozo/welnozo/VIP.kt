/*
 * Runs a subscription-style purchase screen with three plans, sold as Google Play in-app products.
 * onCreate fetches a server timestamp, lays out three plan cards, shows prices picked by network
 * country, and wires the card and buy clicks; setupBillingClient then connects to Play. The buy
 * button calls buy, which queries the SKU and launches the billing flow. Play reports the outcome
 * to onPurchasesUpdated, which calls finishPurchase on success. finishPurchase stores an expiry
 * time, consumes owned purchases and reports the expiry to the server. The SKU field and the
 * buyclicked flag are shared by all of these and decide which plan is charged and whether the UI
 * still accepts input.
 */
package com.welnozo.welnozo

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.support.constraint.ConstraintLayout
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.telephony.TelephonyManager
import android.util.DisplayMetrics
import android.util.Log
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.welnozo.welnozo.classes.Functions
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsParams
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.loopj.android.http.AsyncHttpClient
import com.loopj.android.http.RequestParams
import com.loopj.android.http.JsonHttpResponseHandler

import cz.msebera.android.httpclient.Header

import org.json.JSONArray
import org.json.JSONObject

class VIP : AppCompatActivity(), PurchasesUpdatedListener {

    /**
     * Built in setupBillingClient, which onCreate calls last; every later use dereferences it with
     * !!, so it must be set before any click or purchase callback runs.
     */
    private var billingClient: BillingClient? = null
    /**
     * Product id that buy sends to Play and finishPurchase maps to a duration; the card click
     * handlers set it, and it starts on the middle plan to match the card highlighted in onCreate.
     */
    private var SKU = "vip_middle"
    private var prefs: SharedPreferences? = null
    /**
     * Server time in seconds from the timestamp request; it stays 0 until that request returns,
     * and finishPurchase then falls back to device time.
     */
    private var timeStamp: Long = 0
    /**
     * Set while a purchase is in progress, so repeated buy taps and plan changes are ignored; buy
     * and onPurchasesUpdated reset it on any failure or cancel.
     */
    var buyclicked = false

    /**
     * Supplies the URL prefix through mainDomain for both server calls.
     */
    private val functions = Functions()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vip)
        prefs = this.getSharedPreferences("userData", Context.MODE_PRIVATE)

        // The timestamp is fetched early so it is usually ready before a purchase completes;
        // errors are ignored, which leaves timeStamp at 0.
        val queue = Volley.newRequestQueue(this)
        val TIMESTAMP = functions.mainDomain() + "android/do/timestamp.php"
        val HomestringRequest = StringRequest(Request.Method.GET, TIMESTAMP,
                Response.Listener<String> { response ->
                    timeStamp = java.lang.Long.parseLong(response)
                }, Response.ErrorListener {

        })
        queue.add(HomestringRequest)

        // 4 dp in pixels, used as both card padding and card margin; for example, at 480 dpi it is
        // 4 × 480 / 160 = 12 px.
        val mywidthPx = convertDpToPixel(4f, this).toInt()
        val PADpx = mywidthPx
        // Starting state matches the default SKU: the middle card gets inner padding, and the side
        // cards get top and bottom margins instead. Weights are not changed here.
        findViewById<ConstraintLayout>(R.id.VIPchooseMIDDLE).setPadding(0, mywidthPx, 0, mywidthPx)
        var params = findViewById<ConstraintLayout>(R.id.VIPchooseLEFT).layoutParams as LinearLayout.LayoutParams
        params.topMargin = PADpx
        params.bottomMargin = PADpx
        findViewById<ConstraintLayout>(R.id.VIPchooseLEFT).layoutParams = params
        params = findViewById<ConstraintLayout>(R.id.VIPchooseRIGHT).layoutParams as LinearLayout.LayoutParams
        params.topMargin = PADpx
        params.bottomMargin = PADpx
        findViewById<ConstraintLayout>(R.id.VIPchooseRIGHT).layoutParams = params

        // networkCountryIso is the lowercase ISO code of the current mobile network, so a
        // Wi-Fi-only device or one with no SIM gets an empty string and falls into the dollar
        // branch.
        val telephonyManager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val networkCountryIso = telephonyManager.networkCountryIso
        // These labels are fixed text chosen by country. The amount Play actually charges comes
        // from the store listing, not from these strings.
        if (networkCountryIso == "de") {
            findViewById<TextView>(R.id.IDVIPoneMonthPrice).text = "7,99€"
            findViewById<TextView>(R.id.IDVIPthreeMonthPrice).text = "19,99€"
            findViewById<TextView>(R.id.IDVIPsixMonthPrice).text = "29,99€"

        } else if (networkCountryIso == "gb" || networkCountryIso == "uk") {
            findViewById<TextView>(R.id.IDVIPoneMonthPrice).text = "£7.99"
            findViewById<TextView>(R.id.IDVIPthreeMonthPrice).text = "£19.99"
            findViewById<TextView>(R.id.IDVIPsixMonthPrice).text = "£29.99"

        } else {
            findViewById<TextView>(R.id.IDVIPoneMonthPrice).text = "$7.99"
            findViewById<TextView>(R.id.IDVIPthreeMonthPrice).text = "$19.99"
            findViewById<TextView>(R.id.IDVIPsixMonthPrice).text = "$29.99"
        }


        // Each card handler applies the same pattern: the chosen card gets the chosen background,
        // accent-colored text, weight 1.06, inner padding and no margins; the other two get weight
        // 0.97, margins and no padding. The slightly larger weight makes the chosen card wider in
        // the row.
        findViewById<ConstraintLayout>(R.id.VIPchooseLEFT).setOnClickListener {
            if (!buyclicked) {
                SKU = "vip_small"
                findViewById<ConstraintLayout>(R.id.VIPchooseLEFT).setBackgroundResource(R.drawable.shape_vip_chosen)
                findViewById<ConstraintLayout>(R.id.VIPchooseMIDDLE).setBackgroundResource(R.drawable.shape_vip_chosen_not)
                findViewById<ConstraintLayout>(R.id.VIPchooseRIGHT).setBackgroundResource(R.drawable.shape_vip_chosen_not)
                findViewById<TextView>(R.id.IDVIPoneMonthInt).setTextColor(ContextCompat.getColor(this, R.color.colorAccent))
                findViewById<TextView>(R.id.IDVIPoneMonthTxt).setTextColor(ContextCompat.getColor(this, R.color.colorAccent))
                findViewById<TextView>(R.id.IDVIPthreeMonthInt).setTextColor(ContextCompat.getColor(this, R.color.colorBlack))
                findViewById<TextView>(R.id.IDVIPthreeMonthTxt).setTextColor(ContextCompat.getColor(this, R.color.colorBlack))
                findViewById<TextView>(R.id.IDVIPthreeMonthRabatt).setTextColor(ContextCompat.getColor(this, R.color.colorDarkGray))
                findViewById<TextView>(R.id.IDVIPsixMonthInt).setTextColor(ContextCompat.getColor(this, R.color.colorBlack))
                findViewById<TextView>(R.id.IDVIPsixMonthTxt).setTextColor(ContextCompat.getColor(this, R.color.colorBlack))
                findViewById<TextView>(R.id.IDVIPsixMonthRabatt).setTextColor(ContextCompat.getColor(this, R.color.colorDarkGray))

                findViewById<ConstraintLayout>(R.id.VIPchooseLEFT).setPadding(0, PADpx, 0, PADpx)
                findViewById<ConstraintLayout>(R.id.VIPchooseMIDDLE).setPadding(0, 0, 0, 0)
                findViewById<ConstraintLayout>(R.id.VIPchooseRIGHT).setPadding(0, 0, 0, 0)
                // The LayoutParams must be reassigned after editing so the view requests a new
                // layout; changing the fields alone would not be applied.
                var params = findViewById<ConstraintLayout>(R.id.VIPchooseLEFT).layoutParams as LinearLayout.LayoutParams
                params.bottomMargin = 0
                params.topMargin = 0
                params.weight = 1.06f
                findViewById<ConstraintLayout>(R.id.VIPchooseLEFT).layoutParams = params
                params = findViewById<ConstraintLayout>(R.id.VIPchooseMIDDLE).layoutParams as LinearLayout.LayoutParams
                params.bottomMargin = PADpx
                params.topMargin = PADpx
                params.weight = 0.97f
                findViewById<ConstraintLayout>(R.id.VIPchooseMIDDLE).layoutParams = params
                params = findViewById<ConstraintLayout>(R.id.VIPchooseRIGHT).layoutParams as LinearLayout.LayoutParams
                params.bottomMargin = PADpx
                params.topMargin = PADpx
                params.weight = 0.97f
                findViewById<ConstraintLayout>(R.id.VIPchooseRIGHT).layoutParams = params
            }
        }
        // The middle card restores the initial layout from onCreate and sets weights explicitly.
        findViewById<ConstraintLayout>(R.id.VIPchooseMIDDLE).setOnClickListener {
            if (!buyclicked) {
                SKU = "vip_middle"
                findViewById<ConstraintLayout>(R.id.VIPchooseLEFT).setBackgroundResource(R.drawable.shape_vip_chosen_not)
                findViewById<ConstraintLayout>(R.id.VIPchooseMIDDLE).setBackgroundResource(R.drawable.shape_vip_chosen)
                findViewById<ConstraintLayout>(R.id.VIPchooseRIGHT).setBackgroundResource(R.drawable.shape_vip_chosen_not)
                findViewById<TextView>(R.id.IDVIPoneMonthInt).setTextColor(ContextCompat.getColor(this, R.color.colorBlack))
                findViewById<TextView>(R.id.IDVIPoneMonthTxt).setTextColor(ContextCompat.getColor(this, R.color.colorBlack))
                findViewById<TextView>(R.id.IDVIPthreeMonthInt).setTextColor(ContextCompat.getColor(this, R.color.colorAccent))
                findViewById<TextView>(R.id.IDVIPthreeMonthTxt).setTextColor(ContextCompat.getColor(this, R.color.colorAccent))
                findViewById<TextView>(R.id.IDVIPthreeMonthRabatt).setTextColor(ContextCompat.getColor(this, R.color.colorAccent))
                findViewById<TextView>(R.id.IDVIPsixMonthInt).setTextColor(ContextCompat.getColor(this, R.color.colorBlack))
                findViewById<TextView>(R.id.IDVIPsixMonthTxt).setTextColor(ContextCompat.getColor(this, R.color.colorBlack))
                findViewById<TextView>(R.id.IDVIPsixMonthRabatt).setTextColor(ContextCompat.getColor(this, R.color.colorDarkGray))

                findViewById<ConstraintLayout>(R.id.VIPchooseLEFT).setPadding(0, 0, 0, 0)
                findViewById<ConstraintLayout>(R.id.VIPchooseMIDDLE).setPadding(0, mywidthPx, 0, mywidthPx)
                findViewById<ConstraintLayout>(R.id.VIPchooseRIGHT).setPadding(0, 0, 0, 0)
                var params = findViewById<ConstraintLayout>(R.id.VIPchooseLEFT).layoutParams as LinearLayout.LayoutParams
                params.bottomMargin = PADpx
                params.topMargin = PADpx
                params.weight = 0.97f
                findViewById<ConstraintLayout>(R.id.VIPchooseLEFT).layoutParams = params
                params = findViewById<ConstraintLayout>(R.id.VIPchooseMIDDLE).layoutParams as LinearLayout.LayoutParams
                params.bottomMargin = 0
                params.topMargin = 0
                params.weight = 1.06f
                findViewById<ConstraintLayout>(R.id.VIPchooseMIDDLE).layoutParams = params
                params = findViewById<ConstraintLayout>(R.id.VIPchooseRIGHT).layoutParams as LinearLayout.LayoutParams
                params.bottomMargin = PADpx
                params.topMargin = PADpx
                params.weight = 0.97f
                findViewById<ConstraintLayout>(R.id.VIPchooseRIGHT).layoutParams = params
            }
        }
        // Mirrors the left handler for the longest plan, including the accent on its discount
        // label.
        findViewById<ConstraintLayout>(R.id.VIPchooseRIGHT).setOnClickListener {
            if (!buyclicked) {
                SKU = "vip_big"
                findViewById<ConstraintLayout>(R.id.VIPchooseLEFT).setBackgroundResource(R.drawable.shape_vip_chosen_not)
                findViewById<ConstraintLayout>(R.id.VIPchooseMIDDLE).setBackgroundResource(R.drawable.shape_vip_chosen_not)
                findViewById<ConstraintLayout>(R.id.VIPchooseRIGHT).setBackgroundResource(R.drawable.shape_vip_chosen)
                findViewById<TextView>(R.id.IDVIPoneMonthInt).setTextColor(ContextCompat.getColor(this, R.color.colorBlack))
                findViewById<TextView>(R.id.IDVIPoneMonthTxt).setTextColor(ContextCompat.getColor(this, R.color.colorBlack))
                findViewById<TextView>(R.id.IDVIPthreeMonthInt).setTextColor(ContextCompat.getColor(this, R.color.colorBlack))
                findViewById<TextView>(R.id.IDVIPthreeMonthTxt).setTextColor(ContextCompat.getColor(this, R.color.colorBlack))
                findViewById<TextView>(R.id.IDVIPthreeMonthRabatt).setTextColor(ContextCompat.getColor(this, R.color.colorDarkGray))
                findViewById<TextView>(R.id.IDVIPsixMonthInt).setTextColor(ContextCompat.getColor(this, R.color.colorAccent))
                findViewById<TextView>(R.id.IDVIPsixMonthTxt).setTextColor(ContextCompat.getColor(this, R.color.colorAccent))
                findViewById<TextView>(R.id.IDVIPsixMonthRabatt).setTextColor(ContextCompat.getColor(this, R.color.colorAccent))

                findViewById<ConstraintLayout>(R.id.VIPchooseLEFT).setPadding(0, 0, 0, 0)
                findViewById<ConstraintLayout>(R.id.VIPchooseMIDDLE).setPadding(0, 0, 0, 0)
                findViewById<ConstraintLayout>(R.id.VIPchooseRIGHT).setPadding(0, mywidthPx, 0, mywidthPx)
                var params = findViewById<ConstraintLayout>(R.id.VIPchooseLEFT).layoutParams as LinearLayout.LayoutParams
                params.bottomMargin = PADpx
                params.topMargin = PADpx
                params.weight = 0.97f
                findViewById<ConstraintLayout>(R.id.VIPchooseLEFT).layoutParams = params
                params = findViewById<ConstraintLayout>(R.id.VIPchooseMIDDLE).layoutParams as LinearLayout.LayoutParams
                params.bottomMargin = PADpx
                params.topMargin = PADpx
                params.weight = 0.97f
                findViewById<ConstraintLayout>(R.id.VIPchooseMIDDLE).layoutParams = params
                params = findViewById<ConstraintLayout>(R.id.VIPchooseRIGHT).layoutParams as LinearLayout.LayoutParams
                params.topMargin = 0
                params.bottomMargin = 0
                params.weight = 1.06f
                findViewById<ConstraintLayout>(R.id.VIPchooseRIGHT).layoutParams = params
            }
        }

        // Any number of taps is safe, because buy returns at once while buyclicked is set.
        findViewById<Button>(R.id.btnGetVIP).setOnClickListener {
            buy()
        }
        // Runs after the UI is wired. A buy tap before the connection finishes hits the isReady
        // check in buy and is dropped.
        setupBillingClient()
    }

    private fun setupBillingClient() {
        // Registering this activity as the listener routes every purchase result to
        // onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(this@VIP).setListener(this).build()
        billingClient!!.startConnection(object : BillingClientStateListener {
            // The setup result is only logged; readiness is checked again through isReady each
            // time buy runs.
            override fun onBillingSetupFinished(@BillingClient.BillingResponse billingResponseCode: Int) {
                if (billingResponseCode == BillingClient.BillingResponse.OK) {
                    Log.d("lets", "BILLING | startConnection | RESULT OK")
                } else {
                    Log.d("lets", "BILLING | startConnection | RESULT: " + billingResponseCode)
                }
            }

            override fun onBillingServiceDisconnected() {
                Log.d("lets", "BILLING | onBillingServiceDisconnected | DISCONNECTED")
            }
        })
    }


    /**
     * Takes the lock, checks that the SKU exists in Play, and then opens the purchase sheet for
     * it. Each failure path releases the lock so the user can retry.
     */
    private fun buy() {
        if (buyclicked) {
            return
        }
        // Set before the async query so a second tap during the round trip cannot start a second
        // flow.
        buyclicked = true

        val skuList = ArrayList<String>()
        skuList.add(SKU)
        // If the client is not connected, the lock is released further down with no message shown,
        // so the tap appears to do nothing.
        if (billingClient!!.isReady) {
            val params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(BillingClient.SkuType.INAPP).build()
            billingClient!!.querySkuDetailsAsync(params) { responseCode, skuDetailsList ->
                if (responseCode == BillingClient.BillingResponse.OK) {
                    // Reads SKU again inside the callback. That value is stable because the card
                    // handlers ignore clicks while buyclicked is true.
                    val flowParams = BillingFlowParams.newBuilder().setSku(SKU).setType(BillingClient.SkuType.INAPP).build()
                    billingClient!!.launchBillingFlow(this@VIP, flowParams)
                } else {
                    buyclicked = false
                    Toast.makeText(this@VIP, "Something went wrong, please try again!", Toast.LENGTH_LONG).show()
                }
            }
        } else {
            buyclicked = false
        }
    }

    /**
     * Purchase outcome from Play. On success, buyclicked stays true and the screen closes through
     * finishPurchase; every other result releases it.
     */
    override fun onPurchasesUpdated(responseCode: Int, purchases: List<Purchase>?) {
        Log.d("lets", "purch.. : " + purchases?.size)
        Log.d("lets", responseCode.toString())
        // When Play says the item is already owned, the held purchases are consumed so the same
        // in-app product can be bought again. The code then continues into the final else and
        // releases the lock.
        if (responseCode == BillingClient.BillingResponse.ITEM_ALREADY_OWNED) {
            clearHistory()
        }
        // The loop body is empty, so any non-null list, even an empty one, leads to finishPurchase
        // for the currently selected SKU.
        if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
            for (purchase in purchases) {
            }
            finishPurchase()
        } else if (responseCode == BillingClient.BillingResponse.USER_CANCELED) {
            Log.d("lets", "pikaboo2")
            buyclicked = false
        } else {
            Log.d("lets", "pikaboo3")
            buyclicked = false
        }
    }

    /**
     * Records the purchase locally, computes an expiry in epoch seconds, consumes the purchase and
     * tells the server. It retries itself until the server call succeeds.
     */
    internal fun finishPurchase() {
        // This flag is written before the server confirms, so it is set even if the request below
        // keeps failing.
        prefs!!.edit().putBoolean("VIPjustPurchased", true).apply()
        // Fallback used when the server timestamp never arrived or failed. It divides by 1000 to
        // match the server value's seconds.
        if (timeStamp == 0L) {
            timeStamp = System.currentTimeMillis() / 1000
        }
        // Premium runs 30, 7 or 90 days from the timestamp (in seconds)
        var timeamount: Long = 0
        // Durations are counted in minutes here. For example, vip_middle gives 30 × 24 × 60 =
        // 43200 minutes, and any SKU other than the two named ones gets the 90-day value.
        if (SKU == "vip_middle") {
            timeamount = (30 * 24 * 60).toLong()
        } else if (SKU == "vip_small") {
            timeamount = (7 * 24 * 60).toLong()
        } else {
            timeamount = (90 * 24 * 60).toLong()
        }
        // Converts minutes to seconds and adds them to the start time. For example, a start of
        // 1000 with vip_middle stores 1000 + 43200 × 60 = 2593000.
        timeamount = timeStamp + (timeamount * 60)
        prefs!!.edit().putLong("le_premium", timeamount).apply()
        // Consuming right away lets the same product be bought again later, which lets these
        // one-time items act as renewable periods.
        clearHistory()
        val params = RequestParams()
        params.put("pass", getString(R.string.pass))
        // The user id is taken from preferences, with an empty string sent if it was never stored.
        params.put("logid", prefs!!.getString("le_id", ""))
        params.put("till", timeamount)
        // The server call is a GET carrying the computed expiry as till. Only a JSON array
        // response counts as success and closes the screen.
        AsyncHttpClient().get(functions.mainDomain() + "android/do/vip.php", params, object : JsonHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, headers: Array<out Header>?, response: JSONArray?) {
                Toast.makeText(this@VIP, R.string.you_are_a_premium_member_now, Toast.LENGTH_LONG).show()
                finish()
            }

            override fun onFailure(statusCode: Int, headers: Array<out Header>?, throwable: Throwable, errorResponse: JSONObject?) {
                // A retry runs the whole method again after one second, including the preference
                // writes and consumption. timeStamp is unchanged, so till stays the same on each
                // retry.
                Handler().postDelayed({ finishPurchase() }, 1000)
            }
        })
    }

    /**
     * Consumes every in-app purchase that Play currently reports as owned, ignoring the consume
     * results.
     */
    private fun clearHistory() {
        val purchases = billingClient!!.queryPurchases(BillingClient.SkuType.INAPP)
        if (purchases.purchasesList != null) {
            val response = billingClient!!.queryPurchases(BillingClient.SkuType.INAPP)
            val purchasesList = response.purchasesList
            for (purchase in purchasesList) {
                // consumeAsync takes the purchase token; once consumed, the item no longer appears
                // as owned and can be bought again.
                billingClient!!.consumeAsync(purchase.purchaseToken) { _, _ -> }
            }
        }
    }

    /**
     * Converts density-independent pixels to physical pixels using the screen's dpi.
     */
    private fun convertDpToPixel(dp: Float, context: Context): Float {
        val resources = context.resources
        // DENSITY_DEFAULT is 160, so the factor is 1 on a 160 dpi screen and 2 on a 320 dpi
        // screen, where 4 dp becomes 8 px.
        return dp * (resources.displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)
    }


}

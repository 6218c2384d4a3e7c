/*
 * Decides where the app goes on launch, using the private "userData" preferences as the state it
 * shares with other screens. It first records the device's ANDROID_ID and, if no country is stored
 * yet, the network country code. With a stored le_id it asks the landing endpoint for the user's
 * current data, then rewrites the cached profile and opens Home on "ok", or clears the profile and
 * opens MainActivity on "deleted". Without le_id it fetches the public IP once through Volley,
 * stores it as le_ip and opens MainActivity; an already stored le_ip skips straight there.
 */
package com.welnozo.welnozo

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.provider.Settings
import android.support.v7.app.AppCompatActivity
import android.telephony.TelephonyManager
import android.util.Log
import android.widget.Toast
import com.welnozo.welnozo.classes.Functions
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.loopj.android.http.AsyncHttpClient
import com.loopj.android.http.JsonHttpResponseHandler
import com.loopj.android.http.RequestParams
import cz.msebera.android.httpclient.Header
import org.json.JSONObject

class Landing : AppCompatActivity() {

    /**
     * Assigned in onCreate before any other use; every !! in this class, including those inside
     * the network callbacks, relies on that order.
     */
    var prefs : SharedPreferences ?= null
    private val functions = Functions()

    /**
     * The lint suppression covers the ANDROID_ID read below, which is a hardware identifier.
     */
    @SuppressLint("HardwareIds")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_landing)

        // Login opens the same file under the same name, so keys written here are read there and
        // the reverse.
        prefs = getSharedPreferences("userData", Context.MODE_PRIVATE)


        //Get Device ID
        var deviceID = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        // A null id leaves any previously stored le_deviceid untouched.
        if (deviceID != null) {
            prefs!!.edit().putString("le_deviceid", deviceID).apply()
        }

        //Get Country by network
        val teleMgr = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // This is empty when the phone has no network registration, and that empty value can still
        // be stored below.
        var networkCountryIso = teleMgr.networkCountryIso

        // Three cases count as no country yet: an empty string, a missing key, and the literal
        // text "null", which the string template also yields when getString returns null. A stored
        // country such as "de" is never overwritten here; only the server response below replaces
        // it.
        if(prefs!!.getString("le_land", "") == "" || prefs!!.getString("le_land", null) == null || "${prefs!!.getString("le_land", null)}" == "null"){
            prefs!!.edit().putString("le_land", networkCountryIso).apply()
        }

        // A stored le_id marks a signed-in user; Login writes it, and the deleted branch below
        // clears it.
        if(prefs!!.getString("le_id", null) != null){
            //Update User Data
            val user_params = RequestParams()
            user_params.put("logid", prefs!!.getString("le_id", null))
            user_params.put("mach", "updatepref")
            val client = AsyncHttpClient()
            // The callback runs after onCreate has returned, so the landing layout stays on screen
            // until the server answers.
            client.get(functions.mainDomain() + "android/landing.php", user_params, object : JsonHttpResponseHandler() {
                override fun onSuccess(statusCode: Int, headers: Array<Header>?, response: JSONObject?) {
                    var status = response!!.getString("status")

                    // Only "ok" and "deleted" lead anywhere; any other status leaves this activity
                    // open with nothing more done.
                    if (status == "ok") {
                        //Save User Data
                        prefs!!.edit().putString("le_id", response.getString("logid")).apply()
                        prefs!!.edit().putString("le_name", response.getString("name")).apply()
                        prefs!!.edit().putString("le_gender", response.getString("geschlecht")).apply()
                        prefs!!.edit().putString("le_land", response.getString("land")).apply()
                        prefs!!.edit().putString("le_profilpic", response.getString("profilpic")).apply()
                        // premium is kept as a Long, so readers must use getLong for it.
                        prefs!!.edit().putLong("le_premium", response.getLong("premium")).apply()
                        prefs!!.edit().putString("le_longitude", response.getString("longitude")).apply()
                        prefs!!.edit().putString("le_latitude", response.getString("latitude")).apply()
                        prefs!!.edit().putString("le_search_agevon", response.getString("search_agevon")).apply()
                        prefs!!.edit().putString("le_search_agebis", response.getString("search_agebis")).apply()
                        prefs!!.edit().putString("le_search_geschlecht", response.getString("search_geschlecht")).apply()

                        // Calling finish before startActivity drops Landing from the back stack,
                        // so Back from Home does not return here.
                        finish()
                        val intent = Intent(this@Landing, Home::class.java)
                        startActivity(intent)

                    } else if(response.getString("status") == "deleted"){
                        // Putting null removes the key, so getString(key, null) returns null
                        // afterwards and the next launch takes the signed-out path.
                        prefs!!.edit().putString("le_id", null).apply()
                        prefs!!.edit().putString("le_name", null).apply()
                        prefs!!.edit().putString("le_gender", null).apply()
                        prefs!!.edit().putString("le_land", null).apply()
                        prefs!!.edit().putString("le_profilpic", null).apply()
                        // premium is set to 0 rather than removed.
                        prefs!!.edit().putLong("le_premium", 0).apply()
                        prefs!!.edit().putString("le_longitude", null).apply()
                        prefs!!.edit().putString("le_latitude", null).apply()
                        prefs!!.edit().putString("le_search_agevon", null).apply()
                        prefs!!.edit().putString("le_search_agebis", null).apply()
                        prefs!!.edit().putString("le_search_geschlecht", null).apply()

                        finish()
                        startActivity(Intent(this@Landing, MainActivity::class.java))
                    }

                }

                // A failure only shows a toast, and the activity stays open without navigating.
                override fun onFailure(statusCode: Int, headers: Array<Header>?, e: Throwable, response: JSONObject?) {
                    Toast.makeText(
                        this@Landing,
                        "Unknown error, please restart", Toast.LENGTH_LONG
                    ).show()
                }
            })
        }else {
            // The IP is fetched only once; after le_ip is stored, later signed-out launches go
            // straight to MainActivity.
            if (prefs!!.getString("le_ip", null) == null) {
                getIP()
            } else {
                finish()
                startActivity(Intent(this, MainActivity::class.java))
            }
        }

    }

    private fun getIP() {
        val queue = Volley.newRequestQueue(this)
        // The welnozo.server system property, when set, is joined directly with "ip", so the
        // property must carry its own trailing separator. Without the property, the fixed public
        // lookup service is used.
        val url = System.getProperty("welnozo.server")?.plus("ip") ?: "https://ipinfo.io/ip"

        // Request a string response from the provided URL.
        val stringRequest = StringRequest(Request.Method.GET, url,
                Response.Listener<String> { response ->
                    prefs!!.edit().putString("le_ip", response).apply()
                    Log.d("letsSee", "ip: " + prefs!!.getString("le_ip", ""))

                    finish()
                    startActivity(Intent(this, MainActivity::class.java))
                },
                Response.ErrorListener {
                    // On error le_ip stays unset, so the next signed-out launch tries the lookup
                    // again; navigation still goes ahead.
                    finish()
                    startActivity(Intent(this, MainActivity::class.java))
                })

// Add the request to the RequestQueue.
        queue.add(stringRequest)
    }


}

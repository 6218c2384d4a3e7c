/*
 * Collects a password of 6 to 20 characters and posts it, together with the sign-up data earlier
 * screens left in the "userData" preferences, to the server's signup endpoint. On start it
 * reverse-geocodes any stored latitude and longitude and keeps the whole address list as JSON,
 * which travels with the form. A successful response writes the server's login id, gender,
 * picture, coordinates and search filters back into the same preferences. It then subscribes to
 * push messaging and registers the device token before opening AskUploadProfileImage. A failed
 * request restores the button and shows an error toast.
 */
package com.welnozo.welnozo

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.location.Geocoder
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.telephony.TelephonyManager
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Toast

import com.welnozo.welnozo.classes.Functions
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.loopj.android.http.AsyncHttpClient
import com.loopj.android.http.JsonHttpResponseHandler
import com.loopj.android.http.RequestParams

import cz.msebera.android.httpclient.Header

import org.json.JSONObject
import java.util.Locale

class AskPassword : AppCompatActivity() {
    /**
     * Assigned in onCreate before any other method runs, and every later use relies on that
     * through !!.
     */
    var prefs: SharedPreferences? = null
    /**
     * Stays empty unless getGeocoderStuff finds an address, and is sent unchanged as the
     * "geocoder" parameter, so an empty string goes out when no location was stored or the lookup
     * failed.
     */
    private var geocoderStuff = ""
    private val functions = Functions()

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before setContentView, because Android rejects window features once content
        // has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_ask_password)
        //get SharedPreferences
        prefs = this.getSharedPreferences("userData", Context.MODE_PRIVATE)



        // Runs synchronously on the main thread inside onCreate, so geocoderStuff is filled before
        // the button can be pressed.
        getGeocoderStuff()

        val btnAskPasswordMoveOn = findViewById<Button>(R.id.btnAskPasswordMoveOn)
        btnAskPasswordMoveOn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Both bounds are inclusive: 6 or 20 characters pass, while 5 or 21 characters
                // show the dialog instead.
                if (findViewById<EditText>(R.id.inputPassword).text.length >= 6 && findViewById<EditText>(R.id.inputPassword).text.length <= 20) {
                    // Swapping the button for the spinner prevents a second submission while the
                    // request is in flight; onFailure swaps them back.
                    findViewById<Button>(R.id.btnAskPasswordMoveOn).visibility = View.GONE
                    findViewById<ProgressBar>(R.id.regFinishLoad).visibility = View.VISIBLE
                    sendToServer()
                } else {

                    // The OK handler does nothing, so the user stays on this screen to retype the
                    // password.
                    val builder = android.support.v7.app.AlertDialog.Builder(this@AskPassword)
                    builder.setMessage(resources.getString(R.string.six_till_20_characters))
                            .setCancelable(false)
                            .setPositiveButton("OK",
                                    { dialog, which ->

                                    })
                    val alert = builder.create()
                    alert.show()
                }
            }
        })
    }

    private fun getGeocoderStuff() {
        // The lookup runs only when a latitude is stored; the longitude is read the same way, and
        // an empty or unparsable value makes parseDouble throw, which the catch below absorbs.
        if (prefs!!.getString("le_latitude", "") != "") {
            val tm = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            val networkCountryIso = tm.networkCountryIso
            // The address language follows the network country: "fr" gives French, "de" gives
            // German, and anything else, including an empty code, gives English.
            val geocoder = when (networkCountryIso) {
                "fr" -> {
                    Geocoder(this, Locale.FRENCH)
                }
                "de" -> {
                    Geocoder(this, Locale.GERMAN)
                }
                else -> {
                    Geocoder(this, Locale.ENGLISH)
                }
            }
            try {
                // Asks for at most one address, so list[0] is the only result; an empty list
                // throws on that index and lands in the catch.
                val list = geocoder.getFromLocation(
                        java.lang.Double.parseDouble(prefs!!.getString("le_latitude", "")!!), java.lang.Double.parseDouble(prefs!!.getString("le_longitude", "")!!), 1)
                if (list != null) {
                    val address = list[0]
                    val result = StringBuilder()
                    result.append("Address:\n")
                    for (i in 0 until address.maxAddressLineIndex) {
                        result.append(address.getAddressLine(i)).append("\n")
                    }


                    val gson = Gson()
                    // Serializes the whole list of Address objects to a JSON string with Gson.
                    geocoderStuff = gson.toJson(list)

                }
            } catch (e: Throwable) {
                // Any failure, such as no geocoder service or bad coordinates, leaves
                // geocoderStuff empty, and registration still proceeds.
                e.printStackTrace()
            }

        }
    }

    private fun sendToServer() {

        // Every field except the password comes from preferences; a missing birthday falls back to
        // day 1, month 1, year 1901.
        val params = RequestParams()
        params.put("pass", getString(R.string.pass))
        params.put("name", prefs!!.getString("le_name", ""))
        params.put("email", prefs!!.getString("le_email", ""))
        params.put("gender", prefs!!.getString("le_gender", ""))
        params.put("bday_day", prefs!!.getInt("le_bday_day", 1))
        params.put("bday_month", prefs!!.getInt("le_bday_month", 1))
        params.put("bday_year", prefs!!.getInt("le_bday_year", 1901))
        params.put("ip", prefs!!.getString("le_ip", ""))
        params.put("deviceid", prefs!!.getString("le_deviceid", ""))
        params.put("password", (findViewById<View>(R.id.inputPassword) as EditText).text)

        params.put("longitude", prefs!!.getString("le_longitude", ""))
        params.put("latitude", prefs!!.getString("le_latitude", ""))
        params.put("geocoder", geocoderStuff)


        val client = AsyncHttpClient()
        // The signup path is appended to whatever base address Functions.mainDomain returns.
        val url = functions.mainDomain() + "android/signup.php"
        // You can also pass your own Http client here
        client.post(url, params, object : JsonHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, headers: Array<Header>?, response: JSONObject?) {
                Log.d("letsSee", "signup.php response: " + response!!.toString())
                // The returned logid is stored as le_id and is also passed to registerToken below.
                prefs!!.edit().putString("le_id", response.getString("logid")).apply()

                val land = response.getString("land")
                // JSONObject.getString turns a JSON null into the text "null", so that text is
                // rejected as well as an empty value; the previous le_land is then kept.
                if (land != "" && land != null && land.toString() != "null")
                    prefs!!.edit().putString("le_land", land).apply()

                prefs!!.edit().putString("le_gender", response.getString("geschlecht")).apply()
                // A freshly created account always starts with premium set to 0.
                prefs!!.edit().putLong("le_premium", 0).apply()
                prefs!!.edit().putString("le_profilpic", response.getString("profilpic")).apply()

                // The server's coordinates overwrite the ones the device stored earlier.
                prefs!!.edit().putString("le_longitude", response.getString("longitude")).apply()
                prefs!!.edit().putString("le_latitude", response.getString("latitude")).apply()


                prefs!!.edit().putString("le_search_agevon", response.getString("search_agevon")).apply()
                prefs!!.edit().putString("le_search_agebis", response.getString("search_agebis")).apply()
                prefs!!.edit().putString("le_search_geschlecht", response.getString("search_geschlecht")).apply()

                // Navigation happens only inside registerToken, so the user stays on this screen,
                // spinner showing, until that finishes.
                registerToken(response.getString("logid"))


            }

            override fun onFailure(statusCode: Int, headers: Array<Header>?, e: Throwable,
                                   response: JSONObject?) {
                Log.d("letsSee", "Here's what we got instead " + response.toString())
                // called when response HTTP status is "4XX" (eg. 401, 403, 404): the button comes back
                findViewById<Button>(R.id.btnAskPasswordMoveOn).visibility = View.VISIBLE
                findViewById<ProgressBar>(R.id.regFinishLoad).visibility = View.GONE
                Toast.makeText(this@AskPassword, R.string.something_went_wrong, Toast.LENGTH_LONG).show()
            }
        })

    }

    /**
     * Subscribes to the "noname" topic, then either moves on at once when no push token exists, or
     * sends the token with the login id and moves on once that request ends.
     */
    private fun registerToken(logid: String) {

        //to start at AskUploadProfileImage

        //SUBSCRIBE to Topic noname
        FirebaseMessaging.getInstance().subscribeToTopic("noname")
        //register push token so that user can be contacted through push notifications
        val tkn = FirebaseInstanceId.getInstance().token

        if (tkn == null) {
            // finishAffinity closes this activity and those below it in the task, so Back cannot
            // return to the registration screens.
            finishAffinity()
            val intent = Intent(this, AskUploadProfileImage::class.java)
            startActivity(intent)
        } else {
            val params = com.loopj.android.http.RequestParams()
            params.put("pass", getString(R.string.pass))
            params.put("token", tkn)
            params.put("logid", logid)

            val client = AsyncHttpClient()
            val url = functions.mainDomain() + "android/do/push_register.php"
            // You can also pass your own Http client here; the next screen opens whatever it answers
            client.get(url, params, object : JsonHttpResponseHandler() {
                // onFinish runs after success and failure alike, so a failed push registration
                // never blocks the move to the next screen.
                override fun onFinish() {
                    finishAffinity()
                    val intent = Intent(this@AskPassword, AskUploadProfileImage::class.java)
                    startActivity(intent)

                }
            })
        }
    }
}

/*
 * Signs a user in with email and password and sets up push messaging before opening Home. The
 * button posts the credentials and the pass string resource to the signin endpoint. A "wrong"
 * status shows the error label, which any click or focus change on either input hides again. On
 * "ok" the profile fields go into the shared "userData" preferences under the same le_ keys that
 * Landing reads. registerToken then subscribes to a topic, sends the push token with the returned
 * logid, and clears the task so Home becomes its root.
 */
package com.welnozo.welnozo

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.welnozo.welnozo.classes.Functions
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessaging
import com.hbb20.CountryCodePicker
import com.loopj.android.http.AsyncHttpClient
import com.loopj.android.http.JsonHttpResponseHandler
import com.loopj.android.http.RequestParams
import cz.msebera.android.httpclient.Header
import org.json.JSONObject

class Login : AppCompatActivity() {

    /**
     * Assigned in onCreate; the !! uses inside the response callback depend on that.
     */
    var prefs : SharedPreferences ?= null

    /**
     * Supplies the base URL that each endpoint path is appended to.
     */
    val functions = Functions()

    var ccp: CountryCodePicker? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_login)

        prefs = getSharedPreferences("userData", Context.MODE_PRIVATE)

        val emailInput = this@Login.findViewById<EditText>(R.id.IDLoginEmailInput)
        // The label is hidden on click as well as on focus change, because clicking a field that
        // already has focus fires no focus change.
        emailInput.setOnClickListener {
            val wrongLogin = findViewById<View>(R.id.IDwrongLoginData) as TextView
            wrongLogin.visibility = View.GONE
        }
        val passInput = this@Login.findViewById<EditText>(R.id.IDLoginPassInput)
        passInput.setOnClickListener {
            val wrongLogin = findViewById<View>(R.id.IDwrongLoginData) as TextView
            wrongLogin.visibility = View.GONE
        }

        emailInput.setOnFocusChangeListener { view, b  ->
            val wrongLogin = findViewById<View>(R.id.IDwrongLoginData) as TextView
            wrongLogin.visibility = View.GONE
        }
        passInput.setOnFocusChangeListener { view, b  ->
            val wrongLogin = findViewById<View>(R.id.IDwrongLoginData) as TextView
            wrongLogin.visibility = View.GONE
        }

        // Both fields are read when the button is pressed and sent exactly as typed, empty strings
        // included.
        this@Login.findViewById<Button>(R.id.btnLogin).setOnClickListener { v ->
            val email = this@Login.findViewById<EditText>(R.id.IDLoginEmailInput).text.toString()
            val password = this@Login.findViewById<EditText>(R.id.IDLoginPassInput).text.toString()

            val params = RequestParams()
            // pass comes from string resources and is sent with both endpoint calls in this class;
            // its value is not set here.
            params.put("pass", getString(R.string.pass))
            params.put("email", email)
            params.put("password", password)

            val client = AsyncHttpClient()
            client.post(functions.mainDomain() + "android/signin.php", params, object : JsonHttpResponseHandler() {
                override fun onSuccess(statusCode: Int, headers: Array<Header>?, response: JSONObject?) {
                    // Statuses other than "wrong" and "ok" change nothing on screen.
                    if(response!!.getString("status") == "wrong") {
                        val wrongLogin = findViewById<View>(R.id.IDwrongLoginData) as TextView
                        wrongLogin.visibility = View.VISIBLE
                    }
                    if(response.getString("status") == "ok"){
                        // These are the same keys and types that Landing writes on refresh, so
                        // both screens leave the cache in the same shape.
                        prefs!!.edit().putString("le_id", response.getString("logid")).apply()
                        prefs!!.edit().putString("le_name", response.getString("name")).apply()
                        prefs!!.edit().putString("le_gender", response.getString("geschlecht")).apply()
                        prefs!!.edit().putString("le_land", response.getString("land")).apply()
                        prefs!!.edit().putString("le_profilpic", response.getString("profilpic")).apply()
                        prefs!!.edit().putLong("le_premium", response.getLong("premium")).apply()
                        prefs!!.edit().putString("le_longitude", response.getString("longitude")).apply()
                        prefs!!.edit().putString("le_latitude", response.getString("latitude")).apply()
                        prefs!!.edit().putString("le_search_agevon", response.getString("search_agevon")).apply()
                        prefs!!.edit().putString("le_search_agebis", response.getString("search_agebis")).apply()
                        prefs!!.edit().putString("le_search_geschlecht", response.getString("search_geschlecht")).apply()

                        // The logid is taken from the response rather than read back from prefs,
                        // so registration does not depend on the asynchronous apply having
                        // finished.
                        registerToken(response.getString("logid"))
                    }

                }

                override fun onFailure(statusCode: Int, headers: Array<Header>?, e: Throwable, response: JSONObject?) {
                    // response is null when the body was not JSON, and Kotlin's toString on null
                    // then gives "null".
                    Log.d("letsSee", "Here's what we got instead " + response.toString())
                    Toast.makeText(this@Login, R.string.something_went_wrong, Toast.LENGTH_LONG).show()
                }
            })
        }
    }

    /**
     * Always ends by opening Home with the task cleared: at once when there is no token, otherwise
     * after the registration call ends.
     */
    fun registerToken(logid: String) {

        // The topic subscription is started without waiting for its result.
        FirebaseMessaging.getInstance().subscribeToTopic("noname")

        // This is null until a token has been generated; sign-in still completes in that case,
        // only without registering a token.
        val instanceIDToken = FirebaseInstanceId.getInstance().token


        if (instanceIDToken == null) {
            // finishAffinity closes Login and the activities below it in this task, so Back from
            // Home does not return to the sign-in screens.
            finishAffinity()
            startActivity(Intent(this@Login, Home::class.java))
        } else {

            //Register push token
            val user_params = RequestParams()
            user_params.put("pass", getString(R.string.pass))
            user_params.put("token", instanceIDToken)
            user_params.put("logid", logid)


            val client = AsyncHttpClient()
            // Home opens once the registration has answered, whatever the answer
            client.get(functions.mainDomain() + "android/do/push_register.php", user_params, object : JsonHttpResponseHandler() {
                // No onSuccess or onFailure is overridden, so the response body is never read.
                override fun onFinish() {
                    finishAffinity()
                    val intent = Intent(this@Login, Home::class.java)
                    startActivity(intent)
                }
            })
        }
    }


}

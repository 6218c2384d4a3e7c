/*
 * Asks for a phone number with a country picker and asks the server whether that number is already
 * registered before going on. When preferences already mark the phone as confirmed, it skips
 * straight to AskPassword without wiring any views. For a new number it stores the dial code,
 * number and country name code in "userData" and opens AccountKit. For a known number it shows a
 * dialog and then reveals a link to the login screen.
 */
package com.welnozo.welnozo

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.telephony.TelephonyManager
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import com.welnozo.welnozo.classes.Functions
import com.hbb20.CountryCodePicker
import com.loopj.android.http.AsyncHttpClient
import com.loopj.android.http.JsonHttpResponseHandler

import cz.msebera.android.httpclient.Header

import org.json.JSONObject

class AskPhone : AppCompatActivity() {
    var ccp: CountryCodePicker? = null
    var prefs: SharedPreferences? = null

    /**
     * These hold the values read on the latest click so the asynchronous callback can store them.
     */
    var vorwahl = ""
    var nummer = ""
    var countryCode = ""
    val functions = Functions()

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ask_phone)
        this.prefs = this.getSharedPreferences("userData", Context.MODE_PRIVATE)

        // Only the exact value "yes" counts as confirmed; a missing or other value shows the form.
        if (prefs!!.getString("le_phone_confirmed", "") == "yes") {
            //if phone number already stored
            Log.d("letsSee", "le_phone_confirmed: skip askphone")
            // finish comes first so AskPhone is dropped from the back stack when AskPassword
            // opens.
            finish()
            startActivity(Intent(this@AskPhone, AskPassword::class.java))
        } else {
            val tm = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            val networkCountryIso = tm.networkCountryIso
            ccp = findViewById<CountryCodePicker>(R.id.ccp)
            //set default country of ccp to the network country
            ccp!!.setDefaultCountryUsingNameCode(networkCountryIso.toUpperCase())
            ccp!!.resetToDefaultCountry()
            val btnAskPhoneMoveOn = findViewById<Button>(R.id.btnAskPhoneMoveOn)
            btnAskPhoneMoveOn.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // selectedCountryCode gives the dialling digits, for example "49", while
                    // selectedCountryNameCode below gives the letters, for example "DE".
                    vorwahl = ccp!!.selectedCountryCode
                    nummer = findViewById<EditText>(R.id.IDphoneNumber).text.toString()
                    countryCode = ccp!!.selectedCountryNameCode

                    // The number is sent exactly as typed, with no trimming or formatting.
                    val params = com.loopj.android.http.RequestParams()
                    params.put("pass", getString(R.string.pass))
                    params.put("land_tel_code", vorwahl)
                    params.put("phone", nummer)

                    val client = AsyncHttpClient()
                    val url = functions.mainDomain() + "android/do/check_if_phone_exists.php"
                    // You can also pass your own Http client here
                    client.get(url, params, object : JsonHttpResponseHandler() {
                        override fun onSuccess(statusCode: Int, headers: Array<Header>?, response: JSONObject?) {
                            // Only this exact answer text marks a duplicate; any other answer is
                            // treated as a new number.
                            if (response!!.getString("answer") == "phone in database") {
                                val builder = android.support.v7.app.AlertDialog.Builder(this@AskPhone)
                                builder.setMessage("Phone number already registred")
                                        .setCancelable(false)
                                        .setPositiveButton("OK",
                                                { dialog, which ->
                                                    val btnGoToLogin = findViewById<TextView>(R.id.askPhoneLoginBtn)
                                                    // The login link appears only after the user
                                                    // acknowledges the dialog.
                                                    btnGoToLogin.visibility = View.VISIBLE

                                                })
                                val alert = builder.create()
                                alert.show()
                            } else {
                                //store phone number locally
                                prefs!!.edit().putString("le_vorwahl", vorwahl).apply()
                                prefs!!.edit().putString("le_phone", nummer).apply()
                                // The name code is uppercased before storing, for example "de"
                                // becomes "DE".
                                prefs!!.edit().putString("le_country_code", countryCode.toUpperCase()).apply()
                                Log.d("letsSee", "neue nr")
                                finish()
                                startActivity(Intent(this@AskPhone, AccountKit::class.java))
                            }
                        }

                        // Nothing is stored on failure, and the user stays on the form to press
                        // the button again.
                        override fun onFailure(statusCode: Int, headers: Array<Header>?, e: Throwable,
                                               response: JSONObject?) {
                            Log.d("letsSee", "Here's what we got instead " + response.toString())
                            // called when response HTTP status is "4XX" (eg. 401, 403, 404)
                            Toast.makeText(this@AskPhone, R.string.something_went_wrong, Toast.LENGTH_LONG).show()
                        }
                    })


                }
            })
            // Login opens without finishing this activity, so Back returns to the phone form.
            findViewById<TextView>(R.id.askPhoneLoginBtn).setOnClickListener(object : View.OnClickListener {
                override fun onClick(arg0: View) {
                    val intent = Intent(this@AskPhone, Login::class.java)
                    startActivity(intent)
                }
            })
        }
    }


}

/*
 * Sign-up step that checks an entered email with the server before moving on. A tap sends a GET
 * request to check_if_email_exists.php under functions.mainDomain(), with the app's pass string
 * and the email as parameters, and reads the "answer" field of the JSON reply. "taken" and
 * "invalid" each show a dialog whose OK button reveals the login link. "ok" saves the email as
 * le_email in "userData", closes this screen and opens AskPassword. The login link opens Login
 * directly.
 */
package com.welnozo.welnozo

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import com.welnozo.welnozo.classes.Functions
import com.loopj.android.http.AsyncHttpClient
import com.loopj.android.http.JsonHttpResponseHandler
import com.loopj.android.http.RequestParams

import cz.msebera.android.httpclient.Header

import org.json.JSONObject

class AskEmail : AppCompatActivity(){
    /**
     * Set in onCreate before any click can happen; the response handler reads it with !!.
     */
    var prefs : SharedPreferences? = null
    val functions = Functions()
    override fun onCreate(savedInstanceState: Bundle?){
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ask_email)
        this.prefs = getSharedPreferences("userData", Context.MODE_PRIVATE)
        findViewById<Button>(R.id.btnAskEmailMoveOn).setOnClickListener(object : View.OnClickListener{
            override fun onClick(arg0: View){
                // Read at tap time and captured by the handler, so the email that gets saved is
                // the one that was sent, even if the field changes while the request is running.
                val letsSeeEmail = findViewById<EditText>(R.id.IDaskEmailInput).text.toString()
                val params = RequestParams()
                params.put("pass", this@AskEmail.getString(R.string.pass))
                params.put("email", letsSeeEmail)
                // The request is asynchronous and each tap sends a new one, so repeated taps can
                // each show a dialog or each start AskPassword.
                AsyncHttpClient().get(functions.mainDomain() + "android/do/check_if_email_exists.php", params, object : JsonHttpResponseHandler(){
                    override fun onSuccess(statusCode: Int, headers: Array<Header>?, response: JSONObject?) {
                        // !! throws if the body is null, and getString throws JSONException when
                        // "answer" is missing.
                        val answer = response!!.getString("answer")
                        // Answers other than taken, invalid and ok change nothing on screen; they
                        // are only logged below.
                        if(answer == "taken"){
                            val builder = AlertDialog.Builder(this@AskEmail)
                            builder.setMessage(this@AskEmail.resources.getString(R.string.this_email_is_already_registred_use_login))
                                    .setCancelable(false)
                                    .setPositiveButton("OK", DialogInterface.OnClickListener { _, _ ->
                                        val findTextViewLogin = this@AskEmail.findViewById<TextView>(R.id.askEmailLoginBtn)
                                        findTextViewLogin.visibility = View.VISIBLE
                                    })
                            val dialog = builder.create()
                            dialog.show()
                        }
                        if(answer == "invalid"){
                            val builder = AlertDialog.Builder(this@AskEmail)
                            builder.setMessage(this@AskEmail.resources.getString(R.string.enter_a_valid_email_address))
                                    .setCancelable(false)
                                    .setPositiveButton("OK", DialogInterface.OnClickListener { _, _ ->
                                        val findTextViewLogin = this@AskEmail.findViewById<TextView>(R.id.askEmailLoginBtn)
                                        findTextViewLogin.visibility = View.VISIBLE
                                    })
                            val dialog = builder.create()
                            dialog.show()
                        }
                        // Only this answer saves the email, so AskPassword sees le_email only
                        // after the server has accepted it.
                        if(answer == "ok"){
                            prefs!!.edit().putString("le_email", letsSeeEmail).apply()
                            // Closing first takes this screen off the back stack, so Back from
                            // AskPassword does not return here.
                            finish()
                            val intent = Intent(this@AskEmail, AskPassword::class.java)
                            startActivity(intent)
                        }
                        Log.d("letsSee", letsSeeEmail + " " + answer)
                    }
                })
            }
        })
        findViewById<TextView>(R.id.askEmailLoginBtn).setOnClickListener(object : View.OnClickListener{
            override fun onClick(arg0: View) {
                val intent = Intent(this@AskEmail, Login::class.java)
                startActivity(intent)
            }
        })
    }
}

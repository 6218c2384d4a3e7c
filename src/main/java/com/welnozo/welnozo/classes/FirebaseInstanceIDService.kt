/*
 * Sends a refreshed Firebase messaging token to the backend's push registration endpoint, but only
 * once a user id has been stored. onTokenRefresh fetches the token and hands it to registerToken.
 * registerToken reads the "userData" preferences and posts the token, the user's id, the gender
 * and a password string resource as a form.
 */
package com.welnozo.welnozo.classes

import android.content.Context
import android.content.SharedPreferences

import com.welnozo.welnozo.R
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.FirebaseInstanceIdService

import java.io.IOException

import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

class FirebaseInstanceIDService : FirebaseInstanceIdService(){

    /**
     * Loaded in registerToken, so it stays null until the first token refresh.
     */
    var prefs: SharedPreferences? = null
    private val functions = Functions()

    override fun onTokenRefresh() {
        val refreshedToken = FirebaseInstanceId.getInstance().token
        registerToken(refreshedToken)
    }

    private fun registerToken(token: String?) {
        prefs = getSharedPreferences("userData", Context.MODE_PRIVATE)
        // Without a stored id there is no one to register the token for, so nothing is sent.
        if(prefs!!.getString("le_id",null)!=null) {
            val client = OkHttpClient()

            // Expects a non-null token and a stored "le_gender"; the !! throws if either is
            // absent.
            val body = FormBody.Builder()
                    .add("pass", getString(R.string.pass))
                    .add("token", token!!)
                    .add("logid", prefs!!.getString("le_id",null)!!)
                    .add("gender", prefs!!.getString("le_gender",null)!!)
                    .build()
            val request = Request.Builder()
                    .url(functions.mainDomain()+"android/do/push_register.php")
                    .post(body)
                    .build()
            try {
                // Blocking call; the response is closed unread, and an IOException is only logged
                // without a retry.
                client.newCall(request).execute().close()
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
    }
}

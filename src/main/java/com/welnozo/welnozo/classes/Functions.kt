/*
 * Collects the HTTP helpers and URL builders used across the app's classes. mainDomain and
 * whichServer build base URLs, and both can be overridden through the welnozo.server system
 * property. online and newmsg block on a SyncHttpClient. justCallThisURL fires an AsyncHttpClient
 * request and only logs the outcome. folders turns an id into a two-level path.
 */
package com.welnozo.welnozo.classes

import android.util.Log

import com.loopj.android.http.AsyncHttpClient
import com.loopj.android.http.JsonHttpResponseHandler
import com.loopj.android.http.RequestParams
import com.loopj.android.http.SyncHttpClient

import cz.msebera.android.httpclient.Header

import org.json.JSONObject

open class Functions {

    /**
     * Sends logid to online.php synchronously and discards the JSON reply.
     */
    fun online(logid: String?) {
        val params = RequestParams()
        params.put("logid", logid)
        val client = SyncHttpClient()
        client.get(mainDomain()+"android/do/online.php", params, object : JsonHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, headers: Array<out Header>?, response: JSONObject?) {

            }
        })
    }

    /**
     * Takes the fifth-from-last character of an id, or of the part before the first dot for an
     * image name, and parses it: "abc12345.jpg" gives "abc12345" and then "1". Input shorter than
     * five characters, or with a non-digit in that spot, throws.
     */
    fun whichServer(idorimage: String) : String {
        val last: String
        if (idorimage.contains(".")){
            val string = idorimage.split(".")
            last = string[0].substring(string[0].length-5, string[0].length-4)
        }else{
            last = idorimage.substring(idorimage.length-5, idorimage.length-4)
        }
        // the digit is only parsed; every id maps to the same server (the welnozo.server setting
        // points it at another base)
        val index = Integer.parseInt(last)
        return index.let { System.getProperty("welnozo.server")?.plus("extern/v/") ?: "https://www.datingapp.example/extern/v/" }
    }

    /**
     * The synchronous client runs the handler before get returns, so antwort is already set; 777
     * comes back when no success callback ran.
     */
    fun newmsg(logid: String?): Int {
        var antwort = 777
        val params = RequestParams()
        params.put("logid", logid)
        val client = SyncHttpClient()
        client.get(
            whichServer(logid!!)+"android_newmsg.php",
            params,
            object : JsonHttpResponseHandler(){
                override fun onSuccess(statusCode: Int, headers: Array<Header>?, response: JSONObject?) {
                antwort = response!!.getInt("answer")
            }
        })
        return antwort
    }

    /**
     * Returns at once; the request runs in the background, and its success or failure is only
     * logged under the "letsSee" tag.
     */
    fun justCallThisURL(logid : String?,userid: String?,url: String?){
        val params = RequestParams()
        params.put("logid",logid)
        params.put("userid",userid)
        val client = AsyncHttpClient()
        client.get(url, params,object : JsonHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, headers: Array<Header>?, response: JSONObject?) {
                Log.d("letsSee", url+" called")
            }
            override fun onFailure(statusCode: Int, headers: Array<Header>?, throwable: Throwable, errorResponse: JSONObject?) {
                Log.d("letsSee", url+" calling FAIL")
            }
        })
    }

    /**
     * Splits the last four characters into two folder names, so "123456" gives "34/56/"; the id
     * needs at least four characters.
     */
    fun folders(id : String) : String{
        val v1 = id.substring(id.length-4, id.length-2)
        val v2 = id.substring(id.length-2, id.length)
        val folders = "$v1/$v2/"
        return folders
    }

    /**
     * The fixed base is used whenever the welnozo.server property is unset.
     */
    fun mainDomain() : String {
        return System.getProperty("welnozo.server") ?: "https://datingapp.example/"
    }
}

/*
 * Shows eighteen editable answer fields, fills them from a per-user JSON file on a server, and
 * saves them back with a form POST. onCreate reads the stored "le_id" and builds the file path
 * from its last four characters. It fetches that file asynchronously with AsyncHttpClient and, on
 * success, fills every field whose "antwort" value is non-empty, then calls scrollToID. The save
 * button reads all eighteen fields at click time and sends them with Volley; a successful reply
 * sets the "update_questionaire" preference and closes the screen. The caller's "from" extra
 * chooses the label of the second button and, for "Profile", which question to bring into view
 * once the data has arrived.
 */
package com.welnozo.welnozo

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.widget.EditText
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

import kotlinx.android.synthetic.main.activity_questionaire.*

import org.json.JSONObject

class Questionaire : AppCompatActivity() {
    /**
     * Opened in onCreate under "userData". Later code dereferences it with !!, so it must not be
     * read before onCreate has run.
     */
    var prefs: SharedPreferences? = null
    /**
     * Question number to bring into view after loading. 0, the default, and any value outside
     * 1..18 match no branch in scrollToID, so nothing scrolls and no field gains focus.
     */
    var scrollID = 0
    val functions: Functions = Functions()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_questionaire)

        prefs = getSharedPreferences("userData", Context.MODE_PRIVATE)

        //Check from where intent is called
        val extras = intent.extras
        // Without extras the button reads cancel. With extras, only the value
        // "AskUploadProfileImage" turns it into skip; any other or missing "from" gives cancel.
        if (extras != null) {
            val from = extras.getString("from")
            if (from == "AskUploadProfileImage") {
                IDQuestionaireSkip.text = getString(R.string.skip)
            } else {
                IDQuestionaireSkip.text = getString(R.string.cancel)
            }

            //From Profile
            if (from == "Profile") {
                // Bundle.getInt returns 0 when the key is absent, which scrollToID treats as no
                // target.
                scrollID = extras.getInt("scrollToQuest")
            }
        } else {
            IDQuestionaireSkip.text = getString(R.string.cancel)
        }

        val params = RequestParams()
        // The GET carries an empty "mach" parameter, while the save POST sends "mach" =
        // "fragebogen".
        params.put("mach", "")

        val id = prefs!!.getString("le_id", "")
        // The stored id must have at least four characters. With the "" default, the length is 0
        // and substring(-4, -2) throws StringIndexOutOfBoundsException inside onCreate.
        val idLength = id!!.length
        // The two path segments are the third- and fourth-last characters, then the last two. For
        // id "12345678", id1 = "56" and id2 = "78", so the url ends in
        // "fragebogen/56/78/12345678.json".
        val id1 = id!!.substring((idLength - 4), idLength-2)
        val id2 = id!!.substring(idLength-2, idLength)
        val url = functions.whichServer(id) +"fragebogen/$id1/$id2/$id.json"
        val client = AsyncHttpClient()
        // The request is asynchronous, so the button listeners below are attached before any
        // answers arrive. A save pressed before the load finishes sends whatever the fields hold
        // at that moment.
        client.get(url, params, object : JsonHttpResponseHandler() {

            override fun  onSuccess(statusCode: Int, headers: Array<Header>?, response: JSONObject?) {

                if (response != null) {

                    // Keys "1" through "18" must each be present with an "antwort" string, or
                    // getJSONObject or getString throws JSONException. Every value is read before
                    // any field is set, so one missing key leaves all fields unfilled and
                    // scrollToID is never reached.
                    val answ1 = response.getJSONObject("1").getString("antwort")
                    val answ2 = response.getJSONObject("2").getString("antwort")
                    val answ3 = response.getJSONObject("3").getString("antwort")
                    val answ4 = response.getJSONObject("4").getString("antwort")
                    val answ5 = response.getJSONObject("5").getString("antwort")
                    val answ6 = response.getJSONObject("6").getString("antwort")
                    val answ7 = response.getJSONObject("7").getString("antwort")
                    val answ8 = response.getJSONObject("8").getString("antwort")
                    val answ9 = response.getJSONObject("9").getString("antwort")
                    val answ10 = response.getJSONObject("10").getString("antwort")
                    val answ11 = response.getJSONObject("11").getString("antwort")
                    val answ12 = response.getJSONObject("12").getString("antwort")
                    val answ13 = response.getJSONObject("13").getString("antwort")
                    val answ14 = response.getJSONObject("14").getString("antwort")
                    val answ15 = response.getJSONObject("15").getString("antwort")
                    val answ16 = response.getJSONObject("16").getString("antwort")
                    val answ17 = response.getJSONObject("17").getString("antwort")
                    val answ18 = response.getJSONObject("18").getString("antwort")

                    // Empty answers are skipped, so those fields keep whatever text or hint the
                    // layout gives them.
                    if (answ1 != "") { findViewById<EditText>(R.id.answ1).setText(answ1) }
                    if (answ2 != ""){ findViewById<EditText>(R.id.answ2).setText(answ2) }
                    if (answ3 != ""){ findViewById<EditText>(R.id.answ3).setText(answ3) }
                    if (answ4 != ""){ findViewById<EditText>(R.id.answ4).setText(answ4) }
                    if (answ5 != ""){ findViewById<EditText>(R.id.answ5).setText(answ5) }
                    if (answ6 != ""){ findViewById<EditText>(R.id.answ6).setText(answ6) }
                    if (answ7 != ""){ findViewById<EditText>(R.id.answ7).setText(answ7) }
                    if (answ8 != ""){ findViewById<EditText>(R.id.answ8).setText(answ8) }
                    if (answ9 != ""){ findViewById<EditText>(R.id.answ9).setText(answ9) }
                    if (answ10 != ""){ findViewById<EditText>(R.id.answ10).setText(answ10) }
                    if (answ11 != ""){ findViewById<EditText>(R.id.answ11).setText(answ11)}
                    if (answ12!= ""){ findViewById<EditText>(R.id.answ12).setText(answ12) }
                    if (answ13 != ""){ findViewById<EditText>(R.id.answ13).setText(answ13) }
                    if (answ14 != ""){ findViewById<EditText>(R.id.answ14).setText(answ14) }
                    if (answ15 != ""){ findViewById<EditText>(R.id.answ15).setText(answ15) }
                    if (answ16 != ""){ findViewById<EditText>(R.id.answ16).setText(answ16) }
                    if (answ17 != ""){ findViewById<EditText>(R.id.answ17).setText(answ17) }
                    if (answ18 != ""){ findViewById<EditText>(R.id.answ18).setText(answ18) }

                    // Runs only after the fields are filled, so focus() places the cursor after
                    // any loaded text. A failed load never gets here, so no scroll happens in that
                    // case.
                    scrollToID()
                }
            }

            override fun onFailure(statusCode: Int, headers: Array<Header>?, e: Throwable, response: JSONObject?) {
                // Only logs the failure, and a null response prints as "null". The fields stay as
                // the layout left them, no scroll happens, and saving still works.
                Log.d("letsSee", "FAIL: " + response.toString())
            }
        })

        IDQuestionaireSave.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Values are read once, at click time, and captured by the request below. Edits
                // made after the click are not sent.
                val answ1 = findViewById<EditText>(R.id.answ1).text.toString()
                val answ2 = findViewById<EditText>(R.id.answ2).text.toString()
                val answ3 = findViewById<EditText>(R.id.answ3).text.toString()
                val answ4 = findViewById<EditText>(R.id.answ4).text.toString()
                val answ5 = findViewById<EditText>(R.id.answ5).text.toString()
                val answ6 = findViewById<EditText>(R.id.answ6).text.toString()
                val answ7 = findViewById<EditText>(R.id.answ7).text.toString()
                val answ8 = findViewById<EditText>(R.id.answ8).text.toString()
                val answ9 = findViewById<EditText>(R.id.answ9).text.toString()
                val answ10 = findViewById<EditText>(R.id.answ10).text.toString()
                val answ11 = findViewById<EditText>(R.id.answ11).text.toString()
                val answ12 = findViewById<EditText>(R.id.answ12).text.toString()
                val answ13 = findViewById<EditText>(R.id.answ13).text.toString()
                val answ14 = findViewById<EditText>(R.id.answ14).text.toString()
                val answ15 = findViewById<EditText>(R.id.answ15).text.toString()
                val answ16 = findViewById<EditText>(R.id.answ16).text.toString()
                val answ17 = findViewById<EditText>(R.id.answ17).text.toString()
                val answ18 = findViewById<EditText>(R.id.answ18).text.toString()

                // The server choice uses the id read in onCreate, while getParams reads "le_id"
                // again when Volley builds the body.
                val url = functions.whichServer(id) +"alldevices_fragebogenupdate.php"

                // A new request queue is created on every click of save.
                val queue = Volley.newRequestQueue(this@Questionaire)
                // On error only a toast is shown and the screen stays open, so the user can press
                // save again with the same input.
                val editProfileRequest = object : StringRequest(Request.Method.POST, url,
                        Response.Listener { response ->

                            Toast.makeText(this@Questionaire, getString(R.string.saved), Toast.LENGTH_LONG).show()
                            // The flag is written with apply(), which stores it asynchronously,
                            // before finish() closes the screen.
                            prefs!!.edit().putBoolean("update_questionaire", true).apply()
                            finish()

                        },
                        Response.ErrorListener { error ->
                            Toast.makeText(this@Questionaire, R.string.something_went_wrong, Toast.LENGTH_LONG).show()
                        }) {

                    // Volley calls this when it builds the POST body and form-encodes the returned
                    // map. The keys antwort1..antwort18 pair in order with the fields
                    // answ1..answ18.
                    override fun getParams(): Map<String, String> {
                        val params = HashMap<String, String>()
                        val id = prefs!!.getString("le_id", "")
                        params.put("logid", id!!)
                        params.put("mach", "fragebogen")
                        params.put("antwort1", answ1)
                        params.put("antwort2",answ2)
                        params.put("antwort3", answ3)
                        params.put("antwort4", answ4)
                        params.put("antwort5",answ5)
                        params.put("antwort6", answ6)
                        params.put("antwort7",answ7)
                        params.put("antwort8", answ8)
                        params.put("antwort9", answ9)
                        params.put("antwort10",answ10)
                        params.put("antwort11", answ11)
                        params.put("antwort12", answ12)
                        params.put("antwort13", answ13)
                        params.put("antwort14",answ14)
                        params.put("antwort15", answ15)
                        params.put("antwort16",answ16)
                        params.put("antwort17", answ17)
                        params.put("antwort18", answ18)
                        return params
                    }
                }
                queue.add(editProfileRequest)
            }
        })

        //Skip/Cancel btn
        IDQuestionaireSkip.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Skip and cancel both just close the screen, without saving or setting the
                // "update_questionaire" flag.
                finish()
            }
        })
    }

    /**
     * Only the branch equal to scrollID runs. It posts a scroll that brings the matching quest
     * view's top edge to the top of questlayout, then focuses the matching answ field. For
     * scrollID 3, the scroll target is quest3.getTop() and answ3 receives focus.
     */
    fun scrollToID() {
        if (scrollID == 1) {
            // post defers the scroll to the view's message queue, so it runs after pending layout
            // and getTop returns a laid-out position. focus() on the next line runs at once,
            // before the scroll.
            questlayout.post({
                questlayout.scrollTo(0, quest1.getTop())
            })
            answ1.focus()
        }

        if (scrollID == 2) {
            questlayout.post({
                questlayout.scrollTo(0, quest2.getTop())
            })
            answ2.focus()
        }

        if (scrollID == 3) {
            questlayout.post({
                questlayout.scrollTo(0, quest3.getTop())
            })
            answ3.focus()
        }

        if (scrollID == 4) {
            questlayout.post({
                questlayout.scrollTo(0, quest4.getTop())
            })
            answ4.focus()
        }

        if (scrollID == 5) {
            questlayout.post({
                questlayout.scrollTo(0, quest5.getTop())
            })
            answ5.focus()
        }

        if (scrollID == 6) {
            questlayout.post({
                questlayout.scrollTo(0, quest6.getTop())
            })
            answ6.focus()
        }

        if (scrollID == 7) {
            questlayout.post({
                questlayout.scrollTo(0, quest7.getTop())
            })
            answ7.focus()
        }

        if (scrollID == 8) {
            questlayout.post({
                questlayout.scrollTo(0, quest8.getTop())
            })
            answ8.focus()
        }

        if (scrollID == 9) {
            questlayout.post({
                questlayout.scrollTo(0, quest9.getTop())
            })
            answ9.focus()
        }

        if (scrollID == 10) {
            questlayout.post({
                questlayout.scrollTo(0, quest10.getTop())
            })
            answ10.focus()
        }

        if (scrollID == 11) {
            questlayout.post({
                questlayout.scrollTo(0, quest11.getTop())
            })
            answ11.focus()
        }

        if (scrollID == 12) {
            questlayout.post({
                questlayout.scrollTo(0, quest12.getTop())
            })
            answ12.focus()
        }

        if (scrollID == 13) {
            questlayout.post({
                questlayout.scrollTo(0, quest13.getTop())
            })
            answ13.focus()
        }

        if (scrollID == 14) {
            questlayout.post({
                questlayout.scrollTo(0, quest14.getTop())
            })
            answ14.focus()
        }

        if (scrollID == 15) {
            questlayout.post({
                questlayout.scrollTo(0, quest15.getTop())
            })
            answ15.focus()
        }

        if (scrollID == 16) {
            questlayout.post({
                questlayout.scrollTo(0, quest16.getTop())
            })
            answ16.focus()
        }

        if (scrollID == 17) {
            questlayout.post({
                questlayout.scrollTo(0, quest17.getTop())
            })
            answ17.focus()
        }

        if (scrollID == 18) {
            questlayout.post({
                questlayout.scrollTo(0, quest18.getTop())
            })
            answ18.focus()
        }

    }

    // Focuses the field and puts the cursor at the end of its text
    private fun EditText.focus() {
        requestFocus()
        // For the text "abc", length() is 3, so the cursor goes after the c.
        setSelection(length())
    }
}

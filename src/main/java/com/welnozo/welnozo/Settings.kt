/*
 * Builds the account settings screen. It loads the user's profile, photo gallery and questionnaire
 * answers from the server and lets the user edit the nickname, correct the birthday once, log out
 * or delete the account. getUserInfo must finish before getPics runs, because getPics sends the
 * profilpic value that getUserInfo stores. getQuestionaire runs on its own. The "userData" shared
 * preferences are the shared state: the update flags in them make onResume reload data after other
 * screens change it, and logout and delete wipe them while keeping a few chosen keys.
 */
package com.welnozo.welnozo

import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.telephony.TelephonyManager
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.widget.DatePicker
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.welnozo.welnozo.classes.Functions
import com.welnozo.welnozo.classes.ViewPagerAdapterSettings
import com.loopj.android.http.AsyncHttpClient
import com.loopj.android.http.JsonHttpResponseHandler
import com.loopj.android.http.RequestParams
import com.viewpagerindicator.CirclePageIndicator

import cz.msebera.android.httpclient.Header

import kotlinx.android.synthetic.main.activity_settings.*

import org.json.JSONArray
import org.json.JSONObject

/**
 * State lives in the "userData" preferences and in a few fields that asynchronous HTTP callbacks
 * fill in; every callback touches views, so they all assume the activity is still alive when the
 * response arrives.
 */
class Settings : AppCompatActivity() {

    //shared preferences
    lateinit var prefs: SharedPreferences

    //functions class
    val functions = Functions()

    /**
     * Gallery entries from the last successful getPics response; null until the first one arrives,
     * then rebuilt on every reload.
     */
    var list:Array<String>? = null
    var viewPager: ViewPager? = null
    /**
     * Holds "nopic" until getUserInfo replaces it with the server's value, which getPics then
     * sends to the gallery endpoint.
     */
    var profilpic = "nopic"
    /**
     * Cached from the server and changed by the rename dialog; updateNickname sends this field, so
     * it must be assigned before that call.
     */
    var nickname = ""

    /**
     * Starts the user-info and questionnaire requests in parallel; their callbacks fill separate
     * views, so they may finish in either order.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        //get shared preferences
        prefs = getSharedPreferences("userData", Context.MODE_PRIVATE)

        // no updates happend
        prefs.edit().putBoolean("update_questionaire", false).apply()
        // Both flags are reset so that onResume, which also runs right after onCreate, does not
        // fetch the same data a second time.
        prefs.edit().putBoolean("update_pics", false).apply()

        // The birthday may be corrected only once; if that has happened, the edit icon is swapped
        // out and the date greyed, matching what the update callback does after a successful
        // change.
        if (prefs.getBoolean("le_bday_changed", false) == true){
            findViewById<ImageView>(R.id.IDeditBdate).setImageResource(R.drawable.transparent_3_4)
            findViewById<TextView>(R.id.IDbdate).setTextColor(ContextCompat.getColor(this, R.color.colorDarkGray))
        }

        getUserInfo()

        getQuestionaire()

        // Each edit button opens the questionnaire scrolled to its question; numbers 1 to 18 match
        // the answ1..answ18 views and the JSON keys read in getQuestionaire.
        editAnsw1.setOnClickListener { toQuestionaire(1) }
        editAnsw2.setOnClickListener { toQuestionaire(2) }
        editAnsw3.setOnClickListener { toQuestionaire(3) }
        editAnsw4.setOnClickListener { toQuestionaire(4) }
        editAnsw5.setOnClickListener { toQuestionaire(5) }
        editAnsw6.setOnClickListener { toQuestionaire(6) }
        editAnsw7.setOnClickListener { toQuestionaire(7) }
        editAnsw8.setOnClickListener { toQuestionaire(8) }
        editAnsw9.setOnClickListener { toQuestionaire(9) }
        editAnsw10.setOnClickListener { toQuestionaire(10) }
        editAnsw11.setOnClickListener { toQuestionaire(11) }
        editAnsw12.setOnClickListener { toQuestionaire(12) }
        editAnsw13.setOnClickListener { toQuestionaire(13) }
        editAnsw14.setOnClickListener { toQuestionaire(14) }
        editAnsw15.setOnClickListener { toQuestionaire(15) }
        editAnsw16.setOnClickListener { toQuestionaire(16) }
        editAnsw17.setOnClickListener { toQuestionaire(17) }
        editAnsw18.setOnClickListener { toQuestionaire(18) }

        //warning dialog
        findViewById<TextView>(R.id.IDsettingsUploadRules).setOnClickListener{
            // The three rule texts are joined with blank lines between them.
            var uploadRules = getString(R.string.upload_rules_1) + "\n\n" + getString(R.string.upload_rules_2) + "\n\n" + getString(R.string.upload_rules_3)
            // With setCancelable(false), only the OK button closes this dialog; the button does
            // nothing more than dismiss it.
            val builder = AlertDialog.Builder(this)
            builder.setMessage(uploadRules)
                    .setCancelable(false)
                    .setPositiveButton("OK") { dialog, id ->
                    }

            val alert = builder.create()
            alert.show()
        }

        btnAddPhoto.setOnClickListener {
            val intent = Intent(this@Settings, AddPhoto::class.java)
            startActivity(intent)
        }

        findViewById<TextView>(R.id.IDlogout).setOnClickListener {
            val builder = android.app.AlertDialog.Builder(this)
            builder.setTitle("Logout?")
            builder.setMessage(R.string.are_you_sure_you_want_to_logout)

            // Logout wipes local user data but restores the visited list and the last-message
            // timestamp.
            builder.setPositiveButton(R.string.yes){dialogInterface, which ->

                //clears user data but keeps visited profiles and the last message time
                val visited = prefs.getString("visited", "")
                // Both values must be read before clear(), which removes every key in the file.
                val msgSentTime = prefs.getLong("last_msg_sent_time", 0)
                getSharedPreferences("userData", Context.MODE_PRIVATE).edit().clear().apply()
                // prefs is fetched again after the clear and the kept values are written back into
                // it.
                prefs = getSharedPreferences("userData", Context.MODE_PRIVATE)
                prefs.edit().putString("visited", visited).apply()
                prefs.edit().putLong("last_msg_sent_time", msgSentTime).apply()

                //reagirect to Main view
                finishAffinity()
                // finishAffinity closes this task's activities, so Back cannot return to screens
                // that belong to the logged-out user.
                startActivity(Intent(this@Settings, MainActivity::class.java))
            }
            builder.setNegativeButton(R.string.cancel){dialogInterface, which ->
            }
            val alertDialog: android.app.AlertDialog = builder.create()
            alertDialog.show()
        }

        findViewById<TextView>(R.id.IDdelete).setOnClickListener {
            val builder = android.app.AlertDialog.Builder(this)
            builder.setTitle(R.string.delete_account)
            builder.setMessage(R.string.are_you_sure_you_want_to_delete_account)

            // Local data is wiped only after the server confirms deletion; unlike logout, only
            // last_msg_sent_time is kept.
            builder.setPositiveButton(R.string.yes){dialogInterface, which ->
                val params = RequestParams()
                params.put("pass", getString(R.string.pass))
                params.put("logid", prefs.getString("le_id", "123"))
                val client = AsyncHttpClient()
                client.get(functions.mainDomain()+"android/do/deleteuser.php", params, object : JsonHttpResponseHandler() {

                    override fun onSuccess(statusCode: Int, headers: Array<Header>?, response: JSONObject?) {
                        val msgSentTime = prefs.getLong("last_msg_sent_time", 0)
                        getSharedPreferences("userData", Context.MODE_PRIVATE).edit().clear().apply()
                        prefs = getSharedPreferences("userData", Context.MODE_PRIVATE)
                        prefs.edit().putLong("last_msg_sent_time", msgSentTime).apply()

                        //reagirect to Main view
                        finishAffinity()
                        startActivity(Intent(this@Settings, MainActivity::class.java))
                    }

                    // On failure the user sees a toast and all local data stays in place, so the
                    // account still looks logged in.
                    override fun onFailure(statusCode: Int, headers: Array<Header>?, throwable: Throwable, errorResponse: JSONObject?) {
                        Log.d("letsSee", "FAIL")
                        Toast.makeText(this@Settings, R.string.something_went_wrong, Toast.LENGTH_LONG).show()
                    }
                })
            }
            builder.setNegativeButton(R.string.cancel){dialogInterface, which ->
            }
            val alertDialog: android.app.AlertDialog = builder.create()
            alertDialog.show()
        }
    }

    /**
     * Passes "from" = "Profile" and the question number as "scrollToQuest" to the questionnaire
     * screen.
     */
    private fun toQuestionaire(quest:Int) {

        val bundle = Bundle()
        bundle.putString("from", "Profile")
        bundle.putInt("scrollToQuest", quest)

        val intent = Intent(this@Settings, Questionaire::class.java)
        intent.putExtras(bundle)
        startActivity(intent)
    }

    /**
     * Each flag is cleared before its reload, so one change triggers exactly one refetch even if
     * the screen resumes again.
     */
    override fun onResume() {
        super.onResume()
        //update nessecary?
        if(prefs.getBoolean("update_questionaire", false) == true) {
            prefs.edit().putBoolean("update_questionaire", false).apply()
            //edit questionaire if new questionaire
            Log.d("letsSee", "getquesttionaireupdate")
            getQuestionaire()
        }

        if(prefs.getBoolean("update_pics", false) == true) {
            prefs.edit().putBoolean("update_pics", false).apply()
            //reload user data and pictures
            Log.d("letsSee", "getpicsupdate")
            getUserInfo()
        }
    }

    /**
     * Fetches nickname, warning state, birthday, residence and profile picture, wires the edit
     * dialogs, and then chains getPics.
     */
    private fun getUserInfo(){

        //get basic user info
        val params = RequestParams()
        params.put("pass", getString(R.string.pass))
        params.put("logid", prefs.getString("le_id", ""))
        val client = AsyncHttpClient()
        client.get(functions.mainDomain()+"android/settings.php", params, object : JsonHttpResponseHandler() {

            override fun onSuccess(statusCode: Int, headers: Array<Header>?, response: JSONObject?) {

                //get nickname
                nickname = response!!.getString("nickname")

                //warn if the upload rules were broken
                val warnings = response.getString("warnings")
                // The rules-broken dialog appears on every successful load while the server
                // reports "yes".
                if (warnings == "yes") {
                    val builder = AlertDialog.Builder(this@Settings)
                    builder.setMessage(R.string.upload_rules_broken)
                            .setCancelable(false)
                            .setPositiveButton("OK") { dialog, id ->
                            }

                    val alert = builder.create()
                    alert.show()
                }

                //display nickname
                IDSettingsName.text = nickname
                //if user wants to change nickname
                IDeditName.setOnClickListener {
                    var input = EditText(this@Settings)
                    input.setText(nickname)
                    input.focus()
                    val alertDialog = android.app.AlertDialog.Builder(this@Settings)
                            .setTitle("Name")
                    alertDialog.setEditText(input)

                    alertDialog.setPositiveButton("OK") { _, _ ->
                        val newName = input.text.toString()
                        // Checks run in order: longer than 10, shorter than 2, then a double
                        // space. "Al" (2) passes, "Alexandrina" (11) gets the ten-character toast,
                        // and "Al  x" is rejected for its double space.
                        if (newName.length > 10) Toast.makeText(this@Settings, R.string.ten_characters_max,Toast.LENGTH_LONG).show()
                        else if (newName.length < 2) Toast.makeText(this@Settings, R.string.too_short,Toast.LENGTH_LONG).show()
                        else if (newName.contains("  ")) Toast.makeText(this@Settings, R.string.no_weird_inputs,Toast.LENGTH_LONG).show()
                        else {
                            // The name is shown locally before the server call; a failed update
                            // only logs, so the screen may show a name the server never stored.
                            nickname = newName
                            findViewById<TextView>(R.id.IDSettingsName).text = nickname
                            updateNickname()
                        }
                    }
                    alertDialog.setNegativeButton(R.string.cancel, null)
                    alertDialog.show()
                }

                //get user data
                val day = response.getInt("bday")
                val month = response.getInt("bmonth")
                val year = response.getInt("byear")

                IDeditBdate.setOnClickListener {
                    // The flag is read at click time, so once a correction succeeds in this
                    // session, later clicks do nothing.
                    if (prefs.getBoolean("le_bday_changed", false)==false) {
                        val builder = android.app.AlertDialog.Builder(this@Settings)
                        builder.setTitle(R.string.info)
                        builder.setMessage(R.string.you_can_correct_your_birthday_only_once)

                        builder.setPositiveButton(R.string.yes) { dialogInterface, which ->
                            editbday(year, month - 1, day)
                        }
                        builder.setNegativeButton(R.string.cancel) { dialogInterface, which ->
                        }
                        val alertDialog: android.app.AlertDialog = builder.create()
                        alertDialog.show()
                    }
                }

                // The format depends on the network country code, not the UI language. For day 5,
                // month 3, year 1990: "de" gives 5.3.1990, "us" gives 3-5-1990, and any other code
                // gives 5/3/1990.
                val lang = (getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).networkCountryIso
                IDbdate.text = when (lang) {
                    "de" -> "$day.$month.$year"
                    "us" -> "$month-$day-$year"
                    else -> "$day/$month/$year"
                }

                IDwohnort.text = response.getString("wohnort")

                // This must be stored before getPics is called on the next line.
                profilpic = response.getString("profilpic")

                getPics()
            }

            override fun onFailure(statusCode: Int, headers: Array<Header>?, throwable: Throwable, errorResponse: JSONObject?) {
                Log.d("letsSee", "fail")
            }

        })
    }

    //Get all pictures of the User
    fun getPics () {
        //get ids of all pictures
        val params = RequestParams()
        // Asks the gallery endpoint for this user's pictures, sending the current profilpic; the
        // handler expects a JSON array of strings, one per pager page.
        params.put("pass", getString(R.string.pass))
        params.put("userid", prefs.getString("le_id", ""))
        params.put("profilpic", profilpic)
        val client = AsyncHttpClient()
        client.get(functions.mainDomain()+"android/gallery.php", params, object : JsonHttpResponseHandler() {
            // This overload runs only when the body parses as a JSON array; other bodies go to
            // other handler overloads, which are not overridden here.
            override fun onSuccess(statusCode: Int, headers: Array<Header>?, response: JSONArray?) {

                //no pics, no ID required -> shows a placehholder picture
                if (response!!.length()==0) response.put("nopic")

                // An empty array gets one "nopic" entry, so the pager always shows at least a
                // placeholder page.
                list = null
                viewPager = null

                //get url for ID
                list = Array(response.length()) { i ->
                    response.getString(i)
                }

                viewPager = findViewById(R.id.view_pager_settings) as ViewPager
                // A new adapter replaces the old one on each reload, for example after returning
                // from adding a photo.
                val adapter = ViewPagerAdapterSettings(this@Settings, list!!)
                viewPager!!.adapter = adapter

                // The page indicator is attached only when there are at least two pages; a single
                // photo or the placeholder shows no dots.
                if(response.length()>1){
                    val indicator = findViewById(R.id.settingsIndicator) as CirclePageIndicator
                    indicator.setViewPager(viewPager)
                    indicator.setRadius(12f)
                }

                val metrics = DisplayMetrics()
                windowManager.defaultDisplay.getMetrics(metrics)

                // The gallery height is 4/3 of the screen width in pixels, divided first: width
                // 1080 gives 360 × 4 = 1440, and width 1081 also gives 1440 because the division
                // truncates.
                val displayWidth = Resources.getSystem().displayMetrics.widthPixels

                val params = settingsGalleryLayout.layoutParams
                params.height = displayWidth/3*4

                settingsGalleryLayout.layoutParams = params

                //show contents
                IDsettingsLoadingPanel.visibility = View.GONE
                IDsettingsLayout.visibility = View.VISIBLE
            }
            override fun onFailure(statusCode: Int, headers: Array<Header>?, throwable: Throwable, errorResponse: JSONArray?) {
                Log.d("letsSee", "fail")

            }
        })
    }

    /**
     * Expects a zero-based month, as DatePickerDialog does; the shared dateSetListener handles the
     * chosen date.
     */
    fun editbday (year:Int, month:Int, day:Int) {
        val dialog = DatePickerDialog(this, R.style.DatePickerDialogTheme,
                dateSetListener,
                // set DatePickerDialog to the stored birthday
                year, month, day)
        // A transparent window background lets the DatePickerDialogTheme style define the dialog's
        // look.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setTitle(R.string.birthday)
        dialog.show()
    }

    /**
     * Receives the picked date with a zero-based month, so month+1 is used for display.
     */
    private val dateSetListener = object : DatePickerDialog.OnDateSetListener {
        override fun onDateSet(view: DatePicker?, year:Int,
                               month:Int, day:Int) {

            // Uses the same country-code formats as getUserInfo.
            val lang = (getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).networkCountryIso
            IDbdate.text = when (lang) {
                "de" -> "$day.${month+1}.$year"
                "us" -> "${month+1}-$day-$year"
                else -> "$day/${month+1}/$year"
            }

            //update daten
            val params = RequestParams()
            params.put("pass", getString(R.string.pass))
            params.put("logid", prefs.getString("le_id", ""))
            // Day, month and year are sent exactly as the picker delivers them.
            params.put("bday", day)
            params.put("bmonth", month)
            params.put("byear", year)
            val client = AsyncHttpClient()
            client.get(functions.mainDomain()+"android/do/updatebday.php", params, object : JsonHttpResponseHandler() {

                override fun onSuccess(statusCode: Int, headers: Array<Header>?, response: JSONArray?) {

                    // The one-time flag is set only after a successful update, so a failed request
                    // keeps the correction available.
                    prefs.edit().putBoolean("le_bday_changed", true).apply()

                    //Update Birthday textViewState
                    findViewById<ImageView>(R.id.IDeditBdate).setImageResource(R.drawable.transparent_3_4)
                    findViewById<TextView>(R.id.IDbdate).setTextColor(ContextCompat.getColor(this@Settings, R.color.colorDarkGray))

                }
                override fun onFailure(statusCode: Int, headers: Array<Header>?, throwable: Throwable, errorResponse: JSONArray?) {
                    Log.d("letsSee", "fail")
                }
            })
        }
    }
    
    //update nickname
    fun updateNickname(){
        // Sends the current nickname field; the success toast runs only when the body parses as a
        // JSON array.
        val params = RequestParams()
        params.put("pass", getString(R.string.pass))
        params.put("logid", prefs.getString("le_id", ""))
        params.put("nickname", nickname)
        val client = AsyncHttpClient()
        client.get(functions.mainDomain()+"android/do/updatenickname.php", params, object : JsonHttpResponseHandler() {

            override fun onSuccess(statusCode: Int, headers: Array<Header>?, response: JSONArray?) {
                Toast.makeText(this@Settings, getString(R.string.name_changed),Toast.LENGTH_LONG).show()

            }
            override fun onFailure(statusCode: Int, headers: Array<Header>?, throwable: Throwable, errorResponse: JSONArray?) {
                Log.d("letsSee", "fail")
            }
        })
    }

    //get questionaire answers
    private fun getQuestionaire(){

        // The stored user id chooses the server, the folder path and the file name of the
        // questionnaire JSON; no password parameter is sent.
        val userId = prefs.getString("le_id", "")!!

        //get quest/answ from server
        val url = "${functions.whichServer(userId)}fragebogen/${functions.folders(userId)}$userId.json"

        val client = AsyncHttpClient()
        client.get(url, object : JsonHttpResponseHandler() {

            override fun onSuccess(statusCode: Int, headers: Array<Header>?, response: JSONObject?) {

                // Keys "1" to "18" must each hold an object with an "antwort" field; getJSONObject
                // throws at the first missing key, so answers after it stay unfilled. With no
                // failure handler, a failed request leaves all answers unchanged.
                if (response!=null) {

                    answ1.text = response.getJSONObject("1").getString("antwort").trim()
                    answ2.text = response.getJSONObject("2").getString("antwort").trim()
                    answ3.text = response.getJSONObject("3").getString("antwort").trim()
                    answ4.text = response.getJSONObject("4").getString("antwort").trim()
                    answ5.text = response.getJSONObject("5").getString("antwort").trim()
                    answ6.text = response.getJSONObject("6").getString("antwort").trim()
                    answ7.text = response.getJSONObject("7").getString("antwort").trim()
                    answ8.text = response.getJSONObject("8").getString("antwort").trim()
                    answ9.text = response.getJSONObject("9").getString("antwort").trim()
                    answ10.text = response.getJSONObject("10").getString("antwort").trim()
                    answ11.text = response.getJSONObject("11").getString("antwort").trim()
                    answ12.text = response.getJSONObject("12").getString("antwort").trim()
                    answ13.text = response.getJSONObject("13").getString("antwort").trim()
                    answ14.text = response.getJSONObject("14").getString("antwort").trim()
                    answ15.text = response.getJSONObject("15").getString("antwort").trim()
                    answ16.text = response.getJSONObject("16").getString("antwort").trim()
                    answ17.text = response.getJSONObject("17").getString("antwort").trim()
                    answ18.text = response.getJSONObject("18").getString("antwort").trim()
                }

            }
        })
    }

    /**
     * Converts dp to pixels with the system density, truncating: 8f at density 2.625 gives 21.
     */
    private val Float.toPx: Int get() = (this*Resources.getSystem().displayMetrics.density).toInt()

    //Alert Dialog with EditText..
    fun android.app.AlertDialog.Builder.setEditText(editText: EditText): android.app.AlertDialog.Builder {
        // The EditText sits in an inner FrameLayout, which sits in an outer container, so that the
        // inner layout's margins are applied by a FrameLayout parent; the container becomes the
        // dialog's view.
        val frameLayout = FrameLayout(context)
        frameLayout.addView(editText)
        val lp = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        // The top margin is 8 dp converted to pixels, while the 60 side margins are raw pixels
        // that do not scale with density.
        lp.topMargin = (16f/2).toPx
        lp.leftMargin = 60
        lp.rightMargin = 60
        frameLayout.layoutParams = lp

        val container = FrameLayout(context)
        container.addView(frameLayout)
        return setView(container)
    }

    /**
     * Focuses the field and puts the cursor after the existing text, so the prefilled nickname can
     * be extended or deleted from its end.
     */
    fun EditText.focus(){
        requestFocus()
        setSelection(length())
    }
}

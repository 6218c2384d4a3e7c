/*
 * Shows another member's profile: it fetches the profile as JSON, fills in name, place, age,
 * online status and a swipeable picture gallery, and reveals any questionnaire answers loaded from
 * a separate JSON file. onCreate starts three independent requests (like status, questionnaire,
 * main profile). Only the main profile response reveals the layout, sets the fields later read by
 * onlineStatus, sendPush and the message button, and sets activityLoaded. The SharedPreferences
 * file "userData" supplies the signed-in id, own gender, premium expiry, last message time,
 * visited ids and a gallery page. A visit or a like may send at most one push request per screen
 * instance, through the shared pushSent flag.
 */
package com.welnozo.welnozo

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.welnozo.welnozo.classes.Functions
import com.welnozo.welnozo.classes.ViewPagerAdapter
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.loopj.android.http.AsyncHttpClient
import com.loopj.android.http.JsonHttpResponseHandler
import com.loopj.android.http.RequestParams
import com.viewpagerindicator.CirclePageIndicator

import cz.msebera.android.httpclient.Header

import java.util.Random

import org.json.JSONArray
import org.json.JSONObject

class Profile : AppCompatActivity() {

    /**
     * Supplies the server base addresses (mainDomain, whichServer, folders) and the calls made
     * through justCallThisURL.
     */
    internal val functions = Functions()
    /**
     * Assigned at the start of onCreate; every later !! on it relies on that, including the
     * request callbacks and onResume, which the system runs after onCreate.
     */
    internal var prefs: SharedPreferences? = null
    /**
     * gender, searchgender, agevon, agebis and land describe the viewed profile and stay null
     * until the main profile response arrives.
     */
    internal var gender: String? = null
    internal var searchgender: String? = null
    internal var agevon: String? = null
    internal var agebis: String? = null
    internal var land: String? = null
    /**
     * Server time as parsed by checkPremium, in the same unit as le_premium and
     * last_msg_sent_time; it stays 0 until that request answers.
     */
    internal var timeStamp: Long = 0
    /**
     * Seconds since the viewed user was last online, taken from the main response. It stays 0
     * before then, which is below the lower bound like() needs for a push.
     */
    var lastonlineseconds: Long = 0
    /**
     * True while the server time is below the stored le_premium value; only checkPremium sets it.
     */
    var premium = false
    /**
     * Set by the first like() call, so further heart taps in this instance send no more like
     * requests.
     */
    private var liked = false
    /**
     * Assigned in the main response handler; onResume touches it only when activityLoaded is true,
     * because it is null before that.
     */
    var viewPager: ViewPager? = null
    var activityLoaded = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        // From KitKat on, FLAG_LAYOUT_NO_LIMITS lets the window extend past the screen
        // decorations, so content can be drawn under the status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        }

        setContentView(R.layout.activity_profile)

        val profileLayout: LinearLayout = findViewById<View>(R.id.IDprofileLayout) as LinearLayout
        // The profile stays hidden and the loading panel visible until the main request succeeds;
        // on failure the activity finishes instead.
        profileLayout.visibility = View.GONE

        val progressPanel: RelativeLayout = findViewById<View>(R.id.IDprofileLoadingPanel) as RelativeLayout
        progressPanel.visibility = View.VISIBLE

        prefs = getSharedPreferences("userData", Context.MODE_PRIVATE)
        // Any gallery page stored before this screen opened is discarded here, so onResume applies
        // only a nonzero value written later.
        prefs!!.edit().putInt("le_galleryPosition", 0).apply()

        val extras = intent.extras
        // The caller must pass a "userid" extra. If the extras or that key are missing, the !!
        // throws and onCreate crashes.
        val userid = extras!!.getString("userid")!!

        // prefs must be assigned above, before this call and the next, since both read le_id.
        checkIfLiked(userid)

        // Runs independently of the main profile request, so its answers fill their views whether
        // or not that request has finished.
        getQuestionaire(userid)

        // Main Profile Call
        val params = RequestParams()
        // The request sends the pass string resource, the signed-in id (empty when none is stored)
        // and the viewed id as query parameters.
        params.put("pass", getString(R.string.pass))
        params.put("logid", prefs!!.getString("le_id", ""))
        params.put("userid", userid)
        val client = AsyncHttpClient()
        val url = functions.mainDomain() + "android/profile.php"

        client.get(url, params, object : JsonHttpResponseHandler() {
            // The response must contain nickname, wohnort, land, gender, searchgender, agevon,
            // agebis, years, pics and lastonlineseconds. The org.json getters throw JSONException
            // for any key that is absent.
            override fun onSuccess(statusCode: Int, headers: Array<Header>?, response: JSONObject?) {

                // name
                val nickname = response!!.getString("nickname")
                val userNameText: TextView = findViewById<View>(R.id.IDuserNameProfile) as TextView
                userNameText.text = nickname

                // wohnort
                val wohnort = response.getString("wohnort")
                val userTownText: TextView = findViewById<View>(R.id.IDuserLocation) as TextView
                userTownText.text = wohnort

                // These fields must be set before onlineStatus runs below, which reads
                // searchgender, agevon and agebis. sendPush reads land and gender.
                land = response.getString("land")
                gender = response.getString("gender")
                searchgender = response.getString("searchgender")
                agevon = response.getString("agevon")
                agebis = response.getString("agebis")

                // age
                val years = response.getString("years")
                val userAgeText: TextView = findViewById<View>(R.id.IDuserAge) as TextView
                // The age is shown in parentheses, so a years value of 34 displays as (34).
                userAgeText.text = "($years)"

                // pictures
                val pictures = response.getJSONArray("pics")

                // last online seconds
                lastonlineseconds = response.getLong("lastonlineseconds")
                // Called once here; the status is not refreshed while the screen stays open.
                onlineStatus(lastonlineseconds)

                // add dynamic Gallery Images
                var photos = arrayOfNulls<String>(pictures.length())
                // Each entry of pics is copied in order. Because every slot is filled,
                // requireNoNulls below turns the array into Array<String> without throwing.
                for (i in photos.indices) {
                    photos[i] = pictures.getString(i)
                }

                viewPager = findViewById<View>(R.id.view_pager) as ViewPager
                val adapter = ViewPagerAdapter(this@Profile, photos.requireNoNulls())
                viewPager!!.adapter = adapter
                // The dot indicator is attached only for two or more pictures; with one picture no
                // indicator is set up.
                if (pictures.length() > 1) {
                    val indicator = findViewById<View>(R.id.indicator) as CirclePageIndicator
                    indicator.setViewPager(viewPager)
                    indicator.radius = 12f
                }

                progressPanel.visibility = View.GONE
                profileLayout.visibility = View.VISIBLE

                val metrics = DisplayMetrics()
                windowManager.defaultDisplay.getMetrics(metrics)
                val screenWidth = Resources.getSystem().displayMetrics.widthPixels

                val galleryLayout: RelativeLayout = findViewById<View>(R.id.profileGalleryLayout) as RelativeLayout
                val params: ViewGroup.LayoutParams = galleryLayout.layoutParams
                // The gallery height is four thirds of the screen width read above. Integer
                // division runs first, so 1080 px gives 1080 / 3 * 4 = 1440, and 1000 px gives 333
                // * 4 = 1332.
                params.height = screenWidth / 3 * 4
                galleryLayout.layoutParams = params

                // Set only after viewPager has been assigned, so once this is true the !! on
                // viewPager in onResume cannot meet null.
                activityLoaded = true


                val sendMessageLayout: ConstraintLayout = findViewById<View>(R.id.IDwriteMessage) as ConstraintLayout
                // Each tap reads the latest timeStamp and premium values from checkPremium, so the
                // gate follows the most recent server time.
                sendMessageLayout.setOnClickListener {

                    // Server time minus the stored time of the last sent message. With timeStamp
                    // 100000 and last_msg_sent_time 50000 the result is 50000, below 86400, so a
                    // non-premium user is gated. While timeStamp is still 0 the result is zero or
                    // negative and is also gated.
                    val times = timeStamp - prefs!!.getLong("last_msg_sent_time", 0)
                    Log.d("lets", times.toString())
                    // Own gender matters only for a non-premium user within 86400 of the last
                    // message: le_gender "male" opens VIP, and any other value opens Messages just
                    // as the premium path does.
                    if (!premium && times < 24 * 3600) {
                        // if not vip, and not 1 day traversed -> go to vip
                        if (prefs!!.getString("le_gender", "") == "male") {
                            startActivity(Intent(this@Profile, VIP::class.java))
                        } else {
                            // women go to messages as well.
                            val bundle = Bundle()
                            bundle.putString("userid", userid)
                            bundle.putString("nickname", nickname)
                            // The first picture is passed as the chat image, together with the
                            // nickname and the last-online seconds from this response.
                            bundle.putString("image", pictures.get(0).toString())
                            bundle.putLong("lastonlineseconds", lastonlineseconds)
                            val intent = Intent(this@Profile, Messages::class.java)
                            // If a Messages activity is already in the task, the activities above
                            // it are closed and that activity receives this intent.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            intent.putExtras(bundle)
                            startActivity(intent)
                        }

                    } else {
                        // if vip or 1 day traversed -> go to messages
                        val bundle = Bundle()
                        bundle.putString("userid", userid)
                        bundle.putString("nickname", nickname)
                        bundle.putString("image", pictures.get(0).toString())
                        bundle.putLong("lastonlineseconds", lastonlineseconds)
                        val intent = Intent(this@Profile, Messages::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        intent.putExtras(bundle)
                        startActivity(intent)
                    }


                }

                // visited is a concatenation of ids, each followed by "|", for example "5|17|".
                // The signal is therefore sent at most once per profile on this device; a "|" in
                // front keeps 5 from matching the end of 15.
                val visited = prefs!!.getString("visited", "")!!
                if (!("|" + visited).contains("|" + userid + "|")) {
                    // only call once per visited profile, never for the own profile
                    if (prefs!!.getString("le_id", "") != userid) {

                        // Send visited signal ------------------------
                        val visitURL = functions.whichServer(userid) + "alldevices_visit.php"
                        // The visit call goes to the server picked for the viewed user's id and
                        // passes both the signed-in id and the viewed id.
                        functions.justCallThisURL(prefs!!.getString("le_id", ""), userid, visitURL)

                        val visited = prefs!!.getString("visited", "")
                        // The id is recorded right after the visit call starts, whether or not a
                        // push follows, so the push chance below is drawn only on the first visit.
                        prefs!!.edit().putString("visited", visited + "$userid|").apply()

                        // A visit push is considered only when the viewed user was last online
                        // between 21600 and 260000 seconds ago and no push has left this screen
                        // yet. For a profile whose gender is "male", random(0 until 4) yields 0 to
                        // 3 and only 1 sends, a 1 in 4 chance. Any other gender draws 0 to 9 and
                        // only 7 sends, a 1 in 10 chance.
                        if (21600 <= lastonlineseconds && lastonlineseconds <= 260000 && !pushSent) {
                            if (gender == "male") {
                                val randInt = random(0 until 4)
                                if (randInt == 1) {
                                    // pushSent is set before sendPush, so a later like() in this
                                    // instance cannot send a second push.
                                    pushSent = true
                                    sendPush("visit", userid)
                                }
                            } else {
                                val randInt = random(0 until 10)
                                if (randInt == 7) {
                                    pushSent = true
                                    sendPush("visit", userid)
                                }
                            }
                        }
                    }
                } else {
                    Log.d("letsSee", "besucht")
                }


            }

            // A failed request shows a generic toast and closes the screen, and the hidden profile
            // is never revealed.
            override fun onFailure(statusCode: Int, headers: Array<Header>?, e: Throwable, response: JSONObject?) {

                Log.d("letsSee", "fail")
                Toast.makeText(this@Profile, R.string.something_went_wrong, Toast.LENGTH_LONG).show()
                finish()
            }
        })


        // option to block a user
        val moreIcon: RelativeLayout = findViewById<View>(R.id.IDprofileMore) as RelativeLayout
        moreIcon.setOnClickListener {
            val single_choice_items = arrayOf<CharSequence>(resources.getString(R.string.block_user), resources.getString(R.string.cancel))
            val builder = AlertDialog.Builder(this)
            // Item 0 blocks the viewed user. Item 1 has no branch, so choosing it only closes the
            // dialog.
            builder.setItems(single_choice_items) { dialog, position ->
                when (position) {
                    0 -> {
                        blockUser(userid)
                    }
                }
            }
            builder.show()
        }

    }

    /**
     * Asks the server for its current time and compares it with the stored le_premium value. For
     * example, le_premium 2000 and a server time of 1500 make premium true, while a stored 0 never
     * does. The body must parse as a Long, since toLong() throws otherwise. Errors are only
     * logged, so timeStamp and premium keep their last values.
     */
    private fun checkPremium() {
        val url = functions.mainDomain() + "android/do/timestamp.php"
        // A new request queue is created on every call, and onResume calls this each time the
        // screen comes back.
        val queue = Volley.newRequestQueue(this)
        val messages = StringRequest(Request.Method.GET, url, Response.Listener { response ->
            val premTime = prefs!!.getLong("le_premium", 0L)
            timeStamp = response.toLong()
            premium = timeStamp < premTime

        }, Response.ErrorListener { error -> Log.d("letsSee", "fail 777: $error") })
        queue.add(messages)
    }

    fun blockUser(userid: String) {
        val logid = prefs!!.getString("le_id", "")
        // Here whichServer is chosen from the signed-in id, whereas the visit call chooses it from
        // the viewed id.
        val url = (functions.whichServer(logid!!) + "android_block.php?logid=" + logid
                + "&userid=" + userid)
        val queue = Volley.newRequestQueue(this)
        val messages = StringRequest(Request.Method.GET, url, Response.Listener { response ->
            if (response.trim { it <= ' ' } == "blocked") {
                Toast.makeText(this@Profile, resources.getString(R.string.you_have_already_blocked_this_user), Toast.LENGTH_LONG).show()
            } else {
                // set block

                prefs!!.edit().putBoolean("closeMessagesActivity", true).apply()
                val moreIcon: RelativeLayout = findViewById<View>(R.id.IDprofileMore) as RelativeLayout
                moreIcon.visibility = View.GONE
                functions.justCallThisURL(logid, userid, functions.whichServer(logid) + "alldevices_block.php")
                Toast.makeText(this@Profile, resources.getString(R.string.user_blocked), Toast.LENGTH_LONG).show()

                finish()
            }

        }, Response.ErrorListener { error ->
            // set block
            prefs!!.edit().putBoolean("closeMessagesActivity", true).apply()
            val moreIcon: RelativeLayout = findViewById<View>(R.id.IDprofileMore) as RelativeLayout
            moreIcon.visibility = View.GONE
            functions.justCallThisURL(logid, userid, functions.whichServer(logid) + "alldevices_block.php")
            Toast.makeText(this@Profile, resources.getString(R.string.user_blocked), Toast.LENGTH_LONG).show()

            finish()
        })
        queue.add(messages)
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, including the first one right after onCreate, so premium and
        // timeStamp are refreshed whenever the user returns to this screen.
        checkPremium()

        if (activityLoaded) {
            // A nonzero stored page is applied once and then reset to 0, so a later resume stays
            // on the page the user is viewing. Page 0 is never restored this way.
            if (prefs!!.getInt("le_galleryPosition", 0) != 0) {
                viewPager!!.currentItem = prefs!!.getInt("le_galleryPosition", 0)
                prefs!!.edit().putInt("le_galleryPosition", 0).apply()
            }
        }
    }

    /**
     * Checks thresholds in order; each branch applies only when the earlier ones failed. A value
     * of 30 sets only the now-online text. 1800 gives the under-one-hour text with an orange dot,
     * and 100000 gives yesterday. From 172000 up, or for null, no time is shown. If own le_gender
     * equals the viewed searchgender, a magnifier icon and the agevon to agebis range appear.
     * Otherwise only a transparent icon is set and the status text is left as it is.
     */
    fun onlineStatus(seconds: Long?) {


        if (seconds != null && seconds < 61) {
            // online
            val statusText: TextView = findViewById<View>(R.id.IDprofileStatus) as TextView
            statusText.setText(R.string.now_online)
        } else if (seconds != null && seconds < 60 * 60) {
            // times less than 1 hour ago
            val statusText: TextView = findViewById<View>(R.id.IDprofileStatus) as TextView
            statusText.text = getString(R.string.was_online_less_than_one_hour_ago)
            val image: ImageView = findViewById<View>(R.id.IDprofileStatusIcon) as ImageView
            image.setImageResource(R.drawable.dot_orange)

        } else if (seconds != null && seconds < 86000) {
            // times more than 1 hour ago but less than a day
            val hours = seconds / 3600
            val statusText: TextView = findViewById<View>(R.id.IDprofileStatus) as TextView
            if (hours == 1L) {
                statusText.text = getString(R.string.was_online_one_hour_ago)
            } else {
                statusText.text = getString(R.string.was_online_hours_ago, hours.toString())
            }
            val image: ImageView = findViewById<View>(R.id.IDprofileStatusIcon) as ImageView
            image.setImageResource(R.drawable.dot_grayy)
        } else if (seconds != null && seconds < 172000) {
            // times less than two days ago
            val statusText: TextView = findViewById<View>(R.id.IDprofileStatus) as TextView
            statusText.text = getString(R.string.was_online_yesterday)
            val image: ImageView = findViewById<View>(R.id.IDprofileStatusIcon) as ImageView
            image.setImageResource(R.drawable.dot_grayy)
        } else if (prefs!!.getString("le_gender", "") == "male" && searchgender == "male"
                || prefs!!.getString("le_gender", "") == "female" && searchgender == "female") {
            val image: ImageView = findViewById<View>(R.id.IDprofileStatusIcon) as ImageView
            image.setImageResource(R.drawable.ic_magnifier_tool)
            if (searchgender == "male") {
                val statusText: TextView = findViewById<View>(R.id.IDprofileStatus) as TextView
                // agevon and agebis fill the two placeholders of the format resource as strings.
                statusText.text = getString(R.string.looking_for_men, agevon.toString(), agebis.toString())
            } else {
                val statusText: TextView = findViewById<View>(R.id.IDprofileStatus) as TextView
                statusText.text = getString(R.string.looking_for_women, agevon.toString(), agebis.toString())
            }
        } else {
            // anything else -> two days or more
            val image: ImageView = findViewById<View>(R.id.IDprofileStatusIcon) as ImageView
            image.setImageResource(R.drawable.transparent_3_4)
        }
    }

    /**
     * Asks the signed-in user's server whether the viewed user is already liked. A trimmed reply
     * of "liked" shows the heart fully opaque and attaches no listener. Any other reply dims it to
     * alpha 100 of 255, and one tap then raises it and calls like(). A failed request does
     * nothing, so the heart gets neither an alpha nor a listener from here.
     */
    private fun checkIfLiked(userid: String) {
        val url = functions.whichServer(prefs!!.getString("le_id", "")!!) + "alldevices_checkifliked.php?logid=" + prefs!!.getString("le_id", "") + "&userid=" + userid
        val queue = Volley.newRequestQueue(this)

        val messages = StringRequest(Request.Method.GET, url, Response.Listener { response ->
            if (response.trim { it <= ' ' } == "liked") {
                findViewById<ImageView>(R.id.IDheartImage).setAlpha(255)
            } else {
                findViewById<ImageView>(R.id.IDheartImage).setAlpha(100)
                findViewById<ImageView>(R.id.IDheartImage).setOnClickListener {
                    findViewById<ImageView>(R.id.IDheartImage).setAlpha(255)
                    like(userid)
                }
            }

        }, // Handle Error
                Response.ErrorListener { })
        queue.add(messages)
    }

    /**
     * Thanks to the liked flag, only the first call in this instance does anything. Two
     * independent GETs go out, each on its own new queue: alldevices_like.php, whose success shows
     * a toast, and alldevices_likedb.php, whose reply is ignored. Errors from both are ignored.
     */
    fun like(userid: String) {
        if (liked) {
            return
        }
        liked = true
        val url = functions.whichServer(prefs!!.getString("le_id", "")!!) + "alldevices_like.php?logid=" + prefs!!.getString("le_id", "") + "&userid=" + userid
        val queue = Volley.newRequestQueue(this)
        val messages = StringRequest(Request.Method.GET, url, Response.Listener {
            Toast.makeText(this@Profile, getString(R.string.added_to_your_favorites), Toast.LENGTH_SHORT).show()
        }, // Handle Error
                Response.ErrorListener {
                })
        queue.add(messages)

        val url2 = functions.whichServer(prefs!!.getString("le_id", "")!!) + "alldevices_likedb.php?logid=" + prefs!!.getString("le_id", "") + "&userid=" + userid
        val messages2 = StringRequest(Request.Method.GET, url2, Response.Listener {
        }, // Handle Error
                Response.ErrorListener {
                })
        Volley.newRequestQueue(this).add(messages2)

        // A like push needs the viewed user last online between 3600 and 260000 seconds ago and no
        // earlier push from this screen. A male profile always sends. Any other gender needs
        // random(0 until 3) to give 1 and also a stricter lower bound of 14400. At 5000 seconds
        // such a profile never gets a push; at 20000 it gets one a third of the time.
        if (3600 <= lastonlineseconds && lastonlineseconds <= 260000 && !pushSent) {
            if (gender == "male") {
                pushSent = true
                sendPush("like", userid)
            } else {
                val randInt = random(0 until 3)
                if (randInt == 1) {
                    if (14400 <= lastonlineseconds && lastonlineseconds <= 260000 && !pushSent) {
                        pushSent = true
                        sendPush("like", userid)
                    }
                }
            }
        }
    }

    /**
     * Loads a JSON file whose address joins the server and folder picked from the viewed id with
     * the id itself and ".json". The object must hold keys "1" to "18", each an object with an
     * "antwort" string. For each answer that is not blank after trimming, the matching quest and
     * answ views become visible and the text is set, while blank answers leave their views
     * untouched. A missing key throws JSONException at that point, so the later answers are not
     * filled. No failure handler is overridden here.
     */
    private fun getQuestionaire(userid: String) {
        val url = functions.whichServer(userid) + "fragebogen/" + functions.folders(userid) + userid + ".json"


        val client = AsyncHttpClient()

        client.get(url, object : JsonHttpResponseHandler() {

            override fun onSuccess(statusCode: Int, headers: Array<Header>?, response: JSONObject?) {
                // Handle resulting parsed JSON response here
                if (response != null) {

                    // Each numbered block follows this pattern. Adding a question needs both the
                    // JSON key and the matching questN and answN view ids.
                    val a1 = response.getJSONObject("1").getString("antwort")
                    if (a1.trim { it <= ' ' } != "") {
                        val quest1: TextView = findViewById<View>(R.id.quest1) as TextView
                        quest1.visibility = View.VISIBLE
                        val answ1: TextView = findViewById<View>(R.id.answ1) as TextView
                        answ1.visibility = View.VISIBLE
                        answ1.text = a1
                    }
                    val a2 = response.getJSONObject("2").getString("antwort")
                    if (a2.trim { it <= ' ' } != "") {
                        val quest2: TextView = findViewById<View>(R.id.quest2) as TextView
                        quest2.visibility = View.VISIBLE
                        val answ2: TextView = findViewById<View>(R.id.answ2) as TextView
                        answ2.visibility = View.VISIBLE
                        answ2.text = a2
                    }
                    val a3 = response.getJSONObject("3").getString("antwort")
                    if (a3.trim { it <= ' ' } != "") {
                        val quest3: TextView = findViewById<View>(R.id.quest3) as TextView
                        quest3.visibility = View.VISIBLE
                        val answ3: TextView = findViewById<View>(R.id.answ3) as TextView
                        answ3.visibility = View.VISIBLE
                        answ3.text = a3
                    }
                    val a4 = response.getJSONObject("4").getString("antwort")
                    if (a4.trim { it <= ' ' } != "") {
                        val quest4: TextView = findViewById<View>(R.id.quest4) as TextView
                        quest4.visibility = View.VISIBLE
                        val answ4: TextView = findViewById<View>(R.id.answ4) as TextView
                        answ4.visibility = View.VISIBLE
                        answ4.text = a4
                    }
                    val a5 = response.getJSONObject("5").getString("antwort")
                    if (a5.trim { it <= ' ' } != "") {
                        val quest5: TextView = findViewById<View>(R.id.quest5) as TextView
                        quest5.visibility = View.VISIBLE
                        val answ5: TextView = findViewById<View>(R.id.answ5) as TextView
                        answ5.visibility = View.VISIBLE
                        answ5.text = a5
                    }
                    val a6 = response.getJSONObject("6").getString("antwort")
                    if (a6.trim { it <= ' ' } != "") {
                        val quest6: TextView = findViewById<View>(R.id.quest6) as TextView
                        quest6.visibility = View.VISIBLE
                        val answ6: TextView = findViewById<View>(R.id.answ6) as TextView
                        answ6.visibility = View.VISIBLE
                        answ6.text = a6
                    }
                    val a7 = response.getJSONObject("7").getString("antwort")
                    if (a7.trim { it <= ' ' } != "") {
                        val quest7: TextView = findViewById<View>(R.id.quest7) as TextView
                        quest7.visibility = View.VISIBLE
                        val answ7: TextView = findViewById<View>(R.id.answ7) as TextView
                        answ7.visibility = View.VISIBLE
                        answ7.text = a7
                    }
                    val a8 = response.getJSONObject("8").getString("antwort")
                    if (a8.trim { it <= ' ' } != "") {
                        val quest8: TextView = findViewById<View>(R.id.quest8) as TextView
                        quest8.visibility = View.VISIBLE
                        val answ8: TextView = findViewById<View>(R.id.answ8) as TextView
                        answ8.visibility = View.VISIBLE
                        answ8.text = a8
                    }
                    val a9 = response.getJSONObject("9").getString("antwort")
                    if (a9.trim { it <= ' ' } != "") {
                        val quest9: TextView = findViewById<View>(R.id.quest9) as TextView
                        quest9.visibility = View.VISIBLE
                        val answ9: TextView = findViewById<View>(R.id.answ9) as TextView
                        answ9.visibility = View.VISIBLE
                        answ9.text = a9
                    }
                    val a10 = response.getJSONObject("10").getString("antwort")
                    if (a10.trim { it <= ' ' } != "") {
                        val quest10: TextView = findViewById<View>(R.id.quest10) as TextView
                        quest10.visibility = View.VISIBLE
                        val answ10: TextView = findViewById<View>(R.id.answ10) as TextView
                        answ10.visibility = View.VISIBLE
                        answ10.text = a10
                    }
                    val a11 = response.getJSONObject("11").getString("antwort")
                    if (a11.trim { it <= ' ' } != "") {
                        val quest11: TextView = findViewById<View>(R.id.quest11) as TextView
                        quest11.visibility = View.VISIBLE
                        val answ11: TextView = findViewById<View>(R.id.answ11) as TextView
                        answ11.visibility = View.VISIBLE
                        answ11.text = a11
                    }
                    val a12 = response.getJSONObject("12").getString("antwort")
                    if (a12.trim { it <= ' ' } != "") {
                        val quest12: TextView = findViewById<View>(R.id.quest12) as TextView
                        quest12.visibility = View.VISIBLE
                        val answ12: TextView = findViewById<View>(R.id.answ12) as TextView
                        answ12.visibility = View.VISIBLE
                        answ12.text = a12
                    }
                    val a13 = response.getJSONObject("13").getString("antwort")
                    if (a13.trim { it <= ' ' } != "") {
                        val quest13: TextView = findViewById<View>(R.id.quest13) as TextView
                        quest13.visibility = View.VISIBLE
                        val answ13: TextView = findViewById<View>(R.id.answ13) as TextView
                        answ13.visibility = View.VISIBLE
                        answ13.text = a13
                    }
                    val a14 = response.getJSONObject("14").getString("antwort")
                    if (a14.trim { it <= ' ' } != "") {
                        val quest14: TextView = findViewById<View>(R.id.quest14) as TextView
                        quest14.visibility = View.VISIBLE
                        val answ14: TextView = findViewById<View>(R.id.answ14) as TextView
                        answ14.visibility = View.VISIBLE
                        answ14.text = a14
                    }
                    val a15 = response.getJSONObject("15").getString("antwort")
                    if (a15.trim { it <= ' ' } != "") {
                        val quest15: TextView = findViewById<View>(R.id.quest15) as TextView
                        quest15.visibility = View.VISIBLE
                        val answ15: TextView = findViewById<View>(R.id.answ15) as TextView
                        answ15.visibility = View.VISIBLE
                        answ15.text = a15
                    }
                    val a16 = response.getJSONObject("16").getString("antwort")
                    if (a16.trim { it <= ' ' } != "") {
                        val quest16: TextView = findViewById<View>(R.id.quest16) as TextView
                        quest16.visibility = View.VISIBLE
                        val answ16: TextView = findViewById<View>(R.id.answ16) as TextView
                        answ16.visibility = View.VISIBLE
                        answ16.text = a16
                    }
                    val a17 = response.getJSONObject("17").getString("antwort")
                    if (a17.trim { it <= ' ' } != "") {
                        val quest17: TextView = findViewById<View>(R.id.quest17) as TextView
                        quest17.visibility = View.VISIBLE
                        val answ17: TextView = findViewById<View>(R.id.answ17) as TextView
                        answ17.visibility = View.VISIBLE
                        answ17.text = a17
                    }
                    val a18 = response.getJSONObject("18").getString("antwort")
                    if (a18.trim { it <= ' ' } != "") {
                        val quest18: TextView = findViewById<View>(R.id.quest18) as TextView
                        quest18.visibility = View.VISIBLE
                        val answ18: TextView = findViewById<View>(R.id.answ18) as TextView
                        answ18.visibility = View.VISIBLE
                        answ18.text = a18
                    }

                }
            }
        })
    }


    /**
     * Returns a value from range.first to range.last, both included. For 0 until 4, last is 3, so
     * nextInt(4) gives 0 to 3, and adding first (0) keeps it there. An empty range makes the bound
     * 0 or less, which Random.nextInt rejects with IllegalArgumentException.
     */
    fun random(range: IntRange): Int {
        return Random().nextInt(range.last + 1 - range.first) + range.first
    }


    /**
     * Shared by the visit branch and like(), so at most one push request leaves per activity
     * instance. It is set only right before sendPush.
     */
    var pushSent = false

    /**
     * Sends the push type ("visit" or "like" from the callers here), the viewed id and the viewed
     * profile's land and gender from the main response. The JSONArray onSuccess override is empty,
     * so the reply is not used, and failures are not handled here.
     */
    fun sendPush(type: String, userid: String) {
        val params = RequestParams()
        params.put("pass", getString(R.string.pass))
        params.put("type", type)
        params.put("userid", userid)
        params.put("land", land)
        params.put("gender", gender)
        val client = AsyncHttpClient()
        client.get(functions.mainDomain() + "android/do/push_send.php", params, object : JsonHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, headers: Array<Header>?, response: JSONArray?) {

            }
        })

    }
}

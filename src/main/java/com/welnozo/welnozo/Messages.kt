/*
 * Activity for a one-to-one chat with the user whose userid, nickname and image come in the intent
 * extras. onCreate starts three independent requests: the server timestamp (used to decide
 * premium), the contact's profile (online status and push fields) and the full history via
 * loadMessages. Only after the history has loaded does startChecking become true; then a Timer
 * polls for incoming messages every three seconds, started from loadMessages or onStart and
 * cancelled in onStop. Sending goes from the click handler through sendMsg, which rate-limits,
 * posts, appends to the shared messageslist/adapter, may push once, and then calls saveOwnMsg.
 */
package com.welnozo.welnozo

import android.arch.lifecycle.Lifecycle
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.welnozo.welnozo.classes.Chat
import com.welnozo.welnozo.classes.ChatAdapter
import com.welnozo.welnozo.classes.Functions
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.loopj.android.http.AsyncHttpClient
import com.loopj.android.http.JsonHttpResponseHandler
import com.loopj.android.http.RequestParams
import com.loopj.android.http.SyncHttpClient
import com.squareup.picasso.Picasso

import cz.msebera.android.httpclient.Header

import java.util.Timer
import java.util.TimerTask

import org.json.JSONArray
import org.json.JSONObject

class Messages : AppCompatActivity() {

    val functions = Functions()
    /**
     * One-shot flag: sendMsg clears it on the first successful send, so each activity instance
     * asks for at most one push notification.
     */
    var sendNotification = true
    var prefs : SharedPreferences? = null
    /**
     * Stays false until the timestamp request succeeds and the server time is earlier than the
     * stored le_premium value; a failed request leaves it false.
     */
    private var premium = false
    /**
     * Set only when loadMessages succeeds, so onStart never starts polling before messageslist and
     * adapter exist.
     */
    private var startChecking = false
    /**
     * Set when the loaded history is empty; the first successful send by a non-premium user
     * consumes it.
     */
    private var firsMessageWithThisUser = false
    /**
     * Server time from timestamp.php; it stays 0 until that response arrives, and sendMsg may
     * store it as last_msg_sent_time.
     */
    private var timeStamp : Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_messages)

        //show loading screen
        findViewById<RelativeLayout>(R.id.loadingPanelMessages).visibility = View.VISIBLE

        //check if allowed to send message
        prefs = getSharedPreferences("userData", Context.MODE_PRIVATE)
        // Resets the close flag so that a value left at true does not make onStart finish this new
        // instance at once.
        prefs!!.edit().putBoolean("closeMessagesActivity",false).apply()
        val mRequestQueue = Volley.newRequestQueue(this)
        // The response body must be a plain number, because it is parsed with toLong inside the
        // listener.
        val mStringRequest = StringRequest(Request.Method.GET, functions.mainDomain() + "android/do/timestamp.php", Response.Listener<String> { response ->
            //server timestamp
            timeStamp = response.toLong()

            //premium end timestamp
            val premiumUntil = prefs!!.getLong("le_premium" , 0)
            Log.d("letsSee", "there: $timeStamp")

            // Both values are compared as they come. A missing le_premium reads as 0, so premium
            // is false; a server time of 1000 against a stored value of 2000 gives true.
            premium = timeStamp < premiumUntil

        }, Response.ErrorListener { error -> Log.d("letsSee", "fail 777: $error") })
        mRequestQueue.add(mStringRequest)

        //get user from last activity
        val bundle = intent.extras!!

        //set vars
        userid = bundle.getString("userid")
        // intent.extras is force-unwrapped above, so this screen must always be started with a
        // bundle; the missing keys here just give null.
        nickname = bundle.getString("nickname")
        image = bundle.getString("image")

        //get userdata
        val params = RequestParams()
        params.put("pass", getString(R.string.pass))
        params.put("logid",prefs!!.getString("le_id",""))
        params.put("userid", userid)
        val client = AsyncHttpClient()
        // This call is asynchronous, so land, gender and lastonlineseconds stay null until it
        // answers. sendMsg and sendPush read them in whatever state they are in by then.
        client.get(functions.mainDomain() + "android/profile.php", params, object : JsonHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, headers: Array<Header>?, response: JSONObject?) {

                //set var for push notification
                land = response!!.getString("land")
                gender = response.getString("gender")

                //var for online status
                lastonlineseconds = response.getLong("lastonlineseconds")

                // Without this call the status line keeps whatever text and image the layout
                // defines.
                onlineStatus(lastonlineseconds)

            }
        })

        //profile name
        val contactUserName = findViewById<TextView>(R.id.contactUserName)
        contactUserName.text = nickname

        //profile image
        Picasso.get().load(image).into(findViewById<View>(R.id.contactUserImage) as ImageView)

        //load messages
        loadMessages()

        //check count of letters user is typing
        findViewById<EditText>(R.id.inputMsg).addTextChangedListener(object : TextWatcher {
            // Only changes the colour of the send label, accent when the trimmed text is
            // non-empty. The click handler checks emptiness and length again on its own.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val stext = findViewById<View>(R.id.inputMsg) as EditText
                val text = stext.text.toString()
                if (text.trim().length > 0) {
                    findViewById<TextView>(R.id.sendIt).setTextColor(ContextCompat.getColor(this@Messages, R.color.colorAccent))
                } else {
                    findViewById<TextView>(R.id.sendIt).setTextColor(ContextCompat.getColor(this@Messages, R.color.colorAccentLight))
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun afterTextChanged(s: Editable?) {}


        })

        //disable send icon
        findViewById<TextView>(R.id.sendIt).setTextColor(ContextCompat.getColor(this, R.color.colorAccentLight))

        //send message
        findViewById<TextView>(R.id.sendIt).setOnClickListener{

            //get input text
            val stext = findViewById<View>(R.id.inputMsg) as EditText
            //trim
            val text = stext.text.toString().trim()
            //check message length
            if (text.isNotEmpty() && !disableSend) {
                // The limit is counted on the trimmed text. Longer input only shows a dialog and
                // keeps the text in the field for editing.
                if (text.length > 500) {
                    val builder = AlertDialog.Builder(this)
                    builder.setMessage("Too much text").setCancelable(false)
                        .setPositiveButton("OK") { _, _ ->
                            //do nothing
                        }
                    builder.create().show()
                } else {
                    //message can be send
                    //disable send button
                    disableSend = true
                    // disableSend is set before the request, so further taps are ignored until
                    // sendMsg's rate-limit branch or one of its callbacks resets it.
                    findViewById<TextView>(R.id.sendIt).setTextColor(ContextCompat.getColor(this@Messages, R.color.colorAccentLight))

                    //send to database
                    sendMsg(text)
                }
            }
        }

        //go to profile
        findViewById<ConstraintLayout>(R.id.goToProfile).setOnClickListener{

            //check if user has profile pic
            val savedPic : String? = prefs!!.getString("le_profilpic", null)
            // Only the exact value "nopic" sends the user to YouNeedProfileImage; a missing
            // preference (null) is treated as having a picture.
            if (savedPic != null && savedPic == "nopic") {
                val intent = Intent(this@Messages, YouNeedProfileImage::class.java)
                startActivity(intent)
            } else {
                //open profile of user you like to write to
                val bundle = Bundle()
                bundle.putString("userid", userid)
                val i = Intent(this@Messages, Profile::class.java)
                i.putExtras(bundle)
                startActivity(i)
            }
        }


    }

    /**
     * Maps seconds since the contact was last online to a status text and dot. A null value means
     * the profile has not answered; that case falls to the else branch, which sets only the grey
     * dot.
     */
    private fun onlineStatus(lastonlineseconds: Long?) {
        when {
            // Under 61 seconds the contact counts as online now.
            lastonlineseconds != null && lastonlineseconds < 61 -> {
                findViewById<TextView>(R.id.contactStatusText).setText(R.string.now_online)
                findViewById<ImageView>(R.id.statusImage).setImageResource(R.drawable.dot_green)
            }
            // Values from 61 to 1799 share the "less than one hour" text with an orange dot.
            lastonlineseconds != null && lastonlineseconds < 1800 -> {
                findViewById<TextView>(R.id.contactStatusText).text = getString(R.string.was_online_less_than_one_hour_ago)
                findViewById<ImageView>(R.id.statusImage).setImageResource(R.drawable.dot_orange)
            }
            lastonlineseconds != null && lastonlineseconds < 3600 -> {
                findViewById<TextView>(R.id.contactStatusText).text = getString(R.string.was_online_one_hour_ago)
                findViewById<ImageView>(R.id.statusImage).setImageResource(R.drawable.transparent_3_4)
            }
            // Integer division gives whole hours. 3600 to 7199 gives h = 1, which uses the
            // one-hour text; 7200 gives h = 2, so the text becomes "2 hours ago". The bound 86000
            // is below a full day.
            lastonlineseconds != null && lastonlineseconds < 86000 -> {
                val h = lastonlineseconds / 3600
                if (h == 1L) {
                    findViewById<TextView>(R.id.contactStatusText).text = getString(R.string.was_online_one_hour_ago)
                } else {
                    findViewById<TextView>(R.id.contactStatusText).text = getString(R.string.was_online_hours_ago, h.toString())
                }
                findViewById<ImageView>(R.id.statusImage).setImageResource(R.drawable.transparent_3_4)
            }
            // From 86000 to 171999 the branch changes only the text, so the status image keeps its
            // layout default.
            lastonlineseconds != null && lastonlineseconds < 172000 -> findViewById<TextView>(R.id.contactStatusText).text = getString(R.string.was_online_yesterday)
            else -> {
                // The null check keeps the layout's text when the profile value is unknown.
                if (lastonlineseconds != null) {
                    findViewById<TextView>(R.id.contactStatusText).text = getString(R.string.was_online_several_days_ago)
                }
                findViewById<ImageView>(R.id.statusImage).setImageResource(R.drawable.dot_grayy)
            }
        }
    }

    override fun onStart() {
        super.onStart()

        // Some other code can set closeMessagesActivity to close this chat on its next start. The
        // flag is reset before finish() so it does not close the next chat too.
        val close = prefs!!.getBoolean("closeMessagesActivity",false)
        if (close) {
            prefs!!.edit().putBoolean("closeMessagesActivity", false).apply()
            finish()
        } else if (checkmsgTimer == null && startChecking) {
            checkNewMsg()
        }
    }

    override fun onStop() {
        super.onStop()

        // Cancelling and clearing the field lets onStart build a fresh Timer, because a cancelled
        // Timer cannot be scheduled again.
        if (checkmsgTimer != null) {
            checkmsgTimer!!.cancel()
            checkmsgTimer = null
        }
    }

    /**
     * Loads the whole conversation with mach=loadfile from the server that whichServer picks for
     * the user's le_id, builds the list and adapter, then allows polling.
     */
    private fun loadMessages() {

        //get answers from database
        val params = RequestParams()
        params.put("pass", getString(R.string.pass))
        params.put("mach", "loadfile")
        params.put("logid",prefs!!.getString("le_id",""))
        params.put("userid", userid)
        val client = AsyncHttpClient()
        client.get(functions.whichServer(prefs!!.getString("le_id","")!!) + "android_messages.php", params, object : JsonHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, headers: Array<Header>?, json: JSONArray?) {

                //content from single chat messages

                //var for messages list
                messageslist = ArrayList()

                //messages list from database
                if (json!!.length() - 1 >= 0) {
                    for (i in 0..(json.length() - 1)) {

                        // A history entry holds either a "you" key (received) or, otherwise, a
                        // "me" key (sent). For example {"you":"hi"} becomes Chat("hi","you").
                        var oldStyle = json.getJSONObject(i).has("you")
                        var who : String?
                        var message : String?

                        if (oldStyle) {
                            who = "you"
                            message = json.getJSONObject(i).getString("you")
                        } else {
                            who = "me"
                            message = json.getJSONObject(i).getString("me")
                        }

                        // fromHtml turns the stored HTML into plain text. The flag overload exists
                        // from API 24 (N); older devices use the single-argument form.
                        message = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            Html.fromHtml(message,Html.FROM_HTML_MODE_LEGACY).toString()
                        } else Html.fromHtml(message).toString()

                        //add to list
                        messageslist.add(Chat(message, who))
                    }
                }

                //hide loading screen
                findViewById<RelativeLayout>(R.id.loadingPanelMessages).visibility = View.GONE
                //unhide messages_layout
                findViewById<RelativeLayout>(R.id.messages_layout).visibility = View.VISIBLE

                //open chat
                adapter = ChatAdapter(this@Messages, messageslist)
                findViewById<RecyclerView>(R.id.recyclerViewMessages).adapter = adapter
                val linearLayoutManager = LinearLayoutManager(this@Messages)
                // stackFromEnd anchors short chats to the bottom, just above the input field.
                linearLayoutManager.stackFromEnd = true
                findViewById<RecyclerView>(R.id.recyclerViewMessages).layoutManager = linearLayoutManager
                findViewById<RecyclerView>(R.id.recyclerViewMessages).setHasFixedSize(true)

                //scroll down to the last message
                if (messageslist.isEmpty()) {
                    // An empty history marks the next successful send as the first with this user.
                    firsMessageWithThisUser = true
                } else {
                    // The list is non-empty on this branch, so itemCount - 1 is a valid position.
                    findViewById<RecyclerView>(R.id.recyclerViewMessages).smoothScrollToPosition(adapter.itemCount - 1)
                }

                // a stopped screen starts polling in onStart
                startChecking = true
                // If the activity is stopped at this moment, no timer starts here; onStart starts
                // one later because startChecking is now true.
                if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) checkNewMsg()

            }

            override fun onFailure(statusCode: Int, headers: Array<Header>?, throwable: Throwable, errorResponse: JSONObject?) {
                Toast.makeText(this@Messages, R.string.something_went_wrong, Toast.LENGTH_LONG).show()
                // When loading fails the chat closes, because every other feature depends on the
                // list and adapter built in onSuccess.
                finish()
            }
        })

    }

    private var checkmsgTimer: Timer? = null

    /**
     * Each call creates a new Timer and overwrites the field, so callers must make sure none is
     * running: onStart checks for null, and loadMessages checks the lifecycle state.
     */
    private fun checkNewMsg() {

        checkmsgTimer = Timer()
        val checkmsg = object : TimerTask() {
            override fun run() {

                val params = RequestParams()
                params.put("pass", getString(R.string.pass))
                params.put("mach", "checknew")
                params.put("logid",prefs!!.getString("le_id",""))
                params.put("userid", userid)
                // A blocking client is used because run() already executes on the Timer's
                // background thread. schedule(task, 0, 3000) is fixed-delay, so a slow request
                // pushes the next poll back instead of overlapping it.
                val client = SyncHttpClient()
                client.get(functions.whichServer(prefs!!.getString("le_id","")!!) + "android_messages.php", params, object : JsonHttpResponseHandler() {
                    override fun onSuccess(statusCode: Int, headers: Array<Header>?, json: JSONArray?) {
                        // the timer thread gets the answer; the list and its views change on the UI thread
                        runOnUiThread {

                            if (json != null) {
                                if (json.length() - 1 >= 0) {
                                    for (i in 0..(json.length() - 1)) {
                                        // Polled entries use a "message" key and are always added
                                        // as received ("you"). Entries fetched at the same time as
                                        // a full load could appear twice only if the server
                                        // returned them in both.
                                        var message = json.getJSONObject(i).getString("message")

                                        message = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                            Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY).toString()
                                        } else Html.fromHtml(message).toString()

                                        //add to list
                                        messageslist.add(Chat(message, "you"))

                                        //refresh
                                        adapter.notifyItemInserted(adapter.itemCount - 1)

                                    }
                                    // Scrolls once per non-empty batch, after all the inserts.
                                    findViewById<RecyclerView>(R.id.recyclerViewMessages).smoothScrollToPosition(adapter.itemCount - 1)
                                }
                            }



                        }
                    }

                    // Failures are ignored; the next tick three seconds later simply tries again.
                    override fun onFailure(statusCode: Int, headers: Array<Header>?, throwable: Throwable, errorResponse: JSONArray?) {

                    }
                })

            }
        }
        // A delay of 0 makes the first check run at once, then about every 3000 ms.
        checkmsgTimer!!.schedule(checkmsg, 0, 3000)

    }

    private var nickname : String? = null
    var userid : String? = null
    private var image : String? = null
    var disableSend = false
    private var land : String? = null
    private var gender : String? = null
    private var lastonlineseconds : Long? = null
    /**
     * Both are set only in loadMessages' onSuccess. Reading them earlier, as sendMsg and the poll
     * handler do, throws UninitializedPropertyAccessException.
     */
    lateinit var messageslist : MutableList<Chat>
    lateinit var adapter : ChatAdapter

    /**
     * Rate limit: with more than 6 items, five consecutive own messages at the end block the send.
     * With 7 items, positions 2 to 6 are checked. A new chat can therefore take up to seven sends
     * in a row: the check first runs at 7 items, and if those are all "me" the eighth send is
     * refused.
     */
    private fun sendMsg(message: String) {

        //check how many messages you have send
        if (adapter.itemCount > 6) {
            val who1 = messageslist[adapter.itemCount - 5].who
            val who2 = messageslist[adapter.itemCount - 4].who
            val who3 = messageslist[adapter.itemCount - 3].who
            val who4 = messageslist[adapter.itemCount - 2].who
            val who5 = messageslist[adapter.itemCount - 1].who
            if (who1 == "me" && who2 == "me" && who3 == "me" && who4 == "me" && who5 == "me") {
                val builder = AlertDialog.Builder(this)
                builder.setMessage(resources.getString(R.string.wait_till_this_user_answers)).setCancelable(false)
                    .setPositiveButton("OK") { _, _ ->
                        //do nothing
                    }
                builder.create().show()

                // The click handler had set disableSend, so it is reset here. The text is still in
                // the field, so the label goes back to the active colour.
                disableSend = false
                findViewById<TextView>(R.id.sendIt).setTextColor(ContextCompat.getColor(applicationContext, R.color.colorAccent))

                return
            }
        }

        //send message to database
        val params = RequestParams()
        params.put("pass", getString(R.string.pass))
        params.put("logid",prefs!!.getString("le_id",""))
        params.put("userid", userid)
        params.put("text", message)
        val client = AsyncHttpClient()
        // A POST with the text; the server's "answer" field decides which branch runs below.
        client.post(functions.whichServer(prefs!!.getString("le_id","")!!) + "alldevices_chatsend.php", params, object : JsonHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, headers: Array<Header>?, json: JSONObject?) {

                val answer = json!!.getString("answer")

                if (answer != null) {

                    when (answer) {

                        "geblockt" -> {
                            val builder = AlertDialog.Builder(this@Messages)
                            builder.setMessage("This user has blocked you").setCancelable(false)
                                .setPositiveButton("OK") { _, _ ->
                                    //do nothing
                                }
                            builder.create().show()
                            findViewById<EditText>(R.id.inputMsg).setText("")
                        }

                        "ok" -> {

                            //set last message sent variable
                            if (firsMessageWithThisUser && !premium) {
                                firsMessageWithThisUser = false

                                //last message free timestamp
                                prefs!!.edit().putLong("last_msg_sent_time", timeStamp).apply()
                                Log.d("letsSee", "first message sent")
                            }

                            //add my message to Chat List
                            messageslist.add(Chat(message, "me"))
                            //refresh
                            adapter.notifyItemInserted(adapter.itemCount - 1)
                            //scroll down
                            findViewById<RecyclerView>(R.id.recyclerViewMessages).smoothScrollToPosition(adapter.itemCount - 1)
                            //clear input
                            findViewById<EditText>(R.id.inputMsg).setText("")
                            //disable send icon
                            findViewById<TextView>(R.id.sendIt).setTextColor(ContextCompat.getColor(applicationContext, R.color.colorAccentLight))

                            disableSend = false // reanable send message

                            if (sendNotification) {
                                sendNotification = false
                                // A push is sent only when the contact was last online between
                                // 1800 and 260000 seconds ago. 600 sends nothing; 7200 sends a
                                // push. A null value (profile not loaded) sends nothing.
                                if (lastonlineseconds != null && 30*60 <= lastonlineseconds!!.toInt() && 260000 >= lastonlineseconds!!.toInt()) {
                                    sendPush("chat", userid!!)
                                }
                            }

                            // Called after the local update; its result is ignored, so the chat
                            // view does not depend on it.
                            saveOwnMsg(message)
                        }
                    }

                }
            }



            // On failure the input is cleared, so the user has to type the message again once
            // sending is allowed again.
            override fun onFailure(statusCode: Int, headers: Array<Header>?, e: Throwable, errorResponse: JSONObject?) {
                val builder = AlertDialog.Builder(this@Messages)
                builder.setMessage("Couldn't send message, please try again").setCancelable(false)
                    .setPositiveButton("OK") { _, _ ->
                        //do nothing
                    }
                builder.create().show()
                findViewById<EditText>(R.id.inputMsg).setText("")
                //disable send icon
                findViewById<TextView>(R.id.sendIt).setTextColor(ContextCompat.getColor(applicationContext, R.color.colorAccentLight))
                disableSend = false // reanable send message
            }
        })
    }

    /**
     * A second GET with the same text under the "msg" key. Its response is ignored and nothing
     * happens on failure.
     */
    fun saveOwnMsg(message: String) {

        //send own message to database
        val params = RequestParams()
        params.put("pass", getString(R.string.pass))
        params.put("logid",prefs!!.getString("le_id",""))
        params.put("userid", userid)
        params.put("msg", message)
        val client = AsyncHttpClient()
        client.get(functions.whichServer(prefs!!.getString("le_id","")!!) + "alldevices_saveownmsg.php", params, object : JsonHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, headers: Array<Header>?, json: JSONObject?) {

            }
        })
    }

    //MESSAGE PUSH NOTIFICATION
    private fun sendPush(type: String, userid: String) {
        // land and gender come from the profile request in onCreate; if that has not answered yet,
        // they are still null here.
        val params = RequestParams()
        params.put("pass", getString(R.string.pass))
        params.put("type", type)
        params.put("userid", userid)
        params.put("land", land)
        params.put("gender", gender)
        // Goes to mainDomain rather than whichServer, and the response is ignored.
        AsyncHttpClient().get(functions.mainDomain() + "android/do/push_send.php", params, object : JsonHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, headers: Array<Header>?, response: JSONArray?) {

            }

        })
    }



}

package com.welnozo.welnozo

import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleObserver
import android.arch.lifecycle.OnLifecycleEvent
import android.arch.lifecycle.ProcessLifecycleOwner
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.widget.Toast

import com.welnozo.welnozo.classes.Functions
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem
import com.loopj.android.http.AsyncHttpClient
import com.loopj.android.http.JsonHttpResponseHandler
import com.loopj.android.http.RequestParams

import cz.msebera.android.httpclient.Header

import java.util.HashMap
import java.util.Timer
import java.util.TimerTask

import org.json.JSONObject

class Home : AppCompatActivity() {
    var prefs : SharedPreferences? = null
    var mBottomNavigation: AHBottomNavigation? = null
    private val functions = Functions()
    var currentItem: Int = 0
    /**
     * Set to false when Settings opens and back to true in onResume, so tabs 0–3 don't rebuild
     * their fragment while returning from Settings.
     */
    var reloadAllowed = true
    /**
     * A null timer means "not running". Each cancel also nulls the field, because a cancelled
     * Timer cannot be scheduled again and must be replaced by a new one.
     */
    var onlineTimer : Timer? = null
    var newmsgTimer : Timer? = null
    private val appLifecycleListener = AppLifecycleListener()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        prefs = getSharedPreferences("userData", Context.MODE_PRIVATE)

        mBottomNavigation = findViewById(R.id.bottom_navigation)

        val item1 = AHBottomNavigationItem(R.string.menu_radar, R.drawable.ic_radar, R.color.colorwhite)
        val item2 = AHBottomNavigationItem(R.string.menu_favorites, R.drawable.ic_like, R.color.colorwhite)
        val item3 = AHBottomNavigationItem(R.string.menu_visitors, R.drawable.ic_visibility_black_24dp, R.color.colorwhite)
        val item4 = AHBottomNavigationItem(R.string.menu_messages, R.drawable.ic_chat, R.color.colorwhite)
        val item5 = AHBottomNavigationItem(R.string.profile, R.drawable.ic_user, R.color.colorwhite)
        mBottomNavigation!!.addItem(item1)
        mBottomNavigation!!.addItem(item2)
        mBottomNavigation!!.addItem(item3)
        mBottomNavigation!!.addItem(item4)
        mBottomNavigation!!.addItem(item5)

        mBottomNavigation!!.setItemDisableColor(ContextCompat.getColor(applicationContext, R.color.colorDarkerGray))

        // Set background color
        mBottomNavigation!!.setDefaultBackgroundColor(Color.parseColor("#FEFEFE"))

        // Change colors
        mBottomNavigation!!.setAccentColor(Color.parseColor("#" + Integer.toHexString(ContextCompat.getColor(this, R.color.colorAccent))))

        // Disable the translation inside the CoordinatorLayout
        mBottomNavigation!!.setBehaviorTranslationEnabled(false)

        // Force the titles to be displayed
        mBottomNavigation!!.titleState = AHBottomNavigation.TitleState.ALWAYS_SHOW


        // Set listeners
        mBottomNavigation!!.setOnTabSelectedListener (object : AHBottomNavigation.OnTabSelectedListener {
            override fun onTabSelected(position: Int, wasSelected: Boolean): Boolean {
                when {
                    position == 0 -> {
                        if (!wasSelected && reloadAllowed) {
                            if (newmsgTimer == null) newmsg()
                            supportFragmentManager.beginTransaction()
                                    .replace(R.id.fragment_container, FragSearch())
                                    .commit()
                            currentItem = position
                        }
                    }
                    position == 1 -> {
                        if (!wasSelected && reloadAllowed) {
                            if (newmsgTimer == null) newmsg()
                            // Opening favorites clears its badge; visitors (2) and contacts (3) do
                            // the same below.
                            mBottomNavigation!!.setNotification("", 1)
                            supportFragmentManager.beginTransaction()
                                    .replace(R.id.fragment_container, FragLikes())
                                    .commit()
                            currentItem = position
                        }
                    }
                    position == 2 -> {
                        if (!wasSelected && reloadAllowed) {
                            if (newmsgTimer == null) newmsg()
                            mBottomNavigation!!.setNotification("", 2)
                            supportFragmentManager.beginTransaction()
                                    .replace(R.id.fragment_container, FragVisitors())
                                    .commit()
                            currentItem = position
                        }
                    }
                    position == 3 -> {
                        if (!wasSelected && reloadAllowed) {
                            // Message polling stops while the contacts tab is open. Every other
                            // tab starts it again if it was stopped.
                            if (newmsgTimer != null) {
                                newmsgTimer!!.cancel()
                                newmsgTimer = null
                            }
                            mBottomNavigation!!.setNotification("", 3)
                            supportFragmentManager.beginTransaction()
                                    .replace(R.id.fragment_container, FragContacts())
                                    .commit()
                            currentItem = position
                        }
                    }
                    position == 4 -> {
                        if (!wasSelected) {
                            if (newmsgTimer == null) newmsg()
                            // currentItem is left unchanged, so onResume puts the bar back on the
                            // tab that was open before Settings.
                            reloadAllowed = false
                            val intent1 = Intent(this@Home, Settings::class.java)
                            startActivity(intent1)
                        }
                    }
                }


                return true
            }
        })

        currentItem = 0
        mBottomNavigation!!.currentItem = 0
        supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, FragSearch())
                .commit()

        // Add observer for backgrounding
        ProcessLifecycleOwner.get().lifecycle.addObserver(appLifecycleListener)
        val extras = intent.extras
        if (extras != null) {
            // A "from" extra of "AskUploadProfileImage" opens Questionaire on top and forwards the
            // same extra.
            val value = extras.getString("from");
            if (value == "AskUploadProfileImage") {
                val bundle = Bundle()
                bundle.putString("from", "AskUploadProfileImage")
                val intent1 = Intent(this@Home, Questionaire::class.java)
                intent1.putExtras(bundle)
                startActivity(intent1)

            }
        }


    }




    override fun onResume() {
        super.onResume()

        // Restore the tab before re-enabling reloads. After Settings, reloadAllowed is still false
        // here, so a selection triggered by this line replaces no fragment.
        mBottomNavigation!!.currentItem = currentItem
        reloadAllowed = true

    }



    private fun online() {
        if (onlineTimer == null) {
            onlineTimer = Timer()
            // Set the schedule function and rate
            onlineTimer!!.schedule(object : TimerTask() {
                override fun run() {
                    // With no stored le_id, both timers are stopped from inside the task. The
                    // first run is immediate, then one run every 60 000 ms.
                    if (prefs!!.getString("le_id", null) != null) {
                        functions.online(prefs!!.getString("le_id", "123"))
                    } else {
                        if (onlineTimer != null) {
                            onlineTimer!!.cancel()
                            onlineTimer = null
                        }
                        if (newmsgTimer != null) {
                            newmsgTimer!!.cancel()
                            newmsgTimer = null
                        }
                    }
                }
            }, 0, 1000L * 60) // 60 Seconds
        }
    }

    private fun newmsg() {

        if (newmsgTimer == null) {
            newmsgTimer = Timer()
            newmsgTimer!!.schedule(object : TimerTask() {
                override fun run() {
                        // Same logout check as online(). A missing le_id stops both timers instead
                        // of polling.
                        if (prefs!!.getString("le_id", null) != null) {
                            val new = functions.newmsg(prefs!!.getString("le_id", "123"))
                            // TimerTask.run executes on the Timer's background thread, so the
                            // badge change is posted to the view's UI thread.
                            mBottomNavigation!!.post(Runnable {
                                // A null or zero count, or the contacts tab being shown, clears
                                // the message badge. For example, 4 on tab 0 shows "4", and 4 on
                                // tab 3 shows nothing.
                                if (new != null && new != 0 && currentItem !=3 ){
                                    mBottomNavigation!!.setNotification(new.toString(), 3)
                                } else {
                                    mBottomNavigation!!.setNotification("", 3)
                                }
                            })

                        } else {
                            if (onlineTimer != null) {
                                onlineTimer!!.cancel()
                                onlineTimer = null
                            }
                            if (newmsgTimer != null) {
                                newmsgTimer!!.cancel()
                                newmsgTimer = null
                            }
                        }
                }
            }, 0, 1000L * 60) // 60 Seconds
        }
    }

    private fun newVisits() {
        // The visitors badge is only fetched when that tab is not the one showing.
        if (currentItem != 2) {
            val id = prefs!!.getString("le_id", "")
            val params = RequestParams()
            params.put("logid", id)
            val url = functions.whichServer(id!!) + "android_newvisits.php"
            val client = AsyncHttpClient()
            client.get(url, params, object : JsonHttpResponseHandler() {
                override fun onSuccess(statusCode: Int, headers: Array<Header>?, response: JSONObject?) {
                    // The reply must contain an int "answer". Zero clears the badge; any other
                    // value is shown as its count.
                    val new = response!!.getInt("answer")
                    if (new != 0) mBottomNavigation!!.setNotification(new.toString(), 2) else mBottomNavigation!!.setNotification("", 2)
                }
            })
        }
    }

    private fun newLikes() {

        // The likes badge is skipped while the favorites tab is showing.
        if (currentItem != 1) {
            val id = prefs!!.getString("le_id", "")
            val params = RequestParams()
            params.put("logid", id)
            val url = functions.whichServer(id!!) + "android_newlikes.php"
            val client = AsyncHttpClient()
            client.get(url, params, object : JsonHttpResponseHandler() {
                override fun onSuccess(statusCode: Int, headers: Array<Header>?, response: JSONObject?) {
                    val new = response!!.getInt("answer")
                    if (new != 0) mBottomNavigation!!.setNotification(new.toString(), 1) else mBottomNavigation!!.setNotification("", 1)
                }
            })
        }
    }

    private var doubleBackToExitPressedOnce: Boolean = false

    /**
     * Observes the whole process, not this activity. ON_START and ON_STOP fire when the app as a
     * whole enters or leaves the foreground.
     */
    inner class AppLifecycleListener : LifecycleObserver {

        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        fun onMoveToForeground() {
            if (prefs!!.getString("le_id", null) != null) {
                // app moved to foreground
                if (onlineTimer == null) online()
                // Don't poll messages while the contacts tab is showing; the tab listener restarts
                // polling on leaving it.
                if (currentItem != 3 && newmsgTimer == null) newmsg()
                newLikes()
                newVisits()
            } else {
                // No le_id means there is no logged-in user, so this screen closes.
                finish()
            }

        }

        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        fun onMoveToBackground() {
            if (prefs!!.getString("le_id", null) != null) {
                // app moved to background
                if (onlineTimer != null) {
                    onlineTimer!!.cancel()
                    onlineTimer = null
                }
                if (newmsgTimer != null) {
                    newmsgTimer!!.cancel()
                    newmsgTimer = null
                }
            } else {
                finish()
            }

        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // This screen's observer and polling end with it, even while the app stays in front.
        ProcessLifecycleOwner.get().lifecycle.removeObserver(appLifecycleListener)
        onlineTimer?.cancel()
        onlineTimer = null
        newmsgTimer?.cancel()
        newmsgTimer = null
        // On destroy, a "leave" POST is sent for the stored logid. The reply is only logged.
        val postRequest = object : StringRequest(Request.Method.POST, functions.mainDomain() + "android/do/leave.php",

                Response.Listener<String> {
                    Log.d("letsSee", "leave")

                }, Response.ErrorListener { Log.d("letsSee", "Fail2!: " + it) }) {
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                // Falls back to an empty logid when no le_id is stored.
                val id = prefs!!.getString("le_id", "")
                params.put("logid", id!!)
                return params
            }
        }
        Volley.newRequestQueue(this).add(postRequest)
    }

    override fun onBackPressed() {
        // Exit needs two back presses within 2000 ms. The first press only shows a toast.
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed()
            return
        }
        this.doubleBackToExitPressedOnce = true
        Toast.makeText(this, R.string.press_back_again_to_exit_appname, Toast.LENGTH_SHORT).show()
        // After 2 seconds the flag resets, so the next press counts as the first again.
        Handler().postDelayed({
            doubleBackToExitPressedOnce = false
        }, 2000)
    }
}

/*
 * Shows two two-column grids for the signed-in user: profiles returned by the likes endpoint and
 * the user's favorites, switched with two header tabs. On view creation it locks most
 * bottom-navigation items and asks the server for its current timestamp to decide premium. It then
 * loads the likes list; the favorites list loads the first time its tab is chosen. Each list is
 * fetched once and cached behind a loaded flag, so later tab taps only toggle visibility. A
 * purchase flag in shared preferences makes onResume refetch the likes with premium on.
 */
package com.welnozo.welnozo

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.welnozo.welnozo.classes.Favorites
import com.welnozo.welnozo.classes.FavoritesAdapter
import com.welnozo.welnozo.classes.Functions
import com.welnozo.welnozo.classes.Likes
import com.welnozo.welnozo.classes.LikesAdapter
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.loopj.android.http.AsyncHttpClient
import com.loopj.android.http.JsonHttpResponseHandler
import com.loopj.android.http.RequestParams

import cz.msebera.android.httpclient.Header

import java.util.ArrayList

import org.json.JSONArray
import org.json.JSONObject

class FragLikes : Fragment() {

    /**
     * Assigned in onViewCreated; every later use dereferences it with !!, so nothing here may run
     * before the view is created.
     */
    private var prefs: SharedPreferences? = null
    /**
     * Set true only after the likes list is fetched and bound; while false, showLikes refetches
     * and taps on the Favorites tab are ignored.
     */
    var likesLoaded = false
    /**
     * Plays the same caching role for favorites; until it is true, taps on the Likes tab do
     * nothing, so switching back to likes needs a finished favorites load.
     */
    var favoritesLoaded = false
    /**
     * True when the server timestamp is below the stored premium expiry, or after onResume sees a
     * fresh purchase; read only when the likes adapter is built.
     */
    private var premium = false
    /**
     * The hosting activity, cast in onViewCreated and used to lock and unlock bottom-navigation
     * items around the likes load.
     */
    var homeAct: Home? = null
    /**
     * Assigned only in a successful likes response, so reading it earlier throws.
     */
    lateinit var adapterLike: LikesAdapter
    lateinit var adapterFav: FavoritesAdapter
    private val functions = Functions()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_likes, container, false)

    }

    /**
     * The likes load starts only from the timestamp listeners, so premium is already decided when
     * the likes adapter is built.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        homeAct = activity as Home
        // Positions 0, 2, 3 and 4 stay disabled until the likes request ends either way; position
        // 1 is never touched here.
        homeAct!!.mBottomNavigation!!.disableItemAtPosition(0)
        homeAct!!.mBottomNavigation!!.disableItemAtPosition(2)
        homeAct!!.mBottomNavigation!!.disableItemAtPosition(3)
        homeAct!!.mBottomNavigation!!.disableItemAtPosition(4)
        prefs = activity!!.getSharedPreferences("userData", Context.MODE_PRIVATE)

        // Each tab opens only after the other list has finished loading, so the two requests never
        // run at once on the shared loading panel.
        view.findViewById<TextView>(R.id.textLikes).setOnClickListener{
            if(favoritesLoaded) {
                showLikes()
            }
        }

        view.findViewById<TextView>(R.id.textFavorites).setOnClickListener{
            if(likesLoaded) {
                showFavorites()
            }
        }

        // Likes content stays hidden behind the loading panel until showLikes has data.
        view.findViewById<ConstraintLayout>(R.id.IDlikesLayout).visibility = View.GONE
        view.findViewById<RelativeLayout>(R.id.LikesLoadingPanel).visibility = View.VISIBLE

        // Compare the stored premium expiry with the server time
        var queue = Volley.newRequestQueue(activity)
        var url = functions.mainDomain()+"android/do/timestamp.php"
        // Request a string response from the provided URL.

        val stringRequest = StringRequest(Request.Method.GET, url,
                Response.Listener<String> { response ->
                    var jetzt = prefs!!.getLong("le_premium", 0)
                    var serverStamp = response.toLong()
                    // Example: a stored expiry of 5000 and a server answer of 4200 give premium
                    // true; an answer of 5000 or more, or a missing key read as 0, gives false.
                    premium = serverStamp<jetzt
                    Log.d("letsSee", "there: "+serverStamp.toString() )
                    showLikes()
                },
                Response.ErrorListener {
                    // A network error counts as not premium, but the likes list still loads.
                    premium = false
                    Log.d("letsSee", "fail 666: "+it.toString() )
                    showLikes()
                })

        // The request runs asynchronously, so onViewCreated returns before either listener fires.
        queue.add(stringRequest)

        // The flag is cleared before the lifecycle reaches onResume, so only a purchase recorded
        // while this screen already exists triggers the reload there.
        prefs!!.edit().putBoolean("VIPjustPurchased", false).apply()
    }




    override fun onResume() {
        super.onResume()

        // Setting premium directly and clearing likesLoaded forces showLikes to refetch and
        // rebuild the adapter with premium on, without a new server time check.
        if(prefs!!.getBoolean("VIPjustPurchased", false)) {
            premium = true
            likesLoaded = false
            showLikes()
            // Cleared after use so the next resume does not refetch again.
            prefs!!.edit().putBoolean("VIPjustPurchased", false).apply()
            Log.d("letsSee", "VIPjustPurchased and premium till: "+prefs!!.getLong("le_premium",0).toString() )
        }
    }




    /**
     * Marks the Likes tab active, then either fetches the likes list or, if it is cached, only
     * reveals it.
     */
    private fun showLikes() {
        // the server time can answer after the user has left the screen
        if (view == null) return

        view!!.findViewById<ConstraintLayout>(R.id.IDfavoritesLayout).visibility = View.GONE
        view!!.findViewById<TextView>(R.id.textLikes).setBackgroundResource(R.drawable.upper_menu_active)
        view!!.findViewById<TextView>(R.id.textLikes).setTypeface(null, Typeface.BOLD)
        // Turns the accent color's ARGB int into a hex string and parses it back; for example,
        // 0xFF1E88E5 becomes "#ff1e88e5", which parseColor reads as AARRGGBB.
        view!!.findViewById<TextView>(R.id.textLikes).setTextColor(Color.parseColor("#"+ Integer.toHexString(ContextCompat.getColor(context!!, R.color.colorAccent))))
        view!!.findViewById<TextView>(R.id.textFavorites).setBackgroundResource(0)
        view!!.findViewById<TextView>(R.id.textFavorites).setTypeface(null, Typeface.NORMAL)
        view!!.findViewById<TextView>(R.id.textFavorites).setTextColor(Color.parseColor("#666666"))

        if(!likesLoaded) {

            view!!.findViewById<RelativeLayout>(R.id.LikesLoadingPanel).visibility = View.VISIBLE

            val params = RequestParams()
            // The stored id is sent as the logid query parameter, and an empty string is sent when
            // no id is stored.
            params.put("logid", prefs!!.getString("le_id",""))

            // A fresh list for each request, so a reload after a purchase starts without the old
            // entries.
            var likez = ArrayList<Likes>()

            val client = AsyncHttpClient()
            client.get(functions.mainDomain()+"android/likeme.php", params, object : JsonHttpResponseHandler() {
                override fun onSuccess(statusCode: Int, headers: Array<Header>?, response: JSONArray?) {
                    // nothing to fill once the user has left the screen
                    if (view == null) return

                    // Each array entry becomes one Likes item in server order; an empty array
                    // yields an empty grid that still counts as loaded.
                    for (x in 0 until response!!.length()) {

                        val image = response.getJSONObject(x).getString("image")
                        val status = response.getJSONObject(x).getString("status")
                        val lastonline = response.getJSONObject(x).getLong("lastonlineseconds")
                        val wohnort = response.getJSONObject(x).getString("wohnort")
                        val nickname = response.getJSONObject(x).getString("nickname")
                        // A JSON null in years reads back as the string "null" and becomes age 0;
                        // otherwise the value is parsed as an int.
                        val age = if (response.getJSONObject(x).getString("years") == "null") 0 else response.getJSONObject(x).getInt("years")
                        val usid = response.getJSONObject(x).getLong("userid")

                        likez.add(Likes(image, status, lastonline, wohnort, nickname, age,usid))

                    }

                    // premium is read when the response arrives, so whichever value the timestamp
                    // listener or onResume set decides how the adapter is built; the item callback
                    // is empty.
                    adapterLike = LikesAdapter(activity!!, likez, premium) {}
                    view!!.findViewById<RecyclerView>(R.id.recyclerViewLikes).adapter = adapterLike
                    view!!.findViewById<RecyclerView>(R.id.recyclerViewLikes).layoutManager = GridLayoutManager(activity!!,2)
                    view!!.findViewById<RecyclerView>(R.id.recyclerViewLikes).setHasFixedSize(true)
                    likesLoaded = true

                    view!!.findViewById<RelativeLayout>(R.id.LikesLoadingPanel).visibility = View.GONE
                    view!!.findViewById<ConstraintLayout>(R.id.IDlikesLayout).visibility = View.VISIBLE
                    // Unlocks the navigation items locked in onViewCreated; a reload from onResume
                    // repeats these calls.
                    homeAct!!.mBottomNavigation!!.enableItemAtPosition(0)
                    homeAct!!.mBottomNavigation!!.enableItemAtPosition(2)
                    homeAct!!.mBottomNavigation!!.enableItemAtPosition(3)
                    homeAct!!.mBottomNavigation!!.enableItemAtPosition(4)


                }

                // likesLoaded stays false, so the next showLikes call retries; navigation is
                // unlocked anyway so the user can still leave.
                override fun onFailure(statusCode: Int, headers: Array<Header>?, throwable: Throwable, errorResponse: JSONObject?) {

                    Log.d("letsSee", "FAIL: " + errorResponse.toString())
                    if (view == null) return
                    view!!.findViewById<RelativeLayout>(R.id.LikesLoadingPanel).visibility = View.GONE
                    Toast.makeText(activity, R.string.something_went_wrong, Toast.LENGTH_LONG).show()
                    homeAct!!.mBottomNavigation!!.enableItemAtPosition(0)
                    homeAct!!.mBottomNavigation!!.enableItemAtPosition(2)
                    homeAct!!.mBottomNavigation!!.enableItemAtPosition(3)
                    homeAct!!.mBottomNavigation!!.enableItemAtPosition(4)

                }
            })

        } else {

            // Cached path: no request is made, only the visibility is swapped.
            view!!.findViewById<RelativeLayout>(R.id.LikesLoadingPanel).visibility = View.GONE
            view!!.findViewById<ConstraintLayout>(R.id.IDlikesLayout).visibility = View.VISIBLE

        }
    }

    /**
     * Does the same for the favorites tab with the same loading panel, but the favorites adapter
     * takes no premium flag.
     */
    private fun showFavorites() {

        view!!.findViewById<ConstraintLayout>(R.id.IDlikesLayout).visibility = View.GONE
        view!!.findViewById<TextView>(R.id.textFavorites).setBackgroundResource(R.drawable.upper_menu_active)
        view!!.findViewById<TextView>(R.id.textFavorites).setTypeface(null, Typeface.BOLD)
        view!!.findViewById<TextView>(R.id.textFavorites).setTextColor(Color.parseColor("#"+ Integer.toHexString(ContextCompat.getColor(context!!, R.color.colorAccent))))
        view!!.findViewById<TextView>(R.id.textLikes).setBackgroundResource(0)
        view!!.findViewById<TextView>(R.id.textLikes).setTypeface(null, Typeface.NORMAL)
        view!!.findViewById<TextView>(R.id.textLikes).setTextColor(Color.parseColor("#666666"))

        if(!favoritesLoaded) {

            view!!.findViewById<RelativeLayout>(R.id.LikesLoadingPanel).visibility = View.VISIBLE

            val params = RequestParams()
            // Unlike the likes call, this endpoint also receives the mach action value along with
            // the user id.
            params.put("mach", "loadfavorites")
            params.put("logid", prefs!!.getString("le_id",""))

            var likez = ArrayList<Favorites>()

            val client = AsyncHttpClient()
            client.get(functions.mainDomain()+"android/ilike.php", params, object : JsonHttpResponseHandler() {
                override fun onSuccess(statusCode: Int, headers: Array<Header>?, response: JSONArray?) {
                    // nothing to fill once the user has left the screen
                    if (view == null) return

                    // Parses the same fields as the likes response, one Favorites item per entry
                    // in server order.
                    for (x in 0 until response!!.length()) {

                        val image = response.getJSONObject(x).getString("image")
                        val status = response.getJSONObject(x).getString("status")
                        val lastonline = response.getJSONObject(x).getLong("lastonlineseconds")
                        val wohnort = response.getJSONObject(x).getString("wohnort")
                        val nickname = response.getJSONObject(x).getString("nickname")
                        // A null years value becomes age 0, the same as in the likes list.
                        val age = if (response.getJSONObject(x).getString("years") == "null") 0 else response.getJSONObject(x).getInt("years")
                        val usid = response.getJSONObject(x).getLong("userid")

                        likez.add(Favorites(image, status, lastonline, wohnort, nickname, age,usid))

                    }

                    adapterFav = FavoritesAdapter(activity!!, likez) {}
                    view!!.findViewById<RecyclerView>(R.id.recyclerViewFavorites).adapter = adapterFav
                    view!!.findViewById<RecyclerView>(R.id.recyclerViewFavorites).layoutManager = GridLayoutManager(activity!!,2)
                    view!!.findViewById<RecyclerView>(R.id.recyclerViewFavorites).setHasFixedSize(true)
                    // Once this is set, later Favorites taps skip the request and taps on the
                    // Likes tab start working.
                    favoritesLoaded = true

                    view!!.findViewById<RelativeLayout>(R.id.LikesLoadingPanel).visibility = View.GONE
                    view!!.findViewById<ConstraintLayout>(R.id.IDfavoritesLayout).visibility = View.VISIBLE


                }

                // This only logs; favoritesLoaded stays false, so the next Favorites tap sends the
                // request again.
                override fun onFailure(statusCode: Int, headers: Array<Header>?, throwable: Throwable, errorResponse: JSONArray?) {

                    Log.d("letsSee", "FAIL: " + errorResponse.toString())


                }
            })

        } else {

            // Cached path: the already bound favorites grid is shown again.
            view!!.findViewById<RelativeLayout>(R.id.LikesLoadingPanel).visibility = View.GONE
            view!!.findViewById<ConstraintLayout>(R.id.IDfavoritesLayout).visibility = View.VISIBLE

        }
    }
}

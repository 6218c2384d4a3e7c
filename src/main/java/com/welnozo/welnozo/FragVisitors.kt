/*
 * Shows the signed-in user's visitors in a two-column grid and decides whether the list is built
 * in premium mode. onViewCreated locks the bottom navigation, shows the loading panel and fetches
 * a server timestamp with Volley. It compares that timestamp with the stored "le_premium" value to
 * set premium, then calls getVisitorsArray whether or not the timestamp request succeeded.
 * getVisitorsArray loads the visitor JSON and hands it to loadVisitors, which builds the adapter.
 * The success and failure callbacks both unlock the navigation. onResume repeats the fetch with
 * premium forced on when the shared "VIPjustPurchased" flag is set.
 */
package com.welnozo.welnozo

import android.content.Context
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v4.app.Fragment
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import android.content.SharedPreferences
import com.welnozo.welnozo.classes.Functions
import com.welnozo.welnozo.classes.Visitors
import com.welnozo.welnozo.classes.VisitorsAdapter
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.loopj.android.http.AsyncHttpClient
import com.loopj.android.http.JsonHttpResponseHandler
import com.loopj.android.http.RequestParams
import cz.msebera.android.httpclient.Header
import org.json.JSONArray
import org.json.JSONObject

class FragVisitors : Fragment() {

    var homeAct : Home? = null
    private val functions = Functions()
    private var prefs: SharedPreferences? = null
    private var premium = false

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_visitors, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        homeAct = activity as Home
        // Every position except 2 stays disabled until getVisitorsArray gets an answer, so the
        // user cannot switch screens while a load is pending.
        homeAct!!.mBottomNavigation!!.disableItemAtPosition(0)
        homeAct!!.mBottomNavigation!!.disableItemAtPosition(1)
        homeAct!!.mBottomNavigation!!.disableItemAtPosition(3)
        homeAct!!.mBottomNavigation!!.disableItemAtPosition(4)

        // Throws when the fragment has no activity, so every later prefs!! in this class relies on
        // this assignment having run first.
        prefs = activity?.getSharedPreferences("userData", Context.MODE_PRIVATE) ?: throw NullPointerException()

        val loadingPanel = this.view!!.findViewById<RelativeLayout>(R.id.VisitorsLoadingPanel)
        loadingPanel.visibility = View.VISIBLE

        val queue = Volley.newRequestQueue(activity)
        val url = functions.mainDomain() + "android/do/timestamp.php"
        val stringRequest = StringRequest(Request.Method.GET, url,
                Response.Listener { response ->
                    premium = response.toLong() < prefs!!.getLong("le_premium", 0)
                    getVisitorsArray()
                },
                Response.ErrorListener { error ->
                    Toast.makeText(activity, error.toString(), Toast.LENGTH_LONG).show()
                    // On error premium keeps its current value, which is false on a first load,
                    // and the list is still fetched.
                    getVisitorsArray()
                })
        queue.add(stringRequest)

        // This runs before the first onResume, so the flag cleared here cannot trigger a second
        // fetch right after creation.
        prefs!!.edit().putBoolean("VIPjustPurchased", false).apply()
    }

    override fun onResume() {
        super.onResume()

        // The flag set elsewhere means a purchase just happened, so the grid is rebuilt as premium
        // without waiting for the server timestamp.
        if (prefs!!.getBoolean("VIPjustPurchased", false)) {
            premium = true
            prefs!!.edit().putBoolean("VIPjustPurchased", false).apply()
            Log.d("letsSee", "VIPjustPurchased and premium till: " + prefs!!.getLong("le_premium", 0).toString())
            getVisitorsArray()
        }
    }

    private fun getVisitorsArray() {
        val client = AsyncHttpClient()
        val params = RequestParams()
        // When no "le_id" is stored, an empty logid is sent.
        params.put("logid", prefs!!.getString("le_id", ""))
        val url = functions.mainDomain() + "android/visitors.php"
        client.get(url, params, object : JsonHttpResponseHandler() {
            override fun onSuccess(
                    statusCode: Int,
                    headers: Array<Header>?,
                    response: JSONArray?
            ) {
                // nothing to fill once the user has left the screen
                if (view == null) return
                // A non-empty array fills the grid. An empty one shows the no-visitors text and
                // hides the spinner instead.
                if (response!!.length() > 0) {
                    loadVisitors(response)
                } else {
                    val textDistance = view!!.findViewById<TextView>(R.id.IDnoVisitors)
                    textDistance.visibility = View.VISIBLE
                    val loadingPanel = view!!.findViewById<RelativeLayout>(R.id.VisitorsLoadingPanel)
                    loadingPanel.visibility = View.GONE
                }
                homeAct!!.mBottomNavigation!!.enableItemAtPosition(0)
                homeAct!!.mBottomNavigation!!.enableItemAtPosition(1)
                homeAct!!.mBottomNavigation!!.enableItemAtPosition(3)
                homeAct!!.mBottomNavigation!!.enableItemAtPosition(4)
            }
            override fun onFailure(
                    statusCode: Int,
                    headers: Array<Header>?,
                    throwable: Throwable,
                    errorResponse: JSONObject?
            ) {
                Log.d("letsSee", "FAIL: " + errorResponse.toString())
                // The failure response is logged even when the view is gone; the UI updates and
                // the unlocking of the navigation are skipped in that case.
                if (view == null) return
                view!!.findViewById<RelativeLayout>(R.id.VisitorsLoadingPanel).visibility = View.GONE
                Toast.makeText(activity, R.string.something_went_wrong, Toast.LENGTH_LONG).show()
                homeAct!!.mBottomNavigation!!.enableItemAtPosition(0)
                homeAct!!.mBottomNavigation!!.enableItemAtPosition(1)
                homeAct!!.mBottomNavigation!!.enableItemAtPosition(3)
                homeAct!!.mBottomNavigation!!.enableItemAtPosition(4)
            }
        })
    }
    /**
     * Assigned only in loadVisitors, so reading it before the first non-empty response throws.
     */
    lateinit var adapterVisitors: VisitorsAdapter

    private fun loadVisitors(response: JSONArray?) {
        val arrVisitors = ArrayList<Visitors>()
        // org.json returns the text "null" for a JSON null, so a missing age becomes 0 instead of
        // making getInt throw.
        for (index in 0..(response!!.length() - 1)) {
            val visitors = Visitors(
                    response.getJSONObject(index).getString("image"),
                    response.getJSONObject(index).getString("status"),
                    response.getJSONObject(index).getLong("lastonlineseconds"),
                    response.getJSONObject(index).getString("wohnort"),
                    response.getJSONObject(index).getString("nickname"),
                    if (response.getJSONObject(index).getString("years") == "null")
                        0
                    else
                        response.getJSONObject(index).getInt("years"),
                    response.getJSONObject(index).getLong("userid")
            )
            arrVisitors.add(visitors)
        }
        // The premium value is copied in at construction, so a later change to premium only shows
        // after another getVisitorsArray builds a new adapter.
        adapterVisitors = VisitorsAdapter(activity ?: throw NullPointerException(), arrVisitors, premium, {})
        val recyclerView = view!!.findViewById<RecyclerView>(R.id.recyclerViewVisitors)
        recyclerView.adapter = adapterVisitors
        view!!.findViewById<RecyclerView>(R.id.recyclerViewVisitors).layoutManager = GridLayoutManager(activity ?: throw NullPointerException(), 2)
        view!!.findViewById<RecyclerView>(R.id.recyclerViewVisitors).setHasFixedSize(true)
        val loadingPanel = view!!.findViewById<RelativeLayout>(R.id.VisitorsLoadingPanel)
        loadingPanel.visibility = View.GONE
        // The content layout becomes visible only after the adapter and layout manager are set, so
        // an unfilled grid is never shown.
        val visitorsLayout = view!!.findViewById<ConstraintLayout>(R.id.IDVisitorsLayout)
        visitorsLayout.visibility = View.VISIBLE
    }

}

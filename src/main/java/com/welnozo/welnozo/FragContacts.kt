/*
 * Shows the signed-in user's contacts as a list inside the Home activity. On every start it
 * disables the four bottom navigation items and requests the contacts for the stored "le_id". It
 * then builds Contacts objects from the JSON array in the reply. A non-empty reply is shown
 * through a ContactsAdapter, and an empty one shows a no-chats panel. A failure shows a toast
 * instead. Every path hides the loading panel and enables the navigation items again, as long as
 * the view still exists.
 */
package com.welnozo.welnozo

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.Toast

import com.welnozo.welnozo.classes.Contacts
import com.welnozo.welnozo.classes.ContactsAdapter
import com.welnozo.welnozo.classes.Functions
import com.loopj.android.http.AsyncHttpClient
import com.loopj.android.http.JsonHttpResponseHandler
import com.loopj.android.http.RequestParams

import cz.msebera.android.httpclient.Header

import org.json.JSONArray
import org.json.JSONObject

class FragContacts : Fragment() {

    /**
     * Set in onStart from the hosting activity; the cast throws ClassCastException unless the host
     * is Home.
     */
    var homeAct: Home? = null
    private var prefs: SharedPreferences? = null

    private val functions = Functions()

    /**
     * Assigned only when the reply holds at least one contact; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var adapter: ContactsAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_contacts, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // onViewCreated runs before onStart, so prefs is already set when loadContacts reads it.
        prefs = activity!!.getSharedPreferences("userData", Context.MODE_PRIVATE)
    }

    override fun onStart() {
        super.onStart()
        homeAct = activity as Home

        // onSuccess re-enables these items, on both its empty-list and filled-list paths, and so
        // does onFailure.
        homeAct!!.mBottomNavigation!!.disableItemAtPosition(0)
        homeAct!!.mBottomNavigation!!.disableItemAtPosition(1)
        homeAct!!.mBottomNavigation!!.disableItemAtPosition(2)
        homeAct!!.mBottomNavigation!!.disableItemAtPosition(3)

        // Runs on each onStart, so returning to this fragment sends a new request and rebuilds the
        // list.
        loadContacts()
    }

    private fun loadContacts() {
        val params = RequestParams()
        // If "le_id" is missing, an empty logid is sent.
        params.put("logid", prefs!!.getString("le_id", ""))

        val client = AsyncHttpClient()
        client.get(functions.mainDomain() + "android/contacts.php", params, object : JsonHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, headers: Array<Header?>?, response: JSONArray?) {
                // nothing to fill once the user has left the screen
                if (view == null) return

                val contactsList = ArrayList<Contacts>()

                // For an empty array the range 0..-1 holds no values, so the loop is skipped; a
                // length of 3 reads indices 0, 1 and 2. Each object needs all six keys, because
                // the typed getters throw JSONException on a missing or unconvertible value.
                for (i in 0..response!!.length() - 1) {

                    val image = response.getJSONObject(i).getString("image")
                    val nick = response.getJSONObject(i).getString("nickname")
                    val status = response.getJSONObject(i).getString("status")
                    val newmsg = response.getJSONObject(i).getInt("newmsg")
                    val userid = response.getJSONObject(i).getLong("userid")
                    val loseconds = response.getJSONObject(i).getLong("lastonlineseconds")

                    contactsList.add(Contacts(image, nick, status, newmsg, userid, loseconds))
                }

                // Hide progress bar
                val progressBar = view!!.findViewById<RelativeLayout>(R.id.loadingPanel)
                progressBar.visibility = View.GONE

                // If there is no chats
                if (response.length() == 0) {

                    val noItem = view!!.findViewById<ConstraintLayout>(R.id.noChats)
                    noItem.visibility = View.VISIBLE

                    homeAct!!.mBottomNavigation!!.enableItemAtPosition(0)
                    homeAct!!.mBottomNavigation!!.enableItemAtPosition(1)
                    homeAct!!.mBottomNavigation!!.enableItemAtPosition(2)
                    homeAct!!.mBottomNavigation!!.enableItemAtPosition(3)

                    return
                }

                // Show items layout
                val mainLayout = view!!.findViewById<RelativeLayout>(R.id.contacts_layout)
                mainLayout.visibility = View.VISIBLE

                // Hide message
                val noItem = view!!.findViewById<ConstraintLayout>(R.id.noChats)
                noItem.visibility = View.GONE

                // Each successful non-empty load creates a new adapter, which replaces the one
                // from the previous load.
                adapter = ContactsAdapter(activity!!, contactsList) {

                }

                val recyclerView = view!!.findViewById<RecyclerView>(R.id.recyclerViewContacts)
                recyclerView.adapter = adapter
                recyclerView.layoutManager = LinearLayoutManager(activity!!)
                // With fixed size set, the RecyclerView can skip re-measuring itself when the
                // adapter's items change.
                recyclerView.setHasFixedSize(true)

                homeAct!!.mBottomNavigation!!.enableItemAtPosition(0)
                homeAct!!.mBottomNavigation!!.enableItemAtPosition(1)
                homeAct!!.mBottomNavigation!!.enableItemAtPosition(2)
                homeAct!!.mBottomNavigation!!.enableItemAtPosition(3)
            }

            override fun onFailure(statusCode: Int, headers: Array<Header?>?, throwable: Throwable, errorResponse: JSONObject?) {
                if (view == null) return
                view!!.findViewById<RelativeLayout>(R.id.loadingPanel).visibility = View.GONE
                // The toast uses the fragment's host activity as its context.
                Toast.makeText(activity, R.string.something_went_wrong, Toast.LENGTH_LONG).show()
                homeAct!!.mBottomNavigation!!.enableItemAtPosition(0)
                homeAct!!.mBottomNavigation!!.enableItemAtPosition(1)
                homeAct!!.mBottomNavigation!!.enableItemAtPosition(2)
                homeAct!!.mBottomNavigation!!.enableItemAtPosition(3)
            }
        })
    }
}

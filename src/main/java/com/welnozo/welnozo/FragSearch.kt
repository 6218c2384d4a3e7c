/*
 * Finds nearby users from the device's position and shows them in a two-column grid, with search
 * filters kept in the "userData" shared preferences. Once the view exists, getLocation checks the
 * location permission and GPS, then takes the last known fix, or waits for one GPS update. If the
 * fix matches the stored coordinates to one decimal, showSearch asks the server for matching users
 * and fills the grid. Otherwise the new coordinates are saved, reverse-geocoded on a worker thread
 * and posted to the server, and getLocation runs again. The bottom navigation stays partly
 * disabled until the search request answers.
 */
package com.welnozo.welnozo

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.telephony.TelephonyManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast

import com.welnozo.welnozo.classes.Functions
import com.welnozo.welnozo.classes.Search
import com.welnozo.welnozo.classes.SearchAdapter
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.OnSuccessListener
import com.google.gson.Gson
import com.loopj.android.http.AsyncHttpClient
import com.loopj.android.http.JsonHttpResponseHandler
import com.loopj.android.http.RequestParams

import cz.msebera.android.httpclient.Header

import java.util.ArrayList
import java.util.Locale

import kotlin.math.pow

import org.json.JSONArray
import org.json.JSONObject

/**
 * Expects to be hosted by Home, whose mBottomNavigation it switches on and off while a search is
 * loading.
 */
class FragSearch : Fragment() {

    /**
     * The listener and manager are set and cleared together, so onStop and the listener itself can
     * unregister the GPS updates and then drop both references.
     */
    private var locationListener: LocationListener? = null
    private var locationManager: LocationManager? = null
    /**
     * Rebuilt on every successful search and set to null before a reload, so a stale list is never
     * reused with new filters.
     */
    var users: MutableList<Search>? = null
    var adapterSearch: SearchAdapter? = null
    private var layoutManagerSearch: RecyclerView.LayoutManager? = null

    /**
     * Set when the first reverse-geocoding lookup starts and never cleared here, so each fragment
     * instance geocodes at most once.
     */
    private var stuffGeholt = false
    var homeAct: Home? = null

    private var prefs: SharedPreferences? = null
    private val functions = Functions()

    /**
     * The initial values are replaced from preferences in onViewCreated; onResume compares these
     * cached filters with the stored ones to decide whether to search again.
     */
    private var agevon = "18"
    private var agebis = "60"
    private var searchGeschlecht = ""
    /**
     * Kept as strings because they are passed straight into the search request parameters.
     */
    private var globlatitude = ""
    private var globlongitude = ""
    /**
     * Gson JSON of the geocoder's address list, sent to the server as the "geocoder" parameter.
     */
    private var geocoderStuff = ""
    /**
     * Passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private val requestCodeFineLocation = 123
    /**
     * Assigned only on the granted-permission, GPS-enabled path of getLocation.
     */
    private lateinit var mFusedLocationClient: FusedLocationProviderClient

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_search, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        homeAct = activity as Home
        // Items 1 to 4 stay disabled until showSearch's request succeeds or fails, which keeps the
        // user from leaving the screen mid-load.
        homeAct!!.mBottomNavigation!!.disableItemAtPosition(1)
        homeAct!!.mBottomNavigation!!.disableItemAtPosition(2)
        homeAct!!.mBottomNavigation!!.disableItemAtPosition(3)
        homeAct!!.mBottomNavigation!!.disableItemAtPosition(4)

        prefs = activity!!.getSharedPreferences("userData", Context.MODE_PRIVATE)

        // A missing preference gives an empty string, so an unset filter reaches the server as an
        // empty parameter.
        agevon = prefs!!.getString("le_search_agevon", "")!!
        agebis = prefs!!.getString("le_search_agebis", "")!!
        searchGeschlecht = prefs!!.getString("le_search_geschlecht", "")!!
        globlatitude = prefs!!.getString("le_latitude", "")!!
        globlongitude = prefs!!.getString("le_longitude", "")!!

        // The loading panel stays up until a search answer arrives or a location problem shows the
        // no-signal panel.
        val layout = this.view!!.findViewById<RelativeLayout>(R.id.SearchLoadingPanel)
        layout.visibility = View.VISIBLE
        // Opens the settings screen and passes "from" = "Search" in the intent extras.
        this.view!!.findViewById<ImageView>(R.id.SearchSettingsIcon).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(activity, SearchSettings::class.java)
                val bundle = Bundle()
                bundle.putString("from", "Search")
                intent.putExtras(bundle)
                this@FragSearch.startActivity(intent)
            }
        })
        // The retry button is the only place that passes tryAgain = true, so only it triggers the
        // system permission prompt.
        this.view!!.findViewById<Button>(R.id.btnAllowGPSSearch).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                getLocation(true)
            }
        })

        // The first attempt never prompts; without permission it just shows the no-signal panel.
        getLocation(false)
    }

    override fun onResume() {
        super.onResume()

        // Because the filters were just read in onViewCreated, the first resume finds no change
        // and leaves the search to the location flow; a later resume with changed filters reloads
        // at once with the cached coordinates.
        if (searchGeschlecht != prefs!!.getString(
                "le_search_geschlecht",
                ""
            ) || agevon != prefs!!.getString("le_search_agevon", "") || agebis != prefs!!.getString(
                "le_search_agebis",
                ""
            )
        ) {
            searchGeschlecht = prefs!!.getString("le_search_geschlecht", "")!!
            agevon = prefs!!.getString("le_search_agevon", "")!!
            agebis = prefs!!.getString("le_search_agebis", "")!!
            // The old list, adapter and layout manager are discarded before showSearch builds new
            // ones.
            adapterSearch = null
            layoutManagerSearch = null
            users = null
            showSearch()
        }
    }

    /**
     * Stops GPS updates while the fragment is not visible; the null check allows this to run when
     * no listener was ever registered or it already removed itself.
     */
    override fun onStop() {
        super.onStop()
        if (locationListener != null) {
            locationManager!!.removeUpdates(locationListener!!)
            locationListener = null
            locationManager = null
        }
    }

    /**
     * Sends the cached coordinates and filters to search.php and fills the RecyclerView from the
     * JSON array it returns; every path ends by re-enabling the navigation items.
     */
    private fun showSearch() {
        val client = AsyncHttpClient()
        val params = RequestParams()
        params.put("pass", getString(R.string.pass))
        params.put("logid", prefs!!.getString("le_id", ""))
        params.put("longitude", globlongitude)
        params.put("latitude", globlatitude)
        params.put("search_geschlecht", searchGeschlecht)
        params.put("agevon", agevon)
        params.put("agebis", agebis)
        // Always requests only the first page of results.
        params.put("page", 1)
        client.get(
            functions.mainDomain() + "android/search.php",
            params,
            object : JsonHttpResponseHandler() {
                override fun onSuccess(
                    statusCode: Int,
                    headers: Array<out Header>?,
                    response: JSONArray
                ) {
                    // nothing to fill once the user has left the screen
                    if (view == null) return
                    // A fresh list per response, so an empty array yields an empty grid rather
                    // than old entries.
                    users = ArrayList()

                    for (i in 0..response.length() - 1) {
                        val image = response.getJSONObject(i).getString("image")
                        val status = response.getJSONObject(i).getString("status")
                        val lastonlineseconds =
                            response.getJSONObject(i).getLong("lastonlineseconds")
                        val wohnort = response.getJSONObject(i).getString("wohnort")
                        val nick = response.getJSONObject(i).getString("nickname")
                        // org.json returns the text "null" for a JSON null, which is mapped to 0
                        // years here before getInt would fail on it.
                        val years = if (response.getJSONObject(i)
                                .getString("years") == "null"
                        ) 0 else response.getJSONObject(i).getInt("years")
                        val usrID = response.getJSONObject(i).getLong("userid")
                        users!!.add(
                            Search(
                                image,
                                status,
                                lastonlineseconds,
                                wohnort,
                                nick,
                                years,
                                usrID
                            )
                        )
                    }
                    // The click callback is an empty lambda, and the grid has two columns.
                    adapterSearch = SearchAdapter(activity!!, users!!, {})
                    layoutManagerSearch = GridLayoutManager(activity!!, 2)
                    view!!.findViewById<RecyclerView>(R.id.recyclerViewSearch).adapter =
                        adapterSearch
                    view!!.findViewById<RecyclerView>(R.id.recyclerViewSearch).layoutManager =
                        layoutManagerSearch
                    view!!.findViewById<RecyclerView>(R.id.recyclerViewSearch)
                        .setHasFixedSize(true)

                    // Swaps the loading panel for the results layout and brings back the settings
                    // icon.
                    view!!.findViewById<ImageView>(R.id.SearchSettingsIcon).visibility =
                        View.VISIBLE
                    view!!.findViewById<RelativeLayout>(R.id.SearchLoadingPanel).visibility =
                        View.GONE
                    view!!.findViewById<ConstraintLayout>(R.id.IDSearchLayout).visibility =
                        View.VISIBLE

                    // enable Navigationbuttons
                    homeAct!!.mBottomNavigation!!.enableItemAtPosition(1)
                    homeAct!!.mBottomNavigation!!.enableItemAtPosition(2)
                    homeAct!!.mBottomNavigation!!.enableItemAtPosition(3)
                    homeAct!!.mBottomNavigation!!.enableItemAtPosition(4)

                }

                // Hides the spinner and shows a toast but leaves the results layout as it was.
                override fun onFailure(
                    statusCode: Int,
                    headers: Array<Header>?,
                    throwable: Throwable,
                    errorResponse: JSONObject?
                ) {
                    if (view == null) return
                    view!!.findViewById<RelativeLayout>(R.id.SearchLoadingPanel).visibility =
                        View.GONE
                    Toast.makeText(activity, R.string.something_went_wrong, Toast.LENGTH_LONG).show()
                    homeAct!!.mBottomNavigation!!.enableItemAtPosition(1)
                    homeAct!!.mBottomNavigation!!.enableItemAtPosition(2)
                    homeAct!!.mBottomNavigation!!.enableItemAtPosition(3)
                    homeAct!!.mBottomNavigation!!.enableItemAtPosition(4)
                }
            })
    }

    /**
     * Rounds to a fixed number of decimals; for example, round(8.6543, 1) uses power 10,
     * Math.round(86.543) = 87, giving 8.7.
     */
    private fun round(value: Double, places: Int): Double {
        val power = 10.0.pow(places.toDouble()).toInt()
        return Math.round(value * power).toDouble() / power
    }

    /**
     * Shows the spinner, then either reports a missing permission or disabled GPS, or starts
     * getting a position; tryAgain decides whether a missing permission opens the system prompt.
     */
    private fun getLocation(tryAgain: Boolean) {

        view!!.findViewById<RelativeLayout>(R.id.SearchLoadingPanel).visibility =
            View.VISIBLE
        view!!.findViewById<ConstraintLayout>(R.id.IDnoSignalSearch).visibility = View.GONE

        if (ContextCompat.checkSelfPermission(
                activity!!,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // With tryAgain the answer arrives later in onRequestPermissionsResult, and the
            // spinner stays visible until then.
            if (tryAgain) {
                requestPermissions(
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                    requestCodeFineLocation
                )
            } else {
                view!!.findViewById<RelativeLayout>(R.id.SearchLoadingPanel).visibility =
                    View.GONE
                view!!.findViewById<ConstraintLayout>(R.id.IDnoSignalSearch).visibility =
                    View.VISIBLE
                view!!.findViewById<ImageView>(R.id.SearchSettingsIcon).visibility =
                    View.GONE
            }
        } else {
            // Only the GPS provider is checked, so a device with GPS switched off gets the
            // no-signal panel and a toast even when other providers exist.
            locationManager =
                activity!!.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            if (!locationManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                view!!.findViewById<RelativeLayout>(R.id.SearchLoadingPanel).visibility =
                    View.GONE
                view!!.findViewById<ConstraintLayout>(R.id.IDnoSignalSearch).visibility =
                    View.VISIBLE
                Toast.makeText(
                    activity,
                    "Please enable GPS in the phone settings",
                    Toast.LENGTH_LONG
                ).show()
                return
            }

            // Used only when no last known location exists; it handles the first fix it receives
            // and then unregisters itself.
            locationListener = object : LocationListener {
                override fun onLocationChanged(location: Location) {
                    val geogLong = location.longitude
                    val geogLat = location.latitude

                    // Removing the updates first prevents a second fix from starting another
                    // search or geocoding round.
                    locationManager!!.removeUpdates(locationListener!!)
                    locationListener = null
                    locationManager = null

                    globlongitude = geogLong.toString()
                    globlatitude = geogLat.toString()

                    // newly nearby, newly search
                    if (round(
                            geogLong,
                            1
                        ) == round(
                            prefs!!.getString("le_longitude", "777.7")!!.toDouble(),
                            1
                        ) && round(
                            geogLat,
                            1
                        ) == round(prefs!!.getString("le_latitude", "777.7")!!.toDouble(), 1)
                    ) {
                        // Reached when both coordinates, rounded to one decimal, equal the stored
                        // ones, for example 52.52 and 52.48 both rounding to 52.5, so the stored
                        // position counts as unchanged and no geocoding or server update is
                        // needed.
                        showSearch()
                        return
                    } else {
                        // setting the values to the prefs
                        prefs!!.edit().putString("le_longitude", geogLong.toString()).apply()
                        // The stored coordinates are updated before geocoding because
                        // getGeocoderStuff and sendToServer read them from preferences, not from
                        // the fields.
                        prefs!!.edit().putString("le_latitude", geogLat.toString()).apply()
                        Log.d(
                            "letsSee",
                            "changed locationlistener: " + geogLat.toString() + " " + geogLong.toString()
                        )
                        // The search itself is not started here; it follows after sendToServer
                        // succeeds and getLocation runs again.
                        getGeocoderStuff()
                    }
                }

                override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
                    Log.d("letsSee", "status changed")

                }

                override fun onProviderEnabled(provider: String?) {
                    Log.d("letsSee", "provider enabled")
                }

                override fun onProviderDisabled(provider: String?) {
                    Log.d("letsSee", "provider disabled")
                }
            }

            // The fused provider's last location is tried first, because it can answer without
            // waiting for a new GPS fix.
            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(activity!!)

            mFusedLocationClient.lastLocation.addOnSuccessListener(object :
                OnSuccessListener<Location> {
                // A null location falls back to GPS updates with at least 30 seconds and 100
                // metres between them, handled by locationListener.
                override fun onSuccess(location: Location?) {
                    // Got last known location. In some rare situations this can be null.

                    if (location != null) {
                        val geogLong = location.longitude
                        val geogLat = location.latitude
                        globlongitude = geogLong.toString()
                        globlatitude = geogLat.toString()
                        // Same one-decimal comparison as in locationListener; the global fields
                        // are updated before it, so either branch searches with the new position.
                        if (round(
                                geogLong,
                                1
                            ) == round(
                                prefs!!.getString("le_longitude", "777.7")!!.toDouble(),
                                1
                            ) && round(
                                geogLat,
                                1
                            ) == round(prefs!!.getString("le_latitude", "777.7")!!.toDouble(), 1)
                        ) {
                            showSearch()
                            Log.d("letsSee", "lastLocation: just show search")
                        } else {
                            // setting the values to the prefs
                            prefs!!.edit().putString("le_longitude", geogLong.toString())
                                .apply()
                            prefs!!.edit().putString("le_latitude", geogLat.toString()).apply()
                            // Saved coordinates feed the lookup; when the server accepts them,
                            // getLocation runs again and, if the device has not moved, the
                            // comparison now matches and the search is shown.
                            getGeocoderStuff()
                            Log.d(
                                "letsSee",
                                "changed lastlocation: " + geogLat.toString() + " " + geogLong.toString()
                            )

                        }
                    } else {
                        // none once onStop has let go of the location manager
                        locationManager?.requestLocationUpdates(
                            LocationManager.GPS_PROVIDER,
                            30000L,
                            100f,
                            locationListener
                        );
                    }
                }
            })
        }
    }

    /**
     * Receives the answer to the prompt started by the retry button; a granted permission reruns
     * getLocation without prompting again.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            requestCodeFineLocation -> {
                // An empty result array counts as denial, which is what the platform delivers when
                // the prompt is cancelled.
                if ((grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    getLocation(false)
                } else {
                    // Access denied
                    view!!.findViewById<RelativeLayout>(R.id.SearchLoadingPanel).visibility =
                        View.GONE
                    view!!.findViewById<ConstraintLayout>(R.id.IDnoSignalSearch).visibility =
                        View.VISIBLE
                    view!!.findViewById<ImageView>(R.id.SearchSettingsIcon).visibility =
                        View.GONE
                }
                return
            }
        }
    }

    /**
     * Reverse-geocodes the stored coordinates into one address and passes the result to
     * sendToServer; it returns early when no latitude is stored or a lookup has already started.
     */
    private fun getGeocoderStuff() {
        if (prefs!!.getString("le_latitude", "") == "" || stuffGeholt) return
        stuffGeholt = true
        // The geocoder language follows the mobile network's country code: German for "de", French
        // for "fr", English otherwise, including when no network country is known.
        val manager = activity!!.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        var geocoder: Geocoder

        when (manager.networkCountryIso) {
            "de" -> geocoder = Geocoder(activity, Locale.GERMAN)
            "fr" -> geocoder = Geocoder(activity, Locale.FRENCH)
            else -> geocoder = Geocoder(activity, Locale.ENGLISH)
        }

        // The lookup can go to the network, so it runs off the UI thread and hands what it found
        // back to it. A failed lookup, like no address, shows the no-signal panel.
        val latitude = prefs!!.getString("le_latitude", "")!!.toDouble()
        // Both coordinates are read on the UI thread before the worker starts, so the thread uses
        // this pair even if preferences change meanwhile.
        val longitude = prefs!!.getString("le_longitude", "")!!.toDouble()
        Thread {
            val loc = try {
                geocoder.getFromLocation(latitude, longitude, 1)
            } catch (t: Throwable) {
                t.printStackTrace()
                null
            }
            // If the fragment is no longer attached, activity is null and the result is dropped
            // without touching the UI.
            activity?.runOnUiThread {
                if (!loc.isNullOrEmpty()) {
                    Log.d("lets", "geostuff: $loc")

                    val address = loc[0]
                    val addressText = StringBuilder()
                    addressText.append("Address:\n")
                    // Fetch the address lines using getAddressLine and join them
                    for (i in 0 until address.maxAddressLineIndex) {
                        addressText.append(address.getAddressLine(i)).append("\n")
                    }
                    // The whole address list is serialized, not the text built above it.
                    geocoderStuff = Gson().toJson(loc)


                    // Only a successful lookup reaches the server update, so the search waits for
                    // an address.
                    sendToServer()
                } else {
                    view?.findViewById<RelativeLayout>(R.id.SearchLoadingPanel)?.visibility =
                        View.GONE
                    view?.findViewById<ConstraintLayout>(R.id.IDnoSignalSearch)?.visibility =
                        View.VISIBLE
                }
            }
        }.start()
    }

    /**
     * Posts the stored coordinates and the geocoder JSON to updatelocation.php; on success it
     * clears the old results and reruns getLocation to load the search for the new position.
     */
    private fun sendToServer() {
        Log.d("lets", "sendtoserver started")
        val client = AsyncHttpClient()
        val params = RequestParams()
        params.put("logid", prefs!!.getString("le_id", ""))
        params.put("longitude", prefs!!.getString("le_longitude", ""))
        params.put("latitude", prefs!!.getString("le_latitude", ""))
        params.put("geocoder", geocoderStuff)

        client.get(
            functions.mainDomain() + "android/do/updatelocation.php",
            params,
            object : JsonHttpResponseHandler() {
                override fun onSuccess(
                    statusCode: Int,
                    headers: Array<Header>?,
                    response: JSONArray?
                ) {
                    Log.d("lets", "sendtoserver finished")
                    // Skips the reload when the user has already left the screen.
                    if (view == null) return
                    adapterSearch = null
                    layoutManagerSearch = null
                    users = null
                    // Passing false keeps this rerun from opening a permission prompt.
                    getLocation(false)
                }

                override fun onFailure(
                    statusCode: Int,
                    headers: Array<Header>?,
                    throwable: Throwable,
                    errorResponse: JSONArray?
                ) {
                    // On failure nothing is shown to the user and the spinner stays visible;
                    // errorResponse is null when the server sent no JSON array.
                    Log.d("letsSee", "FAIL: ${errorResponse!!.toString()}")
                }
            })
    }
}

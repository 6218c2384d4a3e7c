/*
 * Asks the user for a gender, stores it in the "userData" preferences, then tries to record the
 * device's coordinates before opening the next screen. Both gender buttons call getLocation. It
 * either requests fine location permission, skips location, or reads the fused client's last fix
 * and falls back to live GPS updates. The permission answer comes back through
 * onRequestPermissionsResult, which calls getLocation again or moves on. locationManager and
 * locationListener are shared by getLocation, the listener itself and onStop, which cancels a
 * pending GPS subscription; a path that completes ends in moveOn, which picks the next activity
 * from whatClicked.
 */
package com.welnozo.welnozo

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.OnSuccessListener

class MainActivity : AppCompatActivity() {
    /**
     * Set in onCreate; the click handlers and location callbacks dereference it with !!, so they
     * rely on onCreate having run first.
     */
    private var prefs: SharedPreferences? = null
    private var whatClicked: String = ""

    private lateinit var mFusedLocationClient: FusedLocationProviderClient;

    /**
     * getLocation assigns the manager whenever permission is held, even when GPS is off and no
     * listener is made; the first fix or onStop clears both fields together.
     */
    private var locationManager : LocationManager? = null;
    private var locationListener : LocationListener? = null;

    /**
     * Marks the permission request so onRequestPermissionsResult acts only on its own answer.
     */
    private val requestCodeFineLocation = 123

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        //init shared pref
        prefs = this.getSharedPreferences("userData", Context.MODE_PRIVATE)

        //Buttons
        findViewById<Button>(R.id.man_btn).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // The gender is saved before any location work, so it is kept whatever the
                // location outcome.
                prefs!!.edit().putString("le_gender", "male").apply()

                //get location
                getLocation();
            }
        })
        findViewById<Button>(R.id.woman_btn).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                prefs!!.edit().putString("le_gender", "female").apply()

                //get location
                getLocation();
            }
        })

        //found account
        findViewById<TextView>(R.id.btnLogin).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // Opens Login without saving a gender or asking for location.
                val intentSt = Intent(this@MainActivity, Login::class.java)
                startActivity(intentSt)
            }
        })
    }

    override fun onStop() {
        super.onStop()
        // Guarded on the listener rather than the manager: after the GPS-off branch the manager is
        // set but nothing is subscribed.
        if (locationListener != null){
            locationManager!!.removeUpdates(locationListener);
            locationListener = null;
            locationManager = null;
        }
    }

    private fun getLocation(){
        //get exact gps position
        if(ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.ACCESS_FINE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED
        ){
            //if it is needed
            if(ActivityCompat.shouldShowRequestPermissionRationale(this@MainActivity, Manifest.permission.ACCESS_FINE_LOCATION)){
                //if user rejected permission before
                moveOn()
            } else{
                //first time: ask for permission
                ActivityCompat.requestPermissions(
                    this@MainActivity,
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                    requestCodeFineLocation
                )
            }
        } else{
            //we have permission
            //try first fused location client
            //if it has no last location, then location manager

            locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager;
            // Only the GPS provider is checked; when it is off the flow moves on without
            // coordinates, even if the fused client might hold a cached fix.
            var gps_enabled : Boolean = locationManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER);

            //if gps is not activated
            if (!gps_enabled){
                moveOn();
                return
            }
            else{
                // Built before the fused query so the null-result fallback below has a listener to
                // subscribe.
                locationListener = object : LocationListener{
                    override fun onLocationChanged(location: Location) {
                        var longitude : Double = location.longitude;
                        var latitude : Double = location.latitude;
                        //store values in the shared preferences
                        prefs!!.edit().putString("le_longitude", longitude.toString()).apply()
                        // Stored as Double.toString strings under the same keys the last-fix path
                        // uses, so either source lands in one place.
                        prefs!!.edit().putString("le_latitude", latitude.toString()).apply()

                        //unsubscribe GPS Updates
                        locationManager!!.removeUpdates(locationListener);
                        locationListener = null;
                        locationManager = null;

                        moveOn()
                    }

                    // These callbacks only log; a provider being disabled during the wait neither
                    // ends it nor calls moveOn.
                    override fun onStatusChanged(s: String, i: Int, bundle: Bundle) {
                        Log.d("letsSee", "status changed")
                    }

                    override fun onProviderEnabled(s: String) {
                        Log.d("letsSee", "provider enabled")
                    }

                    override fun onProviderDisabled(s: String) {
                        Log.d("letsSee", "provider disabled")
                    }
                }
            }

            // lastLocation can succeed with null when there is no cached fix. The fallback then
            // asks for live GPS fixes every 1000 ms with no minimum distance, and the first fix
            // ends it; once onStop has let go of the location manager there is none to ask. A
            // failed query goes on without coordinates.
            mFusedLocationClient.lastLocation
                .addOnSuccessListener(object : OnSuccessListener<Location> {
                    override fun onSuccess(location: Location?) {
                        // The let block yields Unit from moveOn, never null, so the elvis branch
                        // runs only when location itself is null.
                        location?.let {
                            //got one back
                            var longitude : Double = it.longitude;
                            var latitude : Double = it.latitude;

                            Log.d("letsSee", "mkay: " + longitude + " " + latitude)

                            //store values in shared prefs
                            prefs!!.edit().putString("le_longitude", longitude.toString()).apply()
                            prefs!!.edit().putString("le_latitude", latitude.toString()).apply()

                            // The _test keys tag the value with its source; the GPS fallback
                            // writes no such keys.
                            prefs!!.edit().putString("le_longitude_test", "FROM LASTKNOWN_GPS: " + longitude.toString()).apply()
                            prefs!!.edit().putString("le_latitude_test", "FROM LASTKNOWN_GPS: " + latitude.toString()).apply()

                            //move on next step
                            moveOn()
                        } ?: locationManager?.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0.0f, locationListener)
                    }
                })
                .addOnFailureListener { moveOn() }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // grantResults can be empty when the request is interrupted, which counts as a refusal; on
        // a grant, getLocation runs again and now takes the permission-held branch.
        if (requestCode == requestCodeFineLocation){
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                getLocation()
            else
                moveOn()
        }
    }

    /**
     * The next screen is started on top of this one, which is not finished, so going back returns
     * here.
     */
    fun moveOn(){
        if (whatClicked == "fb") {
            val intent = Intent(this, FbConnect::class.java)
            startActivity(intent)
        } else{
            val intent = Intent(this, AskName::class.java)
            startActivity(intent)
        }
    }
}

/*
 * Screen that shows the device's position on a map and returns it to the caller once the fix is
 * precise enough. onCreate builds the location callback and a high-accuracy request. onStart
 * subscribes and onStop unsubscribes, so updates arrive only while the screen is visible. Each
 * update is stored in myLastLocation and, once the map is ready, re-centers the camera and shows
 * the accuracy. The button returns LATITUD and LONG extras with RESULT_OK only when the last fix
 * is accurate to under 10 meters; otherwise it shows a toast.
 */
package com.fenrolix.taxista.chat

import android.app.Activity
import android.os.Bundle
import android.location.Location
import android.os.Looper
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import com.fenrolix.taxista.R
import com.fenrolix.taxista.Utils.ThemeUtils
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapFragment
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng

class MyUbicationActivity : AppCompatActivity(), OnMapReadyCallback {

    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private var mapFragment: MapFragment? = null
    private var mMap: GoogleMap? = null
    private var mLocationRequest: LocationRequest? = null
    /**
     * Updates are requested every 10000 ms and accepted as often as every 5000 ms, half the
     * regular interval.
     */
    private val UPDATE_INTERVAL_IN_MILLISECONDS = 10000L
    private val FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS: Long = UPDATE_INTERVAL_IN_MILLISECONDS / 2
    private var locationCallback: LocationCallback? = null
    /**
     * Latest fix, read by the button. It stays null until the first update arrives, and while it
     * is null the button shows the toast.
     */
    private var myLastLocation: Location? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        ThemeUtils.onActivityCreateSetTheme(this)
        setContentView(R.layout.activity_my_ubication)
        initToolbar()
        initMap()
        // Both the callback and the request must exist before onStart, because
        // requestLocationUpdates dereferences them with !!.
        createLocationCallback()
        createLocationRequest()
        findViewById<ConstraintLayout>(R.id.buttonMyLocation).setOnClickListener {
            // Accuracy is a radius in meters. A fix of 8.5 passes, while 12.0 or no fix yet shows
            // the toast. The activity's own incoming intent is reused as the result, with the
            // coordinates as Double extras.
            if (myLastLocation?.accuracy != null && myLastLocation?.accuracy!! < 10){
                intent.putExtra("LATITUD", myLastLocation?.latitude)
                intent.putExtra("LONG", myLastLocation?.longitude)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
            else{
                Toast.makeText(baseContext,getString(R.string.my_location_accuracy_location),Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onStart() {
        super.onStart()

        requestLocationUpdates()
    }

    override fun onStop() {
        super.onStop()
        // Pairs with onStart. The same callback instance must be passed here for the subscription
        // to be removed.
        fusedLocationClient.removeLocationUpdates(locationCallback!!)
    }

    private fun initToolbar() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbarUbication))
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setDisplayShowHomeEnabled(true)
        }
    }

    private fun initMap() {
        // Uses the platform fragment manager and MapFragment. If the view with this id is not a
        // MapFragment, the safe cast gives null and the map is never set.
        mapFragment = fragmentManager.findFragmentById(R.id.mapMyUbication) as? MapFragment
        mapFragment?.getMapAsync(this)
    }

    override fun onMapReady(googleMap: GoogleMap) {
        // Until this runs, mMap is null and updateUILocation draws nothing, though myLastLocation
        // is still updated.
        mMap = googleMap
    }

    private fun requestLocationUpdates() {
        // Callbacks are delivered on the calling thread's looper, which here is the main thread
        // from onStart.
        fusedLocationClient.requestLocationUpdates(mLocationRequest!!, locationCallback!!, Looper.myLooper()!!)
    }

    private fun createLocationRequest() {
        mLocationRequest = LocationRequest.create()
        mLocationRequest?.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS)
        mLocationRequest?.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS)
        mLocationRequest?.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
    }

    private fun createLocationCallback() {
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                myLastLocation = locationResult.lastLocation
                // A fix with latitude exactly 0.0 is still stored for the button but is not drawn.
                if (myLastLocation!!.latitude != 0.0) {
                    updateUILocation(locationResult.lastLocation)
                }
            }
        }
    }

    private fun updateUILocation(location: Location) {
        //Posicionar mapa siguiendo al conductor

        if (mMap != null) {
            // setMyLocationEnabled requires location permission at runtime. It runs again on every
            // update, and the camera re-centers at zoom 18 each time, so the map follows the
            // device.
            mMap!!.setMyLocationEnabled(true)
            mMap!!.getUiSettings().setMyLocationButtonEnabled(true)

            mMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(
                LatLng(location.latitude, location.longitude), 18f))

            // The accuracy is appended as a raw float, for example "<label> 7.5".
            findViewById<TextView>(R.id.textAcuracy).setText(getString(R.string.my_location_accuracy)+" "+location.accuracy)
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up behaves like Back, so the activity finishes without setting a result.
        onBackPressed()
        return true
    }
}

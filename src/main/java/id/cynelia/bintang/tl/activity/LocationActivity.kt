/*
 * Shows one outlet on a map and lets the user send a verification request for it. onCreate reads
 * the "location_id" extra and looks up the ModelOutlet, finishing the activity if either is
 * missing, then asks for the map asynchronously. onMapReady runs later and reads `location`, which
 * onCreate has already set. verify() posts the outlet and tl_id to the server; the response is
 * parsed on a background thread, and every view change is sent back to the UI thread, ending with
 * the button label and clickability restored.
 */
package id.cynelia.bintang.tl.activity

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.gson.Gson

import id.cynelia.bintang.R
import id.cynelia.bintang.helper.MyHelper
import id.cynelia.bintang.helper.PermissionUtils
import id.cynelia.bintang.helper.SharedData
import id.cynelia.bintang.model.ModelOutlet

import org.jetbrains.anko.doAsync
import org.json.JSONObject

class LocationActivity  : AppCompatActivity(), GoogleMap.OnMyLocationButtonClickListener,
        GoogleMap.OnMyLocationClickListener,
        OnMapReadyCallback,
        ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Assigned only in onMapReady; being lateinit, any read before that callback throws.
     */
    private lateinit var mMap: GoogleMap
    /**
     * Set to true by both my-location callbacks below.
     */
    private var focusOnSelf = true

    private lateinit var mFusedLocationProviderClient: FusedLocationProviderClient
    /**
     * Passed to PermissionUtils when fine location permission is requested.
     */
    private val LOCATION_PERMISSION_REQUEST_CODE = 1

    private var locations = arrayListOf<ModelOutlet>()
    lateinit var toolbar: Toolbar

    /**
     * Built in onCreate as the server string resource plus "/tl"; verify() appends
     * "/action/location/verify" to it.
     */
    private var baseUrl: String? = null
    var location_id: String? = null
    /**
     * Set only after a successful lookup in onCreate; onMapReady, verify() and the edit button all
     * read it.
     */
    lateinit var location: ModelOutlet

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.tl_activity_location)
        MyHelper.checkPermission(this)
        locations = ModelOutlet(applicationContext).getAll()

        mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this)

        // GET EXTRA KEY
        intent.extras?.run {
            location_id  = getString("location_id")
        }

        // finish() alone does not stop onCreate, so the return is needed; without it the code
        // below would reach the unset lateinit `location` and throw.
        if (location_id == null) {
            finish()
            return
        }


        // location_id is non-null here because of the check above; a null result means no stored
        // outlet has that id.
        val outlet = ModelOutlet.getById(applicationContext, location_id!!)
        if (outlet == null) {
            finish()
            return
        }
        location = outlet

        toolbar = findViewById(R.id.toolbar)
        title = location.name
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)

        baseUrl = "${resources.getString(R.string.server)}/tl"

        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        val mapFragment = (supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment?)!!
        // onMapReady is called once the map is ready, which is after onCreate has returned, so
        // `location` is set by then.
        mapFragment.getMapAsync(this)

        // The verify button is hidden when the outlet is already verified ("1") or when lat is the
        // string "0", which this class treats as having no coordinates.
        if(location.verified == "1"){
            findViewById<View>(R.id.btnVerify).visibility = View.GONE
        }

        if(location.lat == "0"){
            findViewById<View>(R.id.btnVerify).visibility = View.GONE
        }



        findViewById<View>(R.id.btnVerify).setOnClickListener {
            verify()
        }

        // Passes the same "location_id" key that onCreate reads, so the edit screen can look up
        // the same outlet.
        findViewById<View>(R.id.btnEdit).setOnClickListener {
            val intent = Intent(applicationContext, LocationEditActivity::class.java)
            intent.putExtra("location_id", location.id)
            startActivity(intent)
        }
    }

    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap

        // Runs after mMap is assigned, because enableMyLocation reads it.
        enableMyLocation()

        mMap.setOnMyLocationButtonClickListener(this)
        mMap.setOnMyLocationClickListener(this)
        // Starts from a fixed wide view at zoom 3.5; the block below replaces it with a close view
        // at zoom 17.5 when the outlet has coordinates.
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(-0.082772,  118.992328), 3.5f))

        if(location.lat != "0"){
            mMap.addMarker(
                MarkerOptions()
                    .position(LatLng(location.lat!!.toDouble(), location.lon!!.toDouble()))
                    .title(location.name)
                    .icon(MyHelper.bitmapDescriptorFromVector(applicationContext, R.drawable.ic_online_store))
            )


            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(location.lat!!.toDouble(), location.lon!!.toDouble()), 17.5f))
        }
    }

    private fun enableMyLocation() {
        // Check if permissions are granted, if so, enable the my location layer
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {
            // Without permission the request is made and the method returns, leaving the
            // my-location layer off.
            PermissionUtils.requestPermission(this, LOCATION_PERMISSION_REQUEST_CODE,
                Manifest.permission.ACCESS_FINE_LOCATION, true)
            return
        }


        if (mMap != null) {
            mMap.isMyLocationEnabled = true
        }

    }
    /**
     * Returning false lets the map run its default action of moving the camera to the user's
     * position.
     */
    override fun onMyLocationButtonClick(): Boolean {
        focusOnSelf = true
        return false
    }

    override fun onMyLocationClick(location: Location) {
        // The toast text is the Location's toString output.
        Toast.makeText(this, "Current location:\n$location", Toast.LENGTH_LONG).show()
        focusOnSelf = true
    }


    /**
     * Makes the toolbar's Up arrow act like the back button.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }




    fun verify(hard: Boolean = true){
        // The button is made unclickable while the request is in flight, which blocks double
        // submits; both the response and error paths restore it.
        findViewById<TextView>(R.id.txtVerify).text = "mengunggah..."
        findViewById<View>(R.id.btnVerify).isClickable = false

        AndroidNetworking.post("${baseUrl}/action/location/verify")
            .addHeaders(MyHelper.basicRequestTl(applicationContext))
            .addBodyParameter("tl_id", SharedData.getKey(applicationContext, "tl_id"))
            .addBodyParameter("location_id", location.id)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    // Parsing runs off the main thread, so each view change inside is wrapped in
                    // runOnUiThread.
                    doAsync {

                        Log.e("LocationActivity", response.toString())
                        try {
                            // A missing "status" or "message" key throws a JSONException, which
                            // the catch below turns into a toast.
                            when (response.getString("status")) {
                                "ok" -> {
                                    runOnUiThread {
                                        Toast.makeText(applicationContext, response.getString("message"), Toast.LENGTH_SHORT).show()
                                    }
                                    // On "ok", after the toast is queued, MyHelper.popToRoot is
                                    // called with the "location" tag.
                                    MyHelper.popToRoot(applicationContext, "location", true)
                                }
                                else -> runOnUiThread {
                                    // Any status other than "ok" goes to the shared error handler
                                    // with the tag "absen".
                                    MyHelper.conResponseError(this@LocationActivity, response.getString("status"), response.getString("message"), "absen")
                                }
                            }
                        } catch (e: Exception) {
                            runOnUiThread {
                                Log.e("ABSEN", Gson().toJson(e))
                                Toast.makeText(applicationContext, e.message, Toast.LENGTH_LONG).show()
                            }
                        }


                        // Runs after the "ok" branch, the error branch or the catch, so the button
                        // is always re-enabled once a response arrives.
                        runOnUiThread {
                            findViewById<TextView>(R.id.txtVerify).text = "Verifikasi"
                            findViewById<View>(R.id.btnVerify).isClickable = true
                        }


                    }
                }

                // Hands the network error to the shared handler and resets the button as the
                // response path does.
                override fun onError(error: ANError) {
                    MyHelper.handleANError(error, applicationContext, "ABSEN")
                    findViewById<TextView>(R.id.txtVerify).text = "Verifikasi"
                    findViewById<View>(R.id.btnVerify).isClickable = true
                }
            })

    }

}

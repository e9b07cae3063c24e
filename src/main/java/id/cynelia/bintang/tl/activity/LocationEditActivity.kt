/*
 * Lets the user move a stored outlet's position by panning a Google map, then posts the map's
 * center to the server as the outlet's new coordinates. onCreate looks up the outlet from the
 * "location_id" extra and finishes the activity if the extra is missing or unknown. Otherwise it
 * requests the map asynchronously, and onMapReady stores it in mMap and centers on the saved
 * coordinates. The save button calls verify, which reads mMap's camera target, so a save can only
 * happen after onMapReady has run. verify disables the button during the request and re-enables it
 * once the request completes or fails.
 */
package id.cynelia.bintang.tl.activity

import android.Manifest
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

class LocationEditActivity : AppCompatActivity(),
    GoogleMap.OnMyLocationButtonClickListener,
    GoogleMap.OnMyLocationClickListener,
    OnMapReadyCallback,
    ActivityCompat.OnRequestPermissionsResultCallback {
    var location_id: String? = null
    private var locations = ArrayList<ModelOutlet>()
    /**
     * Assigned only after ModelOutlet.getById returns non-null. onMapReady and verify read it
     * without a check, which is sound because onCreate finishes before requesting the map when the
     * lookup fails.
     */
    lateinit var location: ModelOutlet
    private var baseUrl : String? = null
    private lateinit var mMap: GoogleMap
    private var focusOnSelf: Boolean = true
    lateinit var toolbar : Toolbar

    private val LOCATION_PERMISSION_REQUEST_CODE = 1


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.tl_activity_location_edit)
        MyHelper.checkPermission(this)
        locations = ModelOutlet(applicationContext).getAll()
        val extras = intent.extras
        if (extras != null) {
            location_id = extras.getString("location_id")
        }
        // finish() does not stop onCreate, so the return is what keeps the code below from running
        // with no outlet.
        if (location_id == null){
            finish()
            return
        }
        val byId = ModelOutlet.getById(applicationContext, location_id!!)
        if (byId == null){
            finish()
            return
        }
        location = byId
        toolbar = findViewById(R.id.toolbar)
        title = location.name
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        // verify appends "/action/location/edit" to this, so the request goes to the server string
        // followed by "/tl/action/location/edit".
        baseUrl = resources.getString(R.string.server)+"/tl"
        // The !! throws if the layout has no SupportMapFragment with id map.
        val mapFragment = supportFragmentManager
            .findFragmentById(R.id.map) as SupportMapFragment?
        mapFragment!!.getMapAsync(this@LocationEditActivity)
        // mMap is set only in onMapReady, so a tap before the map has loaded does nothing.
        findViewById<View>(R.id.btnSave).setOnClickListener {
            if (!::mMap.isInitialized) return@setOnClickListener
            Log.e("center", mMap.cameraPosition.target.toString())
            if (mMap.cameraPosition?.target != null){
                verify()
            }
        }
    }

    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        enableMyLocation()
        mMap.setOnMyLocationButtonClickListener(this)
        mMap.setOnMyLocationClickListener(this)
        // Starts with a wide view at zoom 3.5 so the map shows something when the outlet has no
        // saved position.
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(-0.082772, 118.992328), 3.5f))
        if (location.lat != "0"){
            mMap.addMarker(
                MarkerOptions().position(LatLng(location.lat!!.toDouble(), location.lon!!.toDouble()))
                    .title(location.name)
                    .icon(
                        MyHelper.bitmapDescriptorFromVector(applicationContext, R.drawable.ic_online_store)
                    )
            )
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(location.lat!!.toDouble(), location.lon!!.toDouble()), 17.5f))
        }
    }

    private fun enableMyLocation() {
        // Check if permissions are granted, if so, enable the my location layer
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Without the permission, the request is made and the layer is left off. Setting
            // isMyLocationEnabled without the permission would throw a SecurityException.
            PermissionUtils.requestPermission(
                this,
                LOCATION_PERMISSION_REQUEST_CODE,
                Manifest.permission.ACCESS_FINE_LOCATION, true
            )
            return
        }
        mMap.isMyLocationEnabled = true
    }
    override fun onMyLocationButtonClick(): Boolean {
        // Return false so that we don't consume the event and the default behavior still occurs
        // (the camera animates to the user's current position).
        focusOnSelf = true
        return false
    }

    override fun onMyLocationClick(location: Location) {
        Toast.makeText(this, "Current location:\n" + location, Toast.LENGTH_LONG).show()
        focusOnSelf = true
    }


    /**
     * Up navigation behaves like the back button.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
    /**
     * Shows "mengunggah..." and makes the button unclickable so repeated taps don't send duplicate
     * requests. It then posts the tl_id from SharedData, the outlet id, and the camera target as
     * the new lat and lon.
     */
    fun verify(hard: Boolean = true) {
        findViewById<TextView>(R.id.txtVerify).text = "mengunggah..."
        findViewById<View>(R.id.btnSave).isClickable = false

        AndroidNetworking.post(baseUrl+"/action/location/edit")
            .addHeaders(MyHelper.basicRequestTl(this.applicationContext))
            .addBodyParameter("tl_id", SharedData.getKey(applicationContext, "tl_id"))
            .addBodyParameter("location_id", location.id)
            .addBodyParameter("lat", mMap.cameraPosition.target.latitude.toString())
            .addBodyParameter("lon", mMap.cameraPosition.target.longitude.toString())
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    // doAsync moves response handling off the main thread, which is why every view
                    // or Toast call inside is wrapped in runOnUiThread.
                    doAsync {
                        Log.e("LocationEditActivity", response.toString())
                        try {
                            // "ok" shows the server message and pops to root. Any other status
                            // goes to conResponseError. A missing "status" or "message" key throws
                            // a JSONException, which the catch below turns into a Toast.
                            when (response.getString("status")) {
                                "ok" -> {
                                    runOnUiThread {
                                        Toast.makeText(applicationContext, response.getString("message"), Toast.LENGTH_SHORT).show()
                                    }
                                    // Called from the background thread with the application
                                    // context.
                                    MyHelper.popToRoot(applicationContext, "location", true)
                                }
                                else -> {
                                    runOnUiThread {
                                        MyHelper.conResponseError(this@LocationEditActivity, response.getString("status"), response.getString("message"), "absen")
                                    }
                                }
                            }

                        } catch (e: Exception) {
                            runOnUiThread {
                                Log.e("ABSEN", Gson().toJson(e))
                                Toast.makeText(applicationContext, e.message, Toast.LENGTH_LONG)
                                    .show()
                            }
                        }
                        // Runs after both branches and after the catch, so every onResponse path
                        // restores the button and its label.
                        runOnUiThread{
                            findViewById<TextView>(R.id.txtVerify).text = "Verifikasi"
                            findViewById<View>(R.id.btnSave).isClickable = true
                        }
                    }


                }
                // The error path has no doAsync, so it restores the label and the button directly.
                override fun onError(error: ANError) {
                    MyHelper.handleANError(error, this@LocationEditActivity.applicationContext, "ABSEN")
                    findViewById<TextView>(R.id.txtVerify).text = "Verifikasi"
                    findViewById<View>(R.id.btnSave).isClickable = true
                }
            })

    }

}

/*
 * Shows outlets on a map and in a list, follows the device location, and lets the user pick an
 * outlet before going on to check-in. onCreate loads the outlets, builds the location request and
 * callback, reads the distance settings and wires the buttons. onMapReady then adds markers, fills
 * the list through showData and checks the location settings, whose success starts the updates.
 * Each fix passes through onLocationChanged into updateDistance, which rewrites every outlet's
 * distance and the selected outlet's locDistance. focusOnSelf decides whether fixes move the
 * camera, and Next stores the fix, outlet id and a distance warning in SharedData before opening
 * CheckInActivity.
 */
package id.cynelia.bintang.activity

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.util.Log
import android.widget.AdapterView
import android.widget.Button
import android.widget.ListView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.SettingsClient
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.material.floatingactionbutton.FloatingActionButton

import id.cynelia.bintang.R
import id.cynelia.bintang.helper.MyHelper
import id.cynelia.bintang.helper.PermissionUtils
import id.cynelia.bintang.helper.SharedData
import id.cynelia.bintang.model.ModelOutlet
import id.cynelia.bintang.view.adapter.OutletAdapter

import java.util.ArrayList
import java.util.HashMap

class MapActivity : AppCompatActivity(),
        GoogleMap.OnMyLocationButtonClickListener,
        GoogleMap.OnMyLocationClickListener, OnMapReadyCallback, ActivityCompat.OnRequestPermissionsResultCallback{

    /**
     * Request codes that tell the permission callback apart from the location settings resolution
     * result handled in onActivityResult.
     */
    private val LOCATION_PERMISSION_REQUEST_CODE = 1

    private lateinit var listView: ListView
    /**
     * The selected outlet, set by the list click handler; Next refuses to continue while it is
     * null or locId is still "0".
     */
    private var selectedLocation: ModelOutlet? = null
    private var locId= "0"
    /**
     * The selected outlet's distanceMeter, copied on selection and refreshed on every fix by
     * updateDistance.
     */
    private var locDistance: Double = 100000.0

    /**
     * strictDistance "1" turns on the Next distance check; minDistance is the limit compared with
     * locDistance.
     */
    private var strictDistance: String? = "0"
    private var minDistance: Double? = 0.0

    private lateinit var adapter: OutletAdapter
    private lateinit var fabBack: FloatingActionButton

    private var locations :ArrayList<ModelOutlet> = ArrayList()
    /**
     * Keyed by outlet id so a list click can open that outlet's info window; outlets whose lat is
     * "0" get no marker.
     */
    private var markers :HashMap<String,Marker> = HashMap()

    private lateinit var mMap: GoogleMap
    private var mFusedLocationProviderClient: FusedLocationProviderClient?=null

    private var mPermissionDenied = false

    private var mLastLocation: Location?= null
    private lateinit var mLocationCallback: LocationCallback
    private lateinit var mLocationRequest:LocationRequest
    private val LOCATION_ACCURACY_REQUEST_CODE=2

    /**
     * Becomes true once the settings check passes or its resolution returns OK; onResume only
     * restarts updates after that.
     */
    private var locationUpdateState: Boolean = false

    /**
     * While true, each new fix animates the camera to the device; a list click clears it so the
     * chosen outlet stays in view.
     */
    private var focusOnSelf =true
    private val INTERVAL:Long = 3000
    private val FASTEST_INTERVAL:Long = 1000

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_map)

        MyHelper.checkPermission(this)

        locations = ModelOutlet(applicationContext).getAll()

        mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this)
        adapter = OutletAdapter(this,locations)
        // Asks for a fix every 3000 ms at high accuracy, accepting fixes as often as every 1000
        // ms.
        mLocationRequest = LocationRequest()
        mLocationRequest.interval = INTERVAL
        mLocationRequest.fastestInterval = FASTEST_INTERVAL
        mLocationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY

        // Only the last location of each delivered batch is forwarded.
        mLocationCallback = object :LocationCallback(){
            override fun onLocationResult(locationResult: LocationResult) {
                onLocationChanged(locationResult.lastLocation)
            }
        }

        strictDistance = SharedData.getKey(applicationContext,"setting_strict_distance")
        // Setting text that is not a number gives null, so the limit falls back to 0.0.
        minDistance = SharedData.getKey(applicationContext,"setting_min_distance").toDoubleOrNull()
        if(minDistance==null){
            minDistance = 0.0
        }
        Log.e("minDistance",minDistance.toString())

        listView =  findViewById(R.id.list_data)
        fabBack = findViewById(R.id.fabBack)
        val btnNext :Button = findViewById(R.id.btn_next)

        // Checks run in order: a fix must exist, then an outlet must be selected, then the strict
        // distance rule applies.
        btnNext.setOnClickListener {
            if(mLastLocation==null){
                Toast.makeText(applicationContext,resources.getString(R.string.is_null_location),Toast.LENGTH_LONG).show()
            }else if(locId=="0" || selectedLocation==null){
                Toast.makeText(applicationContext,resources.getString(R.string.is_null_location_id),Toast.LENGTH_LONG).show()
            }else{
                // In strict mode a verified outlet must be within the minimum distance
                if(strictDistance == "1"){
                    if(selectedLocation!!.verified == "1"){
                        // For example, with minDistance 50.0 and locDistance 120.0 a toast shows
                        // the limit and nothing is stored.
                        if(locDistance > minDistance!!){
                            Toast.makeText(applicationContext,resources.getString(R.string.is_min_distance,MyHelper.prettyDistance(minDistance!!)),Toast.LENGTH_LONG).show()
                            return@setOnClickListener
                        }
                    }
                }

                SharedData.setKey(this,"f_checkin_lon",mLastLocation!!.longitude.toString())
                SharedData.setKey(this,"f_checkin_lan",mLastLocation!!.latitude.toString())
                SharedData.setKey(this,"f_checkin_outlet_id",this.locId)


                // Outside strict mode a verified outlet beyond the limit is still allowed but its
                // distance is stored as a warning, e.g. "120.0" for 120.0 against 50.0; every
                // other case stores "0".
                if(selectedLocation!!.verified == "1"){
                    if(locDistance > minDistance!!){
                        SharedData.setKey(this,"f_checkin_warning_distance",locDistance.toString())
                    }else{
                        SharedData.setKey(this,"f_checkin_warning_distance","0")
                    }
                }else{
                    SharedData.setKey(this,"f_checkin_warning_distance","0")
                }

                // Updates are stopped before leaving, so the stored fix is the last one used.
                stoplocationUpdates()

                val intent = Intent(this, CheckInActivity::class.java)
                startActivity(intent)
            }

        }
        fabBack.setOnClickListener {
            onBackPressed()
        }

        val mapFragment = supportFragmentManager
                .findFragmentById(R.id.map) as SupportMapFragment
        // The map arrives asynchronously in onMapReady, which continues the setup.
        mapFragment.getMapAsync(this)


    }
    /**
     * Rebuilds the adapter over the shared outlet list and resets the selection before installing
     * the click handler.
     */
    private fun showData(){
        locId= "0"

        adapter = OutletAdapter(this,locations)

        listView.adapter = adapter
        // Highlights the row, copies its id and distance, and centers the camera at zoom 17.5 on
        // the outlet and opens its marker; for an outlet without coordinates it centers on the
        // device when a fix is known.
        listView.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            adapter.selectedItem(position)
            adapter.notifyDataSetChanged()

            val item = adapter.getItem(position) as ModelOutlet
            locId = item.id!!
            locDistance = item.distanceMeter
            Log.e("locDistance","hmm : "+locDistance)

            selectedLocation = item

            if(item.lat !="0"){
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(item.lat!!.toDouble(), item.lon!!.toDouble()), 17.5f))

                markers[item.id!!]?.showInfoWindow()

            }else{
                focusOnSelf=true
                if(mLastLocation!=null){
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(mLastLocation!!.latitude, mLastLocation!!.longitude), 17.5f))
                }

            }
            // Set false after either branch, so later fixes leave the camera on the chosen outlet;
            // updateDistance then refreshes locDistance from the current fix.
            focusOnSelf=false
            updateDistance()



        }
        // Select the first entry by default
        listView.performItemClick(listView.adapter.getView(0, null, null),0,listView.adapter.getItemId(0))
        // Set back to true after the default click, so early fixes still follow the device until
        // the user taps a row.
        focusOnSelf= true

    }

    /**
     * showData runs after mMap is assigned because its default click may animate the camera; the
     * settings check runs last.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap

        enableMyLocation()
        mMap.setOnMyLocationButtonClickListener(this)
        mMap.setOnMyLocationClickListener(this)

        // A wide view at zoom 3.5 is shown until a fix moves the camera.
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(-0.082772, 118.992328), 3.5f))

        for (item in locations){
            // A lat of "0" marks an outlet without coordinates; it is left off the map.
            if(item.lat !="0") {
                var marker =mMap.addMarker(MarkerOptions()
                        .position(LatLng(item.lat!!.toDouble(), item.lon!!.toDouble()))
                        .title(item.name)
                        .icon(MyHelper.bitmapDescriptorFromVector(applicationContext, R.drawable.ic_online_store))
                )

                markers[item.id!!] = marker


            }

        }

        showData()

        createLocationRequest()
    }

    /**
     * Returning false lets the map carry out its own move to the device, and following resumes.
     */
    override fun onMyLocationButtonClick(): Boolean {

        focusOnSelf = true
        return false
    }

    /**
     * Tapping the blue dot also resumes following the device.
     */
    override fun onMyLocationClick(location: Location) {
        Toast.makeText(this, "Current location:\n$location", Toast.LENGTH_LONG).show()
        focusOnSelf = true

    }

    @SuppressLint("MissingPermission")
    private fun startLocationUpdates(){
        // Without fine location permission it returns without requesting updates.
        MyHelper.checkPermission(this)
        // Until the permission is granted, onResume after its dialog starts them.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return
        mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this)


        this.mFusedLocationProviderClient!!.requestLocationUpdates(mLocationRequest, mLocationCallback, null)
    }
    /**
     * Stores the fix, refreshes distances and moves the camera only while following the device.
     */
    fun onLocationChanged(location:Location){
        mLastLocation = location

        updateDistance()

        if(mLastLocation !=null && focusOnSelf){

            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(location.latitude, location.longitude), 17.5f))
        }



    }
    /**
     * Does nothing without a fix; outlets without coordinates keep their previous distance values.
     */
    fun updateDistance(){
        if(mLastLocation!=null){
            for (item in locations){
                if(item.lat !="0") {
                    // Both a display text and a meter value are computed from Float coordinates;
                    // only the meter value feeds the distance rules.
                    item.distance =MyHelper.prettyDistance(mLastLocation!!.latitude.toFloat(), mLastLocation!!.longitude.toFloat(), item.lat!!.toFloat(), item.lon!!.toFloat())
                    item.distanceMeter =MyHelper.meterDistanceBetweenPoints(mLastLocation!!.latitude.toFloat(), mLastLocation!!.longitude.toFloat(), item.lat!!.toFloat(), item.lon!!.toFloat())

                    if(locId == item.id){
                        locDistance = item.distanceMeter
                    }
                }

            }

            adapter.notifyDataSetChanged()


        }

    }

    /**
     * Without permission it asks through PermissionUtils, and a grant comes back through
     * onRequestPermissionsResult into this method again.
     */
    private fun enableMyLocation() {
        if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            PermissionUtils.requestPermission(this, LOCATION_PERMISSION_REQUEST_CODE,
                    Manifest.permission.ACCESS_FINE_LOCATION, true)
        } else if (mMap != null) {
            mMap.isMyLocationEnabled = true
            // Seeds mLastLocation from the last known location, so distances and the camera are
            // set before the first update arrives; a null result changes nothing.
            mFusedLocationProviderClient!!.lastLocation.addOnSuccessListener(object : OnSuccessListener<Location?> {
                override fun onSuccess(location: Location?) {
                    if (location != null) {
                        mLastLocation = location

                        updateDistance()

                        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(location.latitude, location.longitude), 17.5f))
                    }
                }
            })
        }
    }
    /**
     * Asks whether device settings satisfy mLocationRequest; setAlwaysShow(true) makes the system
     * dialog always offer to change them.
     */
    private  fun createLocationRequest(){
        var builder = LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest).setAlwaysShow(true)
        var client: SettingsClient = LocationServices.getSettingsClient(this)
        var task = client.checkLocationSettings(builder.build())
        task.addOnSuccessListener(object:OnSuccessListener<LocationSettingsResponse> {
            override fun onSuccess(locationSettingsResponse: LocationSettingsResponse) {
                locationUpdateState =true
                startLocationUpdates()
            }
        })
        task.addOnFailureListener( object : OnFailureListener{
            override fun onFailure(e: Exception) {
                // A resolvable failure opens the system dialog, whose result arrives in
                // onActivityResult with code 2; other failures leave updates stopped.
                if(e is ResolvableApiException){
                    try{
                        e.startResolutionForResult(this@MapActivity,
                                LOCATION_ACCURACY_REQUEST_CODE)
                    }catch(sendEx: IntentSender.SendIntentException){

                    }
                }
            }
        })
    }
    /**
     * Declining the settings dialog ends the activity, because the outlet check needs location.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(requestCode== LOCATION_ACCURACY_REQUEST_CODE){
            if(resultCode== Activity.RESULT_OK){
                locationUpdateState=true;
                startLocationUpdates()
            }else{
                Toast.makeText(this,R.string.permission_required_toast,Toast.LENGTH_LONG).show()
                finish()

            }
        }
    }
    /**
     * Removes the callback registered by startLocationUpdates; called on pause and before
     * check-in.
     */
    private fun stoplocationUpdates(){
        mFusedLocationProviderClient!!.removeLocationUpdates(mLocationCallback)

    }

    /**
     * Code 1 re-enters enableMyLocation on a grant or flags a denial; code 2 reruns the settings
     * check while the GPS provider is off.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode != LOCATION_PERMISSION_REQUEST_CODE) {
            if(requestCode==LOCATION_ACCURACY_REQUEST_CODE){

                val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
                if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
                    createLocationRequest()
                }
            }
        } else {
            if (PermissionUtils.isPermissionGranted(permissions, grantResults,Manifest.permission.ACCESS_FINE_LOCATION)) {
                enableMyLocation()
            } else {
                mPermissionDenied = true
            }
        }
    }


    /**
     * The denial dialog is shown here, once fragments have resumed, and the flag is cleared so it
     * shows once per denial.
     */
    override fun onResumeFragments() {
        super.onResumeFragments()
        if (mPermissionDenied) {
            showMissingPermissionError()
            mPermissionDenied = false
        }
    }
    private fun showMissingPermissionError() {
        PermissionUtils.PermissionDeniedDialog.newInstance(true).show(supportFragmentManager, "dialog")
    }


    /**
     * Updates stop while the activity is not in the foreground.
     */
    override fun onPause() {
        super.onPause()
        stoplocationUpdates()
    }

    override fun onResume() {
        super.onResume()
        // onResume restarts the updates onPause stopped, once the settings check has succeeded.
        if(locationUpdateState){
            startLocationUpdates()
        }

    }


}

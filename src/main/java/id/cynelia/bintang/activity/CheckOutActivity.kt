/*
 * Runs a check-out step: it shows an outlet read from shared settings on a map, tracks the device
 * location, takes a photo and uploads the check-out to the server. onCreate builds the outlet
 * model and the location request, wires the buttons and asks for the map. onMapReady enables the
 * location layer, places the outlet marker and starts a location-settings check; only when that
 * check succeeds do fused updates start, and each update goes through onLocationChanged into
 * updateDistance. The first button checks the location, the distance and the photo, then swaps in
 * the second button, whose click calls submit to post a multipart request chosen by role. The
 * photo paths are shared by takePicture, createImageFile, onActivityResult and the instance-state
 * callbacks, and location updates stop in onPause and restart in onResume once locationUpdateState
 * is set.
 */
package id.cynelia.bintang.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson
import com.makeramen.roundedimageview.RoundedImageView

import id.cynelia.bintang.R
import id.cynelia.bintang.helper.MyHelper
import id.cynelia.bintang.helper.PermissionUtils
import id.cynelia.bintang.helper.SharedData
import id.cynelia.bintang.model.ModelOutlet
import id.zelory.compressor.Compressor

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap

import org.json.JSONObject

/**
 * Implements the map and permission callbacks itself, so it can pass this to getMapAsync and to
 * the map's location listeners.
 */
class CheckOutActivity : AppCompatActivity(), GoogleMap.OnMyLocationButtonClickListener,
    GoogleMap.OnMyLocationClickListener, OnMapReadyCallback, ActivityCompat.OnRequestPermissionsResultCallback {
    private lateinit var mMap: GoogleMap
    lateinit var toolbar: Toolbar
    /**
     * Set only after location settings are confirmed, either by the settings check or by the
     * resolution dialog returning OK; onResume reads it to decide whether to restart updates.
     */
    private var locationUpdateState = false
    lateinit var editNotes: EditText
    lateinit var txtOutlet: TextView
    lateinit var txtDistance: TextView
    lateinit var btnCheckout1: View
    lateinit var btnCheckout2: View
    lateinit var cardWarning: View

    lateinit var btnPhoto: FloatingActionButton
    lateinit var imgPhoto: RoundedImageView
    /**
     * Request code that onActivityResult matches to tell the camera result apart from
     * LOCATION_ACCURACY_REQUEST_CODE (3).
     */
    val REQUEST_IMAGE_CAPTURE = 1
    /**
     * Compressed copy of the photo at currentPhotoPath; this is the file uploaded as "foto".
     */
    var currentPhotoFile: File? = null
    /**
     * Absolute path of the temp file handed to the camera. It is set before the camera runs, so it
     * names an empty file until the shot returns OK. The first checkout button refuses to go on
     * while it is null.
     */
    var currentPhotoPath: String? = null
    // The path of the photo before a new shot, kept again when that shot is cancelled.
    var prevPhotoPath: String? = null
    var photoUri: Uri? = null
    /**
     * Read from "setting_strict_distance"; only the exact string "1" turns on the distance check
     * in the first checkout button.
     */
    var strictDistance = "0"

    var outlet: ModelOutlet? = null

    lateinit var icConf: ImageView
    lateinit var icSync: ProgressBar

    private var mLastLocation: Location? = null
    /**
     * Distance to the outlet in meters. It starts from the outlet model's distanceMeter, and
     * updateDistance replaces it whenever the outlet latitude is not "0".
     */
    private var locDistance: Double = 100000.0
    private var minDistance: Double? = 0.0
    private var mFusedLocationProviderClient: FusedLocationProviderClient? = null
    /**
     * Keyed by outlet id; holds the marker added in onMapReady.
     */
    private val markers = HashMap<String, Marker>()
    private lateinit var mLocationRequest: LocationRequest
    private lateinit var mLocationCallback: LocationCallback
    private var mPermissionDenied = false
    private val LOCATION_PERMISSION_REQUEST_CODE = 2
    private val LOCATION_ACCURACY_REQUEST_CODE = 3

    /**
     * Update interval of 3000 ms and fastest interval of 1000 ms, given to the LocationRequest in
     * milliseconds.
     */
    private val INTERVAL = (3000).toLong()
    private val FASTEST_INTERVAL = (1000).toLong()

    /**
     * Server root taken from resources; the tl role appends "/tl", and submit posts to baseUrl +
     * "/action/checkout".
     */
    private lateinit var baseUrl: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_check_out)
        // Only two photo fields come back from the bundle here; onRestoreInstanceState later
        // restores prevPhotoPath as well.
        if (savedInstanceState != null) {
            photoUri = savedInstanceState.getParcelable("photoUri");
            currentPhotoPath = savedInstanceState.getString("currentPhotoPath");
        }

        baseUrl = resources.getString(R.string.server)

        strictDistance = SharedData.getKey(applicationContext, "setting_strict_distance")
        // The stored outlet is a JSON string. Invalid JSON or a missing key throws a
        // JSONException, which ends onCreate.
        val jLoc = JSONObject(SharedData.getKey(this, "spg_absen_location_object"))
        // Only id, name, lon, lat and verified come from the stored object, and lon is passed
        // before lat; every other constructor argument is fixed to "0".
        outlet = ModelOutlet(
            jLoc.getString("id"),
            "0",
            "0",
            "0",
            jLoc.getString("name"),
            "0",
            jLoc.getString("lon"),
            jLoc.getString("lat"),
            jLoc.getString("verified")
        )
        // Seeds locDistance from the model, so the distance check has a value before the first
        // location fix.
        locDistance = outlet!!.distanceMeter

        mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this)
        mLocationRequest = LocationRequest()
        mLocationRequest.interval = INTERVAL
        mLocationRequest.fastestInterval = FASTEST_INTERVAL
        mLocationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        // Each batch from the fused provider is reduced to its last location and passed to
        // onLocationChanged.
        mLocationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                onLocationChanged(locationResult.getLastLocation())
            }
        }

        minDistance = SharedData.getKey(applicationContext, "setting_min_distance").toDoubleOrNull()
        if (minDistance == null) minDistance = 0.0

        txtOutlet = findViewById(R.id.txtOutlet)
        txtDistance = findViewById(R.id.txtDistance)
        editNotes = findViewById(R.id.editNotes)
        toolbar = findViewById(R.id.toolbar)

        btnPhoto = findViewById(R.id.btnPhoto)
        imgPhoto = findViewById(R.id.imgPhoto)

        btnCheckout1 = findViewById(R.id.btnCheckout1)
        btnCheckout1.visibility = View.VISIBLE

        btnCheckout2 = findViewById(R.id.btnCheckout2)
        btnCheckout2.visibility = View.GONE

        cardWarning = findViewById(R.id.cardWarning)
        // Pre-fills the notes with the value stored under "spg_absen_notes".
        editNotes.setText(SharedData.getKey(this, "spg_absen_notes"))
        cardWarning.visibility = View.GONE

        icConf = findViewById<ImageView>(R.id.icConf)
        icConf.visibility = View.VISIBLE

        icSync = findViewById<ProgressBar>(R.id.icSync)
        icSync.visibility = View.GONE

        title = "Ambil Foto"
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)

        btnPhoto.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                Log.e("currentPhotoPath 1", currentPhotoPath.toString())
                takePicture()
            }
        })

        // For the tl role the notes field is hidden, and submit sends notes only on the spg path.
        if (SharedData.getKey(this, "role") == "tl") {
            baseUrl = resources.getString(R.string.server) + "/tl"
            findViewById<View>(R.id.containerNotes).visibility = View.GONE
        }

        if (outlet != null) {
            txtOutlet.text = outlet!!.name
        }
        // Unverified outlets show no distance; updateDistance and the strict check skip them too.
        if (outlet!!.verified != "1") {
            txtDistance.visibility = View.GONE
        }

        // First stage of check-out, with checks in this order: a location fix, then the distance
        // (only in strict mode and for a verified outlet), then a photo that compresses. Only when
        // all pass is this button hidden and btnCheckout2 shown. Example: strictDistance "1",
        // verified "1", minDistance 50 and locDistance 120 give 120 > 50, so the is_min_distance
        // message shows, the method returns and the second button stays hidden.
        btnCheckout1.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (mLastLocation == null) {
                    Toast.makeText(applicationContext, resources.getString(R.string.is_null_location), Toast.LENGTH_LONG).show()
                    return
                } else {
                    if ((strictDistance == "1")) {
                        if (outlet!!.verified == "1") {
                            if ((locDistance > minDistance!!)) {
                                Log.e("locDistance", locDistance.toString())
                                Log.e("minDistance", minDistance.toString())

                                Toast.makeText(applicationContext, resources.getString(R.string.is_min_distance, MyHelper.prettyDistance(minDistance!!)), Toast.LENGTH_LONG).show()
                                return
                            }
                        }
                    }

                    if ((currentPhotoPath == null)) {
                        Toast.makeText(applicationContext, "Ambil foto terlebih dahulu", Toast.LENGTH_SHORT).show()
                        return
                    } else {
                        try {
                            // Compresses to at most 300x300 at quality 75 to confirm the photo can
                            // be read. On failure the user is asked for a new photo and the first
                            // button stays in place. submit compresses again from the same path.
                            currentPhotoFile = Compressor(applicationContext).setMaxWidth(300).setMaxHeight(300).setQuality(75).compressToFile(File(currentPhotoPath!!))
                        } catch (e: java.lang.Exception) {
                            Toast.makeText(applicationContext, "Terjadi kesalahan, mohon ambil foto kembali.", Toast.LENGTH_SHORT).show()
                            return
                        }
                    }
                }

                btnCheckout1.visibility = View.GONE
                btnCheckout2.visibility = View.VISIBLE
            }
        })

        btnCheckout2.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                submit()
            }
        })

        // The map arrives asynchronously in onMapReady, so nothing in onCreate may touch mMap.
        val mapFrag: SupportMapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        mapFrag.getMapAsync(this)
    }

    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap

        enableMyLocation()

        mMap.setOnMyLocationButtonClickListener(this)
        mMap.setOnMyLocationClickListener(this)
        // Starts at zoom 3.5 on a fixed point until a location fix moves the camera.
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(-0.082772, 118.992328), 3.5f))

        if (outlet!!.verified == "1") {
            // The marker is placed only for verified outlets, at lat/lon parsed from strings; a
            // non-numeric string throws NumberFormatException.
            val mMarker = mMap.addMarker(
                MarkerOptions()
                    .position(LatLng(outlet!!.lat!!.toDouble(), outlet!!.lon!!.toDouble()))
                    .title(outlet!!.name)
                    .icon(MyHelper.bitmapDescriptorFromVector(applicationContext, R.drawable.ic_online_store))
            )
            markers[outlet!!.id!!] = mMarker!!
        }

        // The settings check starts only after mMap is assigned, because every location update
        // ends in onLocationChanged, which animates mMap.
        createLocationRequest()
    }

    /**
     * Checks the device location settings against mLocationRequest. On success updates start. A
     * resolvable failure opens the system dialog, whose result returns as
     * LOCATION_ACCURACY_REQUEST_CODE in onActivityResult. Other failures, and a
     * SendIntentException, are dropped, so updates never start.
     */
    private fun createLocationRequest() {
        val builder = LocationSettingsRequest.Builder()
            .addLocationRequest(mLocationRequest)
            .setAlwaysShow(true)
        val client = LocationServices.getSettingsClient(this)
        val task = client.checkLocationSettings(builder.build())
        // Marks updates as wanted so onResume restarts them after a pause.
        task.addOnSuccessListener { locationSettingsResponse ->
            locationUpdateState = true
            startLocationUpdates()
        }
        task.addOnFailureListener { e ->
            if (e is ResolvableApiException) {
                try {
                    // Handle result in onActivityResult
                    e.startResolutionForResult(this@CheckOutActivity, LOCATION_ACCURACY_REQUEST_CODE)
                } catch (sendEx: IntentSender.SendIntentException) {
                }
            }
        }
    }

    /**
     * Gets the fused client again, then registers mLocationCallback. A null looper means callbacks
     * run on the calling thread's looper, here the main thread.
     */
    private fun startLocationUpdates() {
        MyHelper.checkPermission(this)
        // Until the permission is granted, onResume after its dialog starts them.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return
        mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this)
        mFusedLocationProviderClient!!.requestLocationUpdates(
            mLocationRequest,
            mLocationCallback,
            null
        )
    }

    /**
     * Without the permission, PermissionUtils requests it, and onRequestPermissionsResult calls
     * this method again once it is granted. With the permission, it turns on the map's location
     * layer and uses the last known location for a first distance and a jump to zoom 17.5, before
     * the continuous updates arrive.
     */
    private fun enableMyLocation() {
        // Request the location permission if missing, otherwise enable the my location layer
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
        ) {
            PermissionUtils.requestPermission(
                this,
                LOCATION_PERMISSION_REQUEST_CODE,
                Manifest.permission.ACCESS_FINE_LOCATION,
                true
            )
        } else if (mMap != null) {
            mMap.isMyLocationEnabled = true
            mFusedLocationProviderClient!!.lastLocation
                .addOnSuccessListener(OnSuccessListener { location ->
                    // Got last known location. In some rare situations this can be null.
                    if (location != null) {
                        mLastLocation = location
                        updateDistance()
                        val mapLatLng =
                            LatLng(location.latitude, location.longitude)

                        mMap.moveCamera(
                            CameraUpdateFactory.newLatLngZoom(
                                mapLatLng,
                                17.5f
                            )
                        )
                    }
                })
        }
    }

    /**
     * Acts only for a verified outlet with a fix. The shown text is always recomputed, but the
     * model's distance fields and locDistance change only when the outlet latitude is not "0";
     * otherwise locDistance keeps its previous value.
     */
    fun updateDistance() {
        if (mLastLocation != null) {
            if (outlet!!.verified == "1") {
                txtDistance.text = MyHelper.prettyDistance(
                        mLastLocation!!.latitude.toFloat(),
                        mLastLocation!!.longitude.toFloat(),
                        outlet!!.lat!!.toFloat(),
                        outlet!!.lon!!.toFloat()
                    )

                if (outlet!!.lat != "0") {
                    outlet!!.distance = MyHelper.prettyDistance(
                        mLastLocation!!.latitude.toFloat(),
                        mLastLocation!!.longitude.toFloat(),
                        outlet!!.lat!!.toFloat(),
                        outlet!!.lon!!.toFloat()
                    )
                    outlet!!.distanceMeter = MyHelper.meterDistanceBetweenPoints(
                        mLastLocation!!.latitude.toFloat(),
                        mLastLocation!!.longitude.toFloat(),
                        outlet!!.lat!!.toFloat(),
                        outlet!!.lon!!.toFloat()
                    )
                    locDistance = outlet!!.distanceMeter
                }

                // Shows the warning card when the device is farther than allowed. Example:
                // minDistance 100 and locDistance 250 make the card visible with the formatted 250
                // m; at 80 it is hidden.
                if (locDistance > minDistance!!) {
                    findViewById<TextView>(R.id.txtWarning).text = "Anda berada ${MyHelper.prettyDistance(locDistance)} dari posisi outlet ${outlet!!.name}"
                    cardWarning.visibility = View.VISIBLE
                } else {
                    cardWarning.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Stores the fix, refreshes the distance and moves the camera.
     */
    fun onLocationChanged(location: Location) {
        mLastLocation = location
        updateDistance()
        if (mLastLocation != null) {
            if (outlet!!.verified == "1") {
                // For a verified outlet, frames the bounds that MyHelper.getCenterCoordinate
                // builds from the device and outlet points, with 100 px of padding; otherwise
                // zooms to the device at 17.5.
                mMap.animateCamera(
                    CameraUpdateFactory.newLatLngBounds(
                        MyHelper.getCenterCoordinate(
                            arrayListOf(
                                LatLng(
                                    location.latitude,
                                    location.longitude
                                ), LatLng(outlet!!.lat!!.toDouble(), outlet!!.lon!!.toDouble())
                            )
                        ), 100
                    )
                )
            } else {
                mMap.animateCamera(
                    CameraUpdateFactory.newLatLngZoom(
                        LatLng(
                            location.latitude,
                            location.longitude
                        ), 17.5f
                    )
                )
            }
        }
    }

    /**
     * Returning false lets the map run its default action of moving the camera to the user.
     */
    override fun onMyLocationButtonClick(): Boolean {
        return false
    }

    override fun onMyLocationClick(location: Location) {
        Toast.makeText(this, "Current location:\n$location", Toast.LENGTH_LONG).show()
    }

    /**
     * Disables the second button and shows the spinner, compresses the photo again, then posts by
     * role. The spg path sends spg_id, notes, lat, lon and the photo; any other role sends only
     * tl_id and the photo. mLastLocation!! relies on the fix check the first button made. Every
     * exit path calls toggleGui(true).
     */
    private fun submit() {
        toggleGui(false)
        val url = baseUrl + "/action/checkout"
        try {
            currentPhotoFile = Compressor(applicationContext).setMaxWidth(300).setMaxHeight(300).setQuality(75).compressToFile(File(currentPhotoPath!!))
        } catch (e: java.lang.Exception) {
            Toast.makeText(applicationContext, "Terjadi kesalahan, mohon ambil foto kembali.", Toast.LENGTH_SHORT).show()
            toggleGui(true)
            return
        }

        // Only the exact role "spg" takes this branch; every other role uses the tl request.
        if (SharedData.getKey(this, "role") == "spg") {
            AndroidNetworking.upload(url)
                .addHeaders(MyHelper.basicRequest(applicationContext))
                .addMultipartParameter("spg_id", SharedData.getKey(applicationContext, "spg_id"))
                .addMultipartParameter("notes", editNotes.text.toString())
                .addMultipartParameter("lat", mLastLocation!!.latitude.toString())
                .addMultipartParameter("lon", mLastLocation!!.longitude.toString())
                .addMultipartFile("foto", currentPhotoFile)
                .build()
                .getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject) {
                        Log.e("CheckOutActivity", Gson().toJson(response))
                        try {
                            // Status "ok" stores absen_status "out", shows the server message and
                            // pops back to the root screen; any other status goes to
                            // conResponseError with the status and message. A missing key throws
                            // and is caught below.
                            when (response.getString("status")) {
                                "ok" -> {
                                    SharedData.setKey(applicationContext, "absen_status", "out")
                                    Toast.makeText(applicationContext, response.getString("message"), Toast.LENGTH_SHORT).show()
                                    MyHelper.popToRoot(applicationContext, "absen", true)
                                }
                                else -> {
                                    MyHelper.conResponseError(this@CheckOutActivity, response.getString("status"), response.getString("message"), "absen")
                                }
                            }
                        } catch (e: Exception) {
                            Log.e("CheckOutActivity", Gson().toJson(e))
                            Toast.makeText(applicationContext, e.message, Toast.LENGTH_LONG).show()
                        }
                        // Re-enables the button after either outcome of a parsed response.
                        toggleGui(true)
                    }
                    // Network or HTTP failures go to MyHelper.handleANError, and the button
                    // becomes usable again.
                    override fun onError(anError: ANError) {
                        MyHelper.handleANError(anError, applicationContext!!, "CheckOutActivity")
                        toggleGui(true)
                    }
                })
        } else {
            AndroidNetworking.upload(url)
                .addHeaders(MyHelper.basicRequestTl(applicationContext))
                .addMultipartParameter("tl_id", SharedData.getKey(applicationContext, "tl_id"))
                .addMultipartFile("foto", currentPhotoFile)
                .build()
                .getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject) {
                        Log.e("CheckOutActivity", Gson().toJson(response))
                        try {
                            when (response.getString("status")) {
                                "ok" -> {
                                    SharedData.setKey(applicationContext, "absen_status", "out")
                                    Toast.makeText(applicationContext, response.getString("message"), Toast.LENGTH_SHORT).show()
                                    MyHelper.popToRoot(applicationContext, "absen", true)
                                }
                                else -> {
                                    MyHelper.conResponseError(this@CheckOutActivity, response.getString("status"), response.getString("message"), "absen")
                                }
                            }
                        } catch (e: Exception) {
                            Log.e("CheckOutActivity", Gson().toJson(e))
                            Toast.makeText(applicationContext, e.message, Toast.LENGTH_LONG).show()
                        }
                        toggleGui(true)
                    }
                    override fun onError(anError: ANError) {
                        MyHelper.handleANError(anError, applicationContext!!, "CheckOutActivity")
                        toggleGui(true)
                    }
                })
        }
    }

    /**
     * Swaps the confirm icon for a progress spinner and blocks repeat taps on btnCheckout2 while a
     * request runs.
     */
    private fun toggleGui(enable: Boolean) {
        if (enable) {
            btnCheckout2.isClickable = true
            icConf.visibility = View.VISIBLE
            icSync.visibility = View.GONE
        } else {
            btnCheckout2.isClickable = false
            icConf.visibility = View.GONE
            icSync.visibility = View.VISIBLE
        }
    }

    /**
     * A camera result of OK shows the preview. A cancelled or failed shot rolls currentPhotoPath
     * back to prevPhotoPath, so the empty temp file is not used. For the settings dialog, anything
     * but OK shows a toast and closes the screen; OK marks updates as wanted and starts them.
     */
    override public fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            loadImageFromFile()
            Log.e("currentPhotoPath", currentPhotoPath.toString())
        } else if (requestCode == REQUEST_IMAGE_CAPTURE) {
            currentPhotoPath = prevPhotoPath
        }
        if (requestCode == LOCATION_ACCURACY_REQUEST_CODE) {
            if (resultCode != RESULT_OK) {
                Toast.makeText(this, R.string.permission_required_toast, Toast.LENGTH_LONG).show()
                finish()
            } else {
                locationUpdateState = true
                startLocationUpdates()
            }
        }
    }

    /**
     * Called from onPause; relies on the client created in onCreate.
     */
    private fun stoplocationUpdates() {
        mFusedLocationProviderClient!!.removeLocationUpdates(mLocationCallback)
    }

    /**
     * On grant it runs enableMyLocation again; on denial it only sets a flag, and
     * onResumeFragments shows the dialog. The accuracy branch reruns the settings check while the
     * GPS provider is still off.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String?>,
        grantResults: IntArray
    ) {
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE) {
            if (PermissionUtils.isPermissionGranted(
                    permissions,
                    grantResults,
                    Manifest.permission.ACCESS_FINE_LOCATION
                )
            ) {
                    enableMyLocation()
                }
            else {
                mPermissionDenied = true
            }
        } else if (requestCode == LOCATION_ACCURACY_REQUEST_CODE) {
            val manager = getSystemService(LOCATION_SERVICE) as LocationManager
            if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                createLocationRequest()
            }
        }
    }

    /**
     * Decodes the photo at currentPhotoPath through Compressor with its default settings and shows
     * it as a preview.
     */
    private fun loadImageFromFile() {
        imgPhoto.visibility = View.VISIBLE
        val imageBitmap = Compressor(applicationContext).compressToBitmap(File(currentPhotoPath!!))
        imgPhoto.setImageBitmap(imageBitmap)
    }

    /**
     * Runs only when some activity can handle the capture intent. If createImageFile throws
     * IOException, the shot is skipped with no message. EXTRA_OUTPUT makes the camera write the
     * full image into the file, so onActivityResult reads the file, not the returned data.
     */
    private fun takePicture() {
        Intent(MediaStore.ACTION_IMAGE_CAPTURE).also { takePictureIntent ->
            // Ensure that there's a camera activity to handle the intent
            takePictureIntent.resolveActivity(packageManager)?.also {
                // Create the File where the photo should go
                val photoFile: File? = try {
                    createImageFile()
                } catch (ex: IOException) {
                    // Error occurred while creating the File
                    null
                }
                // Continue only if the File was successfully created
                photoFile?.also {
                    // getUriForFile throws IllegalArgumentException unless the authority string
                    // names a configured FileProvider and the file lies inside one of its paths.
                    val photoURI: Uri = FileProvider.getUriForFile(
                        this,
                        "id.cynelia.bintang",
                        it
                    )
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                    startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE)
                }
            }
        }
    }

    /**
     * Creates a .jpg in the app-specific external Pictures directory, named from the MBI_ prefix,
     * a yyyyMMdd_HHmmss stamp and random digits added by createTempFile. It shifts
     * currentPhotoPath into prevPhotoPath before storing the new path, which is the value
     * onActivityResult rolls back to on cancel.
     */
    @Throws(IOException::class)
    private fun createImageFile(): File {
        // Create an image file name
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val storageDir: File? = getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
        return File.createTempFile(
            "MBI_${timeStamp}_", /* prefix */
            ".jpg", /* suffix */
            storageDir /* directory */
        ).apply {
            prevPhotoPath = currentPhotoPath
            currentPhotoPath = absolutePath
        }
    }

    /**
     * Keeps the photo paths across recreation, for example when the activity is destroyed while
     * the camera app is open; without them a returned photo would have no path to load.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        Log.e("onSaveInstanceState", "onSaveInstanceState")
        outState.putParcelable("photoUri", photoUri)
        outState.putString("currentPhotoPath", currentPhotoPath)
        outState.putString("prevPhotoPath", prevPhotoPath)
        super.onSaveInstanceState(outState)
    }

    /**
     * Runs after onStart, so these values replace the ones set in onCreate and also bring back
     * prevPhotoPath.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        Log.e("onRestoreInstanceState", "onRestoreInstanceState")
        photoUri = savedInstanceState?.getParcelable("photoUri")
        currentPhotoPath = savedInstanceState?.getString("currentPhotoPath")
        prevPhotoPath = savedInstanceState?.getString("prevPhotoPath")
        super.onRestoreInstanceState(savedInstanceState!!)
    }

    /**
     * The toolbar up arrow acts like the back button.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * The denial dialog is shown here, where fragment transactions are allowed again, not inside
     * onRequestPermissionsResult; the flag is cleared so it shows once per denial.
     */
    override fun onResumeFragments() {
        super.onResumeFragments()
        if (mPermissionDenied) {
            showMissingPermissionError()
            mPermissionDenied = false
        }
    }
    /**
     * Displays a dialog with error message explaining that the location permission is missing.
     */
    private fun showMissingPermissionError() {
        PermissionUtils.PermissionDeniedDialog
            .newInstance(true).show(
                supportFragmentManager,
                "dialog"
            )
    }

    /**
     * Location updates stop whenever the screen is not in the foreground.
     */
    override fun onPause() {
        super.onPause()
        stoplocationUpdates()
    }

    override fun onResume() {
        super.onResume()
        // Restarts the updates onPause stopped, once the settings check has succeeded.
        if (locationUpdateState) {
            startLocationUpdates()
        }
    }
}

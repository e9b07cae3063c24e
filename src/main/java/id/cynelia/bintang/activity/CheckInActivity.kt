/*
 * Runs the check-in screen: the user takes a photo with the system camera, confirms it in two
 * taps, and the app uploads it with the stored coordinates and outlet id. takePicture creates an
 * empty file and hands its FileProvider URI to the camera, and onActivityResult either shows the
 * saved image or rolls the path back when the shot is cancelled. The first check-in button
 * compresses the photo to check that it can be read, then swaps itself for the second button,
 * which reads location keys from SharedData and calls submit. submit compresses the photo again
 * and posts a multipart request, while toggleGui locks the second button and shows a spinner until
 * a reply or error arrives. The photo paths are written to the instance state bundle so a taken
 * photo survives recreation.
 */
package id.cynelia.bintang.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson
import com.makeramen.roundedimageview.RoundedImageView
import id.cynelia.bintang.R
import id.cynelia.bintang.helper.MyHelper
import id.cynelia.bintang.helper.SharedData
import id.cynelia.bintang.model.ModelOutlet
import id.zelory.compressor.Compressor
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

class CheckInActivity : AppCompatActivity() {

    lateinit var toolbar: Toolbar
    lateinit var imgPhoto: RoundedImageView
    lateinit var cardWarning: View
    lateinit var btnPhoto: FloatingActionButton
    /**
     * Absolute path of the file the camera writes into. It stays null until takePicture first
     * creates a file, and the first check-in button refuses to go on while it is null.
     */
    var currentPhotoPath: String? = null
    // The path of the photo before a new shot, kept again when that shot is cancelled.
    var prevPhotoPath: String? = null
    var photoUri: Uri? = null
    lateinit var icConf: ImageView
    lateinit var icSync: ProgressBar
    lateinit var btnCheckin1: View
    lateinit var btnCheckin2: View
    var outlet: ModelOutlet? = null
    lateinit var txtOutlet: TextView

    var warning_distance: String? = "0"

    private var baseUrl: String? = null
    /**
     * The compressed copy made by Compressor. Both the first button and submit rewrite it, and it
     * is the file that gets uploaded.
     */
    var currentPhotoFile: File? = null

    /**
     * Matched in onActivityResult to pick out results from the camera intent.
     */
    val REQUEST_IMAGE_CAPTURE = 1
    /**
     * These three are filled from SharedData only when the second button is tapped.
     */
    var f_checkin_lon: String? = null
    var f_checkin_lat: String? = null
    var f_checkin_outlet_id: String? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_check_in)

        // Restores the paths after recreation so a photo already taken is not lost. prevPhotoPath
        // is read later, in onRestoreInstanceState.
        if (savedInstanceState != null) {
            photoUri = savedInstanceState.getParcelable("photoUri")
            currentPhotoPath = savedInstanceState.getString("currentPhotoPath")
        }

        baseUrl = resources.getString(R.string.server)
        // Team-leader role posts under "/tl" with its own headers and id, as check-out does.
        if (SharedData.getKey(this, "role") == "tl") {
            baseUrl = resources.getString(R.string.server) + "/tl"
        }
        warning_distance = SharedData.getKey(this, "f_checkin_warning_distance")
        // Outlet looked up by the stored id. When it is null the outlet name label is left unset.
        outlet = ModelOutlet.getById(this, SharedData.getKey(this, "f_checkin_outlet_id"))

        txtOutlet = findViewById(R.id.txtOutlet)
        toolbar = findViewById(R.id.toolbar)
        btnPhoto = findViewById(R.id.btnPhoto)
        imgPhoto = findViewById(R.id.imgPhoto)
        cardWarning = findViewById(R.id.cardWarning)
        btnCheckin1 = findViewById(R.id.btnCheckin1)
        btnCheckin1.visibility = View.VISIBLE
        btnCheckin2 = findViewById(R.id.btnCheckin2)
        btnCheckin2.visibility = View.GONE
        icConf = findViewById(R.id.icConf)
        icConf.visibility = View.VISIBLE
        icSync = findViewById(R.id.icSync)
        icSync.visibility = View.GONE

        title = "Ambil Foto"
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)


        btnPhoto.setOnClickListener {
            Log.e("currentPhotoPath 1", currentPhotoPath.toString())
            takePicture()
        }

        if (outlet != null) {
            txtOutlet.text = outlet!!.name
        }

        // For example, "0" hides the card, while "150" is passed as 150.0 to
        // MyHelper.prettyDistance and the result is put into the message.
        if (warning_distance == "0") {
            cardWarning.visibility = View.GONE
        } else {
            val txtWarning = findViewById<TextView>(R.id.txtWarning)
            txtWarning.text =
                "Anda berada ${MyHelper.prettyDistance(warning_distance!!.toDouble())} dari posisi outlet ${outlet!!.name}"
            cardWarning.visibility = View.VISIBLE
        }


        // First confirmation step. It compresses once so that an unreadable photo is caught here
        // and the user is asked to retake it, staying on this step. Only on success do the buttons
        // swap so the next tap submits.
        btnCheckin1.setOnClickListener {
            if (currentPhotoPath == null) {
                Toast.makeText(applicationContext, "Ambil foto terlebih dahulu", Toast.LENGTH_SHORT)
                    .show()
                return@setOnClickListener
            }
            try {
                currentPhotoFile = Compressor(applicationContext)
                    .setMaxWidth(300)
                    .setMaxHeight(300)
                    .setQuality(75)
                    .compressToFile(File(currentPhotoPath))
            } catch (e: Exception) {
                Toast.makeText(
                    applicationContext,
                    "Terjadi kesalahan, mohon ambil foto kembali.",
                    Toast.LENGTH_SHORT
                ).show()
                return@setOnClickListener
            }
            btnCheckin1.visibility = View.GONE
            btnCheckin2.visibility = View.VISIBLE
        }

        btnCheckin2.setOnClickListener {
            f_checkin_lon = SharedData.getKey(this, "f_checkin_lon")
            // Latitude is read from the key "f_checkin_lan".
            f_checkin_lat = SharedData.getKey(this, "f_checkin_lan")
            f_checkin_outlet_id = SharedData.getKey(this, "f_checkin_outlet_id")

            // Without coordinates or an outlet id there is nothing to post, so the screen closes
            // instead.
            if (f_checkin_lon == null || f_checkin_lat == null || f_checkin_outlet_id == null) {
                finish()
                return@setOnClickListener
            }

            submit()
        }

    }

    private fun submit() {
        // Locks the button before the work starts so a second tap cannot begin another upload
        // while this one runs.
        toggleGui(false)
        val url = "$baseUrl/action/checkin"
        // Compresses again from currentPhotoPath. If it fails, the GUI is unlocked and no request
        // is sent.
        try {
            currentPhotoFile = Compressor(applicationContext)
                .setMaxWidth(300)
                .setMaxHeight(300)
                .setQuality(75)
                .compressToFile(File(currentPhotoPath))
        } catch (e: Exception) {
            Toast.makeText(
                applicationContext,
                "Terjadi kesalahan, mohon ambil foto kembali.",
                Toast.LENGTH_SHORT
            ).show()
            toggleGui(true)
            return
        }



        // This is a multipart upload. The headers come from MyHelper.basicRequest (basicRequestTl
        // for a team leader), and the compressed file is sent under the field name "foto".
        val isTl = SharedData.getKey(applicationContext, "role") == "tl"
        AndroidNetworking.upload(url)
            .addHeaders(if (isTl) MyHelper.basicRequestTl(applicationContext) else MyHelper.basicRequest(applicationContext))
            .addMultipartParameter(if (isTl) "tl_id" else "spg_id", SharedData.getKey(applicationContext, if (isTl) "tl_id" else "spg_id"))
            .addMultipartParameter("location_id", f_checkin_outlet_id)
            .addMultipartParameter("lon", f_checkin_lon)
            .addMultipartParameter("lat", f_checkin_lat)
            .addMultipartFile("foto", currentPhotoFile)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                // Status "ok" records absen_status "in", shows the server message and returns to
                // the root with "absen". Any other status goes to MyHelper.conResponseError. A
                // missing "status" or "message" key throws, and the catch below shows that as a
                // toast.
                override fun onResponse(response: JSONObject) {
                    Log.e("CheckInActivity", Gson().toJson(response))
                    try {
                        when (response.getString("status")) {
                            "ok" -> {
                                SharedData.setKey(applicationContext, "absen_status", "in")
                                Toast.makeText(
                                    applicationContext,
                                    response.getString("message"),
                                    Toast.LENGTH_SHORT
                                ).show()
                                MyHelper.popToRoot(applicationContext, "absen", true)
                            }
                            else -> MyHelper.conResponseError(
                                this@CheckInActivity,
                                response.getString("status"),
                                response.getString("message"),
                                "absen"
                            )
                        }
                    } catch (e: Exception) {
                        Log.e("ABSEN", Gson().toJson(e))
                        Toast.makeText(applicationContext, e.message, Toast.LENGTH_LONG).show()
                    }
                    // Runs after either branch and after a caught exception, so the spinner is
                    // cleared once a reply has been handled.
                    toggleGui(true)
                }

                // Network and HTTP failures are handed to MyHelper.handleANError, and the GUI is
                // unlocked so the user can try again.
                override fun onError(anError: ANError) {
                    MyHelper.handleANError(
                        anError,
                        applicationContext,
                        "CheckInActivity"
                    )
                    toggleGui(true)
                }
            })
    }

    /**
     * Only btnCheckin2 loses clickability. The confirm icon and the progress spinner swap places
     * to show the busy state.
     */
    private fun toggleGui(enable: Boolean) {
        if (enable) {
            btnCheckin2.isClickable = true
            icConf.visibility = View.VISIBLE
            icSync.visibility = View.GONE
        } else {
            btnCheckin2.isClickable = false
            icConf.visibility = View.GONE
            icSync.visibility = View.VISIBLE
        }
    }

    /**
     * createImageFile has already pointed currentPhotoPath at the new file before the camera
     * opens. On success that file holds the photo and is shown. On cancel or failure the previous
     * path is restored, so an older valid photo stays selected. Other request codes are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            loadImageFromFile()
            Log.e("currentPhotoPath 3", currentPhotoPath.toString())
        } else if (requestCode == REQUEST_IMAGE_CAPTURE) {
            currentPhotoPath = prevPhotoPath
        }
    }

    private fun loadImageFromFile() {
        imgPhoto.visibility = View.VISIBLE
        // The preview bitmap is built by Compressor from the file rather than from the intent
        // data, because EXTRA_OUTPUT makes the camera write to the file.
        val bitmap: Bitmap = Compressor(applicationContext).compressToBitmap(File(currentPhotoPath!!))
        imgPhoto.setImageBitmap(bitmap)
    }

    private fun takePicture() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // If no app handles the capture intent, or the file cannot be created, the tap does
        // nothing.
        if (takePictureIntent.resolveActivity(this.packageManager) != null) {

            val photoFile: File? = try {
                createImageFile()
            } catch (ex: IOException) {
                null
            }

            photoFile?.also {
                // The authority string has to match a FileProvider declared for the app, or
                // getUriForFile throws.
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

    @Throws(IOException::class)
    private fun createImageFile(): File {
        // File names take the form MBI_<yyyyMMdd_HHmmss>_<random digits>.jpg in the app's external
        // Pictures directory.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
        return File.createTempFile("MBI_${timeStamp}_", ".jpg", storageDir)
            .apply { prevPhotoPath = currentPhotoPath; currentPhotoPath = absolutePath }
    }

    /**
     * Makes the toolbar's up arrow act like the back button.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * prevPhotoPath is saved too, so a cancelled shot can still roll back after recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        Log.e("onSaveInstanceState", "onSaveInstanceState")
        outState.putParcelable("photoUri", photoUri)
        outState.putString("currentPhotoPath", currentPhotoPath)
        outState.putString("prevPhotoPath", prevPhotoPath)
        super.onSaveInstanceState(outState)
    }

    /**
     * Runs after onCreate, so the values set here override those read there, and it also brings
     * back prevPhotoPath.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        Log.e("onRestoreInstanceState", "onRestoreInstanceState")
        photoUri = savedInstanceState?.getParcelable("photoUri")
        currentPhotoPath = savedInstanceState?.getString("currentPhotoPath")
        prevPhotoPath = savedInstanceState?.getString("prevPhotoPath")
        super.onRestoreInstanceState(savedInstanceState)
    }
}

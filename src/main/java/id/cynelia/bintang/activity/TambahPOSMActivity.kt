/*
 * Builds an Android form that takes a photo through the camera app, collects a POSM type, a
 * description and, unless type is "mbi", a brand entry, then compresses the photo and uploads
 * everything as one multipart request. onCreate gets target_id and type from saved state or intent
 * extras, loads parallel brand id and name lists from ModelBrandC and the POSM types from a JSON
 * string in SharedData, and wires the views. takePicture calls createImageFile, which moves
 * currentPhotoPath into prevPhotoPath before the camera starts, and onActivityResult either shows
 * the new photo or puts the previous path back. The upload button validates the form, compresses
 * the photo into currentPhotoFile and calls submit. On an "ok" reply, submit replaces the local
 * ModelPosm rows with the server's list and finishes with RESULT_OK.
 */
package id.cynelia.bintang.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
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
import id.cynelia.bintang.model.ModelBrandC
import id.cynelia.bintang.model.ModelPosm
import id.zelory.compressor.Compressor

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date

import org.json.JSONArray
import org.json.JSONObject

class TambahPOSMActivity : AppCompatActivity() {

    /**
     * Required: onCreate finishes the activity when no value comes from saved state or extras, and
     * submit sends it as the "target_id" part.
     */
    var target_id: String? = null
    /**
     * The value "mbi" hides the brand picker; any other value, null included, shows it. submit
     * sends it as the "type" part.
     */
    var type: String? = null
    var photoUri: Uri? = null
    /**
     * createImageFile sets this to the new file before the camera runs, and the upload button
     * treats a non-null value as proof that a photo exists.
     */
    var currentPhotoPath: String? = null
    // The path of the photo before a new shot, kept again when that shot is cancelled.
    var prevPhotoPath: String? = null
    /**
     * Holds the compressed copy made by the upload button; submit sends it as the "foto" part in
     * place of the original capture.
     */
    var currentPhotoFile: File? = null
    /**
     * Passed to startActivityForResult and matched in onActivityResult, so both must use the same
     * value.
     */
    val REQUEST_IMAGE_CAPTURE : Int = 1
    private var baseUrl : String? = null
    /**
     * Parallel to arrBrandName: the brand spinner shows names, and its position indexes this list,
     * so both lists must keep the same length and order.
     */
    var arrBrandId : ArrayList<String> = ArrayList<String>()
    var arrBrandName : ArrayList<String> = ArrayList<String>()
    /**
     * Stays null until a brand is selected, and is never set when type is "mbi", so submit then
     * sends its toString, the text "null".
     */
    var f_brand_c_id : String? = null

    lateinit var toolbar : Toolbar
    lateinit var btnPhoto : FloatingActionButton
    lateinit var imgPhoto : RoundedImageView
    lateinit var btnUpload : View
    lateinit var btnUploadText : TextView
    lateinit var editDesc : EditText
    lateinit var spinnerType : Spinner
    lateinit var spinnerBrand : Spinner
    lateinit var containerBrandC : View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tambah_posm)
        setTitle("Tambah POSM")
        // Saved state is read first, then intent extras overwrite target_id and type whenever the
        // extras are present.
        if (savedInstanceState != null) {
            photoUri = savedInstanceState.getParcelable<Uri>("photoUri")
            currentPhotoPath = savedInstanceState.getString("currentPhotoPath")
            target_id = savedInstanceState.getString("target_id")
            type = savedInstanceState.getString("type")
        }
        val extras = intent.extras
        if (extras != null) {
            target_id = extras.getString("target_id")
            type = extras.getString("type")
        }
        // finish() only schedules the close, so the rest of onCreate still runs with a null
        // target_id.
        if (target_id == null) {
            finish()
        }

        baseUrl = resources.getString(R.string.server)
        arrBrandId = ModelBrandC.allIdWithCat(applicationContext)
        arrBrandName = ModelBrandC.allNameWithCat(applicationContext)

        val arrTypes = ArrayList<String>()
        // The stored value must parse as a JSON array of strings, or the JSONArray constructor
        // throws and onCreate fails.
        val key = SharedData.getKey(applicationContext, "posm_types")
        val jsonArray = JSONArray(key)
        for (i in 0 until jsonArray.length()) {
            arrTypes.add(jsonArray.getString(i))
        }

        toolbar = findViewById(R.id.toolbar)
        btnPhoto = findViewById(R.id.btnPhoto)
        imgPhoto = findViewById(R.id.imgPhoto)
        btnUpload = findViewById(R.id.btnUpload)
        btnUploadText = findViewById(R.id.btnUploadText)
        editDesc = findViewById(R.id.editDesc)
        spinnerType = findViewById(R.id.spinnerType)
        spinnerBrand = findViewById(R.id.spinnerBrand)
        containerBrandC = findViewById(R.id.containerBrandC)

        // The upload button rejects a selected type whose text is empty.
        spinnerType.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, arrTypes)
        // With "mbi" the brand spinner gets no adapter and no listener, so f_brand_c_id stays
        // null.
        if (type == "mbi") {
            containerBrandC.visibility = View.GONE
        }else {
            containerBrandC.visibility = View.VISIBLE
            spinnerBrand.adapter = SpinnerAdapter(
                applicationContext, R.layout.spinner_brand, arrBrandName
            )
            spinnerBrand.onItemSelectedListener = (object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(p0: AdapterView<*>?, p1: View?, position: Int, p3: Long) {
                    // The position comes from arrBrandName, so it picks the matching id from the
                    // parallel list.
                    f_brand_c_id = arrBrandId[position]
                    Log.e("spinnerBrand", f_brand_c_id.toString())

                    // an id of "0" marks a non-selectable entry, skip to the next one
                    if (f_brand_c_id == "0") {
                        // Moving the selection calls this listener again for the next entry, which
                        // reassigns f_brand_c_id. For example, a header at index 3 moves the
                        // selection to index 4.
                        spinnerBrand.setSelection(position + 1)
                    }
                }

                override fun onNothingSelected(p0: AdapterView<*>?) {

                }
            })
        }

        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)

        btnPhoto.setOnClickListener {
            Log.e("currentPhotoPath 1", currentPhotoPath.toString())
            takePicture()
        }
        // Checks run in order (description, type, photo), and only the first failing check shows
        // its message.
        btnUpload.setOnClickListener {
            if (editDesc.text.toString() == "") {
                Toast.makeText(applicationContext, "Isi keterangan terlebih dahulu", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (spinnerType.selectedItem.toString() == "") {
                Toast.makeText(applicationContext, "Pilih tipe POSM terlebih dahulu", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (currentPhotoPath == null) {
                Toast.makeText(applicationContext, "Ambil foto terlebih dahulu", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (currentPhotoPath == null) {
                Toast.makeText(applicationContext, "Ambil foto terlebih dahulu", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            try {
                // Shrinks the image to at most 300x300 at quality 75. If this fails, the user
                // stays on the form and must take the photo again.
                currentPhotoFile = Compressor(applicationContext)
                    .setMaxWidth(300)
                    .setMaxHeight(300)
                    .setQuality(75)
                    .compressToFile(File(currentPhotoPath!!))
            } catch (e: Exception) {
                Toast.makeText(applicationContext, "Terjadi kesalahan, mohon ambil foto kembali.", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // submit reads currentPhotoFile, so it must run only after the compression above has
            // succeeded.
            submit()

        }
        toolbar.requestFocus()
    }

    private fun submit() {
        // Disables the button so the request cannot be sent twice while it is running. Both
        // response callbacks enable it again.
        toggleGui(false)
        // Sends a multipart POST to baseUrl + "/action/posm" with the headers built by
        // MyHelper.basicRequest.
        AndroidNetworking.upload(baseUrl + "/action/posm")
            .addHeaders(MyHelper.basicRequest(applicationContext))
            .addMultipartParameter("spg_id", SharedData.getKey(applicationContext, "spg_id"))
            .addMultipartParameter("target_id", target_id)
            .addMultipartParameter("type", type)
            .addMultipartParameter("posm_type", spinnerType.selectedItem.toString())
            .addMultipartParameter("description", editDesc.text.toString())
            .addMultipartParameter("brand_c_id", f_brand_c_id.toString())
            .addMultipartFile("foto", currentPhotoFile)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    Log.e("TambahPOSMActivity", Gson().toJson(response))
                    try {
                        // "ok" and "error" are handled here. Any other status goes to
                        // MyHelper.conResponseError along with the server's message.
                        when(response.getString("status")){
                            "ok" -> {
                                val posm = response
                                    .getJSONObject("data")
                                    .getJSONArray("posm")
                                // The local table is cleared and rebuilt from the server's full
                                // list. A missing field throws partway through and leaves only the
                                // rows inserted before it.
                                ModelPosm.deleteAll(applicationContext)
                                for (i in 0 until posm.length()) {
                                    val json = posm.getJSONObject(i)
                                    val model = ModelPosm()
                                    model.id = json.getString("id")
                                    model.target_id = json.getString("target_id")
                                    model.type = json.getString("type")
                                    model.posm_type = json.getString("posm_type")
                                    model.description = json.getString("description")
                                    model.filename = json.getString("filename")
                                    model.brand_c_id = json.getString("brand_c_id")
                                    model.brand_id = json.getString("brand_id")
                                    model.insert(applicationContext)
                                }

                                Toast.makeText(applicationContext, response.getString("message"), Toast.LENGTH_SHORT).show()
                                // The "sync" extra tells the calling screen that local POSM data
                                // changed.
                                setResult(Activity.RESULT_OK, Intent().putExtra("sync", true))
                                finish()
                            }
                            "error" -> {
                                Toast.makeText(applicationContext, response.getString("message"), Toast.LENGTH_LONG).show()
                            }
                            else -> {
                                val status = response.getString("status")
                                val message = response.getString("message")
                                MyHelper.conResponseError(this@TambahPOSMActivity, status, message, "posm")
                            }
                        }
                    }catch (e: Exception) {
                        Log.e("TambahPOSMActivity", Gson().toJson(e))
                        Toast.makeText(applicationContext, e.message, Toast.LENGTH_LONG).show()
                    }

                    // Runs after every branch, including the "ok" branch that has already called
                    // finish.
                    toggleGui(true)
                }

                override fun onError(anError: ANError) {
                    MyHelper.handleANError(anError, applicationContext, "TambahPOSMActivity")
                    toggleGui(true)
                }
            })
    }

    private fun toggleGui(enable: Boolean) {
        if (enable) {
            btnUpload.isEnabled = true
            btnUploadText.setText("Unggah POSM")

        } else {
            btnUpload.isEnabled = false
            btnUploadText.setText("Sedang Mengunggah...")
        }
    }

    /**
     * A result other than RESULT_OK puts back the path from before this shot. For example, photo A
     * is taken, a retake creates file B, the retake is cancelled, and the path returns to A, so A
     * is still the one uploaded.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            loadImageFromFile()
            Log.e("currentPhotoPath", currentPhotoPath.toString())
        } else if (requestCode == REQUEST_IMAGE_CAPTURE) {
            currentPhotoPath = prevPhotoPath
        }
    }private fun loadImageFromFile() {
        // Decodes a compressed bitmap for the preview only; the upload compresses the file again
        // on its own.
        imgPhoto.visibility = View.VISIBLE
        //menggunakan compressor
        val bitmap = Compressor(applicationContext).compressToBitmap(File(currentPhotoPath!!))
        imgPhoto.setImageBitmap(bitmap)
    }
    /**
     * Nothing happens when no app can handle the capture intent, or when the target file cannot be
     * created.
     */
    private fun takePicture() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // Ensure that there's a camera activity to handle the intent
        if (intent.resolveActivity(packageManager) != null) {
            // Create the File where the photo should go
            var photoFile: File? = null
            try {
                photoFile = createImageFile()
            } catch (ex: IOException) {
                // Error occurred while creating the File
                Toast.makeText(applicationContext, "Terjadi kesalahan, mohon ambil foto kembali.", Toast.LENGTH_SHORT).show()
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The authority string must match a FileProvider declared in the manifest, or
                // getUriForFile throws.
                val photoURI = FileProvider.getUriForFile(
                    this,
                    "id.cynelia.bintang",
                    photoFile
                )
                // The camera app writes the full-size image to this URI, so no bitmap comes back
                // in the result Intent.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                startActivityForResult(intent, REQUEST_IMAGE_CAPTURE)
            }
        }
    }

    /**
     * Creates an empty JPEG in the app's pictures folder. createTempFile adds random characters
     * after the "MBI_yyyyMMdd_HHmmss_" prefix, so two shots in the same second still get different
     * files. As a side effect it moves the current path to prevPhotoPath, which onActivityResult
     * needs if the shot is cancelled.
     */
    @Throws(IOException::class)
    private fun createImageFile(): File {
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        // The !! throws when external storage is unavailable; that is not an IOException, so
        // takePicture does not catch it.
        val storageDir: File = getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
        val image = File.createTempFile(
            "MBI_${timeStamp}_", /* prefix */
            ".jpg",   /* suffix */
            storageDir      /* directory */
        )

        return image.apply {
            prevPhotoPath = currentPhotoPath
            currentPhotoPath = absolutePath
        }

    }

    /**
     * Keeps the photo paths and target_id when the activity is destroyed while the camera app is
     * in front, so the result can still find its file.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        Log.e("onSaveInstanceState", "onSaveInstanceState")
        outState.putParcelable("photoUri", photoUri)
        outState.putString("currentPhotoPath", currentPhotoPath)
        outState.putString("prevPhotoPath", prevPhotoPath)
        outState.putString("target_id", target_id)
        super.onSaveInstanceState(outState)
    }
    /**
     * Runs after onCreate, so these values replace whatever onCreate read, including a target_id
     * taken from extras.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        Log.e("onRestoreInstanceState", "onRestoreInstanceState")
        photoUri = savedInstanceState?.getParcelable("photoUri")
        currentPhotoPath = savedInstanceState?.getString("currentPhotoPath")
        prevPhotoPath = savedInstanceState?.getString("prevPhotoPath")
        target_id = savedInstanceState?.getString("target_id")
        super.onRestoreInstanceState(savedInstanceState!!)
    }

    /**
     * The toolbar's up arrow acts the same as the back button.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
    /**
     * Draws both the closed spinner and its dropdown rows with the same layout, so header and
     * brand rows look alike in both places.
     */
    inner class SpinnerAdapter(
        context: Context,
        private val resource: Int,
        private val objects: List<String>
    ) :
        ArrayAdapter<String>(context, resource, objects) {

        override fun getDropDownView(
            position: Int,
            convertView: View?,
            parent: ViewGroup
        ): View {
            return getCustomView(position, convertView, parent)
        }

        override fun getView(
            position: Int,
            convertView: View?,
            parent: ViewGroup
        ): View {
            return getCustomView(position, convertView, parent)
        }

        private fun getCustomView(
            position: Int,
            convertView: View?,
            parent: ViewGroup
        ): View {
            // A new view is inflated for every row and convertView is ignored, so no view is
            // reused.
            val inflater = LayoutInflater.from(parent.context)
            val view: View = inflater.inflate(R.layout.spinner_brand, parent, false)

            val txtBrand = view.findViewById<TextView>(R.id.txtBrand)
            val txtCat = view.findViewById<TextView>(R.id.txtCat)
            val containerCat = view.findViewById<View>(R.id.containerCat)
            val containerName = view.findViewById<View>(R.id.containerName)

            // entries are "name" or a header row "category@category" (ModelBrandC.allNameWithCat)
            val split = objects[position].split("@")
            txtBrand.text = split[0]
            if (split.size > 1) {
                txtCat.text = split[0]
                containerCat.visibility = View.VISIBLE
                containerName.visibility = View.GONE
            }else {
                containerCat.visibility = View.GONE
                containerName.visibility = View.VISIBLE
            }

            return view
        }
    }
}

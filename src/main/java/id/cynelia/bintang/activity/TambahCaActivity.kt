/*
 * Collects a promotion activity report and uploads it as one multipart request. The report holds a
 * brand, a promotion mechanism with up to two extra fields, two period dates, optional
 * merchandise, a description and two camera photos. onCreate builds the brand, mechanism and
 * merchandise choices from locally stored data, binds the views and wires the listeners, and the
 * mechanism spinner's listener then reshapes the form for the chosen mechanism. A photo passes
 * through takePicture, createImageFile, the camera app and onActivityResult, and curPhoto decides
 * which of the two image paths each step reads or writes. The upload button validates fields in a
 * fixed order and compresses both photos, then submit sends the request and, on an "ok" status,
 * renews local CA data and finishes with a sync result.
 */
package id.cynelia.bintang.activity

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.InputType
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
import id.cynelia.bintang.helper.MultiSelectionSpinner
import id.cynelia.bintang.helper.MyHelper
import id.cynelia.bintang.helper.SharedData
import id.cynelia.bintang.model.ModelBrandC
import id.cynelia.bintang.model.ModelCaData
import id.zelory.compressor.Compressor

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps all form state in its own fields. Only the image paths, curPhoto, prevPhotoPath and
 * target_id are carried across recreation by the instance-state bundle.
 */
class TambahCaActivity : AppCompatActivity() {

    private lateinit var toolbar: Toolbar
    private lateinit var spinnerBrand: Spinner
    private lateinit var containerMerch: View
    private lateinit var spinnerMech: Spinner
    private lateinit var txtPeriod1: TextView
    private lateinit var txtPeriod2: TextView
    private lateinit var spinnerMerch: MultiSelectionSpinner
    private lateinit var editDesc: EditText
    private lateinit var btnImgMaterial: FloatingActionButton
    private lateinit var imgMaterial: RoundedImageView
    private lateinit var btnImgActivity: FloatingActionButton
    private lateinit var imgActivity: RoundedImageView
    private lateinit var btnUpload: View
    private lateinit var btnUploadText: TextView

    private lateinit var containerField1: View
    private lateinit var txtField1: TextView
    private lateinit var editField1: EditText
    private lateinit var containerField2: View
    private lateinit var txtField2: TextView
    private lateinit var editField2: EditText

    // Helpers
    private lateinit var merchs: ArrayList<Merch>
    /**
     * Server root read from the string resources in onCreate; submit appends "/action/ca" to it.
     */
    private var baseUrl: String? = null
    /**
     * Id sent as "target_id" with the upload. It comes from the launching intent's extras, or from
     * saved state if the extras lack it.
     */
    private var target_id: String? = null
    private var photoUri: Uri? = null
    /**
     * Absolute path of the promotion-material photo. createImageFile sets it before the camera
     * opens, and the upload check treats null as "no photo taken".
     */
    private var f_imgPosmPath: String? = null
    /**
     * Compressed copy of the material photo, built by the upload click handler and attached by
     * submit as "img_posm".
     */
    private var f_imgPosmFile: File? = null
    /**
     * Absolute path of the activity-proof photo, handled the same way as f_imgPosmPath.
     */
    private var f_imgActivityPath: String? = null
    /**
     * Compressed copy of the activity photo, attached by submit as "img_activity".
     */
    private var f_imgActivityFile: File? = null
    // The path the current photo had before a new shot, kept again when that shot is cancelled.
    private var prevPhotoPath: String? = null
    /**
     * Written nowhere in this class; the chosen merchandise ids are read from spinnerMerch in
     * submit instead.
     */
    private var f_merch_id: String? = null
    /**
     * Id at the brand spinner's current position, taken from arrBrandId. It stays null until the
     * spinner fires its first selection.
     */
    private var f_brand_c_id: String? = null
    /**
     * Either "material", "activity", or "" before any photo is requested. createImageFile,
     * onActivityResult and loadImageFromFile all use it to pick which image path to touch.
     */
    private lateinit var curPhoto: String
    /**
     * Parallel to arrBrandName: a spinner position indexes both lists, so they must keep the same
     * length and order.
     */
    private var arrBrandId = arrayListOf<String>()
    private var arrBrandName = arrayListOf<String>()
    /**
     * Mechanism at the mech spinner's current position. Header rows have id "0", but the listener
     * moves the selection past them.
     */
    private var f_mech: Mech? = null

    private lateinit var datePickerDialog: DatePickerDialog
    /**
     * The period text view that the shared date dialog writes into. Each period click handler sets
     * it before showing the dialog, so it is always set by the time the listener runs.
     */
    private lateinit var curPeriod: TextView
    private var mYear = 0
    private var mMonth = 0
    private var mDay = 0
    /**
     * Request code passed to startActivityForResult and matched in onActivityResult to recognise
     * camera results.
     */
    val REQUEST_IMAGE_CAPTURE = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tambah_ca)
        title = "Tambah Activity"
        // Initialised before restoring state so that a bundle without "curPhoto" falls back to ""
        // rather than leaving the lateinit field unset.
        curPhoto = ""

        // Restore Instances
        if (savedInstanceState != null) {
            photoUri = savedInstanceState.getParcelable("photoUri")
            f_imgPosmPath = savedInstanceState.getString("f_imgPosmPath")
            f_imgActivityPath = savedInstanceState.getString("f_imgActivityPath")
            curPhoto = savedInstanceState.getString("curPhoto") ?: curPhoto
            target_id = savedInstanceState.getString("target_id")
        }

        // get EXTRAs
        val extras = intent.extras
        // Extras are applied after saved state, so an intent that carries target_id overrides the
        // restored value.
        if (extras != null) {
            target_id = extras.getString("target_id")
        }
        if (target_id == null) {
            finish()
        }

        baseUrl = this.resources.getString(R.string.server)

        // Spinner Brand data
        arrBrandId = ModelBrandC.allIdWithCat(applicationContext)
        arrBrandName = ModelBrandC.allNameWithCat(applicationContext)

        // init datepicker
        val cal = Calendar.getInstance()
        mYear = cal.get(Calendar.YEAR)
        mMonth = cal.get(Calendar.MONTH)
        mDay = cal.get(Calendar.DAY_OF_MONTH)

        // datepicker
        val dateSetListener = DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
            curPeriod.text = "$year-${monthOfYear.plus(1)}-$dayOfMonth"
        }
        // One dialog serves both period fields; it opens on the date taken from the calendar when
        // onCreate ran.
        datePickerDialog = DatePickerDialog(this, dateSetListener, mYear, mMonth, mDay)

        // Mech Data
        val mechs = ArrayList<Mech>()
        // The stored "ca_promo" value is parsed as a JSON array of groups, each with "type",
        // "name" and a "mechs" array.
        val cMech = SharedData.getKey(applicationContext, "ca_promo")
        val jMechGroups = JSONArray(cMech)
        val idx_limit_mech = jMechGroups.length()
        for (i in 0 until idx_limit_mech) {
            val jMechs = jMechGroups.getJSONObject(i).getJSONArray("mechs")
            // Groups with no mechanisms are skipped whole, so every header row is directly
            // followed by at least one real mechanism. The header-skipping spinner listener relies
            // on this.
            if (jMechs.length() > 0) {
                val mType = jMechGroups.getJSONObject(i).getString("type")
                val mName = jMechGroups.getJSONObject(i).getString("name")
                // Header rows use id "0" and null extras; both adapters and the listener treat id
                // "0" as a non-selectable category row.
                val headerMech = Mech("0", mType, mName, null, null, null, null, null, null)
                mechs.add(headerMech)

                val idx_limit_submech = jMechs.length()
                for (s_i in 0 until idx_limit_submech) {
                    val mId = jMechs.getJSONObject(s_i).getString("id")
                    // Each mechanism takes its type from its group, not from its own object. The
                    // listener and the upload check compare this type with "merch".
                    val type = jMechGroups.getJSONObject(i).getString("type")
                    val name = jMechs.getJSONObject(s_i).getString("name")
                    // Android's org.json getString turns a JSON null into the text "null", which
                    // is why the listener and the validation compare titles with both null and
                    // "null".
                    val title_1 = jMechs.getJSONObject(s_i).getString("title_1")
                    val field_1 = jMechs.getJSONObject(s_i).getString("field_1")
                    val hint_1 = jMechs.getJSONObject(s_i).getString("hint_1")
                    val title_2 = jMechs.getJSONObject(s_i).getString("title_2")
                    val field_2 = jMechs.getJSONObject(s_i).getString("field_2")
                    val hint_2 = jMechs.getJSONObject(s_i).getString("hint_2")
                    val mech = Mech(mId, type, name, title_1, field_1, hint_1, title_2, field_2, hint_2)
                    mechs.add(mech)
                }
            }
        }

        // Merch Data
        merchs = ArrayList()
        // The stored "ca_merch" value is parsed as a JSON array of objects with "id" and "name";
        // list order is kept, so a merch's list index is its spinner index.
        val cMerch = SharedData.getKey(applicationContext, "ca_merch")
        val jObMerchs = JSONArray(cMerch)
        val merchs_limit = jObMerchs.length()
        for (i in 0 until merchs_limit) {
            val merchId = jObMerchs.getJSONObject(i).getString("id")
            val merchName = jObMerchs.getJSONObject(i).getString("name")
            val merch = Merch(merchId, merchName)
            merchs.add(merch)
        }

        // View binding
        toolbar = findViewById<Toolbar>(R.id.toolbar)
        spinnerBrand = findViewById<Spinner>(R.id.spinnerBrand)
        containerMerch = findViewById<View>(R.id.containerMerch)
        spinnerMech = findViewById<Spinner>(R.id.spinnerMech)
        txtPeriod1 = findViewById<TextView>(R.id.txtPeriod1)
        txtPeriod2 = findViewById<TextView>(R.id.txtPeriod2)
        spinnerMerch = findViewById<MultiSelectionSpinner>(R.id.spinnerMerch)
        editDesc = findViewById<EditText>(R.id.editDesc)
        btnImgMaterial = findViewById<FloatingActionButton>(R.id.btnImgMaterial)
        imgMaterial = findViewById<RoundedImageView>(R.id.imgMaterial)
        btnImgActivity = findViewById<FloatingActionButton>(R.id.btnImgActivity)
        imgActivity = findViewById<RoundedImageView>(R.id.imgActivity)
        btnUpload = findViewById<View>(R.id.btnUploadCa)
        btnUploadText = findViewById<TextView>(R.id.btnUploadText)
        containerField1 = findViewById<View>(R.id.containerField1)
        txtField1 = findViewById<TextView>(R.id.txtField1)
        editField1 = findViewById<EditText>(R.id.editField1)
        containerField2 = findViewById<View>(R.id.containerField2)
        txtField2 = findViewById<TextView>(R.id.txtField2)
        editField2 = findViewById<EditText>(R.id.editField2)

        // Must come before the supportActionBar calls below, which are only non-null once the
        // toolbar is installed as the action bar.
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true);
        supportActionBar!!.setDisplayShowHomeEnabled(true);

        // Spinner Brand Adapter
        val adapter = SpinnerAdapter(applicationContext, R.layout.spinner_brand, arrBrandName)
        spinnerBrand.adapter = adapter
        spinnerBrand.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p0: AdapterView<*>?, p1: View?, position: Int, p3: Long) {
                // Taking the id happens before the header check, so f_brand_c_id is briefly "0"
                // until the setSelection below fires this listener again for the next row.
                f_brand_c_id = arrBrandId[position]
                Log.e("spinnerBrand", f_brand_c_id.toString())
                // "0" marks a category header; skip to the next item
                if (f_brand_c_id == "0") {
                    // Moves the selection one row down, which raises another onItemSelected call
                    // for that row. For example, if position 0 is a category header, the spinner
                    // settles on position 1.
                    spinnerBrand.setSelection(position+1)
                }
            }
            override fun onNothingSelected(p0: AdapterView<*>?) {
            }
        }


        // Spinner Mech Adapter
        val adapterMech = SpinnerMechAdapter(applicationContext, R.layout.spinner_brand, mechs)
        spinnerMech.adapter = adapterMech
        spinnerMech.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p0: AdapterView<*>?, p1: View?, position: Int, p3: Long) {
                // Each new selection first hides both extra fields and clears their text. Hidden
                // fields therefore always submit "", and text typed for one mechanism never
                // carries into another.
                f_mech = mechs[position]
                containerField1.visibility = View.GONE
                containerField2.visibility = View.GONE
                editField1.setText("")
                editField2.setText("")
                if (f_mech!!.id == "0") {
                    // Example: groups A with two mechanisms and B with one give rows [A, a1, a2,
                    // B, b1]. Picking row 3 (header B) moves the selection to row 4 (b1), which
                    // re-enters this listener with a real mechanism.
                    spinnerMech.setSelection(position+1)
                } else {
                    // container 1
                    if (mechs[position].title_1 != null && mechs[position].title_1 != "null") {
                        containerField1.visibility = View.VISIBLE
                        txtField1.text = mechs[position].title_1
                        editField1.hint = mechs[position].hint_1
                        // Only "number" and "text" change the input type; any other field_1 value
                        // leaves whatever type the field last had.
                        if (mechs[position].field_1 == "number") {
                            editField1.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                        }
                        if (mechs[position].field_1 == "text") {
                            editField1.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
                        }
                    }

                    // container 2
                    if (mechs[position].title_2 != null && mechs[position].title_2 != "null") {
                        containerField2.visibility = View.VISIBLE
                        txtField2.text = mechs[position].title_2
                        editField2.hint = mechs[position].hint_2
                        if (mechs[position].field_2 == "number") {
                            editField2.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                        }
                        if (mechs[position].field_2 == "text") {
                            editField2.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
                        }
                    }

                    // container merch
                    if (mechs[position].type == "merch") {
                        containerMerch.visibility = View.VISIBLE
                    } else {
                        containerMerch.visibility = View.GONE
                    }
                }
            }
            override fun onNothingSelected(p0: AdapterView<*>?) {
            }
        }

        // spinner Merch
        val str_merch1  = mutableListOf("--Pilih Merchandise--")
        val str_merch = merchs.map { el ->
            el.name
        }
        str_merch1.addAll(str_merch)
        // Items are the plain merch names, with no leading placeholder, so a selected index maps
        // straight to the same index in merchs inside submit.
        spinnerMerch.setItems(merchs.map { el -> el.name })
        spinnerMerch.setSelectionNull()
        // Hidden until a "merch" mechanism is selected.
        containerMerch.visibility = View.GONE

        /**********
         * CLICK EVENTS
         **********/
        txtPeriod1.setOnClickListener{
            // Points the shared dialog's output at this field before opening it.
            curPeriod = txtPeriod1
            datePickerDialog.show()
        }
        txtPeriod2.setOnClickListener{
            curPeriod = txtPeriod2
            datePickerDialog.show()
        }

        // Material promosi
        btnImgMaterial.setOnClickListener {
            Log.e("f_imgPosmPath 1", f_imgPosmPath.toString())
            curPhoto = "material"
            takePicture()
        }

        // bukti aktivitas
        btnImgActivity.setOnClickListener {
            Log.e("f_imgActivityPath 1", f_imgActivityPath.toString())
            curPhoto = "activity"
            takePicture()
        }

        // The checks run in order and stop at the first failure with a short toast. Each photo is
        // compressed right after its own null check, so a compression failure on the material
        // photo stops before the activity photo is checked.
        btnUpload.setOnClickListener {
            // check data
            if (f_brand_c_id == null) {
                return@setOnClickListener Toast.makeText(applicationContext, "Pilih tipe Brand terlebih dahulu", Toast.LENGTH_SHORT).show()
            }
            if (f_brand_c_id == "") {
                return@setOnClickListener Toast.makeText(applicationContext, "Pilih tipe Brand terlebih dahulu", Toast.LENGTH_SHORT).show()
            }
            if (txtPeriod1.text.toString() == "" || txtPeriod2.text.toString() == "") {
                return@setOnClickListener Toast.makeText(applicationContext, "Tentukan periode terlebih dahulu", Toast.LENGTH_SHORT).show()
            }
            if (f_mech == null) {
                return@setOnClickListener Toast.makeText(applicationContext, "Pilih tipe promo terlebih dahulu", Toast.LENGTH_SHORT).show()
            }
            // Guards against a mechanism whose id is empty or came from a JSON null.
            if (f_mech!!.id == "" || f_mech!!.id == "null") {
                return@setOnClickListener Toast.makeText(applicationContext, "Pilih tipe Brand terlebih dahulu", Toast.LENGTH_SHORT).show()
            }
            // An extra field is required only when the mechanism defines a title for it, which is
            // the same condition the listener uses to show it.
            if (f_mech!!.title_1 != null && f_mech!!.title_1 != "null" && editField1.text.toString() == "") {
                return@setOnClickListener Toast.makeText(applicationContext, "Lengkapi bagian tipe promo \"${f_mech!!.title_1}\"terlebih dahulu", Toast.LENGTH_SHORT).show()
            }
            if (f_mech!!.title_2 != null && f_mech!!.title_2 != "null" && editField2.text.toString() == "") {
                return@setOnClickListener Toast.makeText(applicationContext, "Lengkapi bagian tipe promo \"${f_mech!!.title_2}\"terlebih dahulu", Toast.LENGTH_SHORT).show()
            }
            if (f_mech!!.type == "merch" && spinnerMerch.selectedIndicies.isEmpty()) {
                return@setOnClickListener Toast.makeText(applicationContext, "Pilih merchandise terlebih dahulu", Toast.LENGTH_SHORT).show()
            }
            if (f_imgPosmPath == null) {
                return@setOnClickListener Toast.makeText(applicationContext, "Ambil foto POSM terlebih dahulu", Toast.LENGTH_SHORT).show()
            }
            try {
                // Compressor writes a resized copy bounded by 1024 by 1024 pixels at quality 75;
                // the uploaded file is this copy, not the camera original.
                f_imgPosmFile = Compressor(applicationContext).setMaxWidth(1024).setMaxHeight(1024).setQuality(75).compressToFile(File(f_imgPosmPath!!))
            } catch (err: Exception) {
                return@setOnClickListener Toast.makeText(applicationContext, "Terjadi kesalahan, mohon ambil foto material promosi kembali.", Toast.LENGTH_SHORT).show()
            }

            if (f_imgActivityPath == null) {
                return@setOnClickListener Toast.makeText(applicationContext, "Ambil foto aktivitas terlebih dahulu", Toast.LENGTH_SHORT).show()
            }
            try {
                f_imgActivityFile = Compressor(applicationContext).setMaxWidth(1024).setMaxHeight(1024).setQuality(75).compressToFile(File(f_imgActivityPath!!))
            } catch (err: Exception) {
                return@setOnClickListener Toast.makeText(applicationContext, "Terjadi kesalahan, mohon ambil foto material promosi kembali.", Toast.LENGTH_SHORT).show()
            }

            submit()
        }

        toolbar.requestFocus()
    }

    private fun submit() {
        // Disables the upload button until the request ends, so a second tap cannot send the same
        // report twice while this one is pending.
        toggleGui(act = false)
        val uri = "$baseUrl/action/ca"

        val arrMerchCheck = ArrayList<String>()
        // Turns selected spinner indices into merch ids. Indices 0 and 2, with ids "5" and "9",
        // become the list ["5","9"], which Gson sends as a JSON array string.
        for (i in spinnerMerch.selectedIndicies) {
            val x = i.toInt()
            val checked_merch_id = merchs[x].id
            arrMerchCheck.add(checked_merch_id)
        }

        // AndroidNetworking delivers the result to the listener below, which updates views and
        // calls finish.
        AndroidNetworking.upload(uri)
                .addHeaders(MyHelper.basicRequest(applicationContext))
                .addMultipartParameter("spg_id", SharedData.getKey(applicationContext, "spg_id"))
                .addMultipartParameter("target_id", target_id)
                .addMultipartParameter("brand_id", f_brand_c_id)
                .addMultipartParameter("mech_id", f_mech!!.id)
                .addMultipartParameter("period1", txtPeriod1.text.toString())
                .addMultipartParameter("period2", txtPeriod2.text.toString())
                .addMultipartParameter("field_1", editField1.text.toString())
                .addMultipartParameter("field_2", editField2.text.toString())
                .addMultipartParameter("merch", Gson().toJson(arrMerchCheck))
                .addMultipartParameter("desc", editDesc.text.toString())
                .addMultipartFile("img_posm", f_imgPosmFile)
                .addMultipartFile("img_activity", f_imgActivityFile)
                .build()
                .getAsJSONObject(object: JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject?) {
                        Log.e("TambahCaActivity", Gson().toJson(response))
                        try {
                            // "ok" renews local CA data and closes, "error" shows the server
                            // message, and any other status goes to MyHelper.conResponseError. A
                            // missing key or a null response lands in the catch, which shows the
                            // exception message.
                            when(response!!.getString("status")) {
                                "ok" -> {
                                    val data = response.getJSONObject("data")
                                    val ca = data.getJSONArray("ca_data")
                                    // The returned "ca_data" array replaces the locally stored CA
                                    // records through ModelCaData.massRenew.
                                    ModelCaData.massRenew(applicationContext, ca)

                                    Toast.makeText(applicationContext, response.getString("message"), Toast.LENGTH_SHORT).show()
                                    // The "sync" extra with RESULT_OK tells the calling screen
                                    // that new data was saved.
                                    setResult(Activity.RESULT_OK, Intent().putExtra("sync", true))
                                    finish()
                                }
                                "error" -> {
                                    Toast.makeText(applicationContext, response.getString("message"), Toast.LENGTH_LONG).show()
                                }
                                else -> {
                                    MyHelper.conResponseError(this@TambahCaActivity, response.getString("status"), response.getString("message"), "comp")
                                }
                            }

                        } catch (err: Exception) {
                            Log.e("TambahCaActivity", Gson().toJson(err))
                            Toast.makeText(applicationContext, err.message, Toast.LENGTH_LONG).show()
                        }
                        // Runs after every outcome except a throw from the catch block itself,
                        // re-enabling the button even when the activity has just been finished.
                        toggleGui(act = true)
                    }
                    override fun onError(anError: ANError?) {
                        // Network and HTTP failures are handled by MyHelper.handleANError, then
                        // the button is restored.
                        MyHelper.handleANError(anError!!, applicationContext, "TambahCaActivity")
                        toggleGui(act = true)
                    }
                })
    }

    // GUI Loader
    private fun toggleGui(act: Boolean) {
        // true restores the idle label and enables the button; false shows the uploading label and
        // disables it.
        if (act) {
            btnUpload.isEnabled = true
            btnUploadText.text = "Unggah Activity"
        } else {
            btnUpload.isEnabled = false
            btnUploadText.text = "Sedang Mengunggah..."
        }
    }

    /**********
     * Start Camera
     **********/
    private fun takePicture() {
        // Nothing happens if no camera app can handle the intent, or if creating the target file
        // throws IOException.
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (takePictureIntent.resolveActivity(packageManager) != null) {
            // Create the File where the photo should go
            var photoFile: File? = null
            try {
                photoFile = createImageFile()
            } catch (ex: IOException) {
                // Error occurred while creating the File
            }

            // Continue only if the File was successfully created
            if (photoFile != null) {
                val photoURI =
                        FileProvider.getUriForFile(this, "id.cynelia.bintang", photoFile)
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // On success the preview is rebuilt from the path createImageFile set. On any other result
        // for the camera request, the path is put back to its earlier value so it does not point
        // at the fresh, empty file.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            loadImageFromFile()
        } else if (requestCode == REQUEST_IMAGE_CAPTURE) {
            if (curPhoto == "material") f_imgPosmPath = prevPhotoPath else f_imgActivityPath = prevPhotoPath
        }
    }

    private fun loadImageFromFile() {
        // A curPhoto of "" or any other value loads nothing.
        when(curPhoto) {
            "activity" -> {
                // Decodes the saved photo through Compressor with its default settings and shows
                // the resulting bitmap as the preview.
                val bitmap: Bitmap = Compressor(applicationContext).compressToBitmap(File(f_imgActivityPath!!))
                imgActivity.setImageBitmap(bitmap)
            }
            "material" -> {
                val bitmap: Bitmap = Compressor(applicationContext).compressToBitmap(File(f_imgPosmPath!!))
                imgMaterial.setImageBitmap(bitmap)
            }
        }
    }

    private fun createImageFile(): File {
        val datetime = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val photoDir = this.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
        // The name follows "MBI_yyyyMMdd_HHmmss_" plus a random part that createTempFile adds,
        // ending in ".jpg", inside the app's external pictures folder.
        val photo = File.createTempFile("MBI_" + datetime + "_", ".jpg", photoDir)
        // Keeps the path being replaced, so onActivityResult can restore it if the shot is
        // cancelled.
        prevPhotoPath = if (curPhoto == "material") f_imgPosmPath else f_imgActivityPath
        if (curPhoto == "material") {
            f_imgPosmPath = photo.absolutePath
        } else {
            f_imgActivityPath = photo.absolutePath
        }
        return photo
    }

    /**********
     * Save Instances
     **********/
    override fun onSaveInstanceState(outState: Bundle) {
        Log.e("onSaveInstanceState", "onSaveInstanceState")
        // The camera app can cause this activity to be recreated, so the image paths and curPhoto
        // are saved here to let onActivityResult and loadImageFromFile find the right file
        // afterwards. The keys must match those read in onCreate and onRestoreInstanceState.
        outState.putParcelable("photoUri", photoUri)
        outState.putString("f_imgPosmPath", f_imgPosmPath)
        outState.putString("f_imgActivityPath", f_imgActivityPath)
        outState.putString("curPhoto", curPhoto)
        outState.putString("prevPhotoPath", prevPhotoPath)
        outState.putString("target_id", target_id)
        super.onSaveInstanceState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        Log.e("onRestoreInstanceState", "onRestoreInstanceState")
        // Runs after onCreate and reapplies the saved values, including prevPhotoPath, which
        // onCreate does not read.
        photoUri = savedInstanceState?.getParcelable("photoUri")
        f_imgPosmPath = savedInstanceState?.getString("f_imgPosmPath")
        f_imgActivityPath = savedInstanceState?.getString("f_imgActivityPath")
        curPhoto = savedInstanceState?.getString("curPhoto") ?: curPhoto
        prevPhotoPath = savedInstanceState?.getString("prevPhotoPath")
        target_id = savedInstanceState?.getString("target_id")
        super.onRestoreInstanceState(savedInstanceState!!)
    }

    /**********
     * Spinner Brand
     **********/
    inner class SpinnerAdapter(context: Context, private val resource: Int, private val objects: List<String>):
            ArrayAdapter<String>(context, resource, objects) {
        /**
         * Both the closed spinner and its dropdown rows use the same layout logic.
         */
        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
            return getCustomView(position, convertView, parent)
        }
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            return getCustomView(position, convertView, parent)
        }
        private fun getCustomView(position: Int, convertView: View?, parent: ViewGroup): View {
            // A new row view is inflated on every call; convertView is not reused.
            val layout = LayoutInflater.from(parent.context).inflate(R.layout.spinner_brand, parent, false)
            val txtBrand: TextView = layout.findViewById<TextView>(R.id.txtBrand)
            val txtCat: TextView = layout.findViewById<TextView>(R.id.txtCat)
            val containerCat: View  = layout.findViewById<View>(R.id.containerCat)
            val containerName: View  = layout.findViewById<View>(R.id.containerName)
            // A name containing "@" is shown in the category layout; a name without it is shown as
            // a plain brand row.
            val split = objects[position].split("@")
            txtBrand.text = split[0]
            if (split.count() > 1) {
                txtCat.text = split[0]
                containerCat.visibility = View.VISIBLE
                containerName.visibility = View.GONE
            } else {
                containerCat.visibility = View.GONE
                containerName.visibility = View.VISIBLE
            }
            return layout
        }
    }

    /**********
     * Spinner Mech
     **********/
    inner class Mech(var id: String, var type: String, var name: String, var title_1: String?, var field_1: String?, var hint_1: String?, var title_2: String?, var field_2: String?, var hint_2: String?) {

    }
    inner class SpinnerMechAdapter(context: Context, resource: Int, private val objects: ArrayList<Mech>):
            ArrayAdapter<Mech>(context, resource, objects) {
        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
            return getCustomView(position, parent)
        }
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            return getCustomView(position, parent)
        }
        /**
         * Sets both text views to the same name and lets the id decide which container is visible,
         * so headers and mechanisms look different in the list.
         */
        private fun getCustomView(position: Int, parent: ViewGroup): View {
            val layout = LayoutInflater.from(parent.context).inflate(R.layout.spinner_mech, parent, false)
            val txtBrand: TextView = layout.findViewById<TextView>(R.id.txtBrand)
            val txtCat: TextView = layout.findViewById<TextView>(R.id.txtType)
            val containerCat: View  = layout.findViewById<View>(R.id.containerCat)
            val containerName: View  = layout.findViewById<View>(R.id.containerName)
            txtBrand.text = objects[position].name
            txtCat.text = objects[position].name
            // Rows with id "0" are the headers built in onCreate and show the category container.
            if (objects[position].id == "0") {
                containerCat.visibility = View.VISIBLE
                containerName.visibility = View.GONE
            } else {
                containerCat.visibility = View.GONE
                containerName.visibility = View.VISIBLE
            }
            return layout
        }
    }

    // Merchandise item
    inner class Merch(var id: String, var name: String)

    /**
     * Makes the toolbar's up arrow act like the back button instead of navigating to a parent
     * screen.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}

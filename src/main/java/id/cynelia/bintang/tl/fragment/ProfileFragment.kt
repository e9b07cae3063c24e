/*
 * Shows the signed-in user's profile and a list of data entries that the user can edit and upload.
 * The entries are defined by a JSON array stored under "database_bp". syncUI groups them by
 * category into arrCat and renders them in nested RecyclerViews. Each entry is a text, image or
 * file type. Text edits are kept in each entry's value and posted together by submitText. An image
 * or file pick goes through startActivityForResult, with cur_m_key recording which entry it
 * belongs to, and onActivityResult then uploads it. An "ok" reply replaces the local records
 * through ModelDbTl.massRenew and calls syncUI again. sync pulls the profile from the server,
 * stores it, and then redraws.
 */
package id.cynelia.bintang.tl.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.gson.Gson
import com.squareup.picasso.Picasso

import id.cynelia.bintang.R
import id.cynelia.bintang.activity.LoginActivity
import id.cynelia.bintang.helper.MyHelper
import id.cynelia.bintang.helper.SharedData
import id.cynelia.bintang.helper.ViewDataSync
import id.cynelia.bintang.model.ModelDbTl

import java.io.File

import org.jetbrains.anko.doAsync
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every lateinit view and the context c are assigned in onViewCreated, so sync, syncUI and the
 * submit methods must not run before it.
 */
class ProfileFragment : Fragment() {
    lateinit var c: Context
    lateinit var txtName: TextView
    lateinit var txtAgency: TextView
    lateinit var txtArea: TextView
    lateinit var txtPo: TextView
    private lateinit var txtTitle: TextView
    lateinit var btnSaveText: View
    private lateinit var btnSync: View
    private lateinit var imgBtnSync: ImageView
    private lateinit var rotation: Animation
    /**
     * Set to true by toggleGui(false) and back to false by toggleGui(true). While it is true, sync
     * returns early, so this fragment has at most one profile request running at a time.
     */
    private var isSyncing = false
    /**
     * Loading dialog built in onViewCreated. Each submit method shows it and dismisses it on every
     * path: a failed file read, any onResponse outcome, and onError.
     */
    private lateinit var alertDialog: AlertDialog

    lateinit var listCategory: RecyclerView
    /**
     * Request codes for the image and file pickers, compared in onActivityResult. They must stay
     * different, or an image result would be uploaded as a file or the other way round.
     */
    var REQUEST_IMG_DB = 1
    var REQUEST_FILE_DB = 2
    /**
     * Key of the entry whose picker was opened last. A click handler in AdapterDbString sets it
     * before startActivityForResult, and submitImage or submitFile sends it as the m_key multipart
     * parameter. It stays empty until a picker button is pressed.
     */
    var cur_m_key = ""
    /**
     * Entries grouped by category. syncUI replaces this with a new list on every call, and
     * submitText reads the entries' values from it.
     */
    var arrCat = ArrayList<InnerCategory>()

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.tl_fragment_profile, container, false)
    }

    /**
     * Image endpoint. Callers append "?filename=…&size=thumb" or "&size=small" to it.
     */
    var dbImgUrl = ""
    private var dbFileUrl = ""
    private var baseUrl = ""

    /**
     * Builds the URLs, binds the views and listeners, then either fetches from the server or
     * renders stored data, depending on the arguments.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        MyHelper.checkPermission(activity!!)
        baseUrl = resources.getString(R.string.server)
        // dbImgUrl and dbFileUrl are built from the bare server string. baseUrl is then reset with
        // a "/tl" suffix for the API calls, so this order matters. With a server string S, images
        // load from S + url_img_db_tl, while the profile request goes to S/tl/view/profile.
        dbImgUrl =
                baseUrl + resources.getString(R.string.url_img_db_tl)
        dbFileUrl =
                baseUrl + resources.getString(R.string.url_file_db_tl)
        baseUrl = resources.getString(R.string.server) + "/tl"
        Log.e("dbImgUrl", dbImgUrl)
        // The application context outlives the activity, so callbacks that run after the user has
        // left the screen can still read SharedData through c.
        c = activity!!.applicationContext
        rotation = AnimationUtils.loadAnimation(c, R.anim.rotate)
        alertDialog = MyHelper.initDialogLoading(
                activity!!,
                layoutInflater,
                R.layout.dialog_uploading
        )
        txtTitle = view.findViewById(R.id.txtTitle)
        btnSync = view.findViewById(R.id.btnSync)
        imgBtnSync = view.findViewById(R.id.imgBtnSync)

        txtName = view.findViewById(R.id.txtName)
        txtAgency = view.findViewById(R.id.txtAgency)
        txtPo = view.findViewById(R.id.txtPo)
        txtArea = view.findViewById(R.id.txtArea)
        listCategory = view.findViewById(R.id.listCategory)
        btnSaveText = view.findViewById(R.id.btnSaveText)
        // Hidden until a text watcher sees an edit. syncUI and submitText hide it again.
        btnSaveText.visibility = View.GONE

        txtTitle.text = "Profile"
        btnSync.setOnClickListener {
            sync()
        }
        btnSaveText.setOnClickListener {
            submitText()
        }
        // Logging out sets is_login to "0", opens LoginActivity and finishes the host activity.
        view.findViewById<View>(R.id.btnLogout).setOnClickListener {
            SharedData.setKey(context!!, "is_login", "0")
            startActivity(Intent(context!!, LoginActivity::class.java))
            activity!!.finish()
        }
        view.findViewById<ImageView>(R.id.imgProfile).setOnClickListener {
        }

        // A "sync" argument of true fetches from the server first. If it is false, or there are no
        // arguments, only the stored data is rendered.
        arguments?.let {
            if (it.getBoolean("sync")) {
                sync()
            } else {
                syncUI()
            }
        } ?: syncUI()
    }

    /**
     * Posts tl_id to view/profile. toggleGui(false) marks the sync as running before the request
     * starts, and the response or error paths below clear it.
     */
    fun sync(hard: Boolean = true) {
        if (isSyncing) {
            Toast.makeText(c, "Sync is in progress", Toast.LENGTH_SHORT).show()
            return
        }
        toggleGui(false, hard)

        AndroidNetworking.post("$baseUrl/view/profile")
            .addHeaders(MyHelper.basicRequestTl(c))
            .addBodyParameter("tl_id", SharedData.getKey(c, "tl_id"))
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    // Parsing and storing the response run on a background thread, so every view
                    // change below is posted with runOnUiThread. The data is stored through the
                    // application context c, and the view changes are skipped once the user has
                    // left the screen and the fragment has no activity.
                    doAsync {
                        Log.e("ProfileFragment", response.toString())
                        try {
                            val status = response.getString("status")
                            // A non-ok status goes to MyHelper.conResponseError together with the
                            // status, the message and the "profile" tag, and nothing is stored.
                            if (status != "ok") {
                                activity?.runOnUiThread {
                                    MyHelper.conResponseError(
                                        activity ?: return@runOnUiThread,
                                        response.getString("status"),
                                        response.getString("message"), "profile"
                                    )
                                }
                            } else {
                                val data = response.getJSONObject("data")
                                // Stores the reply's data object through ViewDataSync.syncDataTl
                                // under "profile". syncUI below reads SharedData and ModelDbTl
                                // afterwards.
                                ViewDataSync.syncDataTl(
                                    c,
                                    data,
                                    "profile",
                                    null
                                )
                                activity?.runOnUiThread {
                                }
                            }
                        } catch (e: Exception) {
                            // A missing status, message or data field throws a JSONException from
                            // getString or getJSONObject, and it ends up here as a toast.
                            activity?.runOnUiThread {
                                Log.e("Profile", Gson().toJson(e))
                                Toast.makeText(c, e.message, Toast.LENGTH_LONG).show()
                            }
                        }


                        // Runs after an ok status, an error status or an exception alike, so the
                        // list is redrawn and the spinner stops in each case, provided the
                        // activity is still attached.
                        activity?.runOnUiThread {
                            syncUI()
                            toggleGui(true)
                        }
                    }
                }

                // A network or parse failure skips syncUI, so the screen keeps showing the last
                // stored data. toggleGui(true) clears the flag so sync can run again.
                override fun onError(error: ANError) {
                    MyHelper.handleANError(error, c, "Profile")
                    toggleGui(true)
                }

            })
    }

    /**
     * Keeps the spinning icon and isSyncing in step: the animation runs exactly while the flag is
     * true.
     */
    private fun toggleGui(enable: Boolean, hard: Boolean = true) {
        if (enable) {
            imgBtnSync.clearAnimation()
            isSyncing = false
        } else {
            imgBtnSync.startAnimation(rotation)
            isSyncing = true
        }
    }

    /**
     * Without "database_bp" it returns before touching any view, so even the name fields stay
     * blank. Otherwise the SharedData reads, the ModelDbTl lookup and the JSON parsing run in the
     * background, and each view change is posted to the UI thread.
     */
    fun syncUI() {
        if (!SharedData.hasKey(c, "database_bp")) return
        doAsync {
            // Resets the save button because the list is about to be rebuilt and any unsaved edits
            // are dropped. The area line shows as "area / region".
            activity!!.runOnUiThread {
                btnSaveText.visibility = View.GONE
                txtName.text = SharedData.getKey(c, "spg_name")
                txtAgency.text = SharedData.getKey(c, "spg_agency")
                txtPo.text = SharedData.getKey(c, "spg_hoas")
                txtArea.text = "${SharedData.getKey(c, "spg_area")} / ${SharedData.getKey(
                    c,
                    "spg_region"
                )}"
            }

            // The value stored under "meta_profile" is used as a ModelDbTl key. If a record
            // exists, its m_value is the file name loaded as the profile thumbnail.
            val mProfile =
                    ModelDbTl.getByKey(context!!, SharedData.getKey(c, "meta_profile"))
            mProfile?.let {
                activity!!.runOnUiThread {
                    Picasso.get()
                            .load(dbImgUrl + "?filename=${it.m_value}&size=thumb")
                            .into(view!!.findViewById<ImageView>(R.id.imgProfile))
                }
            }
            // Each row must have key, name, type, category and placeholder fields, or getString
            // throws a JSONException. Rows are grouped while keeping the order in which each
            // category first appears. For rows with categories A, B, A, categories becomes [A, B],
            // mapList[A] holds two entries and mapList[B] holds one.
            val databaseBp = SharedData.getKey(c, "database_bp")
            val jBp = JSONArray(databaseBp)
            val categories = ArrayList<String>()
            val mapList = HashMap<String, ArrayList<InnerDbBp>>()
            // A fresh list, so entries from an earlier call are not kept. The adapter built below
            // receives this new list.
            arrCat = ArrayList()

            for (i in 0 until jBp.length()) {
                if (!categories.contains(jBp.getJSONObject(i).getString("category"))) {
                    categories.add(jBp.getJSONObject(i).getString("category"))
                    mapList[jBp.getJSONObject(i).getString("category")] = ArrayList()
                    mapList[jBp.getJSONObject(i).getString("category")]?.add(
                            InnerDbBp(
                                    jBp.getJSONObject(i).getString("key"),
                                    jBp.getJSONObject(i).getString("name"),
                                    jBp.getJSONObject(i).getString("type"),
                                    jBp.getJSONObject(i).getString("category"),
                                    jBp.getJSONObject(i).getString("placeholder"),
                                    null
                            )
                    )
                } else {
                    mapList[jBp.getJSONObject(i).getString("category")]?.add(
                            InnerDbBp(
                                    jBp.getJSONObject(i).getString("key"),
                                    jBp.getJSONObject(i).getString("name"),
                                    jBp.getJSONObject(i).getString("type"),
                                    jBp.getJSONObject(i).getString("category"),
                                    jBp.getJSONObject(i).getString("placeholder"),
                                    null
                            )
                    )
                }
            }
            // The loop variable c hides the fragment's context field inside this loop.
            // mapList[c]!! holds because every category added to categories got its map entry in
            // the same step.
            for (c in categories) {
                arrCat.add(InnerCategory(c, mapList[c]!!))
            }

            // A new adapter is set on each call, so the entries' values start as null again and
            // are filled from stored records as the rows bind.
            activity!!.runOnUiThread {
                listCategory.apply {
                    setHasFixedSize(true)
                    setItemViewCacheSize(20)
                    layoutManager = LinearLayoutManager(c)
                    adapter = AdapterCategory(arrCat)
                }
            }
        }
    }

    /**
     * Only RESULT_OK with a non-null data Uri starts an upload. A cancelled picker does nothing,
     * and cur_m_key keeps its last value.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_IMG_DB) {
                data?.data?.let {
                    submitImage(it)
                }
            } else if (requestCode == REQUEST_FILE_DB) {
                data?.data?.let {
                    submitFile(it)
                }
            }
        }
    }

    /**
     * Sends every entry whose value is not null as an (m_key, m_value) pair in the j_form JSON.
     * Image and file entries keep a null value, so they are never included. For a category with
     * three text entries where two have a stored or typed value, j_form holds two objects.
     */
    private fun submitText() {
        // Hidden right away, and shown again only when a watcher sees a new edit.
        btnSaveText.visibility = View.GONE
        alertDialog.show()
        val form = ArrayList<FormDbBpString>()
        arrCat.forEach { cat ->
            cat.listDb.forEach { row ->
                row.value?.let { FormDbBpString(row.key!!, it) }?.let { form.add(it) }
            }
        }
        AndroidNetworking.post("$baseUrl/action/dbbp/text")
                .addHeaders(MyHelper.basicRequestTl(c))
                .addBodyParameter("tl_id", SharedData.getKey(c, "tl_id"))
                .addBodyParameter("j_form", Gson().toJson(form))
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject) {
                        Log.e("TambahPOSMActivity", Gson().toJson(response))
                        try {
                            // There are three outcomes. "error" shows the server message. "ok"
                            // replaces the local records and redraws. Any other status goes to
                            // conResponseError.
                            when (response.getString("status")) {
                                "error" -> {
                                    Toast.makeText(
                                            context,
                                            response.getString("message"),
                                            Toast.LENGTH_LONG
                                    ).show()
                                }
                                "ok" -> {
                                    val data = response.getJSONObject("data")
                                    // massRenew replaces the local records with the tl_db array,
                                    // and syncUI then rebuilds the list from them.
                                    ModelDbTl.massRenew(
                                            c, data.getJSONArray("tl_db")
                                    )
                                    Toast.makeText(
                                            context,
                                            response.getString("message"),
                                            Toast.LENGTH_SHORT
                                    ).show()
                                    syncUI()
                                }
                                else -> {
                                    MyHelper.conResponseError(
                                            activity!!,
                                            response.getString("status"),
                                            response.getString("message"), "profile"
                                    )
                                }
                            }
                        } catch (e: Exception) {
                            Log.e("TambahPOSMActivity", Gson().toJson(e))
                            Toast.makeText(context, e.message, Toast.LENGTH_LONG).show()
                        }
                        // Runs after every onResponse outcome, including a caught exception, so
                        // the dialog is always closed here.
                        alertDialog.dismiss()
                    }

                    override fun onError(anError: ANError) {
                        MyHelper.handleANError(anError, context!!, "ProfileFragment")
                        alertDialog.dismiss()
                    }
                })
    }

    /**
     * Turns the picked Uri into a File through MyHelper.imageFromUri. If that throws, it shows a
     * toast, closes the dialog and sends no request.
     */
    private fun submitImage(uri: Uri) {
        alertDialog.show()
        val imgFile: File
        try {
            imgFile = MyHelper.imageFromUri(context!!, uri)
        } catch (e: Exception) {
            Toast.makeText(
                    context,
                    "Terjadi kesalahan, silahkan ulangi operasi",
                    Toast.LENGTH_LONG
            ).show()
            alertDialog.dismiss()
            return
        }
        // Multipart upload of tl_id, the entry key in cur_m_key, and the image file as m_value.
        AndroidNetworking.upload("$baseUrl/action/dbbp/image")
                .addHeaders(MyHelper.basicRequestTl(context!!))
                .addMultipartParameter("tl_id", SharedData.getKey(context!!, "tl_id"))
                .addMultipartParameter("m_key", cur_m_key)
                .addMultipartFile("m_value", imgFile)
                .build()
                .getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject) {
                        Log.e("TambahPOSMActivity", Gson().toJson(response))
                        try {
                            when (response.getString("status")) {
                                "error" -> {
                                    Toast.makeText(
                                            context,
                                            response.getString("message"),
                                            Toast.LENGTH_LONG
                                    ).show()
                                }
                                "ok" -> {
                                    val data = response.getJSONObject("data")
                                    ModelDbTl.massRenew(
                                            c, data.getJSONArray("tl_db")
                                    )
                                    Toast.makeText(
                                            context,
                                            response.getString("message"),
                                            Toast.LENGTH_SHORT
                                    ).show()
                                    // Only the image upload sets the "absen" sync-UI flag.
                                    // submitText and submitFile do not.
                                    SharedData.setSyncUi(context!!, "absen", true)
                                    syncUI()
                                }
                                else -> {
                                    MyHelper.conResponseError(
                                            activity!!,
                                            response.getString("status"),
                                            response.getString("message"), "profile"
                                    )
                                }
                            }
                        } catch (e: Exception) {
                            Log.e("TambahPOSMActivity", Gson().toJson(e))
                            Toast.makeText(context, e.message, Toast.LENGTH_LONG).show()
                        }
                        alertDialog.dismiss()
                    }

                    override fun onError(anError: ANError) {
                        MyHelper.handleANError(anError, context!!, "ProfileFragment")
                        alertDialog.dismiss()
                    }
                })
    }

    /**
     * Same flow as submitImage, but it reads the file through MyHelper.fileFromUri and posts to
     * the file endpoint.
     */
    private fun submitFile(uri: Uri) {
        alertDialog.show()
        val file: File
        try {
            file = MyHelper.fileFromUri(context!!, uri)
        } catch (e: Exception) {
            Toast.makeText(
                    context,
                    "Terjadi kesalahan, silahkan ulangi operasi",
                    Toast.LENGTH_LONG
            ).show()
            alertDialog.dismiss()
            return
        }
        AndroidNetworking.upload("$baseUrl/action/dbbp/file")
                .addHeaders(MyHelper.basicRequestTl(context!!))
                .addMultipartParameter("tl_id", SharedData.getKey(context!!, "tl_id"))
                .addMultipartParameter("m_key", cur_m_key)
                .addMultipartFile("m_value", file)
                .build()
                .getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject) {
                        Log.e("TambahPOSMActivity", Gson().toJson(response))
                        try {
                            when (response.getString("status")) {
                                "error" -> {
                                    Toast.makeText(
                                            context,
                                            response.getString("message"),
                                            Toast.LENGTH_LONG
                                    ).show()
                                }
                                "ok" -> {
                                    val data = response.getJSONObject("data")
                                    ModelDbTl.massRenew(
                                            c, data.getJSONArray("tl_db")
                                    )
                                    Toast.makeText(
                                            context,
                                            response.getString("message"),
                                            Toast.LENGTH_SHORT
                                    ).show()
                                    syncUI()
                                }
                                else -> {
                                    MyHelper.conResponseError(
                                            activity!!,
                                            response.getString("status"),
                                            response.getString("message"), "profile"
                                    )
                                }
                            }
                        } catch (e: Exception) {
                            Log.e("TambahPOSMActivity", Gson().toJson(e))
                            Toast.makeText(context, e.message, Toast.LENGTH_LONG).show()
                        }
                        alertDialog.dismiss()
                    }

                    override fun onError(anError: ANError) {
                        MyHelper.handleANError(anError, context!!, "ProfileFragment")
                        alertDialog.dismiss()
                    }
                })
    }

    /**
     * One row per category. Each row holds a nested RecyclerView driven by AdapterDbString over
     * that category's entries.
     */
    inner class AdapterCategory(private val dataSource: ArrayList<InnerCategory>) :
            RecyclerView.Adapter<AdapterCategory.ViewHolder>() {
        /**
         * Taken from the parent in onCreateViewHolder. RecyclerView creates a holder before it
         * binds one, so this is always set by the time onBindViewHolder reads it.
         */
        lateinit var context: Context
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            context = parent.context
            return ViewHolder(
                    LayoutInflater.from(parent.context)
                            .inflate(R.layout.profile_list_category, parent, false)
            )
        }

        override fun getItemCount(): Int {
            return dataSource.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // A null category name gives the title "Data null", because the null from ?. is
            // inserted into the template.
            holder.txtCategory.text = "Data ${dataSource[position].name?.capitalize()}"
            holder.listDb.apply {
                setHasFixedSize(true)
                setItemViewCacheSize(20)
                layoutManager = LinearLayoutManager(context)
                // The nested adapter is rebuilt on every bind and receives the fragment's image
                // and file URLs.
                adapter = AdapterDbString(
                        dataSource[position].listDb, dbImgUrl, dbFileUrl
                )
            }
        }

        inner class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
            val txtCategory = view.findViewById<TextView>(R.id.txtCategory)
            val listDb = view.findViewById<RecyclerView>(R.id.listDb)
        }
    }

    /**
     * Renders each entry by its type. Text entries become an editable field. Image and file
     * entries switch between an empty state and a stored-value state.
     */
    inner class AdapterDbString(
            val dataSource: ArrayList<InnerDbBp>,
            private val dbImgUrl: String,
            val dbFileUrl: String
    ) : RecyclerView.Adapter<AdapterDbString.ViewHolder>() {
        lateinit var context: Context
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            context = parent.context
            return ViewHolder(
                    LayoutInflater.from(parent.context)
                            .inflate(R.layout.profile_list_db_string, parent, false)
            )
        }

        override fun getItemCount(): Int {
            return dataSource.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.txtData.text = dataSource[position].name

            // On API 24 and above, the two-argument fromHtml with FROM_HTML_MODE_LEGACY is used.
            // Older versions fall back to the one-argument form. In both cases the placeholder
            // shows as an italic hint.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                holder.editData.hint = Html.fromHtml(
                        "<i>${dataSource[position].placeholder}</i>",
                        Html.FROM_HTML_MODE_LEGACY
                )
            } else {
                @Suppress("DEPRECATION")
                holder.editData.hint =
                        Html.fromHtml("<i><small>${dataSource[position].placeholder}<small></i>")
            }

            // The stored record for this entry's key. A null result means nothing has been saved
            // for it yet.
            val meta = ModelDbTl.getByKey(context, dataSource[position].key!!)
            // All three containers are hidden first because a recycled holder may have shown
            // another type before. A type other than text, image or file leaves the row with only
            // its label.
            holder.containerText.visibility = View.GONE
            holder.containerImage.visibility = View.GONE
            holder.containerFile.visibility = View.GONE
            when (dataSource[position].type) {
                "text" -> {
                    holder.containerText.visibility = View.VISIBLE
                    // A recycled row still holds the watcher and the text of the item it showed
                    // before. Both are dropped first, so that item gets no writes from this row.
                    holder.textWatcher?.let { holder.editData.removeTextChangedListener(it) }
                    holder.editData.setText("")
                    meta?.let {
                        holder.editData.setText(it.m_value)
                        // Copying the stored value into value means an unchanged text entry is
                        // still sent again when any edit is saved.
                        dataSource[position].value = it.m_value

                    }
                    // setText above runs before this listener is attached, so filling in the
                    // stored value does not count as an edit. The listener is kept on the holder
                    // for the next bind to remove.
                    holder.editData.addTextChangedListener(object : TextWatcher {
                        override fun onTextChanged(
                                s: CharSequence?,
                                start: Int,
                                before: Int,
                                count: Int
                        ) {
                        }

                        override fun beforeTextChanged(
                                s: CharSequence?,
                                start: Int,
                                count: Int,
                                after: Int
                        ) {
                        }

                        override fun afterTextChanged(s: Editable?) {
                            // Every edit stores the whole current text in the entry and shows the
                            // save button.
                            dataSource[position].value = s.toString()
                            btnSaveText.visibility = View.VISIBLE
                        }
                    }.also { holder.textWatcher = it })
                }
                "image" -> {
                    // containerImage0 is the empty state. containerImage1 shows the stored image
                    // at size "small" and replaces the empty state when a record exists.
                    holder.containerImage.visibility = View.VISIBLE
                    holder.containerImage0.visibility = View.VISIBLE
                    holder.containerImage1.visibility = View.GONE
                    meta?.let {
                        holder.containerImage0.visibility = View.GONE
                        holder.containerImage1.visibility = View.VISIBLE

                        Picasso.get()
                                .load(dbImgUrl + "?filename=${it.m_value}&size=small")
                                .into(holder.imgDb)
                    }
                    holder.btnImgNew.setOnClickListener {
                        cur_m_key = dataSource[position].key!!
                        startActivityForResult(
                                Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                                        .putExtra(
                                                Intent.EXTRA_MIME_TYPES,
                                                arrayOf("image/jpeg", "image/png")
                                        ),
                                REQUEST_IMG_DB
                        )
                    }
                    holder.btnImgUpdate.setOnClickListener {
                        cur_m_key = dataSource[position].key!!
                        startActivityForResult(
                                Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                                        .putExtra(
                                                Intent.EXTRA_MIME_TYPES,
                                                arrayOf("image/jpeg", "image/png")
                                        ),
                                REQUEST_IMG_DB
                        )
                    }
                }
                "file" -> {
                    // containerFile0 is the empty state. containerFile1 shows the stored file name
                    // and a download button, which opens dbFileUrl with that file name through
                    // ACTION_VIEW.
                    holder.containerFile.visibility = View.VISIBLE
                    holder.containerFile0.visibility = View.VISIBLE
                    holder.containerFile1.visibility = View.GONE
                    meta?.let {
                        holder.containerFile0.visibility = View.GONE
                        holder.containerFile1.visibility = View.VISIBLE

                        holder.txtFile.text = it.m_value
                        holder.btnFileDownload.setOnClickListener { v ->
                            cur_m_key = dataSource[position].key!!
                            startActivity(
                                    Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse(dbFileUrl + "?filename=${meta.m_value}")
                                    )
                            )
                        }
                    }
                    holder.btnFileUpdate.setOnClickListener {
                        cur_m_key = dataSource[position].key!!
                        startActivityForResult(
                                Intent(Intent.ACTION_GET_CONTENT).setType("*/*"),
                                REQUEST_FILE_DB
                        )
                    }
                    holder.btnFileNew.setOnClickListener {
                        cur_m_key = dataSource[position].key!!
                        startActivityForResult(
                                Intent(Intent.ACTION_GET_CONTENT).setType("*/*"),
                                REQUEST_FILE_DB
                        )
                    }
                }
            }
        }

        /**
         * Looks up every view once per holder. textWatcher holds the last watcher attached in
         * bind, so the next bind can remove it.
         */
        inner class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
            val txtData = view.findViewById<TextView>(R.id.txtData)
            val editData = view.findViewById<EditText>(R.id.editData)
            val containerText = view.findViewById<View>(R.id.containerText)
            val containerImage = view.findViewById<View>(R.id.containerImage)
            val containerImage0 = view.findViewById<View>(R.id.containerImage0)
            val containerImage1 = view.findViewById<View>(R.id.containerImage1)
            val txtFile = view.findViewById<TextView>(R.id.txtFile)
            val btnFileUpdate = view.findViewById<View>(R.id.btnFileUpdate)
            val btnFileDownload = view.findViewById<View>(R.id.btnFileDownload)
            val btnFileNew = view.findViewById<View>(R.id.btnFileNew)
            val containerFile = view.findViewById<View>(R.id.containerFile)
            val containerFile0 = view.findViewById<View>(R.id.containerFile0)
            val containerFile1 = view.findViewById<View>(R.id.containerFile1)
            val btnImgNew = view.findViewById<View>(R.id.btnImgNew)
            val btnImgUpdate = view.findViewById<View>(R.id.btnImgUpdate)
            val imgDb = view.findViewById<ImageView>(R.id.imgDb)
            var textWatcher: TextWatcher? = null
        }
    }

    /**
     * A category name and its entries, in the order they appear in "database_bp".
     */
    inner class InnerCategory(
            var name: String?,
            var listDb: ArrayList<InnerDbBp>
    )

    /**
     * value stays null until a stored record or an edit fills it, and submitText sends only
     * entries whose value is not null.
     */
    inner class InnerDbBp(
            var key: String?,
            var name: String?,
            var type: String?,
            var category: String?,
            var placeholder: String?,
            var value: String?
    )

    /**
     * Gson turns these field names into the keys m_key and m_value of each object in the j_form
     * array.
     */
    inner class FormDbBpString(
        var m_key: String,
        var m_value: String
    )
}

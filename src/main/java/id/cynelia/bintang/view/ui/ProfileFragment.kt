/*
 * Shows a profile screen: header texts, then categories whose rows are typed fields (text, image,
 * file or date), with each row's saved value looked up in ModelDbBp by its key. onViewCreated
 * builds the server URLs, wires the buttons, then either posts a profile sync or rebuilds the
 * screen from the locally stored "database_bp" JSON on a background task. Text and date rows write
 * edits into InnerDbBp.value through watchers, and the save button posts every non-null value as
 * one JSON form. Image and file rows start pickers; their results return through onActivityResult
 * and are uploaded multipart under whatever key cur_m_key holds. Each save path shows the loading
 * dialog first, on "ok" renews the local store through ModelDbBp.massRenew and calls syncUI again,
 * and dismisses the dialog once the response or error has been handled.
 */
package id.cynelia.bintang.view.ui

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.InputType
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
import id.cynelia.bintang.model.ModelDbBp

import java.io.File
import java.util.Calendar

import org.jetbrains.anko.doAsync
import org.json.JSONArray
import org.json.JSONObject

/**
 * Fragment that owns the shared state (category tree, current key, URLs, dialogs) used by the
 * adapters, listeners and runnables built around it.
 */
class ProfileFragment : Fragment() {

    /**
     * These header views are assigned only in onViewCreated, so reading any of them earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var txtName: TextView
    lateinit var txtAgency: TextView
    lateinit var txtTl: TextView
    lateinit var txtPo: TextView
    lateinit var txtRegion: TextView
    lateinit var txtArea: TextView
    lateinit var listCategory: RecyclerView
    /**
     * Set in onViewCreated; the many c!! calls throw a NullPointerException if they run before
     * that.
     */
    var c: Context? = null  // application context
    private lateinit var txtTitle: TextView
    private lateinit var imgBtnSync: ImageView
    private lateinit var rotation: Animation
    private lateinit var alertDialog: AlertDialog
    private lateinit var btnSync: View
    /**
     * Set true by toggleGui(false) and false by toggleGui(true); while true, sync refuses to start
     * another request.
     */
    private var isSyncing = false
    private lateinit var baseUrl: String
    /**
     * Request codes that onActivityResult uses to tell image picks from file picks; any other code
     * is ignored.
     */
    var REQUEST_IMG_DB = 1
    var REQUEST_FILE_DB = 2
    /**
     * Field key sent as m_key by submitImage and submitFile; it is empty until set, and the
     * uploads send whatever it holds when the picker result arrives.
     */
    var cur_m_key = ""
    private lateinit var curPeriod : TextView
    lateinit var btnSaveText: View
    /**
     * Category tree that AdapterCategory displays and submitText reads; each row's value field
     * holds the current edit state.
     */
    var arrCat = arrayListOf<InnerCategory>()
    /**
     * Base for thumbnail requests; AdapterDbString appends filename and size query parameters to
     * it.
     */
    var dbImgUrl = ""
    private var dbFileUrl = ""
    /**
     * Today's year, zero-based month and day, filled in onViewCreated and used as the date
     * picker's starting date.
     */
    var mYear = 0
    var mMonth = 0
    var mDay = 0
    /**
     * Writes the chosen date into curPeriod, so curPeriod must hold a view before a date is
     * picked, or the lateinit access throws.
     */
    private var datePickerDialog: DatePickerDialog? = null
    // The listeners, watchers and UI runnables live in their own files beside this one.
    private val syncResponseListener = ::ProfileSyncListener
    private val syncUiTask = ::SyncUIAsync
    private val dialogClickListener = NotifDismissListener
    private val textTextWatcher = ::DbValueTextWatcher
    private val dateTextWatcher = ::DbValueTextWatcher
    private val imageNewClickListener = ::DbImagePickClickListener
    private val imageUpdateClickListener = ::DbImagePickClickListener
    private val fileDownloadClickListener = ::DbFileClickListener
    private val fileNewClickListener = ::DbPickFileClickListener
    private val fileUpdateClickListener = ::DbPickFileClickListener
    private val dateClickListener = ::DbDatePickerClickListener
    /**
     * One callback instance shared by the text, image and list runnables below.
     */
    private val syncUiCallback = SyncUiCallback(this)

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_profile, container, false)
    }

    /**
     * Order matters here: URLs, context, animation and dialogs are all set up before any view or
     * click handler that uses them is wired.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The permission check runs before anything that might need the granted permissions.
        MyHelper.checkPermission(activity!!)

        // Both endpoint URLs are the server string resource with a path resource appended
        // directly, so any separator has to come from the resources themselves.
        baseUrl = this.resources.getString(R.string.server)
        dbImgUrl = baseUrl + this.resources.getString(R.string.url_img_db)
        dbFileUrl = baseUrl + this.resources.getString(R.string.url_file_db)

        c = activity!!.applicationContext
        rotation = AnimationUtils.loadAnimation(c, R.anim.rotate)
        // Loading dialog reused by every submit; it is shown before each request and dismissed in
        // its callbacks.
        alertDialog = MyHelper.initDialogLoading(activity!!, this.layoutInflater, R.layout.dialog_uploading)

        // This local Calendar shadows the field c for the rest of the method; the field keeps the
        // application context.
        val c = Calendar.getInstance()
        mYear = c.get(Calendar.YEAR)
        mMonth = c.get(Calendar.MONTH)
        mDay = c.get(Calendar.DAY_OF_MONTH)

        // monthOfYear is zero-based, so January arrives as 0 and is written as 1; neither month
        // nor day is zero-padded, so single digits stay one character.
        datePickerDialog = DatePickerDialog(
            this.context!!, DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
            curPeriod.setText("$year-${monthOfYear + 1}-$dayOfMonth")
        }, mYear, mMonth, mDay)

        txtTitle = view.findViewById(R.id.txtTitle)
        btnSync = view.findViewById(R.id.btnSync)
        imgBtnSync = view.findViewById(R.id.imgBtnSync)
        txtName = view.findViewById(R.id.txtName)
        txtAgency = view.findViewById(R.id.txtAgency)
        txtTl = view.findViewById(R.id.txtTl)
        txtPo = view.findViewById(R.id.txtPo)
        txtRegion = view.findViewById(R.id.txtRegion)
        txtArea = view.findViewById(R.id.txtArea)
        listCategory = view.findViewById(R.id.listCategory)
        btnSaveText = view.findViewById(R.id.btnSaveText)

        // The save button stays hidden until something shows it, and submitText hides it again.
        btnSaveText.visibility = View.GONE
        txtTitle.text = "Profile"

        btnSync.setOnClickListener {
            this.sync()
        }

        btnSaveText.setOnClickListener {
            this.submitText()
        }

        view.findViewById<View>(R.id.btnManualBook).setOnClickListener {
            this.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(this.resources.getString(R.string.url_manual_book))))
        }

        // Logout stores is_login as "0", opens LoginActivity and finishes the host activity, so
        // back navigation does not return here.
        view.findViewById<View>(R.id.btnLogout).setOnClickListener {
            SharedData.setKey(this.context!!, "is_login", "0")
            this.startActivity(Intent(this.context!!, LoginActivity::class.java))
            this.activity!!.finish()
        }

        view.findViewById<ImageView>(R.id.imgProfile).setOnClickListener {
            Toast.makeText(this.c, "Ubah foto profil melalui foto training", Toast.LENGTH_SHORT).show()
        }

        // A "sync" argument of true triggers a network sync; a missing bundle or false rebuilds
        // from local data only.
        if (this.arguments != null) {
            if (this.arguments!!.getBoolean("sync")) {
                this.sync()
            }
            else {
                this.syncUI()
            }
        }
        else {
            this.syncUI()
        }
    }

    /**
     * A second call while a request is pending only shows a toast. Otherwise the spinner starts
     * and the profile is requested with the stored spg_id, with the response handed to a
     * ProfileSyncListener built for this fragment.
     */
    fun sync(hard: Boolean = true) {
        if (isSyncing) {
            Toast.makeText(this.c, "Sync is in progress", Toast.LENGTH_SHORT).show()
            return
        }
        this.toggleGui(false, hard = hard)

        AndroidNetworking.post("$baseUrl/view/profile")
            .addHeaders(MyHelper.basicRequest(this.c!!))
            .addBodyParameter("spg_id", SharedData.getKey(this.c!!, "spg_id"))
            .setPriority(Priority.MEDIUM).build()
            .getAsJSONObject(syncResponseListener(this))
    }

    /**
     * Any path that ends a sync must call this with true, or every later sync call is refused. The
     * hard argument is accepted but not read here.
     */
    internal fun toggleGui(enable: Boolean, hard: Boolean = true) {
        if (enable) {
            imgBtnSync.clearAnimation()
            this.isSyncing = false
        }
        else {
            imgBtnSync.startAnimation(rotation)
            this.isSyncing = true
        }
    }

    /**
     * One section of the profile list: its heading name and the field rows shown under it.
     */
    inner class InnerCategory(
            var name: String?,
            var listDb: ArrayList<InnerDbBp>
    )

    /**
     * One profile field; type picks its layout in AdapterDbString, and value holds the stored or
     * edited content, where null means submitText skips the row.
     */
    inner class InnerDbBp(
            var key: String?, var name: String?, var type: String?, var category: String?, var placeholder: String?, var value: String?
    )

    /**
     * Gson turns a list of these into j_form, e.g. one row becomes [{"m_key":"k","m_value":"v"}].
     */
    inner class FormDbBpString(
            var m_key: String, var m_value: String
    )

    /**
     * Without a stored "database_bp" it returns leaving the screen unchanged; otherwise the
     * rebuild task runs off the main thread through anko's doAsync.
     */
    fun syncUI() {
        if (!SharedData.hasKey(this.c!!, "database_bp")) return

        doAsync(task = syncUiTask(this))
    }

    /**
     * These three run their runnables synchronously on the calling thread, all with the shared
     * syncUiCallback.
     */
    fun showProfileTexts() = SyncUiTextRunnable(syncUiCallback).run()

    fun syncMetaProfile(item: ModelDbBp) = SyncUiImageRunnable(item, syncUiCallback).run()

    fun showCategoryList() = SyncUiListRunnable(syncUiCallback).run()

    /**
     * Lists the name of each "database_bp" entry whose key has no ModelDbBp record. With keys a, b
     * and c and only b stored, the dialog lists the names of a and c, one per line. An entry
     * without "key" or "name" throws JSONException.
     */
    fun showNotif() {
        val strDbBp = SharedData.getKey(this.c!!, "database_bp")
        val arrDbBp = JSONArray(strDbBp)
        val empty = arrayListOf<String>()

        for (i in 0 until arrDbBp.length()) {
            val m_key = arrDbBp.getJSONObject(i).getString("key")
            val bp = ModelDbBp.getByKey(this.context!!, m_key)
            if (bp == null) empty.add(arrDbBp.getJSONObject(i).getString("name"))
        }

        if (empty.isNotEmpty()) {
            val list = MyHelper.arrToStringNewLine(empty)
            AlertDialog.Builder(this.context!!).setTitle("Profil belum terisi").setMessage("Terdapat data profil yang belum terisi:\n$list")
                    .setPositiveButton(android.R.string.ok, dialogClickListener).show()
        }
    }

    /**
     * Outer adapter: one row per category, each holding a nested list of its fields.
     */
    inner class AdapterCategory(private val dataSource: ArrayList<InnerCategory>) : RecyclerView.Adapter<AdapterCategory.ViewHolder>() {

        private var context: Context? = null

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val txtCategory = itemView.findViewById<TextView>(R.id.txtCategory)
            val listDb = itemView.findViewById<RecyclerView>(R.id.listDb)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            context = parent.context
            return ViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.profile_list_category, parent, false)
            )
        }

        override fun getItemCount(): Int = dataSource.size

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {

            // A null category name is interpolated as "null", giving the heading "Data null".
            holder.txtCategory.text = "Data ${dataSource[position].name?.capitalize()}"

            // Each bind gives the nested list a new AdapterDbString for that category's rows, so
            // field rows never mix across categories.
            holder.listDb.apply {
                this.setHasFixedSize(true)
                this.setItemViewCacheSize(20)
                this.layoutManager = LinearLayoutManager(this.context)
                this.adapter = AdapterDbString(dataSource[position].listDb, dbImgUrl, dbFileUrl)
            }
        }
    }

    /**
     * Inner adapter binding one InnerDbBp per row, switching the layout on the row's type.
     */
    inner class AdapterDbString(
            // dbBp row -> InnerDbBp
            val dataSource: ArrayList<InnerDbBp>,
            private val dbImgUrl: String,
            val dbFileUrl: String
    ) : RecyclerView.Adapter<AdapterDbString.ViewHolder>() {

        var context: Context? = null
        /**
         * Handle on the enclosing fragment, kept for code that receives this adapter.
         */
        val fragment = this@ProfileFragment

        inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
            val txtData = itemView.findViewById<TextView>(R.id.txtData)
            val editData = itemView.findViewById<EditText>(R.id.editData)
            val containerText = itemView.findViewById<View>(R.id.containerText)
            val containerImage = itemView.findViewById<View>(R.id.containerImage)
            val containerImage0 = itemView.findViewById<View>(R.id.containerImage0)
            val containerImage1 = itemView.findViewById<View>(R.id.containerImage1)
            val txtFile = itemView.findViewById<TextView>(R.id.txtFile)
            val btnFileUpdate = itemView.findViewById<View>(R.id.btnFileUpdate)
            val btnFileDownload = itemView.findViewById<View>(R.id.btnFileDownload)
            val btnFileNew = itemView.findViewById<View>(R.id.btnFileNew)
            val containerFile = itemView.findViewById<View>(R.id.containerFile)
            val containerFile0 = itemView.findViewById<View>(R.id.containerFile0)
            val containerFile1 = itemView.findViewById<View>(R.id.containerFile1)
            val btnImgNew = itemView.findViewById<View>(R.id.btnImgNew)
            val btnImgUpdate = itemView.findViewById<View>(R.id.btnImgUpdate)
            val imgDb = itemView.findViewById<ImageView>(R.id.imgDb)
            /**
             * Captured when the holder is created, before any date bind sets TYPE_NULL, so a text
             * bind can restore the layout's original input type.
             */
            val textInputType = editData.inputType
            /**
             * The watcher currently attached to editData, kept so the next bind can remove it.
             */
            var watcher: TextWatcher? = null
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            context = parent.context
            return ViewHolder(
                    LayoutInflater.from(parent.context)
                            .inflate(R.layout.profile_list_db_string, parent, false)
            )
        }

        override fun getItemCount(): Int = dataSource.size

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.txtData.text = dataSource[position].name

            // The placeholder is shown italic; on API levels below N the single-argument fromHtml
            // is used. A null placeholder renders as the text "null".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                holder.editData.hint = Html.fromHtml("<i>${dataSource[position].placeholder}</i>", Html.FROM_HTML_MODE_LEGACY)
            }
            else {
                holder.editData.hint = Html.fromHtml("<i><small>${dataSource[position].placeholder}<small></i>")
            }

            // A row with a null key throws here.
            val m_key = dataSource[position].key!!
            // context was set in onCreateViewHolder; a null meta means this key has no stored
            // value yet.
            val meta = ModelDbBp.getByKey(this.context!!, m_key)

            // A recycled holder still has the watcher of the row it showed before; it goes first,
            // so neither setText below nor typing writes into that row.
            holder.editData.removeTextChangedListener(holder.watcher)

            // All three containers are hidden first so a recycled holder shows only the one
            // matching this row's type; an unknown type leaves just the field name visible.
            holder.containerText.visibility = View.GONE
            holder.containerImage.visibility = View.GONE
            holder.containerFile.visibility = View.GONE

            when (dataSource[position].type) {
                "text" -> {
                    holder.containerText.visibility = View.VISIBLE
                    // A holder that showed a date row is made editable again.
                    holder.editData.inputType = holder.textInputType
                    holder.editData.isFocusableInTouchMode = true
                    holder.editData.setOnClickListener(null)

                    // setText runs before the new watcher is attached, so loading the stored value
                    // does not go through it, and copying the value into the row lets submitText
                    // resend it unchanged.
                    if (meta != null) {
                        holder.editData.setText(meta.m_value)
                        dataSource[position].value = meta.m_value
                    }

                    // A new watcher per bind, bound to this position and stored in the holder for
                    // later removal.
                    holder.editData.addTextChangedListener(textTextWatcher(this, position).also { holder.watcher = it })
                }
                "image" -> {
                    // containerImage0 is the no-image state and containerImage1 the thumbnail
                    // state; a stored value switches to the thumbnail.
                    holder.containerImage.visibility = View.VISIBLE
                    holder.containerImage0.visibility = View.VISIBLE
                    holder.containerImage1.visibility = View.GONE

                    if (meta != null) {
                        holder.containerImage0.visibility = View.GONE
                        holder.containerImage1.visibility = View.VISIBLE

                        // For a stored value "a.jpg" the request is dbImgUrl +
                        // "?filename=a.jpg&size=small".
                        Picasso.get().load(this.dbImgUrl + "?filename=${meta.m_value}&size=small").into(holder.imgDb)
                    }

                    // Both picker buttons get listeners for this position, whether or not an image
                    // exists.
                    holder.btnImgNew.setOnClickListener(imageNewClickListener(this, position))

                    holder.btnImgUpdate.setOnClickListener(imageUpdateClickListener(this, position))
                }
                "file" -> {
                    // Same two-state layout as images: containerFile1 with the stored file name
                    // and a download button appears only when a value exists.
                    holder.containerFile.visibility = View.VISIBLE
                    holder.containerFile0.visibility = View.VISIBLE
                    holder.containerFile1.visibility = View.GONE

                    if (meta != null) {
                        holder.containerFile0.visibility = View.GONE
                        holder.containerFile1.visibility = View.VISIBLE

                        holder.txtFile.text = meta.m_value
                        holder.btnFileDownload.setOnClickListener(fileDownloadClickListener(this, holder, meta, position))
                    }

                    holder.btnFileNew.setOnClickListener(fileNewClickListener(this, position))

                    holder.btnFileUpdate.setOnClickListener(fileUpdateClickListener(this, position))
                }
                "date" -> {
                    // Date rows reuse the text container; TYPE_NULL and turning off focus in touch
                    // mode keep the keyboard closed, so a tap reaches the click listener.
                    holder.containerText.visibility = View.VISIBLE

                    holder.editData.inputType = InputType.TYPE_NULL
                    holder.editData.isFocusableInTouchMode = false

                    if (meta != null) {
                        holder.editData.setText(meta.m_value)
                        dataSource[position].value = meta.m_value
                    }

                    holder.editData.addTextChangedListener(dateTextWatcher(this, position).also { holder.watcher = it })
                    // The click listener receives the holder itself rather than a position.
                    holder.editData.setOnClickListener(dateClickListener(this, holder))
                }
            }
        }
    }

    /**
     * Only RESULT_OK with a non-null data URI leads to an upload; cancelled picks and unknown
     * request codes do nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_IMG_DB) {
                if (data != null && data.data != null) {
                    val uri = data.data!!
                    this.submitImage(uri)
                }
            }
            else if (requestCode == REQUEST_FILE_DB) {
                if (data != null && data.data != null) {
                    val uri = data.data!!
                    this.submitFile(uri)
                }
            }
        }
    }

    /**
     * Walks every row of every category and sends those with a non-null value; rows with values
     * "x", null and "y" give a two-entry form.
     */
    private fun submitText() {
        btnSaveText.visibility = View.GONE
        alertDialog.show()

        var form = arrayListOf<FormDbBpString>()
        for (cat in arrCat) {
            for (row in cat.listDb) {
                if (row.value == null) continue
                form.add(FormDbBpString(
                    row.key!!,
                    row.value!!
                ))
            }
        }

        AndroidNetworking.post("$baseUrl/action/dbbp/text")
            .addHeaders(MyHelper.basicRequest(this.c!!))
            .addBodyParameter("spg_id", SharedData.getKey(this.c!!, "spg_id"))
            .addBodyParameter("j_form", Gson().toJson(form))
            .setPriority(Priority.MEDIUM).build()
            .getAsJSONObject(object : JSONObjectRequestListener {

                override fun onResponse(response: JSONObject) {
                    // The whole response is logged at error level before its status is examined.
                    Log.e("TambahPOSMActivity", Gson().toJson(response))

                    try {
                        // "ok" renews the local store from data.spg_db and redraws, "error" shows
                        // the server message, and any other status goes to conResponseError; a
                        // missing key throws a JSONException, which is caught and shown as a
                        // toast.
                        when (response.getString("status")) {
                            "ok" -> {
                                val dbBp = response.getJSONObject("data")
                                ModelDbBp.massRenew(c!!, dbBp.getJSONArray("spg_db"))

                                Toast.makeText(context, response.getString("message"), Toast.LENGTH_SHORT).show()

                                syncUI()
                            }
                            "error" -> Toast.makeText(context, response.getString("message"), Toast.LENGTH_LONG).show()
                            else -> MyHelper.conResponseError(activity!!, response.getString("status"), response.getString("message"), "profile")
                        }
                    }
                    catch (e: Exception) {
                        Log.e("TambahPOSMActivity", Gson().toJson(e))
                        Toast.makeText(context, e.message, Toast.LENGTH_LONG).show()
                    }
                    // Dismissed after the try block, so it closes whether handling succeeded or
                    // threw.
                    alertDialog.dismiss()
                }

                override fun onError(anError: ANError) {
                    MyHelper.handleANError(anError, c!!, "ProfileFragment")
                    alertDialog.dismiss()
                }
            })
    }

    /**
     * The picked URI is converted to a File first; if that fails, a toast is shown and the dialog
     * closed without any request.
     */
    private fun submitImage(uri: Uri) {
        alertDialog.show()
        val imgFile: File
        try {
            imgFile = MyHelper.imageFromUri(this.context!!, uri)
        }
        catch (e: Exception) {
            Log.e("submitImage", Gson().toJson(e))
            Toast.makeText(this.context, "Terjadi kesalahan, silahkan ulangi operasi", Toast.LENGTH_LONG).show()
            alertDialog.dismiss()
            return
        }

        // Multipart upload of the image under m_value, with the field key taken from cur_m_key at
        // the time this call is made.
        AndroidNetworking.upload("$baseUrl/action/dbbp/image")
            .addHeaders(MyHelper.basicRequest(this.context!!))
            .addMultipartParameter("spg_id", SharedData.getKey(this.context!!, "spg_id"))
            .addMultipartParameter("m_key", cur_m_key)
            .addMultipartFile("m_value", imgFile)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {

                override fun onResponse(response: JSONObject) {
                    Log.e("TambahPOSMActivity", Gson().toJson(response))

                    try {
                        when (response.getString("status")) {
                            "ok" -> {
                                val dbBp = response.getJSONObject("data")
                                ModelDbBp.massRenew(c!!, dbBp.getJSONArray("spg_db"))

                                Toast.makeText(context, response.getString("message"), Toast.LENGTH_SHORT).show()

                                // Only the image upload also sets the "absen" sync flag; the text
                                // and file saves do not.
                                SharedData.setSyncUi(context!!, "absen", true)

                                syncUI()
                            }
                            "error" -> Toast.makeText(context, response.getString("message"), Toast.LENGTH_LONG).show()
                            else -> MyHelper.conResponseError(activity!!, response.getString("status"), response.getString("message"), "profile")
                        }
                    }
                    catch (e: Exception) {
                        Log.e("TambahPOSMActivity", Gson().toJson(e))
                        Toast.makeText(context, e.message, Toast.LENGTH_LONG).show()
                    }
                    alertDialog.dismiss()
                }

                override fun onError(anError: ANError) {
                    MyHelper.handleANError(anError, c!!, "ProfileFragment")
                    alertDialog.dismiss()
                }
            })
    }

    /**
     * Mirrors submitImage, but converts the URI with fileFromUri, posts to the file endpoint and
     * sets no sync flag.
     */
    private fun submitFile(uri: Uri) {
        alertDialog.show()
        val file: File
        try {
            file = MyHelper.fileFromUri(this.context!!, uri)
        }
        catch (e: Exception) {
            Log.e("submitFile", Gson().toJson(e))
            Toast.makeText(this.context, "Terjadi kesalahan, silahkan ulangi operasi", Toast.LENGTH_LONG).show()
            alertDialog.dismiss()
            return
        }

        AndroidNetworking.upload("$baseUrl/action/dbbp/file")
            .addHeaders(MyHelper.basicRequest(this.context!!))
            .addMultipartParameter("spg_id", SharedData.getKey(this.context!!, "spg_id"))
            .addMultipartParameter("m_key", cur_m_key)
            .addMultipartFile("m_value", file)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {

                override fun onResponse(response: JSONObject) {
                    Log.e("TambahPOSMActivity", Gson().toJson(response))

                    try {
                        when (response.getString("status")) {
                            "ok" -> {
                                val dbBp = response.getJSONObject("data")
                                ModelDbBp.massRenew(c!!, dbBp.getJSONArray("spg_db"))

                                Toast.makeText(context, response.getString("message"), Toast.LENGTH_SHORT).show()

                                syncUI()
                            }
                            "error" -> Toast.makeText(context, response.getString("message"), Toast.LENGTH_LONG).show()
                            else -> MyHelper.conResponseError(activity!!, response.getString("status"), response.getString("message"), "profile")
                        }
                    }
                    catch (e: Exception) {
                        Log.e("TambahPOSMActivity", Gson().toJson(e))
                        Toast.makeText(context, e.message, Toast.LENGTH_LONG).show()
                    }
                    alertDialog.dismiss()
                }

                override fun onError(anError: ANError) {
                    MyHelper.handleANError(anError, c!!, "ProfileFragment")
                    alertDialog.dismiss()
                }
            })
    }
}

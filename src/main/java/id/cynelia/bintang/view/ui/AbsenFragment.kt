/*
 * Shows a field worker's attendance (absen) screen and refreshes its data from the server. A sync
 * posts the worker id, hands the "data" object to ViewDataSync on a background thread, and then
 * redraws the screen on the UI thread through syncUI. syncUI reads every value it shows from
 * SharedData and the local outlet table, so the screen shows what the last sync stored. While a
 * sync runs, the isSyncing flag blocks navigation and a second sync. The flag is set and cleared
 * only by toggleGui. A result from the sell-out or history screens can start a soft sync that
 * keeps the content visible.
 */
package id.cynelia.bintang.view.ui

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.gson.Gson
import com.squareup.picasso.Picasso

import id.cynelia.bintang.R
import id.cynelia.bintang.activity.CheckOutActivity
import id.cynelia.bintang.activity.HistoryActivity
import id.cynelia.bintang.activity.MapActivity
import id.cynelia.bintang.activity.SellOutActivity
import id.cynelia.bintang.helper.MyHelper
import id.cynelia.bintang.helper.SharedData
import id.cynelia.bintang.helper.ViewDataSync
import id.cynelia.bintang.model.ModelDbBp
import id.cynelia.bintang.model.ModelOutlet

import org.jetbrains.anko.doAsync
import org.json.JSONObject

/**
 * Every view field is lateinit and bound in onViewCreated, so sync, syncUI and toggleGui must not
 * run before that call.
 */
class AbsenFragment : Fragment() {
    /**
     * Application context taken in onViewCreated. It is used for Toasts, SharedData, view
     * construction and requests, while database lookups in syncUI use the fragment's own context.
     */
    lateinit var c :Context
    /**
     * Set to true only by toggleGui(false) and back to false only by toggleGui(true). Each button
     * handler and sync checks it to refuse work while a request is pending.
     */
    private var isSyncing = false
    private lateinit var rotation : Animation
    private lateinit var baseUrl : String
    /**
     * Both the sell-out and the history screens are started with this same code, so
     * onActivityResult cannot tell which one returned.
     */
    private var REQUEST_CODE_SELLOUT: Int = 1
    private lateinit var containerMain : View
    private lateinit var containerIn : View
    private lateinit var containerOut : View
    private lateinit var containerLoading : View
    private lateinit var txtTitle : TextView
    private lateinit var txtName : TextView
    private lateinit var txtArea : TextView
    private lateinit var txtRegion : TextView
    private lateinit var txtOutlet : TextView
    private lateinit var txtNotes : TextView
    private lateinit var btnSync : View
    private lateinit var btnSellout : View
    private lateinit var btnHistory : View
    private lateinit var btnCheckin : View
    private lateinit var btnCheckout : View
    private lateinit var tableTarget : TableLayout
    private lateinit var tableProgress : TableLayout
    private lateinit var imgBtnSync : ImageView
    /**
     * Builders rather than dialogs. Each show() on a Builder creates a fresh dialog, so the
     * create() calls below only build dialogs that are then dropped.
     */
    private lateinit var dialogMtd : AlertDialog.Builder
    private lateinit var dialogSellout : AlertDialog.Builder
    
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // The view is only inflated here; every lookup and listener is set up in onViewCreated.
        return inflater.inflate(R.layout.fragment_absen, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Server root; sync appends "/view/absen" to it and syncUI appends the image path to it.
        baseUrl = resources.getString(R.string.server)
        // The double-bang throws if the fragment is not attached, which cannot happen during
        // onViewCreated.
        c = activity!!.applicationContext
        rotation = AnimationUtils.loadAnimation(c, R.anim.rotate)

        containerMain = view.findViewById(R.id.containerMain)
        // The in and out containers start visible, but syncUI hides both and shows at most one,
        // according to the stored attendance status.
        containerMain.visibility = View.VISIBLE
        containerIn = view.findViewById(R.id.containerIn)
        containerIn.visibility = View.VISIBLE
        containerOut = view.findViewById(R.id.containerOut)
        containerOut.visibility = View.VISIBLE
        containerLoading = view.findViewById(R.id.containerLoading)
        containerLoading.visibility = View.GONE
        txtTitle = view.findViewById(R.id.txtTitle)
        txtName = view.findViewById(R.id.txtName)
        txtArea = view.findViewById(R.id.txtArea)
        txtRegion = view.findViewById(R.id.txtRegion)
        txtOutlet = view.findViewById(R.id.txtOutlet)
        txtNotes = view.findViewById(R.id.txtNotes)
        btnSync = view.findViewById(R.id.btnSync)
        btnSellout = view.findViewById(R.id.btnSellout)
        btnHistory = view.findViewById(R.id.btnHistory)
        btnCheckin = view.findViewById(R.id.btnCheckin)
        btnCheckout = view.findViewById(R.id.btnCheckout)
        tableTarget = view.findViewById(R.id.table_target)
        tableProgress = view.findViewById(R.id.tableProgress)
        imgBtnSync = view.findViewById(R.id.imgBtnSync)

        txtTitle.text = "Absensi"

        // The check-in, check-out, sell-out and history handlers all start by checking isSyncing,
        // so no screen opens on half-written data while a sync is storing it.
        btnCheckin.setOnClickListener {
            if (isSyncing) {
                Toast.makeText(c, "Sedang memperbaharui data, mohon tunggu beberapa saat lagi", Toast.LENGTH_SHORT).show()
            } else {
                var intent = Intent(activity, MapActivity::class.java)
                startActivity(intent)
            }
        }

        btnCheckout.setOnClickListener {
            if (isSyncing) {
                Toast.makeText(c, "Sedang memperbaharui data, mohon tunggu beberapa saat lagi", Toast.LENGTH_SHORT).show()
            } else {
                var intent = Intent(activity, CheckOutActivity::class.java)
                startActivity(intent)
            }
        }

        btnSellout.setOnClickListener {
            if (isSyncing) {
                Toast.makeText(c, "Sedang memperbaharui data, mohon tunggu beberapa saat lagi", Toast.LENGTH_SHORT).show()
            } else {
                var intent = Intent(activity, SellOutActivity::class.java)
                // Started for a result so that onActivityResult can trigger a soft resync when
                // this screen returns RESULT_OK.
                startActivityForResult(intent, REQUEST_CODE_SELLOUT)
            }
        }

        btnHistory.setOnClickListener {
            if (isSyncing) {
                Toast.makeText(c, "Sedang memperbaharui data, mohon tunggu beberapa saat lagi", Toast.LENGTH_SHORT).show()
            } else {
                var intent = Intent(activity, HistoryActivity::class.java)
                startActivityForResult(intent, REQUEST_CODE_SELLOUT)
            }
        }

        // syncUI repeats this check, so the button follows the setting again after each sync
        // stores new values.
        if (SharedData.getKey(c, "setting_allow_edit_sellout") == "1") {
            btnHistory.visibility = View.VISIBLE
        } else {
            btnHistory.visibility = View.GONE
        }

        btnSync.setOnClickListener { sync() }


        // The two dialogs are opened from the "Sales MTD" and "Sales today" header cells that
        // syncUI adds to the tables. Their buttons only close them.
        dialogMtd = AlertDialog.Builder(activity!!)
        dialogMtd.setTitle("Sales MTD")
                    .setMessage("Sales month to date. Total penjualan sampai hari ini di bulan ini")
                    .setPositiveButton("OK") { _: DialogInterface, _: Int -> }
                    .create()

        dialogSellout = AlertDialog.Builder(activity!!)
        dialogSellout.setTitle("Sales Today")
                .setMessage("Total penjualan hari ini")
                .setPositiveButton("OK") { _: DialogInterface, _: Int -> }
                .create()

        // A "sync" argument set to true makes the screen fetch from the server on open. A missing
        // argument or bundle only draws whatever is already stored.
        val data = arguments
        if (data != null) {
            if (data.getBoolean("sync")) {
                sync()
            } else {
                syncUI()
            }
        } else {
            syncUI()
        }
    }

    /**
     * hard=true hides the content behind the loading view, while hard=false (used after a
     * sell-out) keeps the content visible and only spins the sync icon. A call made while another
     * sync runs shows a Toast and returns without sending a request.
     */
    fun sync(hard: Boolean = true) {
        if (isSyncing) {
            Toast.makeText(c, "Sync is in progress", Toast.LENGTH_SHORT).show()
            return
        }

        // Locks the screen before the request, so a fast double tap on the sync button finds
        // isSyncing already true.
        toggleGui(false, hard)

        // The worker id comes from SharedData and the common headers from MyHelper.basicRequest.
        // The response is parsed as a JSON object.
        AndroidNetworking.post("$baseUrl/view/absen")
                .addHeaders(MyHelper.basicRequest(c))
                .addBodyParameter("spg_id", SharedData.getKey(c, "spg_id"))
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject) {
                        // Parsing and storing run on a background thread. Every view change is
                        // therefore posted back with runOnUiThread, and those posts are skipped
                        // when activity is null.
                        doAsync {
                            Log.e("AbsenFragment", response.toString())

                            try {
                                // Any status other than "ok" is passed to
                                // MyHelper.conResponseError with the server's message. A missing
                                // "status" or "message" key throws and lands in the catch below.
                                when (response.getString("status")) {
                                    "ok" -> {
                                        val data = response.getJSONObject("data")
                                        // Stores the payload under the "absen" section. syncUI
                                        // later reads the stored keys, such as absen_status and
                                        // the spg_absen_* values.
                                        ViewDataSync.syncData(c, data, "absen", null)

                                        // Marks the posm, pricing and comp screens as needing a
                                        // redraw, since this sync can change data they show.
                                        SharedData.setSyncUi(c, "posm", true)
                                        SharedData.setSyncUi(c, "pricing", true)
                                        SharedData.setSyncUi(c, "comp", true)

                                        activity?.runOnUiThread { }
                                    }
                                    else -> {
                                        // Read outside the UI post, so a missing message throws
                                        // here, on the background thread, and is caught.
                                        val message = response.getString("message")
                                        activity?.runOnUiThread {
                                            MyHelper.conResponseError(
                                                    activity as Activity,
                                                    response.getString("status"),
                                                    message,
                                                    "absen"
                                            )
                                        }
                                    }
                                }
                            } catch (e: Exception) {
                                // The error is logged as JSON and its message is shown in a long
                                // Toast. The shared block after the catch still unlocks the
                                // screen.
                                activity?.runOnUiThread {
                                    Log.e("ABSEN", Gson().toJson(e))
                                    Toast.makeText(c, e.message, Toast.LENGTH_LONG).show()
                                }
                            }

                            // Runs after the try/catch whatever the status, and even after an
                            // exception. The screen is always redrawn from the stored data and the
                            // sync lock is always released, unless the fragment has been detached
                            // by then: the data is stored all the same, only the screen is skipped.
                            activity?.runOnUiThread {
                                syncUI()
                                toggleGui(true)
                            }
                        }
                    }

                    // A network failure only unlocks the screen. syncUI is not called, so the
                    // screen keeps the previous data and the loading view is hidden again.
                    override fun onError(error: ANError) {
                        MyHelper.handleANError(error, c, "ABSEN")
                        toggleGui(true)
                    }
                })
    }

    /**
     * enable=true always shows the content, hides the loading view, stops the icon spin and clears
     * isSyncing, whatever hard is. On disable, hard only decides whether the content is swapped
     * for the loading view.
     */
    private fun toggleGui(enable: Boolean, hard: Boolean = true) {
        if (enable) {
            containerMain.visibility = View.VISIBLE
            containerLoading.visibility = View.GONE
            imgBtnSync.clearAnimation()
            isSyncing = false
        } else {
            if (hard) {
                containerMain.visibility = View.GONE
                containerLoading.visibility = View.VISIBLE
            } else {
                containerMain.visibility = View.VISIBLE
                containerLoading.visibility = View.GONE
            }
            imgBtnSync.startAnimation(rotation)
            isSyncing = true
        }
    }

    /**
     * Rebuilds the screen from local storage with no network use. It runs both on open and after
     * each sync. An absen_status other than "out" or "in" leaves both containers hidden and shows
     * only the profile.
     */
    fun syncUI() {
        containerIn.visibility = View.GONE
        containerOut.visibility = View.GONE
        txtName.text = SharedData.getKey(c, "spg_name")
        txtArea.text = SharedData.getKey(c, "spg_area")
        txtRegion.text = SharedData.getKey(c, "spg_region")
        // The stored meta_profile value is a key into the ModelDbBp table, and the matching row's
        // m_value is sent as the filename of a thumbnail. When no row matches, the image view is
        // left as it was.
        var photo = ModelDbBp.getByKey(context!!, SharedData.getKey(c, "meta_profile"))
        photo?.let {
            Picasso.get()
                    .load("$baseUrl${resources.getString(R.string.url_img_db)}?filename=${it.m_value}&size=thumb")
                    .into(view!!.findViewById<ImageView>(R.id.imgProfile))
        }

        // One params object is shared by every data row in both tables, giving each row a 10-pixel
        // bottom margin. The header rows do not get it.
        val params = TableLayout.LayoutParams(
                TableLayout.LayoutParams.MATCH_PARENT,
                TableLayout.LayoutParams.WRAP_CONTENT
        )
        params.setMargins(0, 0, 0, 10)

        if (SharedData.getKey(c, "setting_allow_edit_sellout") == "1") {
            btnHistory.visibility = View.VISIBLE
        } else {
            btnHistory.visibility = View.GONE
        }

        // "out" means not checked in: show the outlet target table. "in" means checked in: show
        // the current outlet and its progress row.
        when (SharedData.getKey(c, "absen_status")) {
            "out" -> {
                // With no stored outlets, only the no-location container is shown and the target
                // table is not rebuilt.
                if (ModelOutlet.all(context!!).isEmpty()) {
                    view?.findViewById<View>(R.id.containerNoLoc)?.visibility = View.VISIBLE
                    view?.findViewById<View>(R.id.containerLoc)?.visibility = View.GONE
                } else {
                    view?.findViewById<View>(R.id.containerNoLoc)?.visibility = View.GONE
                    view?.findViewById<View>(R.id.containerLoc)?.visibility = View.VISIBLE

                    // Cleared first because syncUI runs again after every sync; without it, header
                    // and rows would pile up with each redraw.
                    tableTarget.removeAllViews()
                    tableTarget.isStretchAllColumns = true
                    tableTarget.isShrinkAllColumns = true
                    var row = TableRow(c)
                    var cell = TextView(c)
                    cell.text = "Outlet"
                    cell.typeface = Typeface.DEFAULT_BOLD
                    cell.setTextColor(ResourcesCompat.getColor(resources, R.color.colorText, null))
                    cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                    row.addView(cell)
                    cell = TextView(c)
                    cell.text = "Target"
                    cell.typeface = Typeface.DEFAULT_BOLD
                    cell.setTextColor(ResourcesCompat.getColor(resources, R.color.colorText, null))
                    cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                    row.addView(cell)
                    cell = TextView(c)
                    // The generated id lets the header be found again through
                    // activity.findViewById after the table is attached, where the MTD dialog
                    // listener is set.
                    cell.id = View.generateViewId()
                    cell.text = "Sales MTD"
                    cell.typeface = Typeface.DEFAULT_BOLD
                    cell.gravity = Gravity.END
                    cell.setTextColor(ResourcesCompat.getColor(resources, R.color.colorText, null))
                    cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                    row.addView(cell)
                    val headerMtd = cell
                    tableTarget.addView(row)

                    // One row per stored outlet, holding its name, its clickable target and its
                    // month-to-date total. loc.name and loc.id must be non-null, or the
                    // double-bang throws, at draw time and on click.
                    for (loc in ModelOutlet(c).getAll()) {
                        row = TableRow(c)
                        row.layoutParams = params

                        cell = TextView(c)
                        // The outlet name is passed through MyHelper.subStr with a limit of 15 to
                        // keep the first column narrow.
                        cell.text = MyHelper.subStr(context!!, loc.name!!, 15)
                        cell.setTextColor(ResourcesCompat.getColor(resources, R.color.colorTextLight, null))
                        cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                        row.addView(cell)

                        cell = TextView(c)
                        // Underlined bold text and a clickable background mark the target cell as
                        // tappable. The target value is put into the HTML as it is stored.
                        cell.text = Html.fromHtml("<u><b>${loc.target}</b></u>")
                        cell.setTextColor(ResourcesCompat.getColor(resources, R.color.colorPrimaryDark, null))
                        cell.setBackgroundResource(R.drawable.bg_clickable_primary)
                        cell.isClickable = true
                        cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                        cell.setOnClickListener {
                            // Logs the brand targets looked up by loc.target_id. The dialog text
                            // below comes from a second lookup that uses the outlet's own id.
                            Log.e(loc.target, SharedData.getTargetBrandByTarget(c, loc.target_id!!).toString())

                            val targets = SharedData.getTargetBrandByTarget(c, loc.id!!)
                            var text = ""
                            // Builds one line per brand, with newlines only between entries. For
                            // example, brands A with target 10 and B with target 5 give "A : 10\nB
                            // : 5". An empty list leaves the text empty, which then becomes the
                            // fixed fallback message.
                            targets.forEachIndexed { index, targetBrand ->
                                text += "${targetBrand.brand} : ${targetBrand.target}"
                                if (index < targets.size-1) text += "\n"
                            }
                            text = if (text == "") "Target lama, target per brand tidak tersedia" else text

                            // Each tap inflates a new target_brand_dialog layout and shows it in a
                            // new AlertDialog, without buttons.
                            val alertDialog: AlertDialog = AlertDialog.Builder(activity!!).create()
                            val view = layoutInflater.inflate(R.layout.target_brand_dialog, null)
                            view.findViewById<TextView>(R.id.targets).text = text
                            alertDialog.setView(view)
                            alertDialog.show()
                        }
                        row.addView(cell)

                        cell = TextView(c)
                        // Month-to-date total as stored, right-aligned under its header. No number
                        // formatting is done here.
                        cell.text = loc.akumulasi
                        cell.gravity = Gravity.END
                        cell.setTextColor(ResourcesCompat.getColor(resources, R.color.colorTextLight, null))
                        cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                        row.addView(cell)
                        tableTarget.addView(row)
                    }

                    // Looked up through the activity's view tree by the generated id; tapping the
                    // header opens the Sales MTD explanation.
                    activity!!.findViewById<TextView>(headerMtd.id).setOnClickListener {
                        dialogMtd.show()
                    }
                }

                // Shown in both "out" branches, with and without outlets.
                containerOut.visibility = View.VISIBLE
            }
            "in" -> {
                // Location name and notes are those stored at check-in. Empty notes are shown as
                // "-" so the field never looks blank.
                txtOutlet.text = SharedData.getKey(c, "spg_absen_location")
                if (SharedData.getKey(c, "spg_absen_notes") == "") {
                    txtNotes.text = "-"
                } else {
                    txtNotes.text = SharedData.getKey(c, "spg_absen_notes")
                }

                // Same rebuild as the target table: cleared first so that repeated redraws show
                // exactly one header row and one data row.
                tableProgress.removeAllViews()
                tableProgress.isStretchAllColumns = true
                tableProgress.isShrinkAllColumns = true
                var row = TableRow(c)
                var cell = TextView(c)
                cell.text = "Target"
                cell.typeface = Typeface.DEFAULT_BOLD
                cell.setTextColor(ResourcesCompat.getColor(resources, R.color.colorText, null))
                cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                row.addView(cell)
                cell = TextView(c)
                cell.text = "Sales MTD"
                cell.id = View.generateViewId()
                cell.typeface = Typeface.DEFAULT_BOLD
                cell.setTextColor(ResourcesCompat.getColor(resources, R.color.colorText, null))
                cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                row.addView(cell)
                val headerMtd = cell
                cell = TextView(c)
                cell.id = View.generateViewId()
                cell.text = "Sales today"
                cell.typeface = Typeface.DEFAULT_BOLD
                cell.setTextColor(ResourcesCompat.getColor(resources, R.color.colorText, null))
                cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                row.addView(cell)
                val headerToday = cell
                tableProgress.addView(row)

                row = TableRow(c)
                row.layoutParams = params

                cell = TextView(c)
                // The checked-in outlet's target, styled and clickable like the per-outlet targets
                // in the "out" table.
                cell.text = Html.fromHtml("<u><b>${SharedData.getKey(c, "spg_absen_target")}</b></u>")
                cell.setTextColor(ResourcesCompat.getColor(resources, R.color.colorPrimaryDark, null))
                cell.setBackgroundResource(R.drawable.bg_clickable_primary)
                cell.isClickable = true
                cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                cell.setOnClickListener {
                    // Brand targets are looked up by spg_absen_location_id. The text is built with
                    // the same newline-joined format and the same empty fallback as the outlet
                    // table.
                    val targets = SharedData.getTargetBrandByTarget(c, SharedData.getKey(c, "spg_absen_location_id"))
                    var text = ""
                    targets.forEachIndexed { index, targetBrand ->
                        text += "${targetBrand.brand} : ${targetBrand.target}"
                        if (index < targets.size-1) text += "\n"
                    }
                    text = if (text == "") "Target lama, target per brand tidak tersedia" else text

                    val alertDialog: AlertDialog = AlertDialog.Builder(activity!!).create()
                    val view = layoutInflater.inflate(R.layout.target_brand_dialog, null)
                    view.findViewById<TextView>(R.id.targets).text = text
                    alertDialog.setView(view)
                    alertDialog.show()
                }

                row.addView(cell)

                cell = TextView(c)
                // Month-to-date and today's sales are stored strings, shown unformatted under
                // their headers.
                cell.text = SharedData.getKey(c, "spg_absen_akumulasi")
                cell.setTextColor(ResourcesCompat.getColor(resources, R.color.colorTextLight, null))
                cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                row.addView(cell)
                cell = TextView(c)

                cell.text = SharedData.getKey(c, "spg_absen_sellout")
                cell.setTextColor(ResourcesCompat.getColor(resources, R.color.colorTextLight, null))
                cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                row.addView(cell)
                tableProgress.addView(row)

                // Both header cells get listeners only after the row is added to tableProgress, so
                // the lookups by generated id can find them.
                activity!!.findViewById<TextView>(headerMtd.id).setOnClickListener {
                    dialogMtd.show()
                }
                activity!!.findViewById<TextView>(headerToday.id).setOnClickListener {
                    dialogSellout.show()
                }

                // Only one of the in and out containers is made visible per call, since both were
                // hidden at the top.
                containerIn.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Handles returns from both the sell-out and the history screens, since they share a request
     * code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled or failed return never triggers a sync.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_SELLOUT) {
            // A "sync" extra that is missing counts as true, so RESULT_OK alone is enough unless
            // the caller sets sync=false. A null intent skips the sync. The soft sync keeps the
            // content on screen while it refreshes.
            if (data != null && data.getBooleanExtra("sync", true)) {
                sync(false)
            }
        }
    }
}

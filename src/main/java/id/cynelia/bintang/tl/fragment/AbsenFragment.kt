/*
 * Shows the attendance screen for the signed-in user: name, area, region and profile picture from
 * stored values, plus a check-in or check-out panel chosen by the stored attendance status. sync
 * posts the stored tl_id to the server and stores the returned data through ViewDataSync on a
 * background thread. On a server response, whether the status is ok, an error or a parse failure,
 * it rebuilds the screen with syncUI and re-enables it with toggleGui. The isSyncing flag, set and
 * cleared only by toggleGui, blocks the check-in and check-out buttons and any second sync while a
 * request is running. onViewCreated must run before sync or syncUI, because it sets the lateinit
 * views and the context they use.
 */
package id.cynelia.bintang.tl.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TableLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.gson.Gson
import com.squareup.picasso.Picasso

import id.cynelia.bintang.R
import id.cynelia.bintang.activity.CheckOutActivity
import id.cynelia.bintang.activity.MapActivity
import id.cynelia.bintang.helper.MyHelper
import id.cynelia.bintang.helper.SharedData
import id.cynelia.bintang.helper.ViewDataSync
import id.cynelia.bintang.model.ModelDbTl
import id.cynelia.bintang.model.ModelOutlet

import org.jetbrains.anko.doAsync
import org.json.JSONObject

class AbsenFragment : Fragment() {
    /**
     * Set to the application context in onViewCreated; the many c!! calls in sync and syncUI
     * depend on that having happened.
     */
    var c: Context? = null
    private lateinit var txtTitle: TextView
    private lateinit var btnSync: View
    private lateinit var btnCheckin: View
    private lateinit var btnCheckout: View
    private lateinit var txtName: TextView
    private lateinit var txtArea: TextView
    private lateinit var txtRegion: TextView
    private lateinit var txtOutlet: TextView

    private lateinit var containerIn: View
    private lateinit var containerOut: View
    private lateinit var containerLoading: View
    private lateinit var containerMain: View

    private lateinit var rotation: Animation
    private lateinit var imgBtnSync: ImageView
    /**
     * Set true by toggleGui(false) and back to false only by toggleGui(true).
     */
    private var isSyncing = false

    private lateinit var baseUrl: String
    /**
     * Built from the server root without the "/tl" suffix; syncUI adds the filename and size query
     * to it.
     */
    private var dbImgUrl: String = ""

    private val REQUEST_CODE_SELLOUT = 0x01

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.tl_fragment_absen, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Order matters: dbImgUrl is derived from the plain server string before baseUrl gets
        // "/tl" appended, so image requests stay off the "/tl" path while API calls use it.
        baseUrl = resources.getString(R.string.server)
        dbImgUrl = baseUrl + resources.getString(R.string.url_img_db_tl)
        baseUrl = resources.getString(R.string.server) + "/tl"
        c = requireActivity().applicationContext

        rotation = AnimationUtils.loadAnimation(c, R.anim.rotate)

        containerMain = view.findViewById(R.id.containerMain)
        // Both status panels start visible, but syncUI hides them again unless the stored status
        // selects one.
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
        btnSync = view.findViewById(R.id.btnSync)
        btnCheckin = view.findViewById(R.id.btnCheckin)
        btnCheckout = view.findViewById(R.id.btnCheckout)
        imgBtnSync = view.findViewById(R.id.imgBtnSync)

        txtTitle.text = "Absensi"

        // During a sync both buttons only show a toast, so MapActivity or CheckOutActivity opens
        // only after toggleGui(true) clears isSyncing.
        btnCheckin.setOnClickListener {
            if(isSyncing) Toast.makeText(c, "Sedang memperbaharui data, mohon tunggu beberapa saat lagi", Toast.LENGTH_SHORT).show()
            else {
                val intent = Intent(activity, MapActivity::class.java)
                startActivity(intent)
            }
        }
        btnCheckout.setOnClickListener {
            if(isSyncing) Toast.makeText(c, "Sedang memperbaharui data, mohon tunggu beberapa saat lagi", Toast.LENGTH_SHORT).show()
            else {
                val intent = Intent(activity, CheckOutActivity::class.java)
                startActivity(intent)
            }
        }
        btnSync.setOnClickListener {
            sync()
        }

        // A true "sync" argument fetches from the server first, which ends in syncUI. A false or
        // missing argument, or no arguments at all, builds the screen straight from stored values.
        val args = arguments
        if (args != null) {
            if (args.getBoolean("sync")) sync()
            else syncUI()
        } else {
            syncUI()
        }
    }

    /**
     * hard=true hides the main content behind the loading container, and hard=false keeps the
     * content visible and only spins the sync icon. A call made while isSyncing is set returns at
     * once with a toast.
     */
    fun sync(hard: Boolean = true) {
        if(isSyncing) {
            Toast.makeText(c, "Sync is in progress", Toast.LENGTH_SHORT).show()
            return
        }
        toggleGui(false, hard)
        val rBuilder = AndroidNetworking.post("$baseUrl/view/absen")
        rBuilder.addHeaders(MyHelper.basicRequestTl(c!!))

        rBuilder
            .addBodyParameter("tl_id", SharedData.getKey(c!!, "tl_id"))
            .setPriority(Priority.MEDIUM)
            .build()
            .getAsJSONObject(object: JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    // The response is handled on a doAsync background thread, and every view
                    // change is sent back to the UI thread with runOnUiThread.
                    doAsync {
                        Log.e("AbsenFragment", response.toString())
                        try {
                            val status = response.getString("status")
                            // A non-"ok" status is passed with the server message to
                            // MyHelper.conResponseError under the "absen" tag, and nothing is
                            // stored.
                            if(status != "ok") {
                                activity!!.runOnUiThread {
                                    MyHelper.conResponseError(activity as Activity, response.getString("status"), response.getString("message"), "absen")
                                }
                            } else {
                                val data = response.getJSONObject("data")
                                // syncUI later reads its values back from SharedData, ModelDbTl
                                // and ModelOutlet, which this call is given the "data" object to
                                // fill.
                                ViewDataSync.syncDataTl(context!!, data, "absen", null)
                                activity!!.runOnUiThread { }
                            }
                        } catch (e: Exception) {
                            activity!!.runOnUiThread {
                                Log.e("ABSEN", Gson().toJson(e))
                                Toast.makeText(c, e.message, Toast.LENGTH_LONG).show()
                            }
                        }
                        // Reached after the error-status, success and exception paths alike, so
                        // the screen is rebuilt and isSyncing is cleared on each of them.
                        activity!!.runOnUiThread {
                            syncUI()
                            toggleGui(true)
                        }
                    }
                }

                // A network failure skips syncUI, so the values already shown stay in place; only
                // the controls are re-enabled.
                override fun onError(error: ANError) {
                    MyHelper.handleANError(error, c!!, "ABSEN")
                    toggleGui(true)
                }
            })
    }

    /**
     * When enabling, hard is ignored. For example, sync(false) leaves containerMain visible and
     * containerLoading gone, and only starts the icon rotation.
     */
    private fun toggleGui(enable: Boolean, hard: Boolean = true) {
        if (enable) {
            containerMain.visibility = View.VISIBLE
            containerLoading.visibility = View.GONE
            imgBtnSync.clearAnimation()
            isSyncing = false
        }else {
            if(hard) {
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
     * Both panels are hidden first and at most one is shown again. "in" shows the stored location,
     * "out" shows the outlet count, and any other value, including an empty one, leaves both
     * hidden.
     */
    fun syncUI() {
        containerIn.visibility = View.GONE
        containerOut.visibility = View.GONE
        txtName.text = SharedData.getKey(c!!, "spg_name")
        txtArea.text = SharedData.getKey(c!!, "spg_area")
        txtRegion.text = SharedData.getKey(c!!, "spg_region")

        // The profile image loads only when ModelDbTl has a row for the stored "meta_profile" key,
        // and that row's m_value becomes the filename with size=thumb.
        val mdl = ModelDbTl.getByKey(context!!, SharedData.getKey(c!!, "meta_profile"))
        if(mdl != null) {
            Picasso.get().load(dbImgUrl+"?filename="+mdl.m_value+"&size=thumb").into(requireView().findViewById<ImageView>(R.id.imgProfile))
        }

        val params = TableLayout.LayoutParams(
            TableLayout.LayoutParams.MATCH_PARENT,
            TableLayout.LayoutParams.WRAP_CONTENT
        )
        params.setMargins(0, 0, 0, 10)

        val absenStatus = SharedData.getKey(c!!, "absen_status")
        when(absenStatus) {
            "in" -> {
                view?.findViewById<TextView>(R.id.txtOutletIn)?.text = SharedData.getKey(c!!, "spg_absen_location")
                containerIn.visibility = View.VISIBLE
            }
            "out" -> {
                val outlets = ModelOutlet.all(context!!)
                // An empty outlet list shows containerNoLoc instead of containerLoc; three stored
                // outlets, for example, display "3 outlet".
                if(outlets.isEmpty()) {
                    view?.findViewById<View>(R.id.containerNoLoc)?.visibility = View.VISIBLE
                    view?.findViewById<View>(R.id.containerLoc)?.visibility = View.GONE
                } else {
                    view?.findViewById<View>(R.id.containerNoLoc)?.visibility = View.GONE
                    view?.findViewById<View>(R.id.containerLoc)?.visibility = View.VISIBLE
                    view?.findViewById<TextView>(R.id.txtOutlet)?.text = "${outlets.size} outlet"
                }
                containerOut.visibility = View.VISIBLE
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // Both RESULT_OK and REQUEST_CODE_SELLOUT must match. A result with a null intent is
        // ignored. A missing "sync" extra counts as true, so it still triggers the soft
        // sync(false), which keeps the content visible.
        if(resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_SELLOUT) {
            if(intent != null) {
                if(intent.getBooleanExtra("sync", true)) {
                    sync(false)
                }
            }
        }
    }
}

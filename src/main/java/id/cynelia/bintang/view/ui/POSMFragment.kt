/*
 * Shows the list of outlets for POSM entry and refreshes it from the server on request. On view
 * creation it either renders the outlets already stored locally or, when the "sync" argument is
 * true, starts a sync first. A sync posts the user's spg_id, hands the returned "data" to
 * ViewDataSync, and warns about outlets that have no POSM records. It then re-renders the list and
 * re-enables the screen. The isSyncing flag is set and cleared only by toggleGui; it blocks a
 * second sync and blocks opening an outlet while a request is running.
 */
package id.cynelia.bintang.view.ui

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

import id.cynelia.bintang.R
import id.cynelia.bintang.activity.POSMActivity
import id.cynelia.bintang.helper.MyHelper
import id.cynelia.bintang.helper.SharedData
import id.cynelia.bintang.helper.ViewDataSync
import id.cynelia.bintang.model.ModelOutlet
import id.cynelia.bintang.model.ModelPosm

import org.jetbrains.anko.doAsync
import org.json.JSONObject

/**
 * Fragment untuk daftar outlet POSM
 */
class POSMFragment : Fragment() {

    private lateinit var baseUrl: String
    private lateinit var btnSync: View
    /**
     * Holds the application context, assigned in onViewCreated, so every later c!! depends on that
     * having run first.
     */
    private var c: Context? = null
    private lateinit var containerLoading: View
    private lateinit var containerOutlet: View

    private lateinit var imgBtnSync: ImageView

    // status
    private var isSyncing = false
    private lateinit var listOutlet: RecyclerView
    // anim
    private lateinit var rotation: Animation

    // periode
    private lateinit var txtPeriode: TextView
    private lateinit var txtTitle: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_posm, container, false)
    }

    override fun onViewCreated(v: View, savedInstanceState: Bundle?) {
        super.onViewCreated(v, savedInstanceState)

        // Initialize var
        baseUrl = resources.getString(R.string.server)
        // The application context is used for toasts, request headers, local storage and the
        // rotation animation.
        c = activity!!.applicationContext


        rotation = AnimationUtils.loadAnimation(c, R.anim.rotate)

        // Mapping component
        txtTitle = v.findViewById(R.id.txtTitle)
        btnSync = v.findViewById(R.id.btnSync)
        imgBtnSync = v.findViewById(R.id.imgBtnSync)
        containerOutlet = v.findViewById(R.id.containerOutlet)
        txtPeriode = v.findViewById(R.id.txtPeriode)
        listOutlet = v.findViewById(R.id.listOutlet)
        // This starting state is the same one toggleGui(true) produces: the list is visible and
        // the loading panel is hidden.
        containerOutlet.visibility = View.VISIBLE
        containerLoading = v.findViewById(R.id.containerLoading)
        containerLoading.visibility = View.GONE


        // Assign data
        txtTitle.text = "POSM"

        // Set listeners
        btnSync.setOnClickListener({
            sync()
        })


        // get args
        val args = this.arguments

        // With no arguments, or with "sync" false, only local data is rendered. With "sync" true,
        // a network sync starts using the default hard mode.
        if (args == null) {
            syncUI()
        } else {
            if (args.getBoolean("sync")) {
                sync()
            } else {
                syncUI()
            }
        }

    }

    /**
     * hard decides whether the list is swapped for the loading panel while the request runs. Every
     * call in this class uses the default, true.
     */
    fun sync(hard: Boolean = true) {
        // Check if it is in sync progress
        if (isSyncing) {
            // A repeated tap during a sync only shows this toast and leaves the UI untouched.
            Toast.makeText(c, "Sync is in progress", Toast.LENGTH_SHORT).show()
            return
        }


        // Runs before the request is built, so isSyncing is already true when any callback
        // arrives.
        toggleGui(false, hard)

        AndroidNetworking.post("$baseUrl/view/posm")
                .addHeaders(MyHelper.basicRequest(c!!))
                .addBodyParameter("spg_id", SharedData.getKey(c!!, "spg_id"))
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject) {
                        // do anything with response
                        doAsync {
                            Log.e("POSMFragment", response.toString())
                            try {
                                // desimpulkan si response
                                when (response.getString("status")) {
                                    "ok" -> {
                                        // ok
                                        val data = response.getJSONObject("data")
                                        // Stores the "data" object under the "posm" key; a missing
                                        // "data" key throws and goes to the catch block.
                                        ViewDataSync.syncData(c!!, data, "posm", null)

                                        // Sets the UI-sync flag for the "absen", "pricing" and
                                        // "comp" keys through SharedData after a successful POSM
                                        // sync.
                                        SharedData.setSyncUi(c!!, "absen", true)
                                        SharedData.setSyncUi(c!!, "pricing", true)
                                        SharedData.setSyncUi(c!!, "comp", true)


                                        // Queued before the syncUI call further down, so the
                                        // dialog is built from the freshly stored outlets and POSM
                                        // counts.
                                        activity!!.runOnUiThread {
                                            showNotif()
                                        }
                                    }
                                    else -> {
                                        // bukan ok
                                        // berarti error
                                        val message = response.getString("message")
                                        // Any status other than "ok" is passed on with its
                                        // "message"; if "message" is absent, the exception is
                                        // caught below instead.
                                        activity!!.runOnUiThread {
                                            MyHelper.conResponseError(activity as Activity, response.getString("status"), message, "posm")
                                        }
                                    }
                                    // end else when
                                }
                            } catch (e: Exception) {
                                // Any failure while parsing or storing is logged and shown as a
                                // long toast, then flow continues to the re-render.
                                activity!!.runOnUiThread {
                                    Log.e("ABSEN", Gson().toJson(e))
                                    Toast.makeText(c, e.message, Toast.LENGTH_LONG).show()
                                }
                            }

                            // Reached after success, after an error status, and after a caught
                            // exception, so the list is redrawn and the controls are unlocked in
                            // each case.
                            activity!!.runOnUiThread {

                                syncUI()
                                toggleGui(true)
                            }
                        }
                    }

                    // On a network failure the error is handed to MyHelper and the controls are
                    // re-enabled, but syncUI is not called, so the list stays as it was.
                    override fun onError(error: ANError) {
                        MyHelper.handleANError(error, c!!, "ABSEN")
                        toggleGui(true)
                    }
                })
    }

    /**
     * Sync UI
     */
    fun syncUI() {
        // get outlet
        val outlets = ModelOutlet.all(c!!)


        // An empty outlet table shows containerNoLoc. Otherwise the period label is refreshed and
        // a new adapter replaces the old one on each call.
        if (outlets.isEmpty()) {
            // kosong outlet
            view?.findViewById<View>(R.id.containerNoLoc)?.visibility = View.VISIBLE
            view?.findViewById<View>(R.id.containerLoc)?.visibility = View.GONE
        } else {
            // gak kosong outlet
            // berarti ada outlet
            view?.findViewById<View>(R.id.containerNoLoc)?.visibility = View.GONE
            view?.findViewById<View>(R.id.containerLoc)?.visibility = View.VISIBLE

            // update periodenya
            txtPeriode.text = "Periode : ${SharedData.getKey(c!!, "periode")}"


            // populate list
            listOutlet.setHasFixedSize(true)
            // Keeps up to 20 off-screen item views cached instead of rebinding them.
            listOutlet.setItemViewCacheSize(20)
            listOutlet.layoutManager = LinearLayoutManager(c, RecyclerView.VERTICAL, false)
            listOutlet.adapter = AdapterOutlet(outlets)
        }
    }

    /**
     * Collects the name of every outlet whose target_id has zero POSM records. For example, outlet
     * A with 3 records and outlet B with 0 produce a dialog listing only B. If every outlet has at
     * least one record, no dialog appears.
     */
    fun showNotif() {
        val listTarget = ArrayList<String>()
        ModelOutlet.all(c!!).forEach {
            // target_id!! and name!! throw if a stored outlet lacks either value.
            if (ModelPosm.getCountByTarget(context!!, it.target_id!!) == 0) {
                listTarget.add(it.name!!)
            }
        }

        if (!listTarget.isEmpty()) {
            // The names are joined one per line for the dialog body.
            val strTarget = MyHelper.arrToStringNewLine(listTarget)
            AlertDialog.Builder(context!!)
                    .setTitle("POSM belum terisi")
                    .setMessage("Terdapat POSM yang belum terisi pada outlet:\n$strTarget")
                    .setPositiveButton(android.R.string.ok) { dialogInterface, _ ->
                        dialogInterface.dismiss()
                    }
                    .show()
        }
    }

    /**
     * enable=true shows the list, stops the spinning icon and clears isSyncing. enable=false
     * always spins the icon and sets isSyncing; with hard=false the list stays visible and usable
     * instead of being replaced by the loading panel.
     */
    private fun toggleGui(enable: Boolean, hard: Boolean = true) {
        if (enable) {
            containerOutlet.visibility = View.VISIBLE
            containerLoading.visibility = View.GONE

            imgBtnSync.clearAnimation()
            isSyncing = false
        } else {
            if (hard) {
                containerOutlet.visibility = View.GONE
                containerLoading.visibility = View.VISIBLE
            } else {
                containerOutlet.visibility = View.VISIBLE
                containerLoading.visibility = View.GONE
            }
            imgBtnSync.startAnimation(rotation)
            isSyncing = true
        }
    }

    /**
     * dataSource is fixed for the adapter's lifetime; new data reaches the screen only through
     * syncUI building a new adapter.
     */
    inner class AdapterOutlet(val dataSource: ArrayList<ModelOutlet>)
        : RecyclerView.Adapter<AdapterOutlet.ViewHolder>() {

        /**
         * Captured from the parent in onCreateViewHolder; it is used to build the intent that
         * opens POSMActivity.
         */
        var context: Context? = null

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AdapterOutlet.ViewHolder {
            this.context = parent.context
            val v = LayoutInflater.from(parent.context).inflate(R.layout.posm_list_outlet, parent, false)
            return ViewHolder(v)
        }

        override fun getItemCount(): Int {
            return dataSource.size
        }

        override fun onBindViewHolder(holder: AdapterOutlet.ViewHolder, position: Int) {
            holder.txtOutlet.text = dataSource[position].name
            // The listener is replaced on every bind. A tap while isSyncing is true shows a toast
            // instead of opening the outlet.
            holder.containerOutlet.setOnClickListener {
                if (isSyncing) {
                    Toast.makeText(c, "Sedang memperbaharui data, mohon tunggu beberapa saat lagi",
                            Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }

                val intent = Intent(context, POSMActivity::class.java)
                // POSMActivity receives the outlet's target_id, the same key that showNotif uses
                // to count POSM records.
                intent.putExtra("target_id", dataSource[position].target_id)
                startActivity(intent)
            }
        }

        /**
         * Looks up the row views once per holder so that binding only sets the text and the
         * listener.
         */
        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val containerOutlet = itemView.findViewById<View>(R.id.containerOutlet)
            val txtOutlet = itemView.findViewById<TextView>(R.id.txtOutlet)
        }
    }
}

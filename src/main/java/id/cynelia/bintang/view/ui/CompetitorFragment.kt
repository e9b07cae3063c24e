/*
 * Shows a competitor screen that lists outlets read from local storage and refreshes that data
 * from the server on request. onViewCreated binds the views, then either starts a sync or only
 * redraws the list, depending on the "sync" argument. sync posts the stored spg_id and hands the
 * returned data to ViewDataSync. It then marks three other keys, and on the UI thread it warns
 * about outlets with no competitor entries, redraws the list and re-enables the controls. The
 * isSyncing flag, set and cleared in this class only by toggleGui, blocks a second sync and blocks
 * opening an outlet while one runs.
 */
package id.cynelia.bintang.view.ui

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
import com.androidnetworking.error.ANError
import com.androidnetworking.common.Priority
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.gson.Gson

import id.cynelia.bintang.R
import id.cynelia.bintang.activity.CompActivity
import id.cynelia.bintang.helper.MyHelper
import id.cynelia.bintang.helper.SharedData
import id.cynelia.bintang.helper.ViewDataSync
import id.cynelia.bintang.model.ModelCaData
import id.cynelia.bintang.model.ModelOutlet

import org.jetbrains.anko.doAsync
import org.json.JSONObject

class CompetitorFragment : Fragment() {

    private var baseUrl: String? = null
    var c: Context? = null

    private lateinit var rotation: Animation
    private lateinit var txtTitle: TextView
    private lateinit var btnSync: View
    private lateinit var imgBtnSync: ImageView
    private lateinit var containerOutlet: View
    private lateinit var containerLoading: View
    private lateinit var txtPeriode: TextView
    private lateinit var listOutlet: RecyclerView


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_competitor, container, false)
    }

    /**
     * True from toggleGui(false) until toggleGui(true); while it is true, sync refuses to start
     * and outlet rows refuse to open.
     */
    var isSyncing = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        baseUrl = resources.getString(R.string.server)
        // c is the application context rather than the activity; it is used for storage calls,
        // toasts and the rotation animation.
        c = this.activity!!.applicationContext
        rotation = AnimationUtils.loadAnimation(c!!, R.anim.rotate)

        txtTitle = view.findViewById(R.id.txtTitle)
        btnSync = view.findViewById(R.id.btnSync)
        imgBtnSync = view.findViewById(R.id.imgBtnSync)
        containerOutlet = view.findViewById(R.id.containerOutlet)
        txtPeriode = view.findViewById(R.id.txtPeriode)
        listOutlet = view.findViewById(R.id.listOutlet)
        containerOutlet.visibility = View.VISIBLE
        containerLoading = view.findViewById(R.id.containerLoading)
        containerLoading.visibility = View.GONE

        txtTitle.text = "Kompetitor"
        btnSync.setOnClickListener {
            sync()
        }

        // Only a "sync" argument of true fetches fresh data first; no arguments, or false, builds
        // the list from what is already stored.
        if (arguments != null) {
            if (arguments!!.getBoolean("sync")) {
                sync()
            } else {
                syncUI()
            }
        } else {
            syncUI()
        }
    }

    /**
     * hard chooses whether the outlet list is hidden behind the loading view during the request;
     * the sync icon spins either way. Every call in this class uses the default true.
     */
    fun sync(hard: Boolean = true) {
        if (isSyncing) {
            Toast.makeText(c, "Sync is in progress", Toast.LENGTH_SHORT).show()
            return
        }

        // Setting the running state before the request goes out is what makes a second tap hit the
        // guard above.
        toggleGui(false, hard)
        AndroidNetworking.post("$baseUrl/view/ca")
            .addHeaders(MyHelper.basicRequest(c!!))
            .addBodyParameter("spg_id", SharedData.getKey(c!!, "spg_id"))
            .setPriority(Priority.MEDIUM)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    // Parsing and the database write run off the main thread; every view change
                    // below is posted back with runOnUiThread.
                    doAsync {
                        Log.e("CompetitorFragment", "$response")
                        try {
                            when (response.getString("status")) {
                                "ok" -> {
                                    val data = response.getJSONObject("data")
                                    // On "ok", the "data" object is stored under "comp", and the
                                    // "absen", "posm" and "pricing" keys are set through
                                    // SharedData.setSyncUi.
                                    ViewDataSync.syncData(c!!, data, "comp", null)
                                    SharedData.setSyncUi(c!!, "absen", true)
                                    SharedData.setSyncUi(c!!, "posm", true)
                                    SharedData.setSyncUi(c!!, "pricing", true)
                                    activity!!.runOnUiThread {
                                        showNotif()
                                    }
                                }
                                else -> {
                                    // Any status other than "ok" goes, with its message, to
                                    // MyHelper.conResponseError; a missing "message" key throws
                                    // and lands in the catch below.
                                    val message = response.getString("message")
                                    activity!!.runOnUiThread {
                                        MyHelper.conResponseError(
                                            activity!!,
                                            response.getString("status"),
                                            message,
                                            "comp"
                                        )
                                    }
                                }
                            }

                        } catch (e: Exception) {
                            // Any exception, including a missing "status" or "data" key, is logged
                            // and shown as a long toast; the code after the try still runs.
                            activity!!.runOnUiThread {
                                Log.e("ABSEN", Gson().toJson(e))
                                Toast.makeText(c, e.message, Toast.LENGTH_LONG).show()
                            }
                        }

                        // This is reached on every response path, so the list is redrawn from
                        // storage and the controls are re-enabled even after an error status or an
                        // exception.
                        activity!!.runOnUiThread {
                            syncUI()
                            toggleGui(true)
                        }
                    }
                }

                // On a network failure the list is not redrawn; only the controls are re-enabled.
                override fun onError(anError: ANError) {
                    MyHelper.handleANError(anError, c!!, "ABSEN")
                    toggleGui(true)
                }
            })
    }

    /**
     * Switches between the empty-state container and the list container depending on whether any
     * outlet is stored. When outlets exist, it shows the stored period and sets a fresh adapter
     * over the full list each time it is called.
     */
    fun syncUI() {
        val outlets = ModelOutlet.all(c!!)
        Log.e("outlets", "${outlets.size}")

        if (outlets.isEmpty()) {
            view?.findViewById<View>(R.id.containerNoLoc).let {
                it?.visibility = View.VISIBLE
            }
            view?.findViewById<View>(R.id.containerLoc).let {
                it?.visibility = View.GONE
            }
        } else {
            view?.findViewById<View>(R.id.containerNoLoc).let {
                it?.visibility = View.GONE
            }
            view?.findViewById<View>(R.id.containerLoc).let {
                it?.visibility = View.VISIBLE
            }

            txtPeriode.text = "Periode : ${SharedData.getKey(c!!, "periode")}"

            listOutlet.setHasFixedSize(true)
            listOutlet.setItemViewCacheSize(20)
            listOutlet.layoutManager = LinearLayoutManager(c, LinearLayoutManager.VERTICAL, false)
            listOutlet.adapter = AdapterOutlet(outlets)
        }


    }

    /**
     * Collects the names of outlets whose ModelCaData count for their id is zero and lists them
     * one per line in a dialog. For example, if three outlets have counts 2, 0 and 0, the dialog
     * names the last two. If there are no outlets, or every outlet has entries, no dialog is
     * shown.
     */
    fun showNotif() {
        val outlets = ModelOutlet.all(c!!)
        val names = ArrayList<String>()
        for (outlet in outlets) {
            val comps = ModelCaData.getCountByLocation(context!!, outlet.id!!)
            if (comps == 0) {
                names.add(outlet.name!!)
            }
        }
        if (names.isNotEmpty()) {
            val str = MyHelper.arrToStringNewLine(names)
            AlertDialog.Builder(context!!)
                .setTitle("Aktivitas kompetitor belum terisi")
                .setMessage("Terdapat aktivitas kompetitor yang belum terisi pada outlet:\n$str")
                .setPositiveButton(android.R.string.ok) { dialog, which -> dialog.dismiss() }
                .show()
        }
    }

    /**
     * Enabling restores the list, stops the icon and clears isSyncing, and ignores hard. Disabling
     * spins the icon and sets isSyncing, and it swaps the list for the loading view only when hard
     * is true.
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
     * Binds one row per outlet showing its name. Tapping a row opens CompActivity with that
     * outlet's target_id and id as "target_id" and "location_id".
     */
    inner class AdapterOutlet(private val dataSource: ArrayList<ModelOutlet>) :
        RecyclerView.Adapter<AdapterOutlet.ViewHolder>() {

        var context: Context? = null

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            // Taken from the parent when a holder is created, so it is already set before any row
            // can be tapped and is used to build the Intent.
            context = parent.context
            // Inflate the custom layout
            val contactView = LayoutInflater.from(parent.context).inflate(
                R.layout.ca_list_outlet,
                parent, false
            )
            // Return a new holder instance
            return ViewHolder(contactView)
        }

        override fun getItemCount(): Int {
            return dataSource.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.txtOutlet.text = dataSource[position].name
            holder.containerOutlet.setOnClickListener {
                // The flag is read when the row is tapped, not when it is bound, so rows bound
                // before a sync started are still blocked during it.
                if (isSyncing) {
                    Toast.makeText(
                        c,
                        "Sedang memperbaharui data, mohon tunggu beberapa saat lagi",
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    val i = Intent(context, CompActivity::class.java)
                    i.putExtra("target_id", dataSource[position].target_id)
                    i.putExtra("location_id", dataSource[position].id)
                    startActivity(i)
                }
            }
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val containerOutlet: View = itemView.findViewById(R.id.containerOutlet)
            val txtOutlet: TextView = itemView.findViewById(R.id.txtOutlet)
        }
    }

}

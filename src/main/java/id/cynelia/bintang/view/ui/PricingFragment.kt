/*
 * Shows the outlets that need pricing and refreshes their pricing data from the server. After the
 * views are bound, it either starts a network sync or just renders the outlets already stored on
 * the device. A sync posts the agent id and, on an "ok" status, hands the returned data to
 * ViewDataSync. It then flags three other screens for refresh and warns about outlets that still
 * have no pricing rows. Every path through the response ends by rebuilding the list and
 * re-enabling the screen. The isSyncing flag is shared by sync, toggleGui and the outlet click
 * handler, and it blocks a second sync or opening an outlet while one is running.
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
import id.cynelia.bintang.activity.PricingActivity
import id.cynelia.bintang.helper.MyHelper
import id.cynelia.bintang.helper.SharedData
import id.cynelia.bintang.helper.ViewDataSync
import id.cynelia.bintang.model.ModelOutlet
import id.cynelia.bintang.model.ModelPricingC
import id.cynelia.bintang.model.ModelPricingMbi

import org.jetbrains.anko.doAsync
import org.json.JSONObject

class PricingFragment : Fragment() {

    var c : Context? = null
    /**
     * Only toggleGui changes this flag: it is set true when the screen is disabled and false when
     * it is re-enabled. sync() and the outlet click handler read it.
     */
    var isSyncing = false

    private lateinit var baseUrl : String
    private lateinit var txtTitle: TextView
    private lateinit var btnSync: View
    private lateinit var imgBtnSync: ImageView
    private lateinit var containerOutlet: View
    private lateinit var txtPeriode: TextView
    private lateinit var listOutlet: RecyclerView
    private lateinit var containerLoading: View
    private lateinit var rotation: Animation

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_pricing, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must be set before sync() runs, because sync() appends "/view/pricing" to it.
        baseUrl = resources.getString(R.string.server)
        // The application context is kept in c and used for request headers, SharedData and model
        // queries. The c!! calls in later methods assume onViewCreated has already run.
        c = activity!!.applicationContext
        rotation = AnimationUtils.loadAnimation(c, R.anim.rotate)

        txtTitle = view.findViewById(R.id.txtTitle)
        btnSync = view.findViewById(R.id.btnSync)
        imgBtnSync = view.findViewById(R.id.imgBtnSync)
        containerOutlet = view.findViewById(R.id.containerOutlet)
        txtPeriode = view.findViewById(R.id.txtPeriode)
        listOutlet = view.findViewById(R.id.listOutlet)

        containerOutlet.visibility = View.VISIBLE

        containerLoading = view.findViewById(R.id.containerLoading)
        containerLoading.visibility = View.GONE

        txtTitle.text = "Pricing"
        btnSync.setOnClickListener {
            sync()
        }

        // A "sync" argument of true fetches from the server. A false value or missing arguments
        // only render what is stored locally.
        val args = arguments
        if (args != null) {
            if (args.getBoolean("sync")) {
                sync()
            } else {
                syncUI()
            }
        } else {
            syncUI()
        }


    }

    /**
     * hard = true hides the outlet list behind the loading container, while false keeps the list
     * visible and only spins the sync icon. The button click uses the default of true.
     */
    fun sync(hard: Boolean = true) {
        // A tap while a request is in flight only shows a toast, so two responses never write the
        // same data at once.
        if (!isSyncing) {
            toggleGui(false, hard)
            val urlPost = baseUrl + "/view/pricing"
            AndroidNetworking.post(urlPost)
                .addHeaders(MyHelper.basicRequest(c!!))
                .addBodyParameter("spg_id", SharedData.getKey(c!!, "spg_id"))
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject) {
                        // doAsync moves JSON parsing and database writes off the main thread.
                        // Every view change afterwards goes back through runOnUiThread.
                        doAsync {
                            val startTime = System.currentTimeMillis()
                            try {
                                when (response.getString("status")) {
                                    "ok" -> {
                                        val data = response.getJSONObject("data")
                                        // The "data" object is stored under the "pricing" key
                                        // before the warning dialog reads the counts. The dialog
                                        // therefore reflects the newly saved rows.
                                        ViewDataSync.syncData(c!!, data, "pricing", null)

                                        // Sets the sync-UI flag to true for the "absen", "posm"
                                        // and "comp" keys after a successful pricing sync.
                                        SharedData.setSyncUi(c!!, "absen", true)
                                        SharedData.setSyncUi(c!!, "posm", true)
                                        SharedData.setSyncUi(c!!, "comp", true)


                                        activity!!.runOnUiThread {
                                            showNotif()
                                        }
                                    }
                                    else -> {
                                        // Any status other than "ok" is passed on with the
                                        // server's own status and message. A missing "message"
                                        // throws here, into the catch block.
                                        val message = response.getString("message")
                                        activity!!.runOnUiThread {
                                            MyHelper.conResponseError(
                                                activity as Activity,
                                                response.getString("status"),
                                                message,
                                                "pricing"
                                            )
                                        }
                                    }
                                }
                            } catch (e: Exception) {
                                // Any exception from parsing or saving is logged and shown as a
                                // long toast. The code then carries on to the cleanup block below
                                // instead of leaving the screen locked.
                                activity!!.runOnUiThread {
                                    Log.e("ABSEN", Gson().toJson(e))
                                    Toast.makeText(c, e.message, Toast.LENGTH_LONG).show()
                                }
                            }

                            // Runs after success, a server error and a caught exception alike. It
                            // rebuilds the list from local data and clears isSyncing.
                            activity!!.runOnUiThread {
                                syncUI()
                                toggleGui(true)
                            }

                            val endTime = System.currentTimeMillis()
                            // Converts milliseconds to seconds, so a 1530 ms run logs as 1.53.
                            val dur = (endTime - startTime) / 1000.0f
                            Log.e("TIME", dur.toString())

                        }
                    }

                    // On a network error only the controls are re-enabled. syncUI is not called,
                    // so the list keeps its previous content.
                    override fun onError(error: ANError) {
                        MyHelper.handleANError(error, c!!, "ABSEN")
                        toggleGui(true)
                    }
                })
        } else {
            Toast.makeText(c, "Sync is in progress", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Reads all stored outlets. An empty result shows containerNoLoc, and otherwise the list is
     * filled. A new adapter is created on every call, so the list always matches the current
     * database rows.
     */
    fun syncUI() {
        val outlets = ModelOutlet.all(c!!)
        if (outlets.isEmpty()) {
            view?.findViewById<View>(R.id.containerNoLoc)?.visibility = View.VISIBLE
            view?.findViewById<View>(R.id.containerLoc)?.visibility = View.GONE
        } else {
            view?.findViewById<View>(R.id.containerNoLoc)?.visibility = View.GONE
            view?.findViewById<View>(R.id.containerLoc)?.visibility = View.VISIBLE

            // The period is read from SharedData and is not refetched here.
            txtPeriode.text = "Periode : ${SharedData.getKey(c!!, "periode")}"
            listOutlet.setHasFixedSize(true)
            listOutlet.setItemViewCacheSize(20)
            listOutlet.layoutManager = LinearLayoutManager(c, LinearLayoutManager.VERTICAL, false)
            listOutlet.adapter = AdapterOutlet(outlets)
        }
    }

    /**
     * An outlet is listed only when both ModelPricingMbi and ModelPricingC have zero rows for its
     * id. For example, outlet A with counts (2, 0) and outlet B with (0, 0) produce a dialog that
     * names only B. No dialog appears when every outlet has at least one row.
     */
    fun showNotif() {
        val outlets = ModelOutlet.all(c!!)
        val arrNames = ArrayList<String>()
        outlets.forEach { o ->
            if (ModelPricingMbi.getCountByLocation(context!!, o.id!!) == 0) {
                if (ModelPricingC.getCountByLocation(context!!, o.id!!) == 0) {
                    arrNames.add(o.name!!)
                }
            }
        }
        if (arrNames.isNotEmpty()) {
            val names = MyHelper.arrToStringNewLine(arrNames)
            AlertDialog.Builder(context!!)
                .setTitle("Pricing belum terisi")
                .setMessage("Terdapat pricing yang belum terisi pada outlet:\n$names")
                .setPositiveButton(android.R.string.ok) { d, _ -> d.dismiss() }
                .show()
        }
    }

    /**
     * enable = true restores the list, stops the icon rotation and clears isSyncing. enable =
     * false starts the rotation, sets isSyncing and uses hard to decide whether the list or the
     * loading view is shown.
     */
    private fun toggleGui(enable: Boolean, hard: Boolean = true) {

        if (enable) {
            containerOutlet.visibility = View.VISIBLE
            containerLoading.visibility = View.GONE
            imgBtnSync.clearAnimation()
            isSyncing = false
        } else {
            // In soft mode the list stays usable while the icon spins. Outlet clicks are still
            // refused because isSyncing is true.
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
     * Binds each outlet's name to a row. Tapping a row opens PricingActivity for that outlet.
     */
    inner class AdapterOutlet(val dataSource: ArrayList<ModelOutlet>) : RecyclerView.Adapter<AdapterOutlet.ViewHolder>() {
        var context : Context? = null

        inner class ViewHolder : RecyclerView.ViewHolder {

            val containerOutlet: View
            val txtOutlet: TextView

            constructor( itemView: View) : super(itemView) {

                containerOutlet = itemView.findViewById(R.id.containerOutlet)
                txtOutlet = itemView.findViewById(R.id.txtOutlet)

            }

        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AdapterOutlet.ViewHolder {
            // The parent's context is kept for building the Intent in the click handler.
            context = parent.context
            val v: View = LayoutInflater.from(parent.context).inflate(R.layout.pricing_list_outlet, parent, false)
            return ViewHolder(v)
        }

        override fun getItemCount(): Int {
            return dataSource.size
        }

        override fun onBindViewHolder(holder: AdapterOutlet.ViewHolder, position: Int) {
            holder.txtOutlet.text = dataSource[position].name

            holder.containerOutlet.setOnClickListener {
                // Opening an outlet during a sync is refused, so PricingActivity is never started
                // while its data is being replaced.
                if (!isSyncing) {
                    val i = Intent(context, PricingActivity::class.java)
                    // The outlet's target_id and its id (as "location_id") are passed as extras to
                    // PricingActivity.
                    i.putExtra("target_id", dataSource[position].target_id)
                    i.putExtra("location_id", dataSource[position].id)
                    startActivity(i)
                } else {
                    Toast.makeText(c, "Sedang memperbaharui data, mohon tunggu beberapa saat lagi", Toast.LENGTH_SHORT).show()
                }
            }
        }

    }


}

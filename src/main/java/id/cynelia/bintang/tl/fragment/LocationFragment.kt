/*
 * Shows the user's outlets from local storage and can first refresh that storage from the server.
 * onViewCreated either starts a network sync or just loads the stored outlets, depending on the
 * "sync" argument. sync posts to the server, stores the returned data through ViewDataSync and
 * then calls syncUI, which reads every ModelOutlet off the main thread and binds them to
 * AdapterOutlet. toggleGui sets the shared isSyncing flag. sync and the row taps read it and
 * refuse to act while a load is running.
 */
package id.cynelia.bintang.tl.fragment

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
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.gson.Gson
import id.cynelia.bintang.R
import id.cynelia.bintang.helper.MyHelper
import id.cynelia.bintang.helper.SharedData
import id.cynelia.bintang.helper.ViewDataSync
import id.cynelia.bintang.model.ModelOutlet
import id.cynelia.bintang.tl.activity.LocationActivity
import org.jetbrains.anko.doAsync
import org.json.JSONObject

class LocationFragment : Fragment() {
    var c: Context?=null
    private var baseUrl: String?=null
    private lateinit var txtTitle: TextView
    private lateinit var btnSync: View
    private lateinit var imgBtnSync: ImageView
    private lateinit var rotation: Animation
    private lateinit var containerLoading: View
    private lateinit var containerOutlet: View
    lateinit var listOutlet: RecyclerView
    /**
     * Set to true by toggleGui(false) and back to false by toggleGui(true). Because syncUI also
     * locks through toggleGui, a button press during a plain local reload is refused as well.
     */
    var isSyncing = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.tl_fragment_location, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The server address from resources plus "/tl"; sync appends the endpoint path.
        baseUrl = "${resources.getString(R.string.server)}/tl"
        // The application context is kept for storage, toasts and requests. The !! means this must
        // run while the fragment is attached.
        c = activity!!.applicationContext
        rotation = AnimationUtils.loadAnimation(c, R.anim.rotate)

        txtTitle = view.findViewById(R.id.txtTitle)
        btnSync = view.findViewById(R.id.btnSync)
        imgBtnSync = view.findViewById(R.id.imgBtnSync)
        containerOutlet = view.findViewById(R.id.containerOutlet)
        listOutlet = view.findViewById(R.id.listOutlet)
        // Starting state before any load: the outlet area is shown and the loading view is hidden.
        containerOutlet.visibility = View.VISIBLE
        containerLoading = view.findViewById(R.id.containerLoading)
        containerLoading.visibility = View.GONE

        txtTitle.text = "Outlet"

        btnSync.setOnClickListener { sync() }

        // Only an argument "sync" set to true triggers a network refresh. A missing bundle, a
        // missing key or false all show the stored outlets only.
        val bundle = arguments
        if(bundle != null){
            val isSync = bundle.getBoolean("sync")
            if(isSync){
                sync()
            } else{
                syncUI()
            }
        } else{
            syncUI()
        }
    }

    /**
     * hard decides what the user sees while loading. true swaps the outlet area for the loading
     * view, and false keeps the list visible and only spins the sync icon. The button uses the
     * default, true.
     */
    fun sync(hard: Boolean = true){
        // A second call while a load runs only shows a toast, so two requests never overlap.
        if(isSyncing){
            Toast.makeText(c, "Sync is in progress", Toast.LENGTH_SHORT).show()
            return
        }

        toggleGui(false, hard)

        // Sends tl_id from SharedData as a form field, with the headers built by
        // MyHelper.basicRequestTl.
        AndroidNetworking.post("$baseUrl/view/location")
            .addHeaders(MyHelper.basicRequestTl(c!!))
            .addBodyParameter("tl_id", SharedData.getKey(c!!, "tl_id"))
            .setPriority(Priority.MEDIUM)
            .build()
            .getAsJSONObject(object: JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    // The response is handled on a background thread, so every view change below
                    // is posted back with runOnUiThread. The data is stored through the application
                    // context c, and the view changes are skipped once the user has left the
                    // screen and the fragment has no activity.
                    doAsync {
                        Log.e("POSMFragment", response.toString())
                        try {
                            // A missing "status" key throws and lands in the catch, which shows
                            // the exception message instead of the server's error.
                            val status = response.getString("status")
                            if(status != "ok"){
                                activity?.runOnUiThread {
                                    MyHelper.conResponseError(activity ?: return@runOnUiThread, response.getString("status"), response.getString("message"), "location")
                                }
                            }else{
                                val data = response.getJSONObject("data")
                                // The "data" object is stored under the "location" key before
                                // syncUI reloads the list, so the reload reads the refreshed
                                // outlets.
                                ViewDataSync.syncDataTl(c!!, data, "location", null)
                                SharedData.setSyncUi(c!!, "absen", true)

                                activity?.runOnUiThread { }
                            }
                        }catch (e: Exception){
                            activity?.runOnUiThread {
                                Log.e("ABSEN", Gson().toJson(e))
                                Toast.makeText(c, e.message, Toast.LENGTH_LONG).show()
                            }
                        }
                        // This runs after success, a non-ok status and a caught exception alike,
                        // so the list is reloaded in every case. The reload locks the controls
                        // again and re-enables them only once the list is bound.
                        activity?.runOnUiThread {
                            toggleGui(true)
                            syncUI()
                        }
                    }
                }

                // On a network failure the controls are unlocked but syncUI is not called, so
                // whatever list was bound before stays on screen.
                override fun onError(error: ANError) {
                    MyHelper.handleANError(error, c!!, "ABSEN")
                    toggleGui(true)
                }

            })
    }

    /**
     * Locks the controls and reads all outlets on a background thread. It then binds on the UI
     * thread and unlocks when done. The activity!! inside requires the fragment to still be
     * attached when the read finishes.
     */
    fun syncUI(){
        toggleGui(false)
        doAsync {
            val outlets = ModelOutlet.all(c!!)

            activity!!.runOnUiThread {
                // With no outlets, the containerLoc section is hidden and the existing adapter is
                // left untouched.
                if(outlets.isEmpty()){
                    view?.findViewById<View>(R.id.containerLoc)?.visibility = View.GONE
                } else {
                    view?.findViewById<View>(R.id.containerLoc)?.visibility = View.VISIBLE
                    // A fresh adapter is built on every reload. The view cache keeps up to 20
                    // off-screen rows before recycling.
                    listOutlet.setHasFixedSize(true)
                    listOutlet.setItemViewCacheSize(20)
                    listOutlet.layoutManager = LinearLayoutManager(c, LinearLayoutManager.VERTICAL, false)
                    listOutlet.adapter = AdapterOutlet(outlets)
                }
                // Unlocking happens for both the empty and the non-empty case, so isSyncing is
                // always cleared after a reload.
                toggleGui(true)
            }
        }
    }

    /**
     * Example: toggleGui(false, false) leaves the outlet area visible, keeps the loading view
     * hidden, spins the icon and sets isSyncing to true. toggleGui(true) ignores hard and always
     * restores the list and stops the spin.
     */
    private fun toggleGui(enable: Boolean, hard: Boolean = true){
        if(enable){
            containerOutlet.visibility = View.VISIBLE
            containerLoading.visibility = View.GONE
            imgBtnSync.clearAnimation()
            isSyncing = false
        } else{
            if(hard){
                containerOutlet.visibility = View.GONE
                containerLoading.visibility = View.VISIBLE
            } else{
                containerOutlet.visibility = View.VISIBLE
                containerLoading.visibility = View.GONE
            }

            imgBtnSync.startAnimation(rotation)
            isSyncing = true
        }
    }

    /**
     * An inner class, so it can read the fragment's isSyncing flag and call startActivity on the
     * fragment.
     */
    inner class AdapterOutlet(val dataSource: ArrayList<ModelOutlet>): RecyclerView.Adapter<AdapterOutlet.ViewHolder>(){
        var context: Context? = null
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            context = parent.context
            val view: View = LayoutInflater.from(parent.context)
                .inflate(R.layout.tl_list_location, parent, false)
            return ViewHolder(view)
        }

        override fun getItemCount(): Int = dataSource.size

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // This is a string comparison. Only "1" shows location1, and any other value,
            // including null, shows location0.
            if(dataSource[position].verified == "1"){
                holder.location0.visibility = View.GONE
                holder.location1.visibility = View.VISIBLE
            } else{
                holder.location0.visibility = View.VISIBLE
                holder.location1.visibility = View.GONE
            }
            holder.txtOutlet.text = dataSource[position].name
            // The listener captures position at bind time and checks isSyncing when tapped. A tap
            // during a load shows a toast; otherwise it opens LocationActivity.
            holder.containerOutlet.setOnClickListener {
                if(isSyncing){
                    Toast.makeText(c, "Sedang memperbaharui data, mohon tunggu beberapa saat lagi", Toast.LENGTH_SHORT).show()
                } else{
                    val intent = Intent(context, LocationActivity::class.java)
                    // The row's id goes to LocationActivity as the "location_id" extra.
                    intent.putExtra("location_id", dataSource[position].id)
                    startActivity(intent)
                }
            }
        }

        /**
         * Looks up the row's views once, so binding does not search the layout again for each
         * item.
         */
        inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){
            val containerOutlet: View = itemView.findViewById(R.id.containerOutlet)
            val txtOutlet: TextView = itemView.findViewById(R.id.txtOutlet)
            val location1: ImageView = itemView.findViewById(R.id.location1)
            val location0: ImageView = itemView.findViewById(R.id.location0)
        }
    }
}

/*
 * Shows the POSM records stored locally for one target id and type, and lets the user add or
 * delete them. On view creation it builds the shared confirm and loading dialogs, wires the add
 * button to TambahPOSMActivity and fills the RecyclerView through initList. Adding returns through
 * onActivityResult, which may reload the list. Deleting goes from a row button through the confirm
 * dialog to a server POST. On an "ok" reply, the local POSM store is replaced with the server's
 * list and initList rebuilds the adapter.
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
import android.widget.LinearLayout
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
import com.makeramen.roundedimageview.RoundedImageView
import com.squareup.picasso.Picasso

import id.cynelia.bintang.R
import id.cynelia.bintang.activity.TambahPOSMActivity
import id.cynelia.bintang.helper.MyHelper
import id.cynelia.bintang.helper.SharedData
import id.cynelia.bintang.model.ModelBrandC
import id.cynelia.bintang.model.ModelPosm

import org.jetbrains.anko.doAsync
import org.json.JSONObject

/**
 * target_id and type pick which local rows are listed and are passed on to the add screen; the
 * type "mbi" also hides the brand line in each row.
 */
class POSMDetailFragment(private val target_id: String, private val type: String) : Fragment() {

    private lateinit var listPosm: RecyclerView

    lateinit var dialogLoading: AlertDialog
    lateinit var dialogDelete: AlertDialog.Builder
    var baseUrl: String? = null

    /**
     * Matched in onActivityResult so that only results from the add screen trigger a reload.
     */
    private var REQUEST_CODE_CREATE = 1

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.fragment_posmmbi, container, false)

        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Prefix for the delete endpoint used in the adapter's delete request.
        baseUrl = resources.getString(R.string.server)

        // One builder serves every row; the positive button is set anew on each delete tap, while
        // the negative button only dismisses.
        dialogDelete = AlertDialog.Builder(activity!!)
                .setTitle("Konfirmasi")
                .setMessage("Hapus POSM?")
                .setNegativeButton(android.R.string.no) { dialog, _ ->
                    dialog.dismiss()
                }
        // Shown while a delete request is in flight and dismissed on every outcome.
        dialogLoading = MyHelper.initDialogLoading(activity!!, layoutInflater, R.layout.dialog_uploading)

        val btnTambah = view.findViewById<LinearLayout>(R.id.btn_tambah)
        btnTambah.setOnClickListener {
            val mIntent = Intent(activity, TambahPOSMActivity::class.java)
            mIntent.putExtra("target_id", target_id)
            mIntent.putExtra("type", type)
            // Started from the fragment so that the result arrives in this fragment's
            // onActivityResult.
            startActivityForResult(mIntent, REQUEST_CODE_CREATE)
        }

        listPosm = view.findViewById(R.id.listPosm)
        initList()
    }

    /**
     * Rebuilds the adapter from the local store each time it is called: on view creation, after a
     * successful add and after a successful delete. The list is refreshed this way rather than by
     * notifying the existing adapter.
     */
    fun initList(){
        listPosm.apply {
            setHasFixedSize(true)
            setItemViewCacheSize(20)
            layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
            val dataSource = ModelPosm.getByTargetIdType(context!!, target_id, type)
            // Image endpoint; each row appends its filename as a query parameter.
            val posmUrl = resources.getString(R.string.server) + resources.getString(R.string.url_posm)
            adapter = MyAdapter(dataSource, posmUrl, type)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_CREATE) {
                if (data != null) {
                    // A missing "sync" extra defaults to true, so the list reloads unless the add
                    // screen explicitly sends false.
                    val sync = data.getBooleanExtra("sync", true)
                    if (sync) initList()
                }
            }
        }
    }

    inner class MyAdapter(private val dataSource: ArrayList<ModelPosm>, private val posmUrl: String, private val type: String) : RecyclerView.Adapter<MyAdapter.ViewHolder>() {

        /**
         * Set in onCreateViewHolder and read with !! in onBindViewHolder, which RecyclerView only
         * calls after at least one holder has been created.
         */
        var context: Context? = null

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val txtBrand: TextView = itemView.findViewById(R.id.txtBrand)
            val txtType: TextView = itemView.findViewById(R.id.txtType)
            val txtDesc: TextView = itemView.findViewById(R.id.txtDesc)
            val imgPosm: RoundedImageView = itemView.findViewById(R.id.imgPosm)
            val btnHapus: View = itemView.findViewById(R.id.btnHapus)
        }

        /**
         * Maps brand_c_id to a brand name; it is reloaded each time a view holder is created.
         */
        private var mapBrandC = HashMap<String, String>()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            context = parent.context
            mapBrandC = ModelBrandC.mapIdName(context!!)

            val v = LayoutInflater.from(parent.context).inflate(R.layout.list_posm_detail, parent, false)
            return ViewHolder(v)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            if(type=="mbi"){
                holder.txtBrand.visibility = View.GONE
                // Converts dp to px by value times density plus 0.5, truncated. For example, at
                // density 2.0 the 20 dp top becomes 40.5, so 40 px; 10 dp becomes 20 px; 0 dp
                // becomes 0.5, so 0 px.
                holder.txtType.setPadding(
                        (0f * context!!.resources.displayMetrics.density + 0.5f).toInt(),
                        (20f * context!!.resources.displayMetrics.density + 0.5f).toInt(),
                        (10f * context!!.resources.displayMetrics.density + 0.5f).toInt(),
                        (0f * context!!.resources.displayMetrics.density + 0.5f).toInt())
            }else{
                holder.txtBrand.visibility = View.VISIBLE
                // An id missing from the map gives null, so the brand line shows no text.
                val brandC = mapBrandC[dataSource[position].brand_c_id]
                holder.txtBrand.text = brandC
            }
            holder.txtType.text = dataSource[position].posm_type

            val description = dataSource[position].description
            // description!! requires a non-null description; the text is passed through
            // MyHelper.nullToStrip, then MyHelper.subStr with a limit of 65.
            holder.txtDesc.text = MyHelper.subStr(context!!, MyHelper.nullToStrip(description!!), 65)

            Picasso.get()
                    .load(posmUrl + "?filename=" + dataSource[position].filename)
                    .into(holder.imgPosm)

            holder.btnHapus.setOnClickListener {
                // Replacing the positive button on each tap makes the shared dialog delete the row
                // whose button was tapped last, using the position captured when that row was
                // bound.
                dialogDelete.setPositiveButton(android.R.string.yes) { _, _ ->
                    dialogLoading.show()

                    AndroidNetworking.post(baseUrl + resources.getString(R.string.url_posm_delete))
                            .addHeaders(MyHelper.basicRequest(context!!))
                            .addBodyParameter("spg_id", SharedData.getKey(context!!, "spg_id"))
                            .addBodyParameter("target_id", dataSource[position].target_id)
                            .addBodyParameter("posm_id", dataSource[position].id)
                            .setPriority(Priority.MEDIUM)
                            .build()
                            .getAsJSONObject(object : JSONObjectRequestListener {
                                override fun onResponse(response: JSONObject) {
                                    // Parsing and massRenew run off the main thread; every view
                                    // change is posted back with runOnUiThread.
                                    doAsync {
                                        Log.e("POSMDetailFragment", response.toString())
                                        try {
                                            // Any status other than "ok" is handed, with the
                                            // server message, to MyHelper.conResponseError, and
                                            // local data is left unchanged.
                                            if (response.getString("status") != "ok") {
                                                val message = response.getString("message")
                                                activity!!.runOnUiThread {
                                                    MyHelper.conResponseError(activity as Activity, response.getString("status"), message, "posm")
                                                }
                                            } else {
                                                val data = response.getJSONObject("data")
                                                // Replaces the local POSM records with the "posm"
                                                // array from data; initList then re-reads them, so
                                                // the deleted row disappears.
                                                ModelPosm.massRenew(context!!, data.getJSONArray("posm"))
                                                activity!!.runOnUiThread {
                                                    initList()
                                                }
                                            }
                                        } catch (e: Exception) {
                                            // A missing key or a failure in massRenew ends up here
                                            // and is shown to the user as a toast.
                                            Log.e("POSMDetailFragment", Gson().toJson(e))
                                            activity!!.runOnUiThread {
                                                Toast.makeText(context!!, e.message, Toast.LENGTH_LONG).show()
                                            }
                                        }
                                        // Runs after the success, error-status and exception paths
                                        // alike, so the loading dialog never stays open after a
                                        // reply.
                                        activity!!.runOnUiThread {
                                            dialogLoading.dismiss()
                                        }
                                    }
                                }

                                // On a failed request nothing is changed locally;
                                // MyHelper.handleANError reports the error and the loading dialog
                                // closes.
                                override fun onError(error: ANError) {
                                    MyHelper.handleANError(error, context!!, "POSMDetailFragment")
                                    dialogLoading.dismiss()
                                }
                            })
                }
                dialogDelete.show()
            }
        }

        /**
         * Counts the list loaded in the latest initList call, which builds a new adapter each
         * time.
         */
        override fun getItemCount(): Int {
            return dataSource.size
        }
    }
}

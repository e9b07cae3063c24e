/*
 * Lists the competitor activity records stored locally for one location, opens TambahCaActivity to
 * add one, and deletes one through a server call. onCreate reads target_id and location_id from
 * the intent, builds the shared dialogs, then calls initList, which fills the RecyclerView from
 * ModelCaData.getByLocationId. After a create result, or after a delete whose response passes
 * ModelCaData.massRenew, initList runs again to rebuild the adapter from stored data. Every row
 * reuses the single dialogDelete builder and dialogLoading created in onCreate.
 */
package id.cynelia.bintang.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.common.Priority
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.gson.Gson
import com.makeramen.roundedimageview.RoundedImageView
import com.squareup.picasso.Picasso

import id.cynelia.bintang.R
import id.cynelia.bintang.helper.MyHelper
import id.cynelia.bintang.helper.SharedData
import id.cynelia.bintang.model.ModelBrandC
import id.cynelia.bintang.model.ModelCaData
import id.cynelia.bintang.model.ModelOutlet

import org.jetbrains.anko.doAsync
import org.json.JSONObject

class CompActivity : AppCompatActivity() {
    lateinit var baseUrl : String

    /**
     * Passed to startActivityForResult and checked in onActivityResult to recognise results coming
     * back from TambahCaActivity.
     */
    private var REQUEST_CODE_CREATE = 1
    lateinit var dialogLoading: AlertDialog
    /**
     * Kept as a builder rather than a dialog so each row's delete click can set its own positive
     * button before showing it; a later setPositiveButton replaces the earlier listener.
     */
    lateinit var dialogDelete : AlertDialog.Builder

    lateinit var toolbar : Toolbar

    private lateinit var listCa : RecyclerView


    var type: String = "asd"

    /**
     * Filled only from intent extras; location_id is force-unwrapped in initList, so it must be
     * set before that call.
     */
    var target_id : String? = null
    var location_id : String? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_competitor_detail)

        // set the toolbar
        toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        // set back button
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)

        baseUrl = resources.getString(R.string.server)

        val extras = intent.extras
        extras?.let {
            // With extras present but a key missing, the !! throws; the null check below only
            // catches the case of no extras at all.
            this.target_id = it.getString("target_id")!!
            this.location_id = it.getString("location_id")!!
        }

        // Without extras target_id stays null, so the activity closes before any views are wired.
        if (target_id == null) {
            finish()
            return
        }

        val outlet = ModelOutlet.getByTargetId(applicationContext, target_id!!)
        // A null outlet gives the title "Competitor Act: null", since Kotlin string concatenation
        // renders null that way.
        title = "Competitor Act: " + outlet?.name

        findViewById<View>(R.id.btnAdd).setOnClickListener {
            val intent  = Intent(this@CompActivity, TambahCaActivity::class.java)
            intent.putExtra("target_id", target_id)

            startActivityForResult(intent, REQUEST_CODE_CREATE)
        }

        this.listCa = this.findViewById(R.id.listCa)

        // Only the cancel button is set here; the confirm action is attached per row in
        // onBindViewHolder.
        dialogDelete = AlertDialog.Builder(this)
            .setTitle("Konfirmasi")
            .setMessage("Hapus competitor activity?")
            .setNegativeButton(android.R.string.no) { dialog, which ->
                dialog.dismiss()
            }
        // Must exist before initList, because the rows' delete callbacks show and dismiss it.
        dialogLoading = MyHelper.initDialogLoading(this@CompActivity, layoutInflater, R.layout.dialog_uploading)

        initList()

    }

    /**
     * Safe to call repeatedly: each call replaces the adapter with a fresh snapshot from storage,
     * which is how changes become visible.
     */
    fun initList() {
        this.listCa.setHasFixedSize(true)
        this.listCa.setItemViewCacheSize(20)
        this.listCa.layoutManager = LinearLayoutManager(this.listCa.context, LinearLayoutManager.VERTICAL, false)

        val current = ModelCaData.getByLocationId(this.listCa.context, location_id!!)
        // Thumbnail base, e.g. server + url_ca, to which onBindViewHolder appends
        // "?filename=<name>&size=thumb".
        val caUrl = this.listCa.resources.getString(R.string.server) + this.listCa.resources.getString(R.string.url_ca)

        this.listCa.adapter = MyAdapter(current, caUrl)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_CREATE && data != null) {
            // Defaults to true, so a result carrying no "sync" extra still reloads the list.
            if (data.getBooleanExtra("sync", true)) {
                initList()
            }
        }
    }

    /**
     * Holds a fixed list snapshot that is never changed in place; refreshing means building a new
     * adapter.
     */
    inner class MyAdapter (val dataSource: ArrayList<ModelCaData>, private val caUrl: String): RecyclerView.Adapter<MyAdapter.ViewHolder>() {
        private var mapBrandC = HashMap<String, String>()
        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val txtBrand = itemView.findViewById<TextView>(R.id.txtBrand)
            val txtType = itemView.findViewById<TextView>(R.id.txtType)
            val txtPeriode = itemView.findViewById<TextView>(R.id.txtPeriode)
            val txtDesc = itemView.findViewById<TextView>(R.id.txtDesc)

            val imgPosm = itemView.findViewById<RoundedImageView>(R.id.imgPosm)
            val imgAct = itemView.findViewById<RoundedImageView>(R.id.imgAct)

            val btnHapus = itemView.findViewById<View>(R.id.btnHapus)

        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            // Reloaded for each new holder; an unknown brand_c_id gives a null lookup and an empty
            // brand text.
            this.mapBrandC = ModelBrandC.mapIdName(parent.context)
            return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_ca, parent, false))
        }

        override fun getItemCount() = dataSource.size

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.txtBrand.text = mapBrandC[dataSource[position].brand_c_id]
            holder.txtType.text = dataSource[position].promo_type
            holder.txtPeriode.text = dataSource[position].periode_1 + " - " + dataSource[position].periode_2
            // The description must be non-null here; nullToStrip is applied before truncating to
            // 200 through subStr.
            holder.txtDesc.text = MyHelper.subStr(applicationContext, MyHelper.nullToStrip(dataSource[position].description!!), 200)

            Picasso.get().load(caUrl+"?filename=${dataSource[position].img_posm}&size=thumb").into(holder.imgPosm)
            Picasso.get().load(caUrl+"?filename=${dataSource[position].img_act}&size=thumb").into(holder.imgAct)

            // When the helpers produce exactly "-", the description is hidden; the VISIBLE branch
            // is needed because recycled holders may keep GONE from an earlier row.
            if (holder.txtDesc.text == "-"){
                holder.txtDesc.visibility = View.GONE
            } else {
                holder.txtDesc.visibility = View.VISIBLE
            }

            // The position captured at bind time picks the record whose id is sent as ca_id.
            holder.btnHapus.setOnClickListener {
                dialogDelete
                    .setPositiveButton(android.R.string.yes) { dialog, which ->
                        dialogLoading.show()
                        // The request sends spg_id from SharedData along with target_id and ca_id,
                        // and the app's headers come from MyHelper.basicRequest.
                        AndroidNetworking.post("${baseUrl}${resources.getString(R.string.url_ca_delete)}")
                            .addHeaders(MyHelper.basicRequest(applicationContext))
                            .addBodyParameter("spg_id", SharedData.getKey(applicationContext, "spg_id"))
                            .addBodyParameter("target_id", target_id)
                            .addBodyParameter("ca_id", dataSource[position].id)
                            .setPriority(Priority.MEDIUM)
                            .build()
                            .getAsJSONObject(object : JSONObjectRequestListener {
                                override fun onResponse(response: JSONObject) {
                                    // Parsing and massRenew run off the main thread, so every view
                                    // or dialog call below goes through runOnUiThread.
                                    doAsync {
                                        Log.e("CompActivity", response.toString())
                                        try {
                                            // Any status other than "ok" is reported through
                                            // conResponseError with its server message, and local
                                            // data is left untouched.
                                            if (response.getString("status") != "ok") {
                                                runOnUiThread { MyHelper.conResponseError(this@CompActivity,
                                                    response.getString("status"), response.getString("message"),"posm") }
                                            } else {
                                                val data = response.getJSONObject("data")

                                                // Stored data is renewed from the response's ca_data
                                                // array before the list is rebuilt, so the deleted
                                                // row disappears.
                                                ModelCaData.massRenew(applicationContext, data.getJSONArray("ca_data"))

                                                runOnUiThread { initList() }

                                            }
                                        }catch (e: Exception) {
                                            Log.e("CompActivity", Gson().toJson(e))
                                            runOnUiThread { Toast.makeText(applicationContext, e.message, Toast.LENGTH_LONG).show() }
                                        }
                                        // Runs after either the success path or a caught
                                        // exception, closing the loading dialog in both cases.
                                        runOnUiThread { dialogLoading.dismiss() }
                                    }
                                }
                                override fun onError(error: ANError) {
                                    // On network failure nothing local changes; the error is
                                    // reported and the loading dialog is closed.
                                    MyHelper.handleANError(error, applicationContext, "CompActivity")
                                    dialogLoading.dismiss()
                                }
                            })
                    }
                dialogDelete.show()
            }

        }

    }

    /**
     * The toolbar's Up arrow acts the same as the back button.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}

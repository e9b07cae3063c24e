/*
 * Loads brands with their SKUs on a background thread, shows them in a list, and on the save
 * button posts every SKU's pcs and carton values to the server as JSON. initRecycler fills brands
 * and submit reads it, and the save listener is attached only after loading finishes. canSubmit
 * and toggleGui act as a send guard: submit disables the button before the request and each
 * response path enables it again. Leaving the screen by any route returns RESULT_OK with a sync
 * flag.
 */
package id.cynelia.bintang.activity

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.gson.Gson

import id.cynelia.bintang.R
import id.cynelia.bintang.helper.MyHelper
import id.cynelia.bintang.helper.SharedData
import id.cynelia.bintang.model.ModelBrand
import id.cynelia.bintang.view.adapter.SelloutBrandAdapter

import org.jetbrains.anko.doAsync
import org.json.JSONObject

class SellOutActivity : AppCompatActivity() {

    lateinit var baseUrl: String
    lateinit var headers: HashMap<String,String>
    lateinit var toolbar: Toolbar
    lateinit var listBrand: RecyclerView
    /**
     * Replaced as a whole on the background thread in initRecycler, then read by submit on the UI
     * thread.
     */
    private var brands: ArrayList<ModelBrand> = ArrayList()
    lateinit var btn_simpan: View
    lateinit var btn_simpan_text: TextView
    private var canSubmit: Boolean = true

    /**
     * Gson serializes these holders, so each field name becomes a JSON key in the penjualan
     * payload, and renaming a field changes what the server receives.
     */
    inner class FormBrand {
        var id: String? = null
        var name: String? = null
        var skus: ArrayList<FormSku>? = null
    }

    inner class FormSku {
        var id: String? = null
        var brand_id: String? = null
        var name: String? = null
        var pcs: String? = null
        var carton: String? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sell_out)
        baseUrl = resources.getString(R.string.server)
        headers = MyHelper.basicRequest(applicationContext)

        toolbar = findViewById(R.id.toolbar)
        listBrand = findViewById(R.id.listBrand)
        btn_simpan = findViewById(R.id.btn_simpan)
        btn_simpan_text = findViewById(R.id.btn_simpan_text)


        title = "Sell Out"
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)

        initRecycler()

        toolbar.requestFocus()
    }

    private fun initRecycler(){
        doAsync {
            brands = ModelBrand.all(applicationContext, true)
            runOnUiThread {
                listBrand.setHasFixedSize(true)
                listBrand.setItemViewCacheSize(20)
                listBrand.layoutManager = LinearLayoutManager(applicationContext, LinearLayoutManager.VERTICAL, false)
                // Both logo bases start from the same server string as baseUrl, with a different
                // path resource appended to each.
                val logoBrandUrl = listBrand.resources.getString(R.string.server) + listBrand.resources.getString(R.string.url_logo_brand)
                val logoSkuUrl = listBrand.resources.getString(R.string.server) + listBrand.resources.getString(R.string.url_logo_sku)

                listBrand.adapter = SelloutBrandAdapter(brands, applicationContext, SharedData.getKey(applicationContext, "spg_absen_penjualan"), logoBrandUrl,logoSkuUrl)
                // Set here rather than in onCreate, so a tap before loading finishes cannot submit
                // an empty brands list.
                btn_simpan.setOnClickListener {
                    submit()
                }
            }
        }
    }
    fun submit(){
        // Blocks a second send while a request is in flight; canSubmit is false from
        // toggleGui(false) until a response or error arrives.
        if(!canSubmit){
            Toast.makeText(applicationContext, "Sedang mengirim data", Toast.LENGTH_SHORT).show()
            return
        }
        toggleGui(false)
        val dataBrands = ArrayList<FormBrand>()
        for(v in brands){
            val tempBr = FormBrand()
            tempBr.id = v.id.toString()
            tempBr.name = v.name

            val tempSkus = ArrayList<FormSku>()
            for(s in v.skus){
                val tempSku = FormSku()
                tempSku.id = s.id.toString()
                tempSku.brand_id = s.brand_id.toString()
                tempSku.name = s.name
                // The pcs and carton values are copied unchanged from each SKU model into the form
                // object.
                tempSku.pcs    = s.fPcs

                tempSku.carton = s.fCarton

                tempSkus.add(tempSku)
            }

            tempBr.skus = tempSkus

            dataBrands.add(tempBr)
        }

        // Headers are built again here instead of reusing the headers field. For one brand with
        // two SKUs, penjualan is a one-element array whose skus array holds two objects, each with
        // id, brand_id, name, pcs and carton.
        AndroidNetworking
            .post(baseUrl + "/action/sellout")
            .addHeaders(MyHelper.basicRequest(applicationContext))
            .addBodyParameter("spg_id", SharedData.getKey(applicationContext, "spg_id"))
            .addBodyParameter("penjualan", Gson().toJson(dataBrands))
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    Log.e("LOGIN", Gson().toJson(response))
                    // "ok" closes the screen through onBackPressed, which sets the sync result,
                    // and "error" shows the server's message. Any other status falls through to
                    // the generic handler below.
                    when(response.getString("status")){
                        "ok" -> {
                            onBackPressed()
                            toggleGui(true)
                            return
                        }
                        "error" -> {
                            Toast.makeText(applicationContext, response.getString("message"), Toast.LENGTH_LONG).show()
                            toggleGui(true)
                            return
                        }
                    }
                    // Reached only for statuses other than "ok" and "error".
                    val status = response.getString("status")
                    val message = response.getString("message")
                    MyHelper.conResponseError(this@SellOutActivity, status, message, "absen")
                    toggleGui(true)
                }

                override fun onError(error: ANError) {
                    // Network and parse failures are passed to the shared handler, then the button
                    // is enabled again so the user can retry.
                    MyHelper.handleANError(error, applicationContext, "LOGIN")
                    toggleGui(true)
                }
            })
    }
    /**
     * Sets the guard flag, the button's clickability and its label together, so the three always
     * match.
     */
    fun toggleGui(enable: Boolean){
        canSubmit = enable
        btn_simpan.isClickable = enable
        when(enable) {
            true -> btn_simpan_text.text = "Simpan data sellout"
            false -> {
                btn_simpan_text.text = "Sedang mengirim data..."
            }
        }
    }
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Always reports RESULT_OK with sync=true, even when nothing was saved, so the caller is told
     * to refresh.
     */
    override fun onBackPressed() {
        val intent = Intent()
        intent.putExtra("sync",true)
        setResult(RESULT_OK,intent)
        finish()
    }
}

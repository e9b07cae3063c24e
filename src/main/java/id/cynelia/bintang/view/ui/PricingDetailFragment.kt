/*
 * Shows product SKUs in nested lists and lets the user record a price for each one, then posts
 * that price to the server. The `type` argument picks the layout. For "mbi" the layout is brands,
 * each with its SKUs. For anything else it is expandable categories, then brands, then SKUs. Every
 * row is read from local model stores. When a SKU is tapped, a dialog opens, pre-filled from the
 * stored pricing for `location_id`, and submits to `baseUrl` + "/action/pricing". A reply of "ok"
 * replaces the local pricing table through `massRenew` and calls `initList` again, so the whole
 * list is rebuilt and scrolled back to the row's parent.
 */
package id.cynelia.bintang.view.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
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
import id.cynelia.bintang.model.ModelBrandC
import id.cynelia.bintang.model.ModelPricingC
import id.cynelia.bintang.model.ModelPricingMbi
import id.cynelia.bintang.model.ModelSku
import id.cynelia.bintang.model.ModelSkuC

import java.util.ArrayList

import net.cachapa.expandablelayout.ExpandableLayout

import org.jetbrains.anko.doAsync
import org.json.JSONObject

/**
 * `target_id` is sent with every submission, `location_id` is used only to look up existing
 * prices, and `type` chooses between the two list layouts.
 */
class PricingDetailFragment(val target_id: String, private val location_id: String, private val type: String) :
    Fragment() {
    /**
     * Both recycler views come from the same layout, and `initList` shows exactly one of them and
     * hides the other.
     */
    private lateinit var listBrand: RecyclerView
    private lateinit var listCat: RecyclerView
    /**
     * This is read from the server string resource in `onViewCreated`, so it is set by the time
     * any dialog can be opened and a submit can use it.
     */
    lateinit var baseUrl: String

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_pricing_detail, container, false)
    }

    /**
     * The order matters: the `lateinit` lists must be assigned before `initList` touches them, or
     * it throws `UninitializedPropertyAccessException`.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        baseUrl = resources.getString(R.string.server)
        listBrand = view.findViewById(R.id.listBrand)
        listCat = view.findViewById(R.id.listCat)
        initList()
    }

    /**
     * Each call builds a fresh adapter from the local stores, and this is how newly saved prices
     * appear. `position` is the outer row to land on. For example, a save from a SKU in the third
     * category passes 2, and the outer list opens at that category. `scrollToPosition` is called
     * before the adapter is set, so `LinearLayoutManager` keeps it as a pending position and
     * applies it at the next layout.
     */
    @SuppressLint("SetTextI18n")
    internal fun initList(position: Int = 0) {
        when (type) {
            "mbi" -> {
                listBrand.apply {
                    setHasFixedSize(true)
                    setItemViewCacheSize(20)
                    layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
                    layoutManager?.scrollToPosition(position)
                    adapter = BrandAdapter(ModelBrand.all(context))
                }
                listBrand.visibility = View.VISIBLE
                listCat.visibility = View.GONE
            }
            else -> {
                listCat.apply {
                    setHasFixedSize(true)
                    setItemViewCacheSize(20)
                    layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
                    layoutManager?.scrollToPosition(position)
                    adapter = CatCAdapter(ModelBrandC.allCat(context, true))
                }
                listBrand.visibility = View.GONE
                listCat.visibility = View.VISIBLE
            }
        }
    }

    /**
     * One row per category name from `ModelBrandC.allCat(context, true)`. Each row holds a
     * collapsible inner list of the brands in that category.
     */
    inner class CatCAdapter(private val dataSource: ArrayList<String>) :
        RecyclerView.Adapter<CatCAdapter.ViewHolder>() {
        /**
         * This is captured when the first holder is created. Inside the `apply` blocks below,
         * `context` resolves to the nested `RecyclerView`'s own context, because that receiver is
         * the innermost scope.
         */
        private var context: Context? = null

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            context = parent.context
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_pricing_category_comp, parent, false)
            return ViewHolder(view)
        }

        override fun getItemCount(): Int = dataSource.size

        @SuppressLint("SetTextI18n")
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.txtCat.text = dataSource[position]
            // The header flips the section, while the open and close controls force one direction.
            // Each then calls `toggleClose` so the visible control matches the state that the call
            // just set.
            holder.headerCat.setOnClickListener {
                holder.expandable_layout.toggle()
                toggleClose(holder)
            }
            holder.containerOpen.setOnClickListener {
                holder.expandable_layout.expand()
                toggleClose(holder)
            }
            holder.containerClose.setOnClickListener {
                holder.expandable_layout.collapse()
                toggleClose(holder)
            }

            holder.listBrand.apply {
                setHasFixedSize(true)
                setItemViewCacheSize(20)
                layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
                // The category's own position goes down as `catPos`, so a save deep inside this
                // row scrolls the outer list back to this category.
                adapter = BrandCAdapter(ModelBrandC.getByCat(context, dataSource[position]), position)
            }
            // A recycled holder may carry the controls of a row that was expanded or collapsed
            // earlier, so the controls are resynced on every bind.
            toggleClose(holder)
        }

        /**
         * When the section is expanded, only the close control shows, and when it is collapsed,
         * only the open control shows. Exactly one of the two is visible after each call.
         */
        fun toggleClose(holder: ViewHolder) {
            if (holder.expandable_layout.isExpanded) {
                holder.containerOpen.visibility = View.GONE
                holder.containerClose.visibility = View.VISIBLE
            } else {
                holder.containerOpen.visibility = View.VISIBLE
                holder.containerClose.visibility = View.GONE
            }
        }

        /**
         * Views are looked up once per holder, and binding then only reads these fields.
         */
        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val headerCat: View = itemView.findViewById(R.id.headerCat)
            val containerOpen: View = itemView.findViewById(R.id.containerOpen)
            val containerClose: View = itemView.findViewById(R.id.containerClose)
            val expandable_layout: ExpandableLayout = itemView.findViewById(R.id.expandable_layout)
            val txtCat: TextView = itemView.findViewById(R.id.txtCat)
            val listBrand: RecyclerView = itemView.findViewById(R.id.listBrand)
        }
    }

    /**
     * Used in "mbi" mode: one row per brand from `ModelBrand.all`, each with an always-visible
     * inner list of that brand's SKUs.
     */
    inner class BrandAdapter(private val dataSource: ArrayList<ModelBrand>) :
        RecyclerView.Adapter<BrandAdapter.ViewHolder>() {
        private var context: Context? = null

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            context = parent.context
            val view = LayoutInflater.from(parent.context).inflate(R.layout.list_pricing_brand, parent, false)
            return ViewHolder(view)
        }

        override fun getItemCount(): Int = dataSource.size

        @SuppressLint("SetTextI18n")
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.txtBrand.text = dataSource[position].name
            holder.listSku.apply {
                setHasFixedSize(true)
                setItemViewCacheSize(20)
                layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
                // `id!!` throws if a brand has no id, and `activity!!` throws if the fragment is
                // detached. The brand's position becomes the SKU list's `parentPos`, which is
                // where `initList` scrolls after a save.
                adapter = SkuAdapter(ModelSku.getByBrandId(context, dataSource[position].id!!), activity!!, position)
            }
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val txtBrand: TextView = itemView.findViewById(R.id.txtBrand)
            val listSku: RecyclerView = itemView.findViewById(R.id.listSku)
        }
    }

    /**
     * Brand rows inside a category row, each with a nested list of that brand's SKUs. catPos is
     * the position of that category row, which initList scrolls back to after a save.
     */
    inner class BrandCAdapter(private val dataSource: ArrayList<ModelBrandC>, private val catPos: Int) :
        RecyclerView.Adapter<BrandCAdapter.ViewHolder>() {
        private var context: Context? = null

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            context = parent.context
            val view = LayoutInflater.from(parent.context).inflate(R.layout.list_pricing_brand, parent, false)
            return ViewHolder(view)
        }

        override fun getItemCount(): Int = dataSource.size

        @SuppressLint("SetTextI18n")
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.txtBrand.text = dataSource[position].name
            holder.listSku.apply {
                setHasFixedSize(true)
                setItemViewCacheSize(20)
                layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
                // The same non-null assertions apply here. Unlike `BrandAdapter`, this passes the
                // category position instead of this brand's position, because the outer list in
                // this mode holds categories.
                adapter = SkuCAdapter(ModelSkuC.getByBrandId(context, dataSource[position].id!!), activity!!, catPos)
            }
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val txtBrand: TextView = itemView.findViewById(R.id.txtBrand)
            val listSku: RecyclerView = itemView.findViewById(R.id.listSku)
        }
    }

    /**
     * SKU rows for "mbi" mode. A SKU that already has a `ModelPricingMbi` entry for `location_id`
     * is marked and pre-fills the dialog, and a save is posted with type "mbi".
     */
    inner class SkuAdapter(
        val dataSource: ArrayList<ModelSku>,
        val activity: Activity,
        val parentPos: Int
    ) :
        RecyclerView.Adapter<SkuAdapter.ViewHolder>() {
        /**
         * This is set when a holder is created, which happens before any bind, so the `context!!`
         * calls during binding find it filled.
         */
        var context: Context? = null

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            context = parent.context
            val view = LayoutInflater.from(parent.context).inflate(R.layout.list_pricing_sku, parent, false)
            return ViewHolder(view)
        }

        override fun getItemCount(): Int = dataSource.size

        @SuppressLint("SetTextI18n")
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.txtSku.text = dataSource[position].name

            // The lookup happens once at bind time, and the click listener below captures the
            // result. A row shows the price it had when last bound, and after a save `initList`
            // rebinds it with fresh data.
            val byLocationSku = ModelPricingMbi.getByLocationSku(context!!, location_id, dataSource[position].id)
            // A priced SKU gets an indented container and an edit icon. On a screen with a density
            // of 2.625, the padding is 10 × 2.625 + 0.5 = 26.75, which truncates to 26 px.
            if (byLocationSku != null) {
                // 10dp left padding, rounded to pixels
                holder.containerGreen.setPadding(
                    (10f * context!!.resources.displayMetrics.density + 0.5f).toInt(), 0, 0, 0
                )
                holder.icRight.setImageResource(R.drawable.ic_edit)
            } else {
                // A recycled row may still carry the marks of a priced SKU.
                holder.containerGreen.setPadding(0, 0, 0, 0)
                holder.icRight.setImageResource(R.drawable.ic_right)
            }
            holder.containerSku.setOnClickListener {
                // A new dialog and view are built on each tap, so no field values carry over
                // between SKUs.
                val dialog = AlertDialog.Builder(activity).create()
                // This is the fragment's `layoutInflater`, reached through the inner class. With a
                // null root, the dialog layout's root `layout_` attributes are not applied.
                val inflater = layoutInflater
                val dialogView = inflater.inflate(R.layout.pricing_dialog, null)
                dialogView.findViewById<TextView>(R.id.txtSku).text = dataSource[position].name

                // The fields are pre-filled only for an already-priced SKU; otherwise they keep
                // the layout's defaults. A null description is passed through
                // `MyHelper.nullToStrip` with an empty fallback.
                byLocationSku?.apply {
                    dialogView.findViewById<EditText>(R.id.editPrice).setText(price_pcs)
                    dialogView.findViewById<EditText>(R.id.editPromo).setText(price_promo)
                    dialogView.findViewById<EditText>(R.id.editDesc).setText(MyHelper.nullToStrip(description, ""))
                }
                dialogView.findViewById<View>(R.id.btnSubmit).setOnClickListener {
                    // Only the per-piece price is required. Promo and description may be left
                    // blank and are sent as empty strings.
                    if (dialogView.findViewById<EditText>(R.id.editPrice).text.toString() == "") {
                        Toast.makeText(context, "Harga / pcs harus diisi", Toast.LENGTH_LONG).show()
                        return@setOnClickListener
                    }
                    // Blocks repeat taps so the same price is not posted twice while the request
                    // is in flight. It is re-enabled once a response or a network error arrives,
                    // whatever its status.
                    it.isClickable = false
                    dialogView.findViewById<TextView>(R.id.btn_simpan_text).text = "Sedang mengirim data..."
                    // The request carries the user id from `SharedData`, the fragment's
                    // `target_id`, this SKU's id and the three field values.
                    // `MyHelper.basicRequest` supplies the headers.
                    AndroidNetworking.post(baseUrl + "/action/pricing")
                        .addHeaders(MyHelper.basicRequest(context!!))
                        .addBodyParameter("spg_id", SharedData.getKey(context!!, "spg_id"))
                        .addBodyParameter("target_id", target_id)
                        .addBodyParameter("sku_id", dataSource[position].id)
                        .addBodyParameter("type", "mbi")
                        .addBodyParameter("price_pcs", dialogView.findViewById<EditText>(R.id.editPrice).text.toString())
                        .addBodyParameter(
                            "price_promo",
                            dialogView.findViewById<EditText>(R.id.editPromo).text.toString()
                        )
                        .addBodyParameter("description", dialogView.findViewById<EditText>(R.id.editDesc).text.toString())
                        .build()
                        .getAsJSONObject(object : JSONObjectRequestListener {
                            override fun onResponse(response: JSONObject) {
                                // The reply handling runs in `doAsync` so that `massRenew` runs
                                // off the calling thread. Every view and toast change hops back
                                // through `activity.runOnUiThread`.
                                doAsync {
                                    Log.e("Upload Pricing", Gson().toJson(response))
                                    val status = response.getString("status")
                                    // There are three outcomes. On "error" the server message is
                                    // shown and the dialog stays open for another try. On "ok" the
                                    // pricing is renewed and the list is rebuilt. Any other
                                    // status, with its message, goes to
                                    // `MyHelper.conResponseError` under the tag "pricing".
                                    if (status == "error") {
                                        activity.runOnUiThread {
                                            Toast.makeText(context, response.optString("message"), Toast.LENGTH_LONG)
                                                .show()
                                        }
                                    } else if (status == "ok") {
                                        val data = response.getJSONObject("data")
                                        val pricing = data.getJSONArray("pricing_mbi")
                                        // The whole `pricing_mbi` array from `data` is passed to
                                        // `massRenew`. Because this finishes before the UI block
                                        // below is posted, `initList` reads the renewed rows.
                                        ModelPricingMbi.massRenew(context!!, pricing)
                                        activity.runOnUiThread {
                                            dialog.dismiss()
                                            // Rebuilding replaces every adapter, including this
                                            // one, and scrolls back to `parentPos`, so the edited
                                            // SKU now shows the edit icon.
                                            initList(parentPos)
                                        }
                                    } else {
                                        activity.runOnUiThread {
                                            val code = response.getString("status")
                                            val message = response.optString("message")
                                            MyHelper.conResponseError(activity, code, message, "pricing")
                                        }
                                    }
                                    // This is posted after whichever branch ran, so the button
                                    // comes back after a toast or error screen. On "ok" it is
                                    // re-enabled on a dialog that has already been dismissed.
                                    activity.runOnUiThread {
                                        it.isClickable = true
                                        dialogView.findViewById<TextView>(R.id.btn_simpan_text).text = "Simpan Data"
                                    }
                                }
                            }

                            // A network failure goes to `MyHelper.handleANError`. The button is
                            // then restored here directly without a thread hop, and the dialog
                            // stays open.
                            override fun onError(error: ANError) {
                                MyHelper.handleANError(error, context!!, "Upload Pricing")
                                it.isClickable = true
                                dialogView.findViewById<TextView>(R.id.btn_simpan_text).text = "Simpan Data"
                            }
                        })
                }
                dialog.setView(dialogView)
                dialog.show()
            }
        }

        /**
         * These are the SKU row views, looked up once per holder.
         */
        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val txtSku: TextView = itemView.findViewById(R.id.txtSku)
            val containerGreen: View = itemView.findViewById(R.id.containerGreen)
            val containerSku: View = itemView.findViewById(R.id.containerSku)
            val icRight: ImageView = itemView.findViewById(R.id.icRight)
        }
    }

    /**
     * This is the competitor counterpart of `SkuAdapter`. Existing prices come from
     * `ModelPricingC`, a save is posted with type "competitor", and the reply's `pricing_c` array
     * renews the local table. `parentPos` is the category position passed down through
     * `BrandCAdapter`.
     */
    inner class SkuCAdapter(
        val dataSource: ArrayList<ModelSkuC>,
        val activity: Activity,
        val parentPos: Int
    ) :
        RecyclerView.Adapter<SkuCAdapter.ViewHolder>() {
        var context: Context? = null

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            context = parent.context
            val view = LayoutInflater.from(parent.context).inflate(R.layout.list_pricing_sku, parent, false)
            return ViewHolder(view)
        }

        override fun getItemCount(): Int = dataSource.size

        @SuppressLint("SetTextI18n")
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.txtSku.text = dataSource[position].name

            // The lookup uses the competitor pricing store, and its result is captured for this
            // row's dialog in the same way as in the "mbi" adapter.
            val byLocationSku = ModelPricingC.getByLocationSku(context!!, location_id, dataSource[position].id)
            // A priced SKU is indented and shows the edit icon. For example, at a density of 3.0
            // the padding is 30.5, which truncates to 30 px.
            if (byLocationSku != null) {
                // 10dp left padding, rounded to pixels
                holder.containerGreen.setPadding(
                    (10f * context!!.resources.displayMetrics.density + 0.5f).toInt(), 0, 0, 0
                )
                holder.icRight.setImageResource(R.drawable.ic_edit)
            } else {
                // A recycled row may still carry the marks of a priced SKU.
                holder.containerGreen.setPadding(0, 0, 0, 0)
                holder.icRight.setImageResource(R.drawable.ic_right)
            }
            holder.containerSku.setOnClickListener {
                // A new dialog is created per tap, so fields never keep text from another SKU.
                val dialog = AlertDialog.Builder(activity).create()
                val inflater = layoutInflater
                val dialogView = inflater.inflate(R.layout.pricing_dialog, null)
                dialogView.findViewById<TextView>(R.id.txtSku).text = dataSource[position].name

                // Pre-filling happens only when a competitor price is already stored for this
                // location.
                byLocationSku?.apply {
                    dialogView.findViewById<EditText>(R.id.editPrice).setText(price_pcs)
                    dialogView.findViewById<EditText>(R.id.editPromo).setText(price_promo)
                    dialogView.findViewById<EditText>(R.id.editDesc).setText(MyHelper.nullToStrip(description, ""))
                }
                dialogView.findViewById<View>(R.id.btnSubmit).setOnClickListener {
                    // The per-piece price is the only required field; promo and description may be
                    // sent as empty strings.
                    if (dialogView.findViewById<EditText>(R.id.editPrice).text.toString() == "") {
                        Toast.makeText(context, "Harga / pcs harus diisi", Toast.LENGTH_LONG).show()
                        return@setOnClickListener
                    }
                    // Blocks repeat taps while the request is in flight; re-enabled once any
                    // response or network error arrives.
                    it.isClickable = false
                    dialogView.findViewById<TextView>(R.id.btn_simpan_text).text = "Sedang mengirim data..."
                    // The body matches the "mbi" submission field for field, apart from the
                    // "competitor" type, which makes the server reply with `pricing_c` rather than
                    // `pricing_mbi`.
                    AndroidNetworking.post(baseUrl + "/action/pricing")
                        .addHeaders(MyHelper.basicRequest(context!!))
                        .addBodyParameter("spg_id", SharedData.getKey(context!!, "spg_id"))
                        .addBodyParameter("target_id", target_id)
                        .addBodyParameter("sku_id", dataSource[position].id)
                        .addBodyParameter("type", "competitor")
                        .addBodyParameter("price_pcs", dialogView.findViewById<EditText>(R.id.editPrice).text.toString())
                        .addBodyParameter(
                            "price_promo",
                            dialogView.findViewById<EditText>(R.id.editPromo).text.toString()
                        )
                        .addBodyParameter("description", dialogView.findViewById<EditText>(R.id.editDesc).text.toString())
                        .build()
                        .getAsJSONObject(object : JSONObjectRequestListener {
                            override fun onResponse(response: JSONObject) {
                                // The same threading applies as in the "mbi" adapter: the store
                                // renewal runs in the background and UI changes are posted back
                                // with `runOnUiThread`.
                                doAsync {
                                    Log.e("Upload Pricing", Gson().toJson(response))
                                    val status = response.getString("status")
                                    if (status == "error") {
                                        activity.runOnUiThread {
                                            Toast.makeText(context, response.optString("message"), Toast.LENGTH_LONG)
                                                .show()
                                        }
                                    } else if (status == "ok") {
                                        val data = response.getJSONObject("data")
                                        val pricing = data.getJSONArray("pricing_c")
                                        // The competitor table is replaced before the rebuild is
                                        // posted, so `initList` reads the new prices.
                                        ModelPricingC.massRenew(context!!, pricing)
                                        activity.runOnUiThread {
                                            dialog.dismiss()
                                            // `parentPos` here is the category position, so the
                                            // outer category list scrolls back to the row holding
                                            // this SKU.
                                            initList(parentPos)
                                        }
                                    } else {
                                        activity.runOnUiThread {
                                            val code = response.getString("status")
                                            val message = response.optString("message")
                                            MyHelper.conResponseError(activity, code, message, "pricing")
                                        }
                                    }
                                    // This runs after any branch and restores the button label and
                                    // clickability.
                                    activity.runOnUiThread {
                                        it.isClickable = true
                                        dialogView.findViewById<TextView>(R.id.btn_simpan_text).text = "Simpan Data"
                                    }
                                }
                            }

                            // On a network error the library's message is handled by
                            // `MyHelper.handleANError`, and the button is restored so the user can
                            // submit again from the same dialog.
                            override fun onError(error: ANError) {
                                MyHelper.handleANError(error, context!!, "Upload Pricing")
                                it.isClickable = true
                                dialogView.findViewById<TextView>(R.id.btn_simpan_text).text = "Simpan Data"
                            }
                        })
                }
                dialog.setView(dialogView)
                dialog.show()
            }
        }

        /**
         * These are the same row views as `SkuAdapter`'s holder, inflated from the shared
         * `list_pricing_sku` layout.
         */
        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val txtSku: TextView = itemView.findViewById(R.id.txtSku)
            val containerGreen: View = itemView.findViewById(R.id.containerGreen)
            val containerSku: View = itemView.findViewById(R.id.containerSku)
            val icRight: ImageView = itemView.findViewById(R.id.icRight)
        }
    }

}

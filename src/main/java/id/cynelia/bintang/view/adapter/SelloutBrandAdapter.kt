package id.cynelia.bintang.view.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import id.cynelia.bintang.R
import id.cynelia.bintang.model.ModelBrand

import net.cachapa.expandablelayout.ExpandableLayout

class SelloutBrandAdapter(private val brands: ArrayList<ModelBrand>, private val context: Context, private val penjualan: String, private val brandUrl: String, private val skuUrl: String) : RecyclerView.Adapter<SelloutBrandAdapter.BrandViewHolder>() {

    /**
     * All nested SKU lists share this pool, so SKU row views can be reused across brands.
     */
    private val viewPool = RecyclerView.RecycledViewPool()

    private var skuLayoutManager = LinearLayoutManager(context)

    /**
     * One SKU adapter per brand, made up front: each puts the saved sellout into its brand's skus
     * once, so edits kept there survive rebinding and brands never shown are sent as saved.
     */
    private val skuAdapters = brands.map { SelloutSkuAdapter(it.skus, penjualan, skuUrl) }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BrandViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_sellout_brand, parent, false)

        skuLayoutManager = LinearLayoutManager(
            context,
            LinearLayoutManager.VERTICAL,
            false
        )
        // When the outer list prefetches a brand row, up to 20 nested SKU rows are laid out ahead
        // of time.
        skuLayoutManager.setInitialPrefetchItemCount(20)
        // A layout manager serves one list only, so each row's nested list takes its own here.
        view.findViewById<RecyclerView>(R.id.listSku).layoutManager = skuLayoutManager

        return BrandViewHolder(view)
    }

    override fun getItemCount() = brands.size

    override fun onBindViewHolder(holder: BrandViewHolder, position: Int) {
        // A missing logo arrives as the text "null", and then no image is loaded and a recycled
        // row's image is cleared. For example, logo "a.png" loads brandUrl + "?filename=a.png".
        if (brands[position].logo != "null")
            Picasso.get()
                .load(brandUrl + "?filename=" + brands[position].logo)
                .into(holder.imgBrand)
        else {
            Picasso.get().cancelRequest(holder.imgBrand)
            holder.imgBrand.setImageDrawable(null)
        }

        holder.txtBrand.text = brands[position].name

        holder.listSku.apply {
            setHasFixedSize(true)
            setItemViewCacheSize(20)
            adapter = skuAdapters[position]
            setRecycledViewPool(viewPool)
        }

        // Each click changes the expanded state, so the open/close buttons are resynced right
        // after.
        holder.headerBrand.setOnClickListener {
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

        // A recycled holder keeps its layout's expanded state, because the state is not stored in
        // brands. The buttons are synced to that state here.
        toggleClose(holder)
    }

    /**
     * Exactly one button is visible: containerOpen while collapsed, containerClose while expanded.
     */
    private fun toggleClose(holder: BrandViewHolder) {
        if (holder.expandable_layout.isExpanded) {
            holder.containerOpen.visibility = View.GONE
            holder.containerClose.visibility = View.VISIBLE
        } else {
            holder.containerOpen.visibility = View.VISIBLE
            holder.containerClose.visibility = View.GONE
        }
    }

    inner class BrandViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val headerBrand = itemView.findViewById<View>(R.id.headerBrand)
        val containerOpen = itemView.findViewById<View>(R.id.containerOpen)
        val containerClose = itemView.findViewById<View>(R.id.containerClose)
        val imgBrand = itemView.findViewById<ImageView>(R.id.imgBrand)
        val expandable_layout = itemView.findViewById<ExpandableLayout>(R.id.expandable_layout)
        val txtBrand = itemView.findViewById<TextView>(R.id.txtBrand)
        val listSku = itemView.findViewById<RecyclerView>(R.id.listSku)
    }
}

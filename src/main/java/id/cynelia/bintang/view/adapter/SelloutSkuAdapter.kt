/*
 * Shows a list of SKU rows, each with a name, unit, image and two number fields for pieces and
 * cartons, and keeps what is typed in the ModelSku list that was passed in. At construction a JSON
 * array of saved sales is parsed into a map keyed by SKU id, and the matching models are seeded
 * with those values. onCreateViewHolder records the context and a 5dp padding in pixels, which
 * binding uses when it outlines saved non-zero fields. Each bind removes the holder's old
 * watchers, fills the row, then adds new watchers that write edits back into the model, so the
 * caller reads the results from the same list.
 */
package id.cynelia.bintang.view.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import id.cynelia.bintang.R
import id.cynelia.bintang.model.ModelSku
import org.json.JSONArray

class SelloutSkuAdapter (private val skus : ArrayList<ModelSku>, penjualan : String, private val skuUrl : String) : RecyclerView.Adapter<SelloutSkuAdapter.SkuViewHolder>(){


    private var context : Context? = null

    private var padding_in_px = 0
    /**
     * Keyed by sku_id, so a duplicate id in the JSON keeps its last entry. After init only the
     * presence of a key is read, to tell whether a row has saved data.
     */
    private val sellout = HashMap<String, Sellout>()

    init {
        // Each object must have sku_id, pcs and carton keys, or a JSONException ends construction.
        val penjualanJson = JSONArray(penjualan)

        for(x in 0 until penjualanJson.length()){
            sellout[penjualanJson.getJSONObject(x).getString("sku_id")] = Sellout(penjualanJson.getJSONObject(x).getString("sku_id"), penjualanJson.getJSONObject(x).getString("pcs"), penjualanJson.getJSONObject(x).getString("carton"))
        }

        // The saved values go into the model once, here, so the fields and later edits work from
        // the same data, and a rebind shows the edits instead of the saved values.
        for (s in skus) {
            // Matched on the id's text form, so a model id of 12 pairs only with the sku_id "12".
            sellout[s.id.toString()]?.let {
                s.fPcs = it.pcs
                s.fCarton = it.carton
            }
        }
    }


    override fun getItemCount(): Int {
        return skus.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SkuViewHolder {
        context = parent.context

        // 5dp converted to pixels
        val scale = context!!.resources.displayMetrics.density
        // The 0.5 rounds to the nearest pixel; for example, a density of 2.0 gives 10.5, which
        // truncates to 10 px.
        padding_in_px = (5 * scale + 0.5f).toInt()

        return SkuViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_sellout_sku, parent, false))
    }

    override fun onBindViewHolder(holder: SkuViewHolder, @SuppressLint("RecyclerView") position: Int) {
        // A recycled holder still has the watchers of the row it showed before; they go first, so
        // the setText calls below cannot write into that row.
        holder.editPcs.removeTextChangedListener(holder.pcsWatcher)
        holder.editCarton.removeTextChangedListener(holder.cartonWatcher)

        holder.txtPcs.text = skus[position].satuan

        // A logo holding the text "null" means there is no image, so no load is started and a
        // recycled row's image is cleared.
        if(skus[position].logo != "null"){
            Picasso.get().load(skuUrl + "?filename=" + skus[position].logo).into(holder.imgSku)
        } else {
            Picasso.get().cancelRequest(holder.imgSku)
            holder.imgSku.setImageDrawable(null)
        }
        holder.txtSku.text = skus[position].name

        // A recycled holder may carry another row's green outline.
        holder.editPcs.background = holder.bgPcs
        holder.editCarton.background = holder.bgCarton

        // A row with saved data shows its values as they are, "0" included; only non-zero values
        // get the green outline.
        if(sellout.containsKey(skus[position].id.toString())) {
            holder.editPcs.setText(skus[position].fPcs)
            holder.editCarton.setText(skus[position].fCarton)

            if(skus[position].fPcs != "0") {
                // The padding is set right after the new background, so the text keeps a 5dp inset
                // inside the outline.
                holder.editPcs.setBackgroundResource(R.drawable.bg_outline_green_round)
                holder.editPcs.setPadding(
                    padding_in_px,
                    padding_in_px,
                    padding_in_px,
                    padding_in_px
                )
            }
            if (skus[position].fCarton !=  "0"){
                holder.editCarton.setBackgroundResource(R.drawable.bg_outline_green_round)
                holder.editCarton.setPadding(
                    padding_in_px,
                    padding_in_px,
                    padding_in_px,
                    padding_in_px
                )
            }
        } else {
            // Without saved data the fields show the model, that is the user's edits, with an
            // untouched "0" left to the hint.
            holder.editPcs.setText(skus[position].fPcs.takeIf { it != "0" })
            holder.editCarton.setText(skus[position].fCarton.takeIf { it != "0" })
        }

        holder.editPcs.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {

                // Every change writes the field's whole text into the model, so clearing the field
                // stores an empty string rather than "0".
                skus[position].fPcs = s.toString()

            }

        }.also { holder.pcsWatcher = it })

        holder.editCarton.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {

                skus[position].fCarton = s.toString()

            }

        }.also { holder.cartonWatcher = it })

        // A product whose carton value is zero or negative hides the whole carton input; its
        // watcher is still attached but cannot be reached by typing.
        if (skus[position].carton!! <= 0) {
            holder.containerCarton.visibility = View.GONE
        } else {
            holder.containerCarton.visibility = View.VISIBLE
        }

    }


    inner class SkuViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
        val txtSku : TextView = itemView.findViewById(R.id.txtSku)
        val txtPcs : TextView = itemView.findViewById(R.id.txtPcs)
        val txtCarton : TextView = itemView.findViewById(R.id.txtCarton)
        val imgSku : ImageView = itemView.findViewById(R.id.imgSku)
        val editPcs : EditText = itemView.findViewById(R.id.editPcs)
        val editCarton : EditText = itemView.findViewById(R.id.editCarton)
        val containerCarton : View = itemView.findViewById(R.id.containerCarton)
        /**
         * Read once, when the holder is built from the layout, so each bind can restore the
         * original look after a green outline.
         */
        val bgPcs : Drawable? = editPcs.background
        val bgCarton : Drawable? = editCarton.background
        /**
         * Holds the watcher added by the latest bind, so the next bind removes exactly that one
         * before adding its own.
         */
        var pcsWatcher : TextWatcher? = null
        var cartonWatcher : TextWatcher? = null
    }

    /**
     * One saved sales entry, with all values kept as the text read from the JSON.
     */
    inner class Sellout(
        var sku_id : String,
        var pcs : String,
        var carton : String
    )
}

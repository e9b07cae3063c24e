/*
 * Shows a list of strings, each row inflated from the layout passed as layoutId, and reports row
 * taps through onItemClick. Binding only attaches the click listener and puts no text into the
 * row. onItemClick must be set before a tap, because the listener calls it with !!.
 */
package id.cynelia.bintang.view.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

class POSMAdapter(var datas: ArrayList<String>, var layoutId: Int): RecyclerView.Adapter<POSMAdapter.ViewHolder>() {
    var onItemClick: ((String) -> Unit)? = null

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = datas[position]
        holder.bind(item)
    }

    /**
     * The second argument is the view type, not a position. Every row inflates the same layoutId
     * layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(layoutId, parent, false))
    }

    override fun getItemCount(): Int {
        return datas.size
    }

    inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        fun bind(item: String){
            itemView.setOnClickListener{
                // A tap while onItemClick is null throws.
                onItemClick!!.invoke(item)
            }
        }
    }
}

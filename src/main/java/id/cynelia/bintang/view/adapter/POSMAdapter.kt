package id.cynelia.bintang.view.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

class POSMAdapter(var datas: ArrayList<String>, var list_frd: Int): RecyclerView.Adapter<POSMAdapter.ViewHolder>() {
    var onItemClick: ((String) -> Unit)? = null

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val room = datas[position]
        holder.bind(room)
    }

    /**
     * The second argument is the view type, not a position. Every row inflates the same list_frd
     * layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(list_frd, parent, false))
    }

    override fun getItemCount(): Int {
        return datas.size
    }

    inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        fun bind(room: String){
            // onItemClick must be assigned before any row is clicked, or the !! throws
            // NullPointerException. Rebinding replaces the listener, so a recycled view reports
            // its current string.
            itemView.setOnClickListener{
                onItemClick!!.invoke(room)
            }
        }
    }
}

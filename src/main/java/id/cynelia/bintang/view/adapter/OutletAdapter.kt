/*
 * Supplies rows of outlets, each showing a name and a distance, and draws one selected row in
 * highlight colours. getView inflates list_outlet only when no recycled row is given, keeps the
 * row's four views in a ViewHolder stored on the row's tag, and resets then restyles every row it
 * returns. The selected index lives in the adapter's position field. selectedItem only stores it,
 * so the highlight moves when getView next draws the rows.
 */
package id.cynelia.bintang.view.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import id.cynelia.bintang.R
import id.cynelia.bintang.model.ModelOutlet

class OutletAdapter(private val context: Context, private val dataSource: ArrayList<ModelOutlet>): BaseAdapter() {
    private val inflater: LayoutInflater
            = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    /**
     * Index of the highlighted row. It starts at 0, so the first row is highlighted before any
     * selection, and a value outside the list highlights no row.
     */
    private var position:Int = 0

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val outlet = getItem(position) as ModelOutlet

        val rowView:View
        val tag:ViewHolder

        // A new row looks up its views once; a recycled row reuses the holder set on its tag when
        // it was first inflated.
        if (convertView == null) {
            rowView = inflater.inflate(R.layout.list_outlet, parent, false)
            tag = ViewHolder()
            tag.containerOutlet = rowView.findViewById(R.id.containerOutlet) as LinearLayout
            tag.txtOutlet = rowView.findViewById(R.id.txtOutlet) as TextView
            tag.txtDistance = rowView.findViewById(R.id.txtDistance) as TextView
            tag.markerOutlet = rowView.findViewById(R.id.markerOutlet) as ImageView

            rowView.tag = tag
        } else {
            rowView = convertView
            tag = convertView.tag as ViewHolder
        }

        // Default colours first, then highlight the selected row
        tag.containerOutlet.setBackgroundColor(ContextCompat.getColor(context, R.color.mtrl_btn_transparent_bg_color))
        tag.txtOutlet.text = outlet.name
        tag.txtOutlet.setTextColor(ContextCompat.getColor(context, R.color.colorTextLight))
        tag.txtDistance.text = outlet.distance
        tag.txtDistance.setTextColor(ContextCompat.getColor(context, R.color.colorTextLight))
        tag.markerOutlet.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary), android.graphics.PorterDuff.Mode.SRC_IN)

        // The field is compared with the parameter of the same name. For example, after
        // selectedItem(2) only row 2 gets the colorPrimary background and white text and marker,
        // and the reset above undoes this on recycled rows.
        if(this.position == position)
        {
            tag.containerOutlet.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary))
            tag.txtOutlet.setTextColor(ContextCompat.getColor(context, R.color.colorWhite))
            tag.txtDistance.setTextColor(ContextCompat.getColor(context, R.color.colorWhite))
            tag.markerOutlet.setColorFilter(ContextCompat.getColor(context, R.color.colorWhite), android.graphics.PorterDuff.Mode.SRC_IN)
        }

        return rowView
    }

    /**
     * Only records the index and triggers no redraw.
     */
    fun selectedItem(position: Int)
    {
        this.position = position
    }

    override fun getItem(position: Int): Any {
        return dataSource.get(position)
    }

    override fun getItemId(position: Int): Long {
        // Ids are list positions, so they change whenever items shift.
        return position.toLong()
    }

    override fun getCount(): Int {
        return dataSource.size
    }

    private class ViewHolder() {
        lateinit var containerOutlet: View
        lateinit var txtOutlet: TextView
        lateinit var txtDistance: TextView
        lateinit var markerOutlet: ImageView
    }

}

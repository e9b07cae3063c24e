/*
 * Opens a row's stored file in an external viewer. It first records the row's key in the
 * fragment's cur_m_key, then sends an ACTION_VIEW intent to dbFileUrl with the row's m_value as
 * the filename query parameter.
 */
package id.cynelia.bintang.view.ui

import android.content.Intent
import android.net.Uri
import android.view.View

import id.cynelia.bintang.model.ModelDbBp

internal class DbFileClickListener(
    private val adapter: ProfileFragment.AdapterDbString,
    private val holder: ProfileFragment.AdapterDbString.ViewHolder,
    private val value: ModelDbBp,
    private val position: Int
) :
    View.OnClickListener {
    override fun onClick(v: View) {
        // Set before launching. The !! throws if the row at position has no key.
        adapter.fragment.cur_m_key = adapter.dataSource[position].key!!
        adapter.fragment.startActivity(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse(adapter.dbFileUrl + "?filename=" + value.m_value)
            )
        )
    }
}

/*
 * Opens the document picker for any file type for one row. It stores the row's key in cur_m_key
 * first, then launches with request code REQUEST_FILE_DB.
 */
package id.cynelia.bintang.view.ui

import android.content.Intent
import android.view.View

internal class DbPickFileClickListener(
    private val adapter: ProfileFragment.AdapterDbString,
    private val position: Int
) :
    View.OnClickListener {
    override fun onClick(v: View) {
        adapter.fragment.cur_m_key = adapter.dataSource[position].key!!
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*")
        adapter.fragment.startActivityForResult(intent, adapter.fragment.REQUEST_FILE_DB)
    }
}

/*
 * Starts a system picker limited to JPEG and PNG images for one row. The row's key is stored in
 * cur_m_key before launch, so it is already set when a REQUEST_IMG_DB result returns.
 */
package id.cynelia.bintang.view.ui

import android.content.Intent
import android.view.View

internal class DbImagePickClickListener(
    private val adapter: ProfileFragment.AdapterDbString,
    private val position: Int
) :
    View.OnClickListener {
    override fun onClick(v: View) {
        adapter.fragment.cur_m_key = adapter.dataSource[position].key!!
        val intent =
            Intent(Intent.ACTION_GET_CONTENT)
                .setType("image/*")
                .putExtra(
                    Intent.EXTRA_MIME_TYPES,
                    arrayOf("image/jpeg", "image/png")
                )
        adapter.fragment.startActivityForResult(
            intent,
            adapter.fragment.REQUEST_IMG_DB
        )
    }
}

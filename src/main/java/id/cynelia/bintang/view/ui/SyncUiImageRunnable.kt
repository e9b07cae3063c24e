/*
 * Loads the thumbnail of an item's stored image into the fragment's imgProfile view with Picasso.
 * The thumbnail is requested from dbImgUrl with the item's m_value as filename and size=thumb.
 */
package id.cynelia.bintang.view.ui

import android.widget.ImageView

import com.squareup.picasso.Picasso

import id.cynelia.bintang.R
import id.cynelia.bintang.model.ModelDbBp

internal class SyncUiImageRunnable(
    private val item: ModelDbBp,
    private val callback: SyncUiCallback
) : Runnable {
    override fun run() {
        Picasso.get()
            .load(callback.fragment.dbImgUrl + "?filename=" + item.m_value + "&size=thumb")
            .into(callback.fragment.view!!.findViewById<ImageView>(R.id.imgProfile))
    }
}

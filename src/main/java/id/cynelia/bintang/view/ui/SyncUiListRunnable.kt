/*
 * Sets up the fragment's category RecyclerView with a vertical linear layout and a fixed size
 * hint.
 */
package id.cynelia.bintang.view.ui

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

internal class SyncUiListRunnable(private val callback: SyncUiCallback) : Runnable {
    override fun run() {
        callback.fragment.listCategory.apply {
            setHasFixedSize(true)
            setItemViewCacheSize(20)
            layoutManager = LinearLayoutManager(callback.fragment.c)
            // A new AdapterCategory is created on every run, so the list shows arrCat as it stands
            // at that moment.
            adapter = callback.fragment.AdapterCategory(
                callback.fragment.arrCat
            )
        }
    }
}

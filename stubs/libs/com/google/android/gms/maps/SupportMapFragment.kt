// Stand-in for Google Maps' SupportMapFragment (the maps SDK needs Google Play services, which
// these machines lack): a fragment showing a blank view whose GoogleMap is handed out on the main
// thread, once the fragment has its view.
package com.google.android.gms.maps

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment

class SupportMapFragment : Fragment() {
    private val map = GoogleMap { view }
    private val waiting = ArrayList<OnMapReadyCallback>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        waiting.forEach(::handOver)
        waiting.clear()
    }

    /** Calls back later on the main thread, never from within this call. */
    fun getMapAsync(callback: OnMapReadyCallback) {
        if (view != null) handOver(callback) else waiting.add(callback)
    }

    private fun handOver(callback: OnMapReadyCallback) {
        Handler(Looper.getMainLooper()).post { callback.onMapReady(map) }
    }
}

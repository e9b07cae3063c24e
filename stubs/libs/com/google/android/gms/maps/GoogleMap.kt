// Stand-in for Google Maps' GoogleMap (the maps SDK needs Google Play services, which these
// machines lack): only the members this app calls. Nothing is drawn; the markers, the camera
// position, the my-location flag and the listeners are kept in memory.
package com.google.android.gms.maps

import android.location.Location
import android.view.View
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

class GoogleMap internal constructor(private val mapView: () -> View?) {
    private val markerList = ArrayList<Marker>()

    /** Not in the real API: the markers added so far, for whoever checks the map. */
    val markers: List<Marker>
        get() = markerList

    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 2f)
        private set

    var isMyLocationEnabled = false

    private var myLocationButtonClickListener: OnMyLocationButtonClickListener? = null
    private var myLocationClickListener: OnMyLocationClickListener? = null

    fun addMarker(options: MarkerOptions): Marker = Marker(options, markerList).also { markerList.add(it) }

    fun moveCamera(update: CameraUpdate) {
        val view = mapView()
        val density = view?.resources?.displayMetrics?.density ?: 1f
        cameraPosition = update.applyTo(cameraPosition, view?.width ?: 0, view?.height ?: 0, density)
    }

    /** Nothing is drawn, so the camera is where the animation would end straight away. */
    fun animateCamera(update: CameraUpdate) = moveCamera(update)

    fun setOnMyLocationButtonClickListener(listener: OnMyLocationButtonClickListener?) {
        myLocationButtonClickListener = listener
    }

    fun setOnMyLocationClickListener(listener: OnMyLocationClickListener?) {
        myLocationClickListener = listener
    }

    fun interface OnMyLocationButtonClickListener {
        fun onMyLocationButtonClick(): Boolean
    }

    fun interface OnMyLocationClickListener {
        fun onMyLocationClick(location: Location)
    }
}

// Stand-in for Google Maps' Marker (the maps SDK needs Google Play services, which these machines
// lack): a marker kept in memory by its GoogleMap; at most one of a map's markers shows its info
// window.
package com.google.android.gms.maps.model

class Marker internal constructor(options: MarkerOptions, private val siblings: List<Marker>) {
    val position: LatLng = requireNotNull(options.markerPosition) { "a marker needs a position" }
    val title: String? = options.markerTitle
    val icon: BitmapDescriptor? = options.markerIcon

    var isInfoWindowShown = false
        private set

    fun showInfoWindow() {
        siblings.forEach { it.isInfoWindowShown = false }
        isInfoWindowShown = true
    }
}

// Stand-in for Google Maps' MarkerOptions (the maps SDK needs Google Play services, which these
// machines lack): only the builder calls this app makes.
package com.google.android.gms.maps.model

class MarkerOptions {
    internal var markerPosition: LatLng? = null
    internal var markerTitle: String? = null
    internal var markerIcon: BitmapDescriptor? = null

    fun position(latLng: LatLng) = apply { markerPosition = latLng }

    fun title(title: String?) = apply { markerTitle = title }

    fun icon(icon: BitmapDescriptor?) = apply { markerIcon = icon }
}

// Stand-in for Google Maps' OnMapReadyCallback (the maps SDK needs Google Play services, which
// these machines lack).
package com.google.android.gms.maps

fun interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap)
}

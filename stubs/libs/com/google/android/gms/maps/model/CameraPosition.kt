// Stand-in for Google Maps' CameraPosition (the maps SDK needs Google Play services, which these
// machines lack): where the map's camera looks and how far it is zoomed.
package com.google.android.gms.maps.model

data class CameraPosition(val target: LatLng, val zoom: Float)

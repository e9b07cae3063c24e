// Stand-in for Google Maps' LatLng (the maps SDK needs Google Play services, which these machines
// lack): a plain value of latitude and longitude in degrees.
package com.google.android.gms.maps.model

data class LatLng(val latitude: Double, val longitude: Double)

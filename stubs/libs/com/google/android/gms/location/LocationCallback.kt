// Stand-in for the fused location LocationCallback (fused location is a Google Play services device
// service, which these machines lack).
package com.google.android.gms.location

abstract class LocationCallback {
    open fun onLocationResult(locationResult: LocationResult) {}
}

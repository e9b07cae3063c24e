// Stand-in for the fused location LocationSettingsRequest (fused location is a Google Play services
// device service, which these machines lack): only the builder calls this app makes.
package com.google.android.gms.location

class LocationSettingsRequest private constructor(
    val locationRequests: List<LocationRequest>,
    val alwaysShow: Boolean
) {
    class Builder {
        private val requests = ArrayList<LocationRequest>()
        private var alwaysShow = false

        fun addLocationRequest(request: LocationRequest) = apply { requests.add(request) }

        fun setAlwaysShow(show: Boolean) = apply { alwaysShow = show }

        fun build() = LocationSettingsRequest(requests.toList(), alwaysShow)
    }
}

// Stand-in for the fused location LocationRequest (fused location is a Google Play services device
// service, which these machines lack): only the members this app sets.
package com.google.android.gms.location

class LocationRequest {
    /** Wished time between fixes, in ms. */
    var interval = 3_600_000L

    /** Shortest time between fixes the app accepts, in ms. */
    var fastestInterval = 600_000L

    var priority = PRIORITY_BALANCED_POWER_ACCURACY

    companion object {
        const val PRIORITY_HIGH_ACCURACY = 100
        const val PRIORITY_BALANCED_POWER_ACCURACY = 102
    }
}

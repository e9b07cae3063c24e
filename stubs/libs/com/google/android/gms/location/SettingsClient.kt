// Stand-in for the fused location SettingsClient (fused location is a Google Play services device
// service, which these machines lack). With no Play services to change any setting, the check
// passes; the positions come from whatever providers LocationManager has.
package com.google.android.gms.location

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class SettingsClient internal constructor() {
    fun checkLocationSettings(request: LocationSettingsRequest): Task<LocationSettingsResponse> =
        Tasks.forResult(LocationSettingsResponse(request))
}

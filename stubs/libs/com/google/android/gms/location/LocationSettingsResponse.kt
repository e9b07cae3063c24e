// Stand-in for the fused location LocationSettingsResponse (fused location is a Google Play services
// device service, which these machines lack): the answer of a settings check that passed.
package com.google.android.gms.location

class LocationSettingsResponse internal constructor(val request: LocationSettingsRequest)

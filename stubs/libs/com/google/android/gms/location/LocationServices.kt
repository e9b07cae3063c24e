// Stand-in for the fused location LocationServices (fused location is a Google Play services device
// service, which these machines lack): only the members this app calls.
package com.google.android.gms.location

import android.content.Context

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)

    @JvmStatic
    fun getSettingsClient(context: Context) = SettingsClient()
}

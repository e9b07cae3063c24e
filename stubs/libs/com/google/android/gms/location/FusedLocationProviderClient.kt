// Stand-in for the fused location FusedLocationProviderClient (fused location is a Google Play
// services device service, which these machines lack): only the members this app calls. Positions
// come from Android's own LocationManager (GPS and, where present, network provider), so whatever
// sets the device's position drives it.
package com.google.android.gms.location

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

@SuppressLint("MissingPermission")
class FusedLocationProviderClient internal constructor(private val context: Context) {
    private val manager = context.applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /** The newest fix any provider still holds, or null when there is none. */
    val lastLocation: Task<Location?>
        get() = Tasks.forResult(providers().mapNotNull { manager.getLastKnownLocation(it) }
            .maxByOrNull { it.elapsedRealtimeNanos })

    /**
     * Forwards every fix of the providers to [callback] on [looper] (the calling thread's looper
     * when null), each as it comes: the request's intervals and priority are hints the platform
     * providers need not follow. Asking again with the same callback replaces the earlier request.
     */
    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper?) {
        // As the device service does, updates without a location permission are refused.
        if (listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                .all { context.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED })
            throw SecurityException("no location permission")
        removeLocationUpdates(callback)
        val listener = LocationListener { location -> callback.onLocationResult(LocationResult(listOf(location))) }
        val target = looper ?: Looper.myLooper() ?: Looper.getMainLooper()
        providers().forEach { manager.requestLocationUpdates(it, 0L, 0f, listener, target) }
        synchronized(listeners) { listeners[callback] = listener }
    }

    fun removeLocationUpdates(callback: LocationCallback) {
        synchronized(listeners) { listeners.remove(callback) }?.let { manager.removeUpdates(it) }
    }

    private fun providers() =
        listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).filter { it in manager.allProviders }

    private companion object {
        // Shared by every client, as the device service is: a callback can be removed through
        // another client than the one it was registered with.
        val listeners = HashMap<LocationCallback, LocationListener>()
    }
}

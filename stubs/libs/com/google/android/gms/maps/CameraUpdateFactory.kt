// Stand-in for Google Maps' CameraUpdateFactory (the maps SDK needs Google Play services, which
// these machines lack): only the members this app calls.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import kotlin.math.PI
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.min
import kotlin.math.sin

object CameraUpdateFactory {
    private const val MIN_ZOOM = 2f
    private const val MAX_ZOOM = 21f

    /** Recentres the camera and keeps its zoom. */
    @JvmStatic
    fun newLatLng(latLng: LatLng) = CameraUpdate { current, _, _, _ -> current.copy(target = latLng) }

    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Float) =
        CameraUpdate { _, _, _, _ -> CameraPosition(latLng, zoom.coerceIn(MIN_ZOOM, MAX_ZOOM)) }

    /**
     * Centres the camera on the box and takes the largest zoom at which the box, with [padding] px
     * kept free on every side, fits the map (256 dp per world width at zoom 0). Without a laid-out
     * map the zoom stays as it was.
     */
    @JvmStatic
    fun newLatLngBounds(bounds: LatLngBounds, padding: Int) = CameraUpdate { current, widthPx, heightPx, density ->
        val freeWidth = (widthPx - 2 * padding) / density
        val freeHeight = (heightPx - 2 * padding) / density
        val zoom = if (freeWidth <= 0 || freeHeight <= 0) {
            current.zoom
        } else {
            val lonFraction = (bounds.northeast.longitude - bounds.southwest.longitude) / 360.0
            val latFraction = (mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude)) / (2 * PI)
            min(log2(freeWidth / (256 * lonFraction)), log2(freeHeight / (256 * latFraction))).toFloat()
        }
        CameraPosition(bounds.center, zoom.coerceIn(MIN_ZOOM, MAX_ZOOM))
    }

    private fun mercatorY(latitude: Double): Double {
        val s = sin(latitude * PI / 180)
        return ln((1 + s) / (1 - s)) / 2
    }
}

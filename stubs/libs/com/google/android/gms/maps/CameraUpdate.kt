// Stand-in for Google Maps' CameraUpdate (the maps SDK needs Google Play services, which these
// machines lack): a move of the camera, worked out from the current position and the map's size.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.CameraPosition

class CameraUpdate internal constructor(
    internal val applyTo: (current: CameraPosition, widthPx: Int, heightPx: Int, density: Float) -> CameraPosition
)

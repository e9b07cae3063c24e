// Stand-in for Google Maps' BitmapDescriptorFactory (the maps SDK needs Google Play services, which
// these machines lack): only the member this app calls.
package com.google.android.gms.maps.model

import android.graphics.Bitmap

object BitmapDescriptorFactory {
    @JvmStatic
    fun fromBitmap(image: Bitmap) = BitmapDescriptor(image)
}

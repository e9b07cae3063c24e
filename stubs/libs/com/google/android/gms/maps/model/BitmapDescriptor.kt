// Stand-in for Google Maps' BitmapDescriptor (the maps SDK needs Google Play services, which these
// machines lack): the image a marker is drawn with.
package com.google.android.gms.maps.model

import android.graphics.Bitmap

class BitmapDescriptor internal constructor(val bitmap: Bitmap)

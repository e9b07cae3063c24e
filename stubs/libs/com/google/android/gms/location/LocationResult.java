// Stand-in for the fused location LocationResult (fused location is a Google Play services device
// service, which these machines lack). Written in Java because callers read the last location both
// as `lastLocation` and as `getLastLocation()`.
package com.google.android.gms.location;

import android.location.Location;
import java.util.Collections;
import java.util.List;

public final class LocationResult {
    private final List<Location> locations;

    LocationResult(List<Location> locations) {
        this.locations = Collections.unmodifiableList(locations);
    }

    /** The newest fix of this result. */
    public Location getLastLocation() {
        return locations.isEmpty() ? null : locations.get(locations.size() - 1);
    }

    /** The fixes of this result, oldest first. */
    public List<Location> getLocations() {
        return locations;
    }
}

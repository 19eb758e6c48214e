// Stand-in for Google Maps' CameraUpdate (play-services-maps, whose map service can't run
// here): a camera move that GoogleMap applies.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    final LatLng target;       // null: keep the target
    final Float zoom;          // null: keep the zoom
    final LatLngBounds bounds; // non-null: fit these bounds
    final int width;           // 0: the map's own size
    final int height;
    final int padding;

    CameraUpdate(LatLng target, Float zoom, LatLngBounds bounds, int width, int height, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.width = width;
        this.height = height;
        this.padding = padding;
    }
}

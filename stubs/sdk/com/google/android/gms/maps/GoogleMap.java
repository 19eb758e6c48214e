// Stand-in for Google Maps' GoogleMap (play-services-maps, whose map service can't run
// here). Nothing is drawn: the map keeps its markers, camera, zoom limits, info-window
// adapter and listeners. A tap is delivered by the host through performMapClick or
// performMarkerClick (see getMarkers), which run the app's listeners as a tap on the map
// would; an unhandled marker tap opens the marker's info window in the placeholder view.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private static final float MIN_ZOOM = 2.0f;
    private static final float MAX_ZOOM = 21.0f;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<Marker>();
    private final UiSettings uiSettings = new UiSettings();
    private FrameLayout container;
    private View infoWindow;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private float minZoomPreference = MIN_ZOOM;
    private float maxZoomPreference = MAX_ZOOM;
    private boolean myLocationEnabled;
    private InfoWindowAdapter infoWindowAdapter;
    private OnMarkerClickListener onMarkerClickListener;
    private OnMapClickListener onMapClickListener;

    GoogleMap(Context context) {
        this.context = context;
    }

    /** The placeholder view the map shows in (info windows go there). */
    void setContainer(FrameLayout container) {
        this.container = container;
        infoWindow = null;
    }

    // ---- markers -------------------------------------------------------------------------

    public Marker addMarker(MarkerOptions options) {
        final Marker[] made = new Marker[1];
        made[0] = new Marker(options, new Runnable() {
            @Override
            public void run() {
                markers.remove(made[0]);
            }
        });
        markers.add(made[0]);
        return made[0];
    }

    /** Removes every marker (and an open info window). */
    public void clear() {
        markers.clear();
        hideInfoWindow();
    }

    /** For the host: the markers now on the map, oldest first. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<Marker>(markers));
    }

    // ---- camera --------------------------------------------------------------------------

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        camera = apply(update);
    }

    /** Moves at once (there is no animation); the callback, if any, then hears onFinish. */
    public void animateCamera(CameraUpdate update) {
        animateCamera(update, 0, null);
    }

    public void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
        camera = apply(update);
        if (callback != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFinish();
                }
            });
        }
    }

    public float getMinZoomPreference() {
        return minZoomPreference;
    }

    public void setMinZoomPreference(float zoom) {
        minZoomPreference = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        if (maxZoomPreference < minZoomPreference) {
            maxZoomPreference = minZoomPreference;
        }
        camera = new CameraPosition(camera.target, clampZoom(camera.zoom));
    }

    public float getMaxZoomPreference() {
        return maxZoomPreference;
    }

    public void setMaxZoomPreference(float zoom) {
        maxZoomPreference = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        if (minZoomPreference > maxZoomPreference) {
            minZoomPreference = maxZoomPreference;
        }
        camera = new CameraPosition(camera.target, clampZoom(camera.zoom));
    }

    private CameraPosition apply(CameraUpdate update) {
        if (update.bounds != null) {
            return fit(update.bounds, update.width, update.height, update.padding);
        }
        LatLng target = update.target != null ? update.target : camera.target;
        float zoom = update.zoom != null ? update.zoom : camera.zoom;
        return new CameraPosition(target, clampZoom(zoom));
    }

    /** Centre of the bounds, at the largest zoom whose 256dp world tiles show all of them. */
    private CameraPosition fit(LatLngBounds bounds, int width, int height, int padding) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        if (width <= 0 || height <= 0) {
            boolean laidOut = container != null && container.getWidth() > 0 && container.getHeight() > 0;
            width = laidOut ? container.getWidth() : metrics.widthPixels;
            height = laidOut ? container.getHeight() : metrics.heightPixels;
        }
        double tile = 256.0 * metrics.density;
        double w = Math.max(1, width - 2 * padding) / tile;
        double h = Math.max(1, height - 2 * padding) / tile;
        double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
        if (lngSpan < 0) {
            lngSpan += 360.0;
        }
        double latSpan = mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude);
        double zoomX = lngSpan > 0 ? log2(w / (lngSpan / 360.0)) : MAX_ZOOM;
        double zoomY = latSpan > 0 ? log2(h / (latSpan / (2 * Math.PI))) : MAX_ZOOM;
        return new CameraPosition(bounds.getCenter(), clampZoom((float) Math.min(zoomX, zoomY)));
    }

    private static double mercatorY(double latitude) {
        double lat = Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latitude)));
        return Math.log(Math.tan(Math.PI / 4 + lat / 2));
    }

    private static double log2(double x) {
        return Math.log(x) / Math.log(2);
    }

    private float clampZoom(float zoom) {
        return Math.max(minZoomPreference, Math.min(maxZoomPreference, zoom));
    }

    // ---- settings ------------------------------------------------------------------------

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /** Turning it on needs ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION (else SecurityException). */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled
                && context.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED
                && context.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my-location layer needs ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        myLocationEnabled = enabled;
    }

    // ---- listeners and taps --------------------------------------------------------------

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    /** For the host: a tap on the map at latLng. Closes an open info window, then tells the listener. */
    public void performMapClick(LatLng latLng) {
        hideInfoWindow();
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(latLng);
        }
    }

    /**
     * For the host: a tap on a marker of this map. The listener is told first; unless it
     * returns true, the camera moves to the marker and its info window opens (the adapter's
     * getInfoWindow, else its getInfoContents, else the marker's title) in the placeholder view.
     */
    public boolean performMarkerClick(Marker marker) {
        if (!markers.contains(marker)) {
            throw new IllegalArgumentException(marker + " is not on this map");
        }
        if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker)) {
            return true;
        }
        camera = new CameraPosition(marker.getPosition(), camera.zoom);
        showInfoWindow(marker);
        return false;
    }

    private void showInfoWindow(Marker marker) {
        hideInfoWindow();
        View view = null;
        if (infoWindowAdapter != null) {
            view = infoWindowAdapter.getInfoWindow(marker);
            if (view == null) {
                view = infoWindowAdapter.getInfoContents(marker);
            }
        }
        if (view == null && marker.getTitle() != null) {
            TextView title = new TextView(context);
            title.setText(marker.getTitle());
            title.setBackgroundColor(0xFFFFFFFF);
            title.setPadding(16, 16, 16, 16);
            view = title;
        }
        if (view == null || container == null) {
            return;
        }
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        container.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        infoWindow = view;
    }

    private void hideInfoWindow() {
        if (infoWindow != null && container != null) {
            container.removeView(infoWindow);
        }
        infoWindow = null;
    }
}

/*
 * Stand-in for the camera-update factory that the Play services app (missing on this machine) gives
 * play-services-maps: each CameraUpdate wraps a CameraMove that MapRendererStandIn applies to its camera.
 */
package com.google.android.gms.maps.standin;

import android.os.IBinder;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

final class CameraUpdates implements ICameraUpdateFactoryDelegate {

    /** What a CameraUpdate does: the camera it leads to from the map's current one. */
    interface CameraMove {
        CameraPosition apply(MapRendererStandIn map);
    }

    private static IObjectWrapper wrap(CameraMove move) {
        return ObjectWrapper.wrap(move);
    }

    private static CameraPosition at(CameraPosition from, LatLng target, float zoom) {
        return new CameraPosition(target, zoom, from.tilt, from.bearing);
    }

    @Override
    public IObjectWrapper newCameraPosition(CameraPosition position) {
        return wrap(map -> position);
    }

    @Override
    public IObjectWrapper newLatLng(LatLng target) {
        return wrap(map -> at(map.camera(), target, map.camera().zoom));
    }

    @Override
    public IObjectWrapper newLatLngZoom(LatLng target, float zoom) {
        return wrap(map -> at(map.camera(), target, zoom));
    }

    @Override
    public IObjectWrapper newLatLngBounds(LatLngBounds bounds, int padding) {
        // Before the map view is laid out, the screen size is used; Google Maps instead throws an
        // IllegalStateException when this update meets a map that has no size yet.
        return wrap(map -> map.fit(bounds, map.innerWidth(), map.innerHeight(), padding));
    }

    @Override
    public IObjectWrapper newLatLngBoundsWithSize(LatLngBounds bounds, int width, int height, int padding) {
        return wrap(map -> map.fit(bounds, width, height, padding));
    }

    @Override
    public IObjectWrapper scrollBy(float xPixel, float yPixel) {
        return wrap(map -> at(map.camera(), map.fromScreen(map.centerX() + xPixel, map.centerY() + yPixel), map.camera().zoom));
    }

    @Override
    public IObjectWrapper zoomBy(float amount) {
        return wrap(map -> at(map.camera(), map.camera().target, map.camera().zoom + amount));
    }

    @Override
    public IObjectWrapper zoomByWithFocus(float amount, int x, int y) {
        // The focus point keeps its place on screen: the centre moves towards it by the zoom factor.
        return wrap(map -> {
            double scale = Math.pow(2, -amount);
            float cx = (float) (x + (map.centerX() - x) * scale);
            float cy = (float) (y + (map.centerY() - y) * scale);
            return at(map.camera(), map.fromScreen(cx, cy), map.camera().zoom + amount);
        });
    }

    @Override
    public IObjectWrapper zoomIn() {
        return zoomBy(1f);
    }

    @Override
    public IObjectWrapper zoomOut() {
        return zoomBy(-1f);
    }

    @Override
    public IObjectWrapper zoomTo(float zoom) {
        return wrap(map -> at(map.camera(), map.camera().target, zoom));
    }

    @Override
    public IBinder asBinder() {
        return null;
    }
}

/*
 * Stand-in for the renderer side of markers, polylines, polygons, circles and ground overlays that the
 * Play services app (missing on this machine) keeps for play-services-maps: each is plain state behind the
 * library's internal delegate interface, so Marker, Polyline, Polygon, Circle and GroundOverlay work on it.
 */
package com.google.android.gms.maps.standin;

import android.os.IBinder;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.internal.maps.zzaa;
import com.google.android.gms.internal.maps.zzad;
import com.google.android.gms.internal.maps.zzl;
import com.google.android.gms.internal.maps.zzo;
import com.google.android.gms.internal.maps.zzx;
import com.google.android.gms.maps.model.Cap;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps each marker, circle, polyline, polygon and ground overlay as plain fields filled from its
 * options object, so setters only store values, getters read them back, removal is handed to the
 * owning map, and two shapes are equal only when they are the same object.
 */
final class MapShapes {

    private MapShapes() {
    }

    /** What every shape keeps: its map, id, tag, visibility, clickability and z-index. */
    abstract static class Shape {
        final MapRendererStandIn map;
        final String id;
        IObjectWrapper tag = com.google.android.gms.dynamic.ObjectWrapper.wrap(null);
        boolean visible;
        boolean clickable;
        float zIndex;

        Shape(MapRendererStandIn map, String id, boolean visible, boolean clickable, float zIndex) {
            this.map = map;
            this.id = id;
            this.visible = visible;
            this.clickable = clickable;
            this.zIndex = zIndex;
        }

        /**
         * Gives null where Android's IInterface.asBinder normally returns the Binder behind the
         * interface, so these shapes cannot be passed across a process boundary.
         */
        public IBinder asBinder() {
            return null;
        }
    }

    private static <T> List<T> copy(List<T> list) {
        return list == null ? null : new ArrayList<>(list);
    }

    static final class MarkerStandIn extends Shape implements zzx {
        LatLng position;
        String title;
        String snippet;
        IObjectWrapper icon;
        float alpha;
        float rotation;
        float anchorU;
        float anchorV;
        float infoAnchorU;
        float infoAnchorV;
        boolean draggable;
        boolean flat;
        boolean infoWindowShown;

        MarkerStandIn(MapRendererStandIn map, String id, MarkerOptions o) {
            super(map, id, o.isVisible(), true, o.getZIndex());
            position = o.getPosition();
            title = o.getTitle();
            snippet = o.getSnippet();
            icon = o.getIcon() == null ? null : o.getIcon().zza();
            alpha = o.getAlpha();
            rotation = o.getRotation();
            anchorU = o.getAnchorU();
            anchorV = o.getAnchorV();
            infoAnchorU = o.getInfoWindowAnchorU();
            infoAnchorV = o.getInfoWindowAnchorV();
            draggable = o.isDraggable();
            flat = o.isFlat();
        }

        @Override public float zzd() { return alpha; }
        @Override public float zze() { return rotation; }
        @Override public float zzf() { return zIndex; }
        @Override public int zzg() { return id.hashCode(); }
        @Override public IObjectWrapper zzh() { return tag; }
        @Override public LatLng zzi() { return position; }
        @Override public String zzj() { return id; }
        @Override public String zzk() { return snippet; }
        @Override public String zzl() { return title; }
        @Override public void zzm() { infoWindowShown = false; }
        @Override public void zzn() { map.remove(this); }
        @Override public void zzo(float a) { alpha = a; }
        @Override public void zzp(float u, float v) { anchorU = u; anchorV = v; }
        @Override public void zzq(boolean d) { draggable = d; }
        @Override public void zzr(boolean f) { flat = f; }
        @Override public void zzs(IObjectWrapper i) { icon = i; }
        @Override public void zzt(float u, float v) { infoAnchorU = u; infoAnchorV = v; }
        @Override public void zzu(LatLng p) { position = p; }
        @Override public void zzv(float r) { rotation = r; }
        @Override public void zzw(String s) { snippet = s; }
        @Override public void zzx(IObjectWrapper t) { tag = t; }
        @Override public void zzy(String t) { title = t; }
        @Override public void zzz(boolean v) { visible = v; if (!v) infoWindowShown = false; }
        @Override public void zzA(float z) { zIndex = z; }
        @Override public void zzB() { infoWindowShown = visible && map.showInfoWindow(this); }
        @Override public boolean zzC(zzx other) { return other == this; }
        @Override public boolean zzD() { return draggable; }
        @Override public boolean zzE() { return flat; }
        @Override public boolean zzF() { return infoWindowShown; }
        @Override public boolean zzG() { return visible; }
    }

    static final class CircleStandIn extends Shape implements zzl {
        LatLng center;
        double radius;
        float strokeWidth;
        int strokeColor;
        int fillColor;
        List<PatternItem> strokePattern;

        CircleStandIn(MapRendererStandIn map, String id, CircleOptions o) {
            super(map, id, o.isVisible(), o.isClickable(), o.getZIndex());
            center = o.getCenter();
            radius = o.getRadius();
            strokeWidth = o.getStrokeWidth();
            strokeColor = o.getStrokeColor();
            fillColor = o.getFillColor();
            strokePattern = copy(o.getStrokePattern());
        }

        @Override public double zzd() { return radius; }
        @Override public float zze() { return strokeWidth; }
        @Override public float zzf() { return zIndex; }
        @Override public int zzg() { return fillColor; }
        @Override public int zzh() { return strokeColor; }
        @Override public int zzi() { return id.hashCode(); }
        @Override public IObjectWrapper zzj() { return tag; }
        @Override public LatLng zzk() { return center; }
        @Override public String zzl() { return id; }
        @Override public List<PatternItem> zzm() { return strokePattern; }
        @Override public void zzn() { map.remove(this); }
        @Override public void zzo(LatLng c) { center = c; }
        @Override public void zzp(boolean c) { clickable = c; }
        @Override public void zzq(int c) { fillColor = c; }
        @Override public void zzr(double r) { radius = r; }
        @Override public void zzs(int c) { strokeColor = c; }
        @Override public void zzt(List<PatternItem> p) { strokePattern = copy(p); }
        @Override public void zzu(float w) { strokeWidth = w; }
        @Override public void zzv(IObjectWrapper t) { tag = t; }
        @Override public void zzw(boolean v) { visible = v; }
        @Override public void zzx(float z) { zIndex = z; }
        @Override public boolean zzy(zzl other) { return other == this; }
        @Override public boolean zzz() { return clickable; }
        @Override public boolean zzA() { return visible; }
    }

    static final class PolylineStandIn extends Shape implements zzad {
        List<LatLng> points;
        float width;
        int color;
        int jointType;
        Cap startCap;
        Cap endCap;
        List<PatternItem> pattern;
        boolean geodesic;

        PolylineStandIn(MapRendererStandIn map, String id, PolylineOptions o) {
            super(map, id, o.isVisible(), o.isClickable(), o.getZIndex());
            points = copy(o.getPoints());
            width = o.getWidth();
            color = o.getColor();
            jointType = o.getJointType();
            startCap = o.getStartCap();
            endCap = o.getEndCap();
            pattern = copy(o.getPattern());
            geodesic = o.isGeodesic();
        }

        @Override public float zzd() { return width; }
        @Override public float zze() { return zIndex; }
        @Override public int zzf() { return color; }
        @Override public int zzg() { return jointType; }
        @Override public int zzh() { return id.hashCode(); }
        @Override public IObjectWrapper zzi() { return tag; }
        @Override public Cap zzj() { return endCap; }
        @Override public Cap zzk() { return startCap; }
        @Override public String zzl() { return id; }
        @Override public List<PatternItem> zzm() { return pattern; }
        @Override public List<LatLng> zzn() { return copy(points); }
        @Override public void zzo() { map.remove(this); }
        @Override public void zzp(boolean c) { clickable = c; }
        @Override public void zzq(int c) { color = c; }
        @Override public void zzr(Cap c) { endCap = c; }
        @Override public void zzs(boolean g) { geodesic = g; }
        @Override public void zzt(int j) { jointType = j; }
        @Override public void zzu(List<PatternItem> p) { pattern = copy(p); }
        @Override public void zzv(List<LatLng> p) { points = copy(p); }
        @Override public void zzw(Cap c) { startCap = c; }
        @Override public void zzx(IObjectWrapper t) { tag = t; }
        @Override public void zzy(boolean v) { visible = v; }
        @Override public void zzz(float w) { width = w; }
        @Override public void zzA(float z) { zIndex = z; }
        @Override public boolean zzB(zzad other) { return other == this; }
        @Override public boolean zzC() { return clickable; }
        @Override public boolean zzD() { return geodesic; }
        @Override public boolean zzE() { return visible; }
    }

    static final class PolygonStandIn extends Shape implements zzaa {
        List<LatLng> points;
        List holes;
        float strokeWidth;
        int strokeColor;
        int strokeJointType;
        List<PatternItem> strokePattern;
        int fillColor;
        boolean geodesic;

        PolygonStandIn(MapRendererStandIn map, String id, PolygonOptions o) {
            super(map, id, o.isVisible(), o.isClickable(), o.getZIndex());
            points = copy(o.getPoints());
            holes = copy(o.getHoles());
            strokeWidth = o.getStrokeWidth();
            strokeColor = o.getStrokeColor();
            strokeJointType = o.getStrokeJointType();
            strokePattern = copy(o.getStrokePattern());
            fillColor = o.getFillColor();
            geodesic = o.isGeodesic();
        }

        @Override public float zzd() { return strokeWidth; }
        @Override public float zze() { return zIndex; }
        @Override public int zzf() { return fillColor; }
        @Override public int zzg() { return strokeColor; }
        @Override public int zzh() { return strokeJointType; }
        @Override public int zzi() { return id.hashCode(); }
        @Override public IObjectWrapper zzj() { return tag; }
        @Override public String zzk() { return id; }
        @Override public List zzl() { return copy(holes); }
        @Override public List<LatLng> zzm() { return copy(points); }
        @Override public List<PatternItem> zzn() { return strokePattern; }
        @Override public void zzo() { map.remove(this); }
        @Override public void zzp(boolean c) { clickable = c; }
        @Override public void zzq(int c) { fillColor = c; }
        @Override public void zzr(boolean g) { geodesic = g; }
        @Override public void zzs(List h) { holes = copy(h); }
        @Override public void zzt(List<LatLng> p) { points = copy(p); }
        @Override public void zzu(int c) { strokeColor = c; }
        @Override public void zzv(int j) { strokeJointType = j; }
        @Override public void zzw(List<PatternItem> p) { strokePattern = copy(p); }
        @Override public void zzx(float w) { strokeWidth = w; }
        @Override public void zzy(IObjectWrapper t) { tag = t; }
        @Override public void zzz(boolean v) { visible = v; }
        @Override public void zzA(float z) { zIndex = z; }
        @Override public boolean zzB(zzaa other) { return other == this; }
        @Override public boolean zzC() { return clickable; }
        @Override public boolean zzD() { return geodesic; }
        @Override public boolean zzE() { return visible; }
    }

    /** A ground overlay: an image laid at an anchor point with a width and height in metres. */
    static final class GroundOverlayStandIn extends Shape implements zzo {
        private static final double METRES_PER_DEGREE = 111320d;
        IObjectWrapper image;
        LatLng position;
        float width;
        float height;
        float anchorU;
        float anchorV;
        float bearing;
        float transparency;

        GroundOverlayStandIn(MapRendererStandIn map, String id, GroundOverlayOptions o) {
            super(map, id, o.isVisible(), o.isClickable(), o.getZIndex());
            image = o.getImage() == null ? null : o.getImage().zza();
            anchorU = o.getAnchorU();
            anchorV = o.getAnchorV();
            bearing = o.getBearing();
            transparency = o.getTransparency();
            if (o.getBounds() != null) {
                zzu(o.getBounds());
            } else {
                position = o.getLocation();
                width = o.getWidth();
                // Without the image's proportions a missing height makes the overlay square.
                height = o.getHeight() > 0 ? o.getHeight() : o.getWidth();
            }
        }

        private double lngMetres(double lat) {
            return METRES_PER_DEGREE * Math.max(1e-6, Math.cos(Math.toRadians(lat)));
        }

        @Override public float zzd() { return bearing; }
        @Override public float zze() { return height; }
        @Override public float zzf() { return transparency; }
        @Override public float zzg() { return width; }
        @Override public float zzh() { return zIndex; }
        @Override public int zzi() { return id.hashCode(); }
        @Override public IObjectWrapper zzj() { return tag; }
        @Override public LatLng zzk() { return position; }

        @Override
        public LatLngBounds zzl() {
            double north = position.latitude + anchorV * height / METRES_PER_DEGREE;
            double south = north - height / METRES_PER_DEGREE;
            double west = position.longitude - anchorU * width / lngMetres(position.latitude);
            double east = west + width / lngMetres(position.latitude);
            return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
        }

        @Override public String zzm() { return id; }
        @Override public void zzn() { map.remove(this); }
        @Override public void zzo(float b) { bearing = b; }
        @Override public void zzp(boolean c) { clickable = c; }
        @Override public void zzq(float w) { height = width > 0 ? height * w / width : w; width = w; }
        @Override public void zzr(float w, float h) { width = w; height = h; }
        @Override public void zzs(IObjectWrapper i) { image = i; }
        @Override public void zzt(LatLng p) { position = p; }

        @Override
        public void zzu(LatLngBounds b) {
            double north = b.northeast.latitude;
            double south = b.southwest.latitude;
            double spanLng = b.northeast.longitude - b.southwest.longitude;
            if (spanLng < 0) spanLng += 360;
            position = new LatLng(north - anchorV * (north - south), b.southwest.longitude + anchorU * spanLng);
            height = (float) ((north - south) * METRES_PER_DEGREE);
            width = (float) (spanLng * lngMetres(position.latitude));
        }

        @Override public void zzv(IObjectWrapper t) { tag = t; }
        @Override public void zzw(float t) { transparency = t; }
        @Override public void zzx(boolean v) { visible = v; }
        @Override public void zzy(float z) { zIndex = z; }
        @Override public boolean zzz(zzo other) { return other == this; }
        @Override public boolean zzA() { return clickable; }
        @Override public boolean zzB() { return visible; }
    }
}

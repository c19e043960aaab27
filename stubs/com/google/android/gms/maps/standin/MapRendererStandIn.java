/*
 * Stand-in for the map renderer of the Play services app, which this machine lacks (play-services-maps is
 * served; the app that draws the map is not, so MapView / SupportMapFragment never call getMapAsync back).
 * It keeps the map as plain state -- camera, markers, polylines, polygons, circles, ground overlays, map
 * type, padding, settings and the listeners the app sets -- and tells those listeners of camera moves as the
 * renderer would. It draws nothing. newMap(...) gives a GoogleMap on it, which the start and the tests hand
 * to each map screen's onMapReady as Play services would; the click methods play a user's taps.
 */
package com.google.android.gms.maps.standin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.view.View;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.ILocationSourceDelegate;
import com.google.android.gms.maps.internal.IProjectionDelegate;
import com.google.android.gms.maps.internal.IUiSettingsDelegate;
import com.google.android.gms.maps.internal.zzab;
import com.google.android.gms.maps.internal.zzaf;
import com.google.android.gms.maps.internal.zzah;
import com.google.android.gms.maps.internal.zzal;
import com.google.android.gms.maps.internal.zzan;
import com.google.android.gms.maps.internal.zzap;
import com.google.android.gms.maps.internal.zzar;
import com.google.android.gms.maps.internal.zzat;
import com.google.android.gms.maps.internal.zzav;
import com.google.android.gms.maps.internal.zzax;
import com.google.android.gms.maps.internal.zzaz;
import com.google.android.gms.maps.internal.zzbb;
import com.google.android.gms.maps.internal.zzbd;
import com.google.android.gms.maps.internal.zzbf;
import com.google.android.gms.maps.internal.zzbh;
import com.google.android.gms.maps.internal.zzbu;
import com.google.android.gms.maps.internal.zzd;
import com.google.android.gms.maps.internal.zzn;
import com.google.android.gms.maps.internal.zzp;
import com.google.android.gms.maps.internal.zzt;
import com.google.android.gms.maps.internal.zzv;
import com.google.android.gms.maps.internal.zzz;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RuntimeRemoteException;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Every camera update takes effect at once, with no animation. Its listeners are told once each,
 * on the next main-looper turn, where Google Maps animates over frames and calls the move listener
 * many times on the way. Map type, style, traffic, buildings, indoor, watermark and similar
 * settings are only stored, since nothing is drawn.
 */
public final class MapRendererStandIn implements IGoogleMapDelegate {

    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;
    private static final double MAX_LATITUDE = 85.05112878;
    private static final Map<GoogleMap, MapRendererStandIn> MAPS = new WeakHashMap<>();

    /** Gives play-services-maps the camera-update and bitmap-descriptor factories Play services would. */
    public static void install() {
        CameraUpdateFactory.zza(new CameraUpdates());
        BitmapDescriptorFactory.zza(new BitmapDescriptors());
    }

    /** A GoogleMap drawn by this stand-in, sized to the screen, to hand to a screen's onMapReady. */
    public static GoogleMap newMap(Context context) {
        return newMap(context, null);
    }

    /** A GoogleMap drawn by this stand-in, sized to mapView once it is laid out (to the screen before). */
    public static GoogleMap newMap(Context context, View mapView) {
        install();
        MapRendererStandIn renderer = new MapRendererStandIn(context, mapView);
        GoogleMap map = new GoogleMap(renderer);
        MAPS.put(map, renderer);
        return map;
    }

    /** The stand-in behind a map made by newMap, or null. */
    public static MapRendererStandIn of(GoogleMap map) {
        return MAPS.get(map);
    }

    private interface RemoteCall {
        void run() throws RemoteException;
    }

    private static void remote(RemoteCall call) {
        try {
            call.run();
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    private final Context context;
    private final View mapView;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<MapShapes.Shape> shapes = new ArrayList<>();
    private final UiSettingsStandIn uiSettings = new UiSettingsStandIn();
    private int nextId;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private float minZoomPreference = MIN_ZOOM;
    private float maxZoomPreference = MAX_ZOOM;
    private LatLngBounds cameraTargetBounds;
    private int mapType = GoogleMap.MAP_TYPE_NORMAL;
    private int paddingLeft, paddingTop, paddingRight, paddingBottom;
    private boolean buildingsEnabled = true;
    private boolean indoorEnabled = true;
    private boolean trafficEnabled;
    private boolean myLocationEnabled;
    private boolean watermarkEnabled = true;
    private String contentDescription;
    private MapStyleOptions mapStyle;
    private ILocationSourceDelegate locationSource;
    private boolean loaded;
    private zzd pendingAnimation;
    private View infoWindow;

    private com.google.android.gms.maps.internal.zzi infoWindowAdapter;
    private zzn onCameraChange;
    private zzp onCameraIdle;
    private com.google.android.gms.maps.internal.zzr onCameraMoveCanceled;
    private zzt onCameraMove;
    private zzv onCameraMoveStarted;
    private com.google.android.gms.maps.internal.zzx onCircleClick;
    private zzz onGroundOverlayClick;
    private zzab onIndoorStateChange;
    private com.google.android.gms.maps.internal.zzad onInfoWindowClick;
    private zzaf onInfoWindowClose;
    private zzah onInfoWindowLongClick;
    private zzal onMapClick;
    private zzan onMapLoaded;
    private zzap onMapLongClick;
    private zzat onMarkerClick;
    private zzav onMarkerDrag;
    private zzax onMyLocationButtonClick;
    private zzaz onMyLocationChange;
    private zzbb onMyLocationClick;
    private zzbd onPoiClick;
    private zzbf onPolygonClick;
    private zzbh onPolylineClick;

    public MapRendererStandIn(Context context, View mapView) {
        this.context = context;
        this.mapView = mapView;
        // The first frame: once the screen's onMapReady has set its listeners, the camera is idle and
        // the map loaded.
        main.post(() -> {
            loaded = true;
            if (onCameraIdle != null) remote(onCameraIdle::zzb);
            fireMapLoaded();
        });
    }

    // ---- geometry: web Mercator on 256 dp tiles, north up (bearing and tilt are kept, not drawn) ----

    CameraPosition camera() {
        return camera;
    }

    private float density() {
        return context.getResources().getDisplayMetrics().density;
    }

    int width() {
        return mapView != null && mapView.getWidth() > 0 ? mapView.getWidth()
                : context.getResources().getDisplayMetrics().widthPixels;
    }

    int height() {
        return mapView != null && mapView.getHeight() > 0 ? mapView.getHeight()
                : context.getResources().getDisplayMetrics().heightPixels;
    }

    int innerWidth() {
        return Math.max(1, width() - paddingLeft - paddingRight);
    }

    int innerHeight() {
        return Math.max(1, height() - paddingTop - paddingBottom);
    }

    /** The camera target's place on screen: the middle of the area inside the padding. */
    float centerX() {
        return paddingLeft + innerWidth() / 2f;
    }

    float centerY() {
        return paddingTop + innerHeight() / 2f;
    }

    private double worldSize(float zoom) {
        return 256 * density() * Math.pow(2, zoom);
    }

    private static double mercatorX(double longitude) {
        return (longitude + 180) / 360;
    }

    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static LatLng fromMercator(double x, double y) {
        y = Math.max(0, Math.min(1, y));
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
    }

    private Point toScreen(CameraPosition cam, LatLng point) {
        double world = worldSize(cam.zoom);
        double dx = mercatorX(point.longitude) - mercatorX(cam.target.longitude);
        dx -= Math.rint(dx);
        double dy = mercatorY(point.latitude) - mercatorY(cam.target.latitude);
        return new Point((int) Math.round(centerX() + dx * world), (int) Math.round(centerY() + dy * world));
    }

    private LatLng fromScreen(CameraPosition cam, float x, float y) {
        double world = worldSize(cam.zoom);
        return fromMercator(mercatorX(cam.target.longitude) + (x - centerX()) / world,
                mercatorY(cam.target.latitude) + (y - centerY()) / world);
    }

    LatLng fromScreen(float x, float y) {
        return fromScreen(camera, x, y);
    }

    /** The camera that shows bounds whole, centred, in a width x height box less padding on each side. */
    CameraPosition fit(LatLngBounds bounds, int width, int height, int padding) {
        double west = mercatorX(bounds.southwest.longitude);
        double spanX = mercatorX(bounds.northeast.longitude) - west;
        if (spanX < 0) spanX += 1;
        double north = mercatorY(bounds.northeast.latitude);
        double south = mercatorY(bounds.southwest.latitude);
        double tile = 256 * density();
        double zoomX = spanX > 0 ? log2(Math.max(1, width - 2 * padding) / (spanX * tile)) : MAX_ZOOM;
        double zoomY = south > north ? log2(Math.max(1, height - 2 * padding) / ((south - north) * tile)) : MAX_ZOOM;
        return new CameraPosition(fromMercator(west + spanX / 2, (north + south) / 2),
                (float) Math.min(zoomX, zoomY), 0, 0);
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }

    private CameraPosition clamp(CameraPosition cam) {
        float zoom = Math.max(Math.max(MIN_ZOOM, minZoomPreference), Math.min(Math.min(MAX_ZOOM, maxZoomPreference), cam.zoom));
        LatLng target = cam.target;
        LatLngBounds b = cameraTargetBounds;
        if (b != null && !b.contains(target)) {
            double lat = Math.max(b.southwest.latitude, Math.min(b.northeast.latitude, target.latitude));
            double lng = target.longitude;
            if (b.southwest.longitude <= b.northeast.longitude) {
                lng = Math.max(b.southwest.longitude, Math.min(b.northeast.longitude, lng));
            }
            target = new LatLng(lat, lng);
        }
        return new CameraPosition(target, zoom, cam.tilt, cam.bearing);
    }

    // ---- camera ----

    /**
     * The camera is at its new place at once; the listeners hear of the move (started, moving, finished,
     * idle) from the main looper, as from the renderer's next frame. A move that comes before then
     * cancels the pending animation's callback.
     */
    private void moveTo(CameraPosition target, zzd callback, int reason) {
        cancelPendingAnimation();
        camera = clamp(target);
        pendingAnimation = callback;
        main.post(() -> {
            if (onCameraMoveStarted != null) remote(() -> onCameraMoveStarted.zzb(reason));
            if (onCameraMove != null) remote(onCameraMove::zzb);
            if (onCameraChange != null) remote(() -> onCameraChange.zzb(camera));
            if (callback != null && pendingAnimation == callback) {
                pendingAnimation = null;
                remote(callback::zzc);
            }
            if (onCameraIdle != null) remote(onCameraIdle::zzb);
        });
    }

    private void move(IObjectWrapper update, zzd callback) {
        CameraUpdates.CameraMove move = ObjectWrapper.unwrap(update);
        moveTo(move.apply(this), callback, GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
    }

    private void cancelPendingAnimation() {
        zzd cancelled = pendingAnimation;
        pendingAnimation = null;
        // The cancel listener hears only of an interrupted move that had a completion callback;
        // Google Maps also reports an interrupted animation that was started without one.
        if (cancelled != null) {
            remote(cancelled::zzb);
            if (onCameraMoveCanceled != null) remote(onCameraMoveCanceled::zzb);
        }
    }

    @Override public CameraPosition getCameraPosition() { return camera; }
    @Override public void moveCamera(IObjectWrapper update) { move(update, null); }
    @Override public void animateCamera(IObjectWrapper update) { move(update, null); }
    @Override public void animateCameraWithCallback(IObjectWrapper update, zzd callback) { move(update, callback); }

    @Override
    public void animateCameraWithDurationAndCallback(IObjectWrapper update, int durationMs, zzd callback) {
        // durationMs is ignored and the camera jumps, where Google Maps animates over that many
        // milliseconds.
        move(update, callback);
    }

    @Override public void stopAnimation() { cancelPendingAnimation(); }
    /**
     * Both zoom limits are fixed here, while Google Maps' maximum zoom depends on the map type and
     * the place shown.
     */
    @Override public float getMaxZoomLevel() { return MAX_ZOOM; }
    @Override public float getMinZoomLevel() { return MIN_ZOOM; }
    @Override public void setMinZoomPreference(float zoom) { minZoomPreference = zoom; maxZoomPreference = Math.max(maxZoomPreference, zoom); camera = clamp(camera); }
    @Override public void setMaxZoomPreference(float zoom) { maxZoomPreference = zoom; minZoomPreference = Math.min(minZoomPreference, zoom); camera = clamp(camera); }
    @Override public void resetMinMaxZoomPreference() { minZoomPreference = MIN_ZOOM; maxZoomPreference = MAX_ZOOM; }
    @Override public void setLatLngBoundsForCameraTarget(LatLngBounds bounds) { cameraTargetBounds = bounds; camera = clamp(camera); }
    @Override public void setPadding(int left, int top, int right, int bottom) { paddingLeft = left; paddingTop = top; paddingRight = right; paddingBottom = bottom; }

    @Override
    public IProjectionDelegate getProjection() {
        return new ProjectionStandIn(camera);
    }

    /** The projection of the camera at the time it was asked for, as the renderer's is. */
    private final class ProjectionStandIn implements IProjectionDelegate {
        private final CameraPosition cam;

        ProjectionStandIn(CameraPosition cam) {
            this.cam = cam;
        }

        @Override
        public IObjectWrapper toScreenLocation(LatLng point) {
            return ObjectWrapper.wrap(toScreen(cam, point));
        }

        @Override
        public LatLng fromScreenLocation(IObjectWrapper point) {
            Point p = ObjectWrapper.unwrap(point);
            return fromScreen(cam, p.x, p.y);
        }

        @Override
        public VisibleRegion getVisibleRegion() {
            float left = paddingLeft, top = paddingTop;
            float right = width() - paddingRight, bottom = height() - paddingBottom;
            LatLng nearLeft = fromScreen(cam, left, bottom), nearRight = fromScreen(cam, right, bottom);
            LatLng farLeft = fromScreen(cam, left, top), farRight = fromScreen(cam, right, top);
            LatLngBounds bounds = LatLngBounds.builder().include(nearLeft).include(nearRight)
                    .include(farLeft).include(farRight).build();
            // The four corners always form a north-up rectangle here; in Google Maps, a tilted or
            // turned camera gives a trapezoid or a rotated shape.
            return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, bounds);
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    // ---- shapes ----

    private String nextId(String prefix) {
        return prefix + nextId++;
    }

    private <T extends MapShapes.Shape> T add(T shape) {
        shapes.add(shape);
        return shape;
    }

    void remove(MapShapes.Shape shape) {
        shapes.remove(shape);
    }

    @Override
    public com.google.android.gms.internal.maps.zzx addMarker(MarkerOptions options) {
        return add(new MapShapes.MarkerStandIn(this, nextId("m"), options));
    }

    @Override
    public com.google.android.gms.internal.maps.zzad addPolyline(PolylineOptions options) {
        return add(new MapShapes.PolylineStandIn(this, nextId("pl"), options));
    }

    @Override
    public com.google.android.gms.internal.maps.zzaa addPolygon(PolygonOptions options) {
        return add(new MapShapes.PolygonStandIn(this, nextId("pg"), options));
    }

    @Override
    public com.google.android.gms.internal.maps.zzl addCircle(CircleOptions options) {
        return add(new MapShapes.CircleStandIn(this, nextId("ci"), options));
    }

    @Override
    public com.google.android.gms.internal.maps.zzo addGroundOverlay(GroundOverlayOptions options) {
        return add(new MapShapes.GroundOverlayStandIn(this, nextId("go"), options));
    }

    /** Not kept: the app adds no tile overlays, so GoogleMap.addTileOverlay answers null here. */
    @Override
    public com.google.android.gms.internal.maps.zzag addTileOverlay(TileOverlayOptions options) {
        return null;
    }

    @Override
    public void clear() {
        closeInfoWindows(null);
        shapes.clear();
    }

    /** The markers on the map now, in the order they were added. */
    public List<Marker> markers() {
        List<Marker> markers = new ArrayList<>();
        for (MapShapes.Shape shape : shapes) {
            if (shape instanceof MapShapes.MarkerStandIn) {
                markers.add(new Marker((MapShapes.MarkerStandIn) shape));
            }
        }
        return markers;
    }

    private MapShapes.MarkerStandIn marker(Marker marker) {
        for (MapShapes.Shape shape : shapes) {
            if (shape instanceof MapShapes.MarkerStandIn && shape.id.equals(marker.getId())) {
                return (MapShapes.MarkerStandIn) shape;
            }
        }
        return null;
    }

    /** Opens marker's info window, closing any other: the adapter's view if it gives one, else the title. */
    boolean showInfoWindow(MapShapes.MarkerStandIn marker) {
        closeInfoWindows(marker);
        infoWindow = null;
        if (infoWindowAdapter != null) {
            remote(() -> {
                IObjectWrapper view = infoWindowAdapter.zzb(marker);
                if (view == null) view = infoWindowAdapter.zzc(marker);
                infoWindow = view == null ? null : ObjectWrapper.unwrap(view);
            });
        }
        return infoWindow != null || marker.title != null;
    }

    /** The view of the open info window when the app's InfoWindowAdapter gave one. */
    public View infoWindow() {
        return infoWindow;
    }

    private void closeInfoWindows(MapShapes.MarkerStandIn keep) {
        for (MapShapes.Shape shape : new ArrayList<>(shapes)) {
            if (shape != keep && shape instanceof MapShapes.MarkerStandIn && ((MapShapes.MarkerStandIn) shape).infoWindowShown) {
                ((MapShapes.MarkerStandIn) shape).infoWindowShown = false;
                if (onInfoWindowClose != null) remote(() -> onInfoWindowClose.zzb((MapShapes.MarkerStandIn) shape));
            }
        }
    }

    // ---- a user's taps ----

    /** A tap on the map away from any marker: closes the info window and tells the click listener. */
    public void clickMap(LatLng point) {
        closeInfoWindows(null);
        if (onMapClick != null) remote(() -> onMapClick.zzb(point));
    }

    public void longClickMap(LatLng point) {
        if (onMapLongClick != null) remote(() -> onMapLongClick.zzb(point));
    }

    /**
     * A tap on a marker: the app's listener first; when it does not consume the tap, the renderer's own
     * answer -- the camera centres on the marker and its info window opens. Returns whether the app consumed it.
     */
    public boolean clickMarker(Marker marker) {
        MapShapes.MarkerStandIn m = marker(marker);
        if (m == null || !m.visible) return false;
        boolean[] consumed = {false};
        if (onMarkerClick != null) remote(() -> consumed[0] = onMarkerClick.zzb(m));
        if (!consumed[0]) {
            m.zzB();
            moveTo(new CameraPosition(m.position, camera.zoom, camera.tilt, camera.bearing), null,
                    GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE);
        }
        return consumed[0];
    }

    public void clickInfoWindow(Marker marker) {
        MapShapes.MarkerStandIn m = marker(marker);
        if (m != null && m.infoWindowShown && onInfoWindowClick != null) remote(() -> onInfoWindowClick.zzb(m));
    }

    // ---- map state ----

    @Override public int getMapType() { return mapType; }
    @Override public void setMapType(int type) { mapType = type; }
    @Override public boolean isTrafficEnabled() { return trafficEnabled; }
    @Override public void setTrafficEnabled(boolean enabled) { trafficEnabled = enabled; }
    @Override public boolean isBuildingsEnabled() { return buildingsEnabled; }
    @Override public void setBuildingsEnabled(boolean enabled) { buildingsEnabled = enabled; }
    @Override public boolean isIndoorEnabled() { return indoorEnabled; }
    @Override public boolean setIndoorEnabled(boolean enabled) { indoorEnabled = enabled; return true; }
    @Override public boolean isMyLocationEnabled() { return myLocationEnabled; }
    @Override public void setMyLocationEnabled(boolean enabled) { myLocationEnabled = enabled; }
    /**
     * The source is stored but never activated, since no my-location layer exists here; Google
     * Maps activates it once that layer is enabled.
     */
    @Override public void setLocationSource(ILocationSourceDelegate source) { locationSource = source; }
    @Override public void setWatermarkEnabled(boolean enabled) { watermarkEnabled = enabled; }
    @Override public void setContentDescription(String description) { contentDescription = description; }
    /**
     * Any style is accepted and true is returned, where Google Maps returns false when it finds
     * problems parsing the style.
     */
    @Override public boolean setMapStyle(MapStyleOptions style) { mapStyle = style; return true; }
    @Override public IUiSettingsDelegate getUiSettings() { return uiSettings; }

    /** No location layer is drawn, so the renderer has no fix of its own. */
    @Override public Location getMyLocation() { return null; }

    /** No indoor maps are drawn, so no building has the focus. */
    @Override public com.google.android.gms.internal.maps.zzr getFocusedBuilding() { return null; }

    @Override public boolean useViewLifecycleWhenInFragment() { return false; }

    // The view lifecycle: nothing is drawn, so there is nothing to start, stop or save.
    @Override public void onCreate(Bundle savedInstanceState) { }
    @Override public void onStart() { }
    @Override public void onResume() { }
    @Override public void onPause() { }
    @Override public void onStop() { }
    @Override public void onDestroy() { }
    @Override public void onLowMemory() { }
    @Override public void onSaveInstanceState(Bundle outState) { }
    @Override public void onEnterAmbient(Bundle ambientDetails) { }
    @Override public void onExitAmbient() { }

    @Override
    public void getMapAsync(zzar callback) {
        remote(() -> callback.zzb(this));
    }

    /** The snapshot of a map that draws nothing: a plain land-coloured image of the map's size. */
    @Override
    public void snapshot(zzbu callback, IObjectWrapper bitmap) {
        Bitmap given = bitmap == null ? null : ObjectWrapper.unwrap(bitmap);
        Bitmap image = given != null ? given : Bitmap.createBitmap(width(), height(), Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.rgb(0xF2, 0xEF, 0xE9));
        main.post(() -> remote(() -> callback.zzb(image)));
    }

    @Override
    public void snapshotForTest(zzbu callback) {
        snapshot(callback, null);
    }

    private void fireMapLoaded() {
        zzan callback = onMapLoaded;
        onMapLoaded = null;
        if (callback != null) remote(callback::zzb);
    }

    // ---- listeners the app sets ----

    @Override public void setInfoWindowAdapter(com.google.android.gms.maps.internal.zzi adapter) { infoWindowAdapter = adapter; }
    @Override public void setOnCameraChangeListener(zzn listener) { onCameraChange = listener; }
    @Override public void setOnCameraIdleListener(zzp listener) { onCameraIdle = listener; }
    @Override public void setOnCameraMoveCanceledListener(com.google.android.gms.maps.internal.zzr listener) { onCameraMoveCanceled = listener; }
    @Override public void setOnCameraMoveListener(zzt listener) { onCameraMove = listener; }
    @Override public void setOnCameraMoveStartedListener(zzv listener) { onCameraMoveStarted = listener; }
    /**
     * The listeners for circle clicks here, and for ground overlay clicks, indoor changes,
     * info-window long clicks, marker drags, my-location events, POI clicks and polygon and
     * polyline clicks, are stored but never called, since no such tap, drag or change is played
     * here; Google Maps calls them as those events happen.
     */
    @Override public void setOnCircleClickListener(com.google.android.gms.maps.internal.zzx listener) { onCircleClick = listener; }
    @Override public void setOnGroundOverlayClickListener(zzz listener) { onGroundOverlayClick = listener; }
    @Override public void setOnIndoorStateChangeListener(zzab listener) { onIndoorStateChange = listener; }
    @Override public void setOnInfoWindowClickListener(com.google.android.gms.maps.internal.zzad listener) { onInfoWindowClick = listener; }
    @Override public void setOnInfoWindowCloseListener(zzaf listener) { onInfoWindowClose = listener; }
    @Override public void setOnInfoWindowLongClickListener(zzah listener) { onInfoWindowLongClick = listener; }
    @Override public void setOnMapClickListener(zzal listener) { onMapClick = listener; }
    @Override public void setOnMapLongClickListener(zzap listener) { onMapLongClick = listener; }
    @Override public void setOnMarkerClickListener(zzat listener) { onMarkerClick = listener; }
    @Override public void setOnMarkerDragListener(zzav listener) { onMarkerDrag = listener; }
    @Override public void setOnMyLocationButtonClickListener(zzax listener) { onMyLocationButtonClick = listener; }
    @Override public void setOnMyLocationChangeListener(zzaz listener) { onMyLocationChange = listener; }
    @Override public void setOnMyLocationClickListener(zzbb listener) { onMyLocationClick = listener; }
    @Override public void setOnPoiClickListener(zzbd listener) { onPoiClick = listener; }
    @Override public void setOnPolygonClickListener(zzbf listener) { onPolygonClick = listener; }
    @Override public void setOnPolylineClickListener(zzbh listener) { onPolylineClick = listener; }

    /** Told once the map has loaded: at once (from the looper) when it already has. */
    @Override
    public void setOnMapLoadedCallback(zzan callback) {
        onMapLoaded = callback;
        if (loaded && callback != null) main.post(this::fireMapLoaded);
    }

    @Override
    public IBinder asBinder() {
        return null;
    }

    /** The map's UI settings (gestures, compass, buttons), kept as set. */
    private static final class UiSettingsStandIn implements IUiSettingsDelegate {
        /**
         * These flags change nothing, as no view takes gestures or shows a compass, toolbar or
         * buttons, while in Google Maps they switch those controls on and off.
         */
        private boolean compass = true, indoorLevelPicker = true, mapToolbar = true, myLocationButton = true;
        private boolean rotateGestures = true, scrollGestures = true, scrollDuringRotateOrZoom = true;
        private boolean tiltGestures = true, zoomGestures = true, zoomControls;

        @Override
        public void setAllGesturesEnabled(boolean enabled) {
            rotateGestures = scrollGestures = tiltGestures = zoomGestures = enabled;
        }

        @Override public void setCompassEnabled(boolean enabled) { compass = enabled; }
        @Override public void setIndoorLevelPickerEnabled(boolean enabled) { indoorLevelPicker = enabled; }
        @Override public void setMapToolbarEnabled(boolean enabled) { mapToolbar = enabled; }
        @Override public void setMyLocationButtonEnabled(boolean enabled) { myLocationButton = enabled; }
        @Override public void setRotateGesturesEnabled(boolean enabled) { rotateGestures = enabled; }
        @Override public void setScrollGesturesEnabled(boolean enabled) { scrollGestures = enabled; }
        @Override public void setScrollGesturesEnabledDuringRotateOrZoom(boolean enabled) { scrollDuringRotateOrZoom = enabled; }
        @Override public void setTiltGesturesEnabled(boolean enabled) { tiltGestures = enabled; }
        @Override public void setZoomControlsEnabled(boolean enabled) { zoomControls = enabled; }
        @Override public void setZoomGesturesEnabled(boolean enabled) { zoomGestures = enabled; }
        @Override public boolean isCompassEnabled() { return compass; }
        @Override public boolean isIndoorLevelPickerEnabled() { return indoorLevelPicker; }
        @Override public boolean isMapToolbarEnabled() { return mapToolbar; }
        @Override public boolean isMyLocationButtonEnabled() { return myLocationButton; }
        @Override public boolean isRotateGesturesEnabled() { return rotateGestures; }
        @Override public boolean isScrollGesturesEnabled() { return scrollGestures; }
        @Override public boolean isScrollGesturesEnabledDuringRotateOrZoom() { return scrollDuringRotateOrZoom; }
        @Override public boolean isTiltGesturesEnabled() { return tiltGestures; }
        @Override public boolean isZoomControlsEnabled() { return zoomControls; }
        @Override public boolean isZoomGesturesEnabled() { return zoomGestures; }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}

package com.fenrevo.fenrevo.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.MessageDialog;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.gson.reflect.TypeToken;
import com.fenrevo.fenrevo.objects.AffectedRoute;
import com.fenrevo.fenrevo.objects.ConfigCiudad;
import com.fenrevo.fenrevo.objects.FavPlace;
import com.fenrevo.fenrevo.objects.ReportType;
import com.fenrevo.fenrevo.objects.Route;
import com.fenrevo.fenrevo.objects.Stop;
import com.fenrevo.fenrevo.objects.UalabeeUser;
import com.fenrevo.fenrevo.objects.UserReport;
import com.microsoft.clarity.N4.W0;
import com.microsoft.clarity.O4.b;
import com.microsoft.clarity.U4.v;
import com.microsoft.clarity.d5.l0;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import pe.treep.app.R;

public class MapsActivity extends b implements OnMapReadyCallback{

    public ExtendedFloatingActionButton fabSecondary;
    public ExtendedFloatingActionButton addReportFab;
    public v bottomSheetFragment;
    public ExtendedFloatingActionButton myLocationFab;

    public BottomNavigationView bottomNav;
    public BadgeDrawable chatBadge;
    public TextView statusText;
    public TextView headerText;
    public TextView countText;
    public ImageView iconView;
    public ImageView iconView2;
    public ImageView bannerImage;
    public TextView distanceText;
    public LinearLayout footerLayout;
    public TextView distanceView;
    public TextView levelText;
    public SimpleDraweeView avatarImage2;
    public SimpleDraweeView profileImage;
    public LinearLayout bottomSheetLayout;
    public LinearLayout alertReportBottomSheet;

    public EditText alertDescription;

    public String pendingStopName;
    public AlertDialog alertDialog2;

    public RelativeLayout mapOverlay;

    public RelativeLayout mapContainer2;

    public FrameLayout contentFrame;

    public FrameLayout mapContainer;

    public SharedPreferences umaPreferences;
    public SharedPreferences preferences, prefs;
    public String cityName2;
    public String lastAddress;

    public Route route;
    public final ArrayList gpsRoutes = new ArrayList<>();
    public final ArrayList routeMarkers = new ArrayList<>();
    public final ArrayList favPlaces2 = new ArrayList<>();
    public final ArrayList markers2 = new ArrayList<>();
    public boolean isAnimating = false;
    public boolean cameraMoving = false;

    public boolean isReportMode = false;
    public JSONArray routesJson;
    public boolean adsLoading;
    public boolean pendingReload = false;

    public ConfigCiudad cityConfig;

    public ArrayList affectedRoutes = new ArrayList<>();

    public String selectedReportId;
    public JSONArray affectedRoutesJson;

    public static ArrayList actionTypes = new ArrayList<>();

    public GoogleMap googleMap;
    public l0.G favoriteListener;
    public l0.I clickListener;

    public l0.H cityFetchListener;
    public LatLng cameraCenter;
    public ArrayList favPlaceList = new ArrayList<>();
    public int retryCount = 0;
    public boolean mapReady = false;
    public Dialog loadingDialog2;
    public CardView cardContainer;
    public CardView cardStop;
    public RecyclerView alertTypesRecycler;
    public ArrayList blockedItems = null;

    public final Type userReportType = new TypeToken<UserReport>() {
    }.getType();


    public static ImageView getPhotoView(MapsActivity mapsActivity) {
        return mapsActivity.iconView;
    }

    public static void reloadMapData3(MapsActivity mapsActivity) {
        mapsActivity.showHelpDialog();
    }

    public static int setSelectedIndex(MapsActivity mapsActivity, int i) {
        mapsActivity.retryCount = i;
        return i;
    }

    public static LatLng getCameraCenter(MapsActivity mapsActivity) {
        return mapsActivity.cameraCenter;
    }

    public static CardView getFirstCard(MapsActivity mapsActivity) {
        return mapsActivity.cardContainer;
    }

    public static boolean isCameraMoving2(MapsActivity mapsActivity) {
        return mapsActivity.cameraMoving;
    }

    public static void updateStopsView(MapsActivity mapsActivity) {
        mapsActivity.refreshFavorites();
    }

    public static LatLng setCameraCenter(MapsActivity mapsActivity, LatLng latLng) {
        mapsActivity.cameraCenter = latLng;
        return latLng;
    }

    public static CardView getSecondCard(MapsActivity mapsActivity) {
        return mapsActivity.cardStop;
    }

    public static boolean setCameraMoving2(MapsActivity mapsActivity, boolean z) {
        mapsActivity.cameraMoving = z;
        return z;
    }

    public static SimpleDraweeView getRouteLogo(MapsActivity mapsActivity) {
        return mapsActivity.profileImage;
    }

    public static void applyZoom(MapsActivity mapsActivity, float f) {
        mapsActivity.updateAdsStatus(f);
    }

    public static Task uploadReportImage(String imagePath) {
        final TaskCompletionSource uploadSource = new TaskCompletionSource();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String key = l0.i0().getReference("user_reports").push().getKey();
                if (key != null) {
                    final StorageReference reference = FirebaseStorage.getInstance().getReference("maintenance/alerts").child(key + ".jpeg");
                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 3;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, stream);
                            // Once uploaded, resolve the task with the file's download URL
                            reference.putBytes(stream.toByteArray()).addOnCompleteListener(task ->
                                    reference.getDownloadUrl().addOnCompleteListener(urlTask ->
                                            uploadSource.trySetResult(urlTask.getResult().toString())));

                        }
                    });
                }
            }
        }).start();
        return uploadSource.getTask();
    }

    public static String getSelectedTypeName(MapsActivity mapsActivity) {
        return mapsActivity.selectedReportId;
    }

    public static TextView getStatusText3(MapsActivity mapsActivity) {
        return mapsActivity.distanceView;
    }

    public static Route getSelectedRoute(MapsActivity mapsActivity) {
        return mapsActivity.route;
    }

    public static ArrayList getMarkers(MapsActivity mapsActivity) {
        return mapsActivity.markers2;
    }

    public static FavPlace findFavPlaceByType(String str, ArrayList arrayList) {
        Iterator it = arrayList.iterator();
        while (it.hasNext()) {
            FavPlace favPlace = (FavPlace) it.next();
            if (favPlace.getType() != null && favPlace.getType().equalsIgnoreCase(str)) {
                return favPlace;
            }
        }
        return null;
    }

    public static Task requestCamera(MapsActivity mapsActivity, MapAction mapAction, LatLng latLng, float f, CameraUpdate cameraUpdate) {
        return mapsActivity.moveCameraTo(mapAction, latLng, f, cameraUpdate);
    }

    public static void refreshTimer(MapsActivity mapsActivity, long j) {
        mapsActivity.showActiveUsersBanner(j);
    }

    public static SimpleDraweeView getLogoImage(MapsActivity mapsActivity) {
        return mapsActivity.avatarImage2;
    }

    public static void updateRoutes(MapsActivity mapsActivity, ArrayList arrayList, float f) {
        mapsActivity.drawStopMarkers(arrayList, f);
    }

    public static void enableButton(Button button, int i, boolean z) {
        button.setEnabled(true);
    }

    public static TextView getSubtitleText(MapsActivity mapsActivity) {
        return mapsActivity.statusText;
    }

    public static boolean setRouteSelected(MapsActivity mapsActivity, boolean z) {
        mapsActivity.adsLoading = z;
        return z;
    }

    public static Route setSelectedRoute(MapsActivity mapsActivity, Route route) {
        mapsActivity.route = route;
        return route;
    }

    public static ArrayList getStops(MapsActivity mapsActivity) {
        return mapsActivity.routeMarkers;
    }

    public static void refreshStops(MapsActivity mapsActivity) {
        mapsActivity.loadCityAlerts();
    }

    public static JSONArray getStopsArray(MapsActivity mapsActivity) {
        return mapsActivity.routesJson;
    }

    public static TextView getMessageText(MapsActivity mapsActivity) {
        return mapsActivity.levelText;
    }

    public static AlertDialog getActiveDialog(MapsActivity mapsActivity) {
        return mapsActivity.alertDialog2;
    }

    public static void dismissDialog2(Dialog dialog, View view) {
        dialog.dismiss();
    }

    public static void shareLinkWithImage(final ImageView imageView, final String str, final Context context, final ImageView imageView2, final ImageView imageView3, final JSONObject jSONObject, final ImageView imageView4, final ShortDynamicLink shortDynamicLink) {
        bindShareButtons(imageView, str, context, imageView2, imageView3, jSONObject, imageView4, shortDynamicLink);
    }

    public static void refreshMapView2(MapsActivity mapsActivity) {
        mapsActivity.retryPendingRoute();
    }

    public static JSONArray setStopsArray(MapsActivity mapsActivity, JSONArray jSONArray) {
        mapsActivity.routesJson = jSONArray;
        return jSONArray;
    }

    public static TextView getHeaderText(MapsActivity mapsActivity) {
        return mapsActivity.headerText;
    }

    public static JSONArray getAffectedRoutesJson(MapsActivity mapsActivity) {
        return mapsActivity.affectedRoutesJson;
    }

    public static Task createRouteTask(MapsActivity mapsActivity) {
        return mapsActivity.loadAlertTypes();
    }

    public static TextView getTimeText(MapsActivity mapsActivity) {
        return mapsActivity.distanceText;
    }

    public static FrameLayout getLoadingOverlay(MapsActivity mapsActivity) {
        return mapsActivity.contentFrame;
    }

    public static JSONArray setAffectedRoutesJson(MapsActivity mapsActivity, JSONArray jSONArray) {
        mapsActivity.affectedRoutesJson = jSONArray;
        return jSONArray;
    }

    public static String getNickname2(MapsActivity mapsActivity) {
        return mapsActivity.cityName2;
    }

    public static ImageView getIconView(MapsActivity mapsActivity) {
        return mapsActivity.iconView2;
    }

    public static SharedPreferences getSharedPrefs(MapsActivity mapsActivity) {
        return mapsActivity.preferences;
    }

    public static AlertDialog setActiveDialog(MapsActivity mapsActivity, AlertDialog alertDialog) {
        mapsActivity.alertDialog2 = alertDialog;
        return alertDialog;
    }

    public static Task sendReport(final JSONObject jSONObject) {
        TaskCompletionSource source = new TaskCompletionSource();
        new Thread(new Runnable() {
            @Override
            public void run() {
                sendUserReport(jSONObject, source);
            }
        }).start();
        return source.getTask();
    }

    public static LinearLayout getListContainer(MapsActivity mapsActivity) {
        return mapsActivity.alertReportBottomSheet;
    }

    public static boolean setReportMode(MapsActivity mapsActivity, boolean z) {
        mapsActivity.isReportMode = z;
        return z;
    }

    public static ArrayList getRoutes(MapsActivity mapsActivity) {
        return mapsActivity.favPlaceList;
    }

    public static void applyRouteDistances(MapsActivity mapsActivity, JSONArray jSONArray, float f) {
        mapsActivity.drawHeartbeatMarkers(jSONArray, f);
    }

    public static void logException(Exception exc) {
        exc.printStackTrace();
        FirebaseCrashlytics.getInstance().recordException(exc);
    }

    private void saveReport(JSONObject jSONObject) {
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        // Reports from verified staff accounts are validated right away
        if (currentUser != null && UalabeeUser.getInstance().getEmail() != null && UalabeeUser.getInstance().getEmail().split("@")[1].equals("transitly.example") && currentUser.isEmailVerified()) {
            try {
                jSONObject.put("status_id", 1);
                jSONObject.put("status_name", "validated");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        sendReport(jSONObject).addOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete(Task task) {
                onUserReportSent(jSONObject, task);
            }
        });
    }

    public static ImageView getBannerImage(MapsActivity mapsActivity) {
        return mapsActivity.bannerImage;
    }

    public static void reloadData(MapsActivity mapsActivity) {
        mapsActivity.clearTempMarkers();
    }

    public static void addMarkers(MapsActivity mapsActivity, ArrayList arrayList, int i) {
        mapsActivity.loadListItems(arrayList, i);
    }

    public static ArrayList getFavPlaces(MapsActivity mapsActivity) {
        return mapsActivity.favPlaces2;
    }

    public static void shareLink(ShortDynamicLink shortDynamicLink, String str, Context context, View view) {
        if (shortDynamicLink.getShortLink() != null) {
            ShareLinkContent build = new ShareLinkContent.Builder().setContentUrl(Uri.parse(shortDynamicLink.getShortLink().toString())).setShareHashtag(new ShareHashtag.Builder().setHashtag(str).build()).build();
            if (ShareDialog.canShow(ShareLinkContent.class)) {
                ShareDialog.show((Activity) context, build);
            } else {
                MessageDialog.show((Activity) context, build);
            }
        }
    }

    public static ArrayList getReports(MapsActivity mapsActivity) {
        return mapsActivity.gpsRoutes;
    }

    public static void showReports(MapsActivity mapsActivity, ArrayList arrayList) {
        mapsActivity.showRefillSpots(arrayList);
    }

    public static boolean setPendingReload(MapsActivity mapsActivity, boolean z) {
        mapsActivity.mapReady = z;
        return z;
    }

    public static Type getUserReportType(MapsActivity mapsActivity) {
        return mapsActivity.userReportType;
    }

    public static void shareOnTwitter(Context context, String str, ShortDynamicLink shortDynamicLink, View view) {
        Intent launchIntentForPackage = context.getPackageManager().getLaunchIntentForPackage("com.twitter.android");
        Intent intent = new Intent();
        if (launchIntentForPackage != null) {
            intent.setPackage("com.twitter.android");
            intent.setAction("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", str + "\n\n" + shortDynamicLink.getShortLink().toString());
        } else {
            intent = new Intent("android.intent.action.VIEW", Uri.parse("https://twitter.com/intent/tweet?text=¡Ayúdame a validar este reporte en #" + context.getString(R.string.app_name) + "!&hashtags=Transitly&url=" + shortDynamicLink.getShortLink().toString()));
        }
        context.startActivity(intent);
    }

    public final JSONObject buildReportObject() {
        if (alertTypesRecycler.getAdapter() != null) {
            if (((W0)alertTypesRecycler.getAdapter()).b() == null) {
                Toast.makeText(this, R.string.please_select_report_type, Toast.LENGTH_SHORT).show();
                if (loadingDialog2 != null) loadingDialog2.dismiss();
                return null;
            }
            if (pendingStopName == null) {
                Toast.makeText(this, R.string.please_select_report_duration, Toast.LENGTH_SHORT).show();
                footerLayout.performClick();
                if (loadingDialog2 != null) loadingDialog2.dismiss();
                return null;
            }
        }

        if (alertDescription.getText().toString().length() >= 150) {
            Toast.makeText(this, R.string.text_too_long, Toast.LENGTH_SHORT).show();
            if (loadingDialog2 != null) loadingDialog2.dismiss();
            return null;
        }

        if (alertDescription.getText().toString().length() <= 0) {
            Toast.makeText(this, R.string.empty_text, Toast.LENGTH_SHORT).show();
            if (loadingDialog2 != null) loadingDialog2.dismiss();
            return null;
        }

        mapContainer.setEnabled(false);

        LatLng center = googleMap.getCameraPosition().target;
        ReportType selectedType = ((W0)alertTypesRecycler.getAdapter()).b();

        JSONObject report = new JSONObject();
        try {
            // Basic Info
            report.put("user_nickname", UalabeeUser.getInstance().getNickname());
            report.put("city_id", String.valueOf(cityConfig.getCityId()));
            report.put("city_name", cityConfig.getCityName());
            report.put("timestamp", FieldValue.serverTimestamp());
            report.put("status_id", 0);
            report.put("status_name", "pending");

            // Report Details
            report.put("duration", pendingStopName);
            report.put("report_text", alertDescription.getText().toString());
            report.put("report_type", selectedType.getId());
            report.put("icon_url", selectedType.getIconUrl());
            report.put("address", lastAddress);

            // Latitude/Longitude
            JSONObject loc = new JSONObject();
            loc.put("lat", center.latitude);
            loc.put("lng", center.longitude);
            report.put("report_location", loc);
        } catch (Exception e) {
            e.printStackTrace();
            if (loadingDialog2 != null) loadingDialog2.dismiss();
            return null;
        }

        // Affected routes
        if (affectedRoutes != null) {
            try {
                JSONArray affectedRoutesArray = new JSONArray();
                for (int i = 0; i < affectedRoutes.size(); i++) {
                    AffectedRoute route = (AffectedRoute)affectedRoutes.get(i);

                    JSONObject routeObject = new JSONObject();

                    routeObject.put("route_id", route.getRouteId());
                    routeObject.put("route_short_name", route.getRouteShortName());
                    routeObject.put("color", route.getRouteColor());
                    routeObject.put("trip_headsign", route.getTripHeadSign());
                    routeObject.put("direction_id", route.getDirectionId());
                    routeObject.put("shape_id", route.getShapeId());

                    affectedRoutesArray.put(routeObject);
                }

                report.put("affected_routes", affectedRoutesArray);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }

        return report;
    }

    public final void onPublishClick(View view) {
        showRechargeDialog();
    }

    public final void setStopMarkerIcon(Stop stop,final Marker marker, float sizeDp) {

        Uri uri = Uri.parse(stop.getTransportType().getIcon());
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri).build();
        DataSource<CloseableReference<CloseableImage>> dataSource =
                Fresco.getImagePipeline().fetchDecodedImage(request, this);

        dataSource.subscribe(new BaseBitmapDataSubscriber() {
            @Override
            protected void onNewResultImpl(Bitmap logoBitmap) {
                if (!dataSource.isFinished() || logoBitmap == null) return;
                Log.d("MapsActivity", "setStopMarkerIcon / stop.getTransportType().getIcon(): " + request.getSourceUri() );
                runOnUiThread(() -> {
                    try {
                        float px = l0.I(sizeDp, MapsActivity.this);
                        int pxInt = l0.o0(px, MapsActivity.this);
                        Bitmap scaledBitmap = Bitmap.createScaledBitmap(logoBitmap, pxInt, pxInt, true);

                        if (stop.getAffected()) {
                            BitmapDescriptor descriptor = l0.Z(scaledBitmap, MapsActivity.this, 2);
                            marker.setIcon(descriptor);
                        } else {
                            marker.setIcon(BitmapDescriptorFactory.fromBitmap(scaledBitmap));
                        }
                        marker.setAnchor(0.5f, 0.5f);
                        marker.setVisible(true);

                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                });
                dataSource.close();
            }

            @Override
            protected void onFailureImpl(DataSource dataSource) {
                if (dataSource != null) dataSource.close();
            }
        }, CallerThreadExecutor.getInstance());
    }

    public final void onReportButtonClick(View view) {
        if (cityConfig == null) {
            Toast.makeText(this, R.string.please_wait, Toast.LENGTH_LONG).show();
            return;
        }
        openAlerts();
    }

    public enum MapAction { SHOWCASE_STOP, ALERT, OTHER, SEND_USER_REPORT, RETURN_USER_TO_DEFAULT_MAP_CENTER, STATELESS, CENTER_ON_ADDRESS, SHOW_USER_REPORT, REFILL_SPOTS, CENTER_IN_MY_LOCATION, SHOW_USER_REPORT_AFTER_OF_SAVE }
}

package com.fenrevo.fenrevo.activities;

import android.graphics.Bitmap;
import android.util.Log;

import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.fenrevo.fenrevo.objects.Ad;
import com.fenrevo.fenrevo.objects.AdMarker;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.microsoft.clarity.d5.l0;

import pe.treep.app.R;

/**
 * Sets the icon of a marker of an ad that is not near the user: the ad's icon in the smaller,
 * plain marker frame. Such markers show only from street zoom (15) on, and never when hidden.
 */
public class AdIconSubscriber extends BaseBitmapDataSubscriber {
    private static final float MIN_ZOOM = 15f;

    private final MapsActivity activity;
    private final DataSource<CloseableReference<CloseableImage>> dataSource;
    private final ImageRequest request;
    private final AdMarker adMarker;
    private final float zoom;
    private final Ad ad;

    public AdIconSubscriber(MapsActivity activity, DataSource<CloseableReference<CloseableImage>> dataSource,
                            ImageRequest request, AdMarker adMarker, float zoom, Ad ad) {
        this.activity = activity;
        this.dataSource = dataSource;
        this.request = request;
        this.adMarker = adMarker;
        this.zoom = zoom;
        this.ad = ad;
    }

    @Override
    protected void onNewResultImpl(Bitmap adIcon) {
        // Only the final bitmap is used; the markers may only be changed on the UI thread.
        if (!dataSource.isFinished() || adIcon == null) return;
        Log.d("MapsActivity", "updateAdsStatus / ad " + ad.getAd_id() + " icon: " + request.getSourceUri());
        activity.runOnUiThread(() -> {
            try {
                adMarker.getMarker().setIcon(BitmapDescriptorFactory.fromBitmap(
                        l0.v(l0.b0(activity, R.drawable.ic_ad_marker_container, 28, 32), adIcon, activity, R.color.white)));
                adMarker.getMarker().setVisible(zoom >= MIN_ZOOM && !adMarker.isHidden());
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            } finally {
                dataSource.close();
            }
        });
    }

    @Override
    protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> source) {
        if (source != null) source.close();
    }
}

/*
 * Stand-in for the bitmap-descriptor factory that the Play services app (missing on this machine) gives
 * play-services-maps: a BitmapDescriptor wraps an Icon naming where its image comes from, kept by the
 * stand-in markers and ground overlays.
 */
package com.google.android.gms.maps.standin;

import android.graphics.Bitmap;
import android.os.IBinder;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zzi;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

final class BitmapDescriptors implements zzi {

    /** An icon: its kind ("default", "asset", "bitmap", "file", "path", "resource") and source. */
    static final class Icon {
        final String kind;
        final Object source;

        Icon(String kind, Object source) {
            this.kind = kind;
            this.source = source;
        }

        @Override
        public String toString() {
            return kind + ":" + source;
        }
    }

    private static IObjectWrapper icon(String kind, Object source) {
        return ObjectWrapper.wrap(new Icon(kind, source));
    }

    @Override // defaultMarker()
    public IObjectWrapper zzd() {
        return icon("default", BitmapDescriptorFactory.HUE_RED);
    }

    @Override // defaultMarker(hue)
    public IObjectWrapper zze(float hue) {
        return icon("default", hue);
    }

    @Override // fromAsset(name)
    public IObjectWrapper zzf(String assetName) {
        return icon("asset", assetName);
    }

    @Override // fromBitmap(bitmap)
    public IObjectWrapper zzg(Bitmap bitmap) {
        return icon("bitmap", bitmap);
    }

    @Override // fromFile(name)
    public IObjectWrapper zzh(String fileName) {
        return icon("file", fileName);
    }

    @Override // fromPath(path)
    public IObjectWrapper zzi(String absolutePath) {
        return icon("path", absolutePath);
    }

    @Override // fromResource(id)
    public IObjectWrapper zzj(int resourceId) {
        return icon("resource", resourceId);
    }

    @Override
    public IBinder asBinder() {
        return null;
    }
}

/*
 * Models one saved place of the user and keeps it in step between Firestore and a local store of
 * rows kept per city. Saving writes to one of two Firestore collections, chosen by whether a type
 * is given, and then copies the new document into the local store. Loading registers live
 * listeners whose snapshots feed the same local insert, which skips ids that are already stored.
 * Reading back turns the stored row kinds into the "home" and "work" types and drops duplicates by
 * id and type. A weight taken from the type orders places through compareTo, highest first, and
 * the Parcel form writes and reads every field in one fixed order.
 */
package com.fenrevo.fenrevo.objects;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.GeoPoint;
import com.google.firebase.firestore.QuerySnapshot;
import com.microsoft.clarity.T4.c;
import com.microsoft.clarity.d5.l0;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pe.treep.app.R;

public class FavPlace implements Parcelable, Comparable<FavPlace> {
    private String id;
    private String name;
    private int city_id;
    private GeoPoint location;
    private String type;
    /**
     * Set from the type by the constructors and used only by compareTo; neither toMap nor the
     * local row stores it.
     */
    private int weight;
    private String address;
    /**
     * Not stored in Firestore or in the local row; every constructor starts it false, and only the
     * Parcel round trip carries a changed value.
     */
    private boolean animate = false;

    private static final String TAG = "FavPlace";

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Java evaluates constructor
     * arguments left to right, so the two doubles come back as latitude and then longitude.
     */
    private FavPlace(Parcel in) {
        id = in.readString();
        name = in.readString();
        city_id = in.readInt();
        location = new GeoPoint(in.readDouble(), in.readDouble());
        type = in.readString();
        weight = in.readInt();
        address = in.readString();
        animate = in.readByte() != 0;
    }

    public static final Creator<FavPlace> CREATOR = new Creator<FavPlace>() {
        @Override
        public FavPlace createFromParcel(Parcel in) {
            return new FavPlace(in);
        }

        @Override
        public FavPlace[] newArray(int size) {
            return new FavPlace[size];
        }
    };

    /**
     * Reads the rows of the given city on a new thread. The returned Task resolves with the list,
     * or fails with any exception from the read, which is also recorded in Crashlytics.
     */
    public static Task<ArrayList<FavPlace>> getFavPlacesFromSQLite(Context context, ConfigCiudad configCiudad) {
        TaskCompletionSource<ArrayList<FavPlace>> completionSource = new TaskCompletionSource<>();
        ArrayList<FavPlace> favPlaces = new ArrayList<>();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The fields read here are the ones insertFavPlacesFromSQLite writes: id,
                    // name, the two coordinates, city id and address.
                    List<c> list = l0.Y(context).savedPlaceDao().b(configCiudad.getCityId());
                    for (c p : list) {
                        FavPlace place = null;
                        // Reverses the kind mapping done on insert. For example, a row stored as
                        // "saved_place_home" comes back with type "home", so it gets weight 1000
                        // and sorts first. Any other value, such as "saved_place", is kept as the
                        // type unchanged.
                        switch (p.j) {
                            case "saved_place_work":
                                place = new FavPlace(p.l, p.b, new GeoPoint(p.e, p.f), p.i, "work", p.c);
                                break;
                            case "saved_place_home":
                                place = new FavPlace(p.l, p.b, new GeoPoint(p.e, p.f), p.i, "home", p.c);
                                break;
                            default:
                                place = new FavPlace(p.l, p.b, new GeoPoint(p.e, p.f), p.i, p.j, p.c);
                        }

                        // contains uses equals, which compares id and type, so duplicate rows
                        // collapse into the first one read; each check scans the whole list.
                        if (!favPlaces.contains(place)) {
                            favPlaces.add(place);
                        }
                    }
                    completionSource.trySetResult(favPlaces);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                    completionSource.trySetException(e);
                }
            }
        }).start();
        return completionSource.getTask();
    }

    private int getWeight() {
        return weight;
    }

    /**
     * On a new thread, adds one row for place unless a row with the same id already exists. An
     * existing row is left as it is, so later changes under the same id do not reach the local
     * store.
     */
    private static void insertFavPlacesFromSQLite(FavPlace place, Context context) {
        //fav places
        new Thread(() -> {
            c placeRow = l0.Y(context).savedPlaceDao().a(place.getId());
            if (placeRow == null) {
                placeRow = new c();
            } else {
                return;
            }
            placeRow.l = place.getId();
            placeRow.e = place.getLatLng().latitude;
            placeRow.f = place.getLatLng().longitude;
            placeRow.c = place.getAddress();
            // City id and name come from the CityData config that is current when the thread runs,
            // not from place.getCity_id().
            placeRow.i = CityData.getInstance().getConfig().getCityId();
            placeRow.k = CityData.getInstance().getConfig().getCityName();
            placeRow.d = 1;
            placeRow.b = place.getName();
            // Time of insertion in milliseconds since the epoch.
            placeRow.h = System.currentTimeMillis();
            placeRow.j = "saved_place";
            // For example, type "wizard_home" or "home" stores kind "saved_place_home" and
            // replaces the name with the localized R.string.home text. A null type, or any other
            // type, keeps kind "saved_place" and the given name.
            if (place.getType() != null) {
                switch (place.getType()) {
                    case "wizard_home":
                    case "home":
                        placeRow.j = "saved_place_home";
                        placeRow.b = context.getString(R.string.home);
                        break;
                    case "wizard_work":
                    case "work":
                        placeRow.j = "saved_place_work";
                        placeRow.b = context.getString(R.string.work);
                        break;
                    default:
                        placeRow.j = "saved_place";
                }
            }
            // A failed write is recorded in Crashlytics and then dropped. The caller gets no
            // signal, because the method returns void and the thread runs on its own.
            try {
                l0.Y(context).savedPlaceDao().d(placeRow);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Registers two live listeners for the signed-in user and the current city: the per-user
     * places collection and the shared saved_places collection filtered by user_id. Every
     * snapshot, including repeats, sends each document to the SQLite insert; rows already stored
     * are skipped there. The city id is matched both as a string and as a number, so documents
     * storing it either way match. Requires a signed-in user.
     */
    public static void loadFavPlacesFromFirestore(Context context) {
        l0.h0().collection("users/" + FirebaseAuth.getInstance().getCurrentUser().getUid() + "/places")
                .whereIn("city_id", Arrays.asList(String.valueOf(CityData.getInstance().getConfig().getCityId()), CityData.getInstance().getConfig().getCityId()))
                .addSnapshotListener((QuerySnapshot value, FirebaseFirestoreException e) -> {
                    // When an error is passed, the snapshot value is null, so the method returns
                    // before the loop.
                    if (e != null) {
                        Log.w(TAG, "Listen failed.", e);
                        FirebaseCrashlytics.getInstance().recordException(e);
                        return;
                    }
                    for (DocumentSnapshot doc : value) {
                        // Each document needs a city_id whose text form parses as an int; see the
                        // DocumentSnapshot constructor.
                        FavPlace place = new FavPlace(doc);
                        insertFavPlacesFromSQLite(place, context);
                    }
                });
        l0.h0().collection("/global/users/saved_places")
                .whereIn("city_id", Arrays.asList(String.valueOf(CityData.getInstance().getConfig().getCityId()), CityData.getInstance().getConfig().getCityId()))
                .whereEqualTo("user_id", FirebaseAuth.getInstance().getCurrentUser().getUid())
                .addSnapshotListener((QuerySnapshot value, FirebaseFirestoreException e) -> {
                    if (e != null) {
                        Log.w(TAG, "Listen failed.", e);
                        FirebaseCrashlytics.getInstance().recordException(e);
                        return;
                    }
                    for (DocumentSnapshot doc : value) {
                        FavPlace place = new FavPlace(doc);
                        insertFavPlacesFromSQLite(place, context);
                    }
                });
    }

    /**
     * Returns null instead of a Task when no city config is loaded, or when the object c.j builds
     * from the config does not contain latlng, so callers must check for null. Otherwise the Task
     * resolves with the id of the new Firestore document.
     */
    public static Task<String> saveFavPlace(final String name, final LatLng latlng, String type, final String address, final Context context) {
        final TaskCompletionSource<String> completionSource = new TaskCompletionSource<>();
        if (CityData.getInstance().getConfig() == null) {
            return null;
        }
        if (!com.microsoft.clarity.d5.c.j(CityData.getInstance().getConfig()).contains(latlng)) {
            return null;
        }
        // A non-null type goes to the shared saved_places collection, with user_id and type fields
        // but no name; the name reaches only the local row, through mPlace. A null type goes to
        // the user's own places collection through toMap, which writes a name but no type or user
        // id.
        if (type != null) {
            Map<String, Object> map = new HashMap<>();
            // city_id is stored as a number here; loadFavPlacesFromFirestore matches both the
            // number and the string form.
            map.put("city_id", CityData.getInstance().getConfig().getCityId());
            map.put("user_id", UalabeeUser.getInstance().getUserId());
            map.put("location", new GeoPoint(latlng.latitude, latlng.longitude));
            map.put("address", address);
            map.put("type", type);
            l0.h0().collection("/global/users/saved_places")
                    .add(map)
                    .addOnCompleteListener(new OnCompleteListener<DocumentReference>() {
                        @Override
                        public void onComplete(@NonNull Task<DocumentReference> task) {
                            if (task.isSuccessful()) {
                                // The Task resolves before the local insert starts on its own
                                // thread, so a read of the local store right after completion may
                                // not contain the row yet.
                                completionSource.trySetResult(task.getResult().getId());
                                FavPlace mPlace = new FavPlace(task.getResult().getId(), name, new GeoPoint(latlng.latitude, latlng.longitude), CityData.getInstance().getConfig().getCityId(), type, address);
                                insertFavPlacesFromSQLite(mPlace, context);
                                // The bundle holds the user's location (only when known), birthday
                                // timestamp, gender, id and the place type, and is passed to l0.O0
                                // under the event name "add_fav_place".
                                Bundle params = new Bundle();
                                if (UalabeeUser.getInstance().getLocation() != null) {
                                    params.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
                                    params.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
                                }
                                params.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
                                params.putString("user_gender", UalabeeUser.getInstance().getGender());
                                params.putString("user_id", UalabeeUser.getInstance().getUserId());
                                params.putString("place_type", type);
                                l0.O0(context, "add_fav_place", params);
                            } else {
                                // On failure both this listener and the failure listener complete
                                // the same source. The try variants ignore the second call, where
                                // setException would throw.
                                completionSource.trySetException(task.getException());
                                Log.e(TAG, task.getException().toString(), task.getException());
                                FirebaseCrashlytics.getInstance().log("E/" + this.getClass().getName() + "FavPlace.onComplete:Line: " + l0.k0());
                                FirebaseCrashlytics.getInstance().recordException(task.getException());
                            }
                        }
                    })
                    .addOnFailureListener(e -> {
                        completionSource.trySetException(e);
                        Log.e(TAG, "onFailure: Firebase", e);
                    });
        } else {
            // The id starts empty and is replaced by the new document's id before the local
            // insert, so the stored row carries the Firestore id.
            FavPlace finalAddedFavPlace = new FavPlace("", name, new GeoPoint(latlng.latitude, latlng.longitude), CityData.getInstance().getConfig().getCityId(), null, address);
            // Needs a signed-in user; getCurrentUser is dereferenced directly.
            l0.h0().collection("users/" + FirebaseAuth.getInstance().getCurrentUser().getUid() + "/places")
                    .add(finalAddedFavPlace.toMap())
                    .addOnCompleteListener(new OnCompleteListener<DocumentReference>() {
                        @Override
                        public void onComplete(@NonNull Task<DocumentReference> task) {
                            if (task.isSuccessful()) {
                                completionSource.trySetResult(task.getResult().getId());
                                finalAddedFavPlace.setId(task.getResult().getId());
                                insertFavPlacesFromSQLite(finalAddedFavPlace, context);
                                Bundle params = new Bundle();
                                if (UalabeeUser.getInstance().getLocation() != null) {
                                    params.putDouble("lat", UalabeeUser.getInstance().getLocation().getLatitude());
                                    params.putDouble("lng", UalabeeUser.getInstance().getLocation().getLongitude());
                                }
                                params.putLong("user_birthday_timestamp", UalabeeUser.getInstance().getBirthdayTimestamp());
                                params.putString("user_gender", UalabeeUser.getInstance().getGender());
                                params.putString("user_id", UalabeeUser.getInstance().getUserId());
                                // Places saved without a type are reported with place_type
                                // "other".
                                params.putString("place_type", "other");
                                l0.O0(context, "add_fav_place", params);
                            } else {
                                completionSource.trySetException(task.getException());
                                Log.e(TAG, task.getException().toString(), task.getException());
                                FirebaseCrashlytics.getInstance().log("E/" + this.getClass().getName() + "FavPlace.onComplete:Line: " + l0.k0());
                                FirebaseCrashlytics.getInstance().recordException(task.getException());
                            }
                        }
                    })
                    .addOnFailureListener(e -> {
                        Log.e(TAG, "onFailure: Firebase", e);
                        completionSource.trySetException(e);
                    });
        }
        return completionSource.getTask();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof FavPlace) {
            FavPlace place = (FavPlace) obj;
            if (place.getId().equals(this.id)) {
                if (place.getType() != null) {
                    return place.getType().equals(this.type);
                } else {
                    return place.getType() == this.type;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * A null address is replaced by a fixed placeholder text and kept in the field, so a toMap
     * call made afterwards writes the placeholder instead of null.
     */
    public String getAddress() {
        if (address == null) {
            address = "Dirección desconocida";
        }
        return address;
    }

    public int getCity_id() {
        return city_id;
    }

    public String getId() {
        return id;
    }

    /**
     * Builds a new LatLng from the GeoPoint on every call; location must not be null.
     */
    public LatLng getLatLng() {
        return new LatLng(location.getLatitude(), location.getLongitude());
    }

    public GeoPoint getLocation() {
        return location;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public boolean isAnimate() {
        return animate;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setAnimate(boolean animate) {
        this.animate = animate;
    }

    public void setCity_id(int city_id) {
        this.city_id = city_id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLocation(GeoPoint location) {
        this.location = location;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    /**
     * Writes only name, location, city_id and address. Documents written through it have no type
     * field, so the DocumentSnapshot constructor reads them back with type "saved_place".
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("name", name);
        map.put("location", location);
        map.put("city_id", city_id);
        map.put("address", address);
        return map;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeInt(city_id);
        dest.writeDouble(location.getLatitude());
        dest.writeDouble(location.getLongitude());
        dest.writeString(type);
        dest.writeInt(weight);
        dest.writeString(address);
        dest.writeByte((byte) (animate ? 1 : 0));
    }

    /**
     * Weight comes from the type: "home" 1000, "work" 500, "add_place_placeholder" 100, and
     * anything else, null included, 250. For example, "wizard_home" gets 250 here, even though the
     * local insert files it as a home row.
     */
    public FavPlace(String id, String name, GeoPoint location, int city_id, String type, String address) {
        this.id = id;
        this.name = name;
        this.location = location;
        this.city_id = city_id;
        this.type = type;
        this.address = address;
        this.animate = false;
        if (type != null) {
            switch (type) {
                case "add_place_placeholder":
                    setWeight(100);
                    break;
                case "work":
                    setWeight(500);
                    break;
                case "home":
                    setWeight(1000);
                    break;
                default:
                    setWeight(250);
            }
        } else {
            setWeight(250);
        }
    }

    @Override
    public int compareTo(@NonNull FavPlace o) {
        //weight descending order
        return o.getWeight() - this.getWeight();
    }

    /**
     * The id is the document id. city_id goes through String.valueOf and parseInt, so a stored 12
     * and a stored "12" both give 12. A missing type becomes "saved_place". A missing address
     * leaves the field null until getAddress fills it.
     */
    public FavPlace(DocumentSnapshot doc) {
        this.animate = false;
        id = doc.getId();
        name = doc.getString("name");
        location = doc.getGeoPoint("location");
        city_id = Integer.parseInt(String.valueOf(doc.get("city_id")));
        if (doc.contains("type")) {
            type = doc.getString("type");
        } else {
            type = "saved_place";
        }

        if (doc.contains("address")) {
            address = doc.getString("address");
        }
        // "home", "work" and "add_place_placeholder" get 1000, 500 and 100, as in the other
        // constructor; a type that is null here gets 250.
        if (type != null) {
            switch (type) {
                case "add_place_placeholder":
                    setWeight(100);
                    break;
                case "work":
                    setWeight(500);
                    break;
                case "home":
                    setWeight(1000);
                    break;
                default:
            }
        } else {
            setWeight(250);
        }
        animate = false;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}

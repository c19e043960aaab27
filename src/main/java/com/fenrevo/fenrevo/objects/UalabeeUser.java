/*
 * Holds the signed-in user's profile as a Room entity that can also be parcelled, and keeps one
 * static instance that the rest of the code reads through getInstance. initialize fills that
 * instance in three steps: first the local SQLite row, then the Firebase Auth user, then the
 * Firestore user document. It then writes the merged profile back to SQLite and may load favorite
 * lines. Profile values are mirrored as user properties to Firebase Analytics, Amplitude and the
 * other analytics SDKs imported here, and transferable ones are kept as JSON in SharedPreferences
 * so transferUserProperties can replay them later. loadRoutines fetches the user's routines for
 * the current city and passes them to setResultToItineraries, which attaches a search result to
 * each itinerary and then completes the shared C.d task source. The SQLite helpers run on new
 * threads and report through Tasks built from TaskCompletionSource, which resolve with false or
 * null rather than failing.
 */
package com.fenrevo.fenrevo.objects;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.fenrevo.fenrevo.UalabeeApplication;
import com.fenrevo.fenrevo.activities.SearchPreviewActivity;
import com.fenrevo.fenrevo.db.AppDatabase;
import com.fenrevo.fenrevo.tasks.RoutesKt;
import com.fenrevo.fenrevo.tasks.TripPlanner;
import com.microsoft.clarity.Clarity;
import com.microsoft.clarity.L4.h;
import com.microsoft.clarity.T4.a;
import com.microsoft.clarity.c5.P;
import com.microsoft.clarity.c5.Y;
import com.microsoft.clarity.d5.C;
import com.microsoft.clarity.d5.l0;
import com.microsoft.clarity.e5.l;
import com.microsoft.clarity.e5.o;
import com.smartlook.android.core.api.Smartlook;

import io.heap.core.Heap;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pe.treep.app.R;

@Entity(tableName = "users")
public class UalabeeUser implements Parcelable {

    private static final String TAG = "UalabeeUser";

    /**
     * Boxed so it can be null. insertUserSQLite copies the stored row's id into it before
     * updating, so the update targets the existing row instead of adding a second one.
     */
    @PrimaryKey(autoGenerate = true)
    private Long id;

    @ColumnInfo(name = "display_name")
    private String displayName;

    @ColumnInfo(name = "user_id")
    private String userId;

    /**
     * clean resets the field to "undefined". setGender forwards only "male" and "female" to
     * Amplitude, so this default never reaches it.
     */
    @ColumnInfo(name = "gender")
    private String gender = "undefined";

    @ColumnInfo(name = "nickname")
    private String nickname;

    @ColumnInfo(name = "email")
    private String email;

    // Activity that the user is currently browsing
    @Ignore
    private String currentActivity;

    // User location
    @Ignore
    private Location location;

    /**
     * -1 means no birthday is known. clean resets it to -1, and initialize overwrites it only when
     * the Firestore document has a birthday map with a long_value entry.
     */
    @ColumnInfo(name = "birthday_timestamp")
    private long birthdayTimestamp = -1;

    @ColumnInfo(name = "last_search_timestamp")
    private long lastSearchTimestamp;

    @ColumnInfo(name = "level")
    private String level;

    @ColumnInfo(name = "score")
    private long score;

    // Firebase Id Token
    @ColumnInfo(name = "firebase_id_token")
    private String firebaseIdToken;

    // FCM push token
    @ColumnInfo(name = "fcm_token")
    private String fcmToken;

    /**
     * initialize sets this from whether the Firestore document has an app_last_review key at all.
     * The key's value is not read.
     */
    @ColumnInfo(name = "app_last_review")
    private boolean appLastReview;
    
    /**
     * Set from the local row first, then from the document's initial_profile_setup key when
     * present. That value is also copied into the default SharedPreferences under
     * "initial-profile-setup".
     */
    @ColumnInfo(name = "init_profile_setup")
    private boolean initProfileSetup = false;

    /**
     * Not stored in the table. setAdvertisingId records it as a user property before keeping it
     * here.
     */
    @Ignore
    private String advertisingId = "";

    /**
     * Keyed by line_id. Each Bundle holds the Firestore documentId and the cityId string.
     * LinkedHashMap keeps load order, and getFavRoutesByCity and setFavRoutes both expect every
     * value to be non-null.
     */
    @Ignore
    private Map<String, Bundle> favRoutes = new LinkedHashMap<>();

    /**
     * Filled by loadRoutines only while it is empty. setResultToItineraries and
     * associateSearchResultsWithItineraries read entry 0 as the departure routine and entry 1 as
     * the return routine.
     */
    @Ignore
    private ArrayList<Routine> routines = new ArrayList<>();

    /**
     * ArrayList of FavPlace saved by the user
     */
    @Ignore
    private ArrayList<FavPlace> favPlaces = new ArrayList<>();

    /**
     * Replaced by the result of loadBlockedUsersSQLite in initialize. That result is null when the
     * database read throws.
     */
    @Ignore
    private List<a> blockedUsers = new ArrayList<>();

    /**
     * initialize rebuilds this from the document's special_user_details map, using its name and
     * picture_uri entries. When the key is absent it is set to null.
     */
    @ColumnInfo(name = "special_user_details")
    private SpecialUserDetails specialUserDetails;

    /**
     * initialize resets this to 0 before reading the document, so a key removed from Firestore
     * also clears the local value.
     */
    @ColumnInfo(name = "disable_stop_picture_uploads")
    private long disableStopPictureUploads;

    @ColumnInfo(name = "newsletter_subscribed")
    private boolean newsletterSubscribed;

    /**
     * Only in memory. It changes only when the Firestore document contains
     * force_ai_assistant_enabled, and becomes true only when that value is Boolean.TRUE.
     */
    @Ignore
    private boolean forceAiAssistantEnabled = false;

    /**
     * Created when the class loads, so the no-arg constructor's sign-in and identification logic
     * runs then. Other code reaches this object through getInstance.
     */
    private static final UalabeeUser ualabeeUser = new UalabeeUser();

    /**
     * Shared across all instances and keeps growing. Each setter that touches Amplitude puts its
     * value here and then sends the whole bundle, converted with l0.A, to setUserProperties, so
     * earlier properties are sent again each time.
     */
    public static Bundle userPropsBundle = new Bundle();

    /**
     * When there is no Firebase user, or the user is anonymous, this calls l0.S0 and finishes its
     * setup in the completion listener. Otherwise it sets the user id at once, which also
     * identifies the user to the analytics SDKs through setUserId.
     */
    public UalabeeUser() {
	if (FirebaseAuth.getInstance().getCurrentUser() == null
	    || FirebaseAuth.getInstance().getCurrentUser().isAnonymous()) {
	    l0.S0(UalabeeApplication.getAppContext())
		.addOnCompleteListener(new OnCompleteListener<AuthResult>() {
		    @Override public void onComplete(@NonNull Task<AuthResult> task) {
			// A failed l0.S0 is only logged to Logcat and Crashlytics. The steps below still run
			// whatever the outcome.
			if (!task.isSuccessful()) {
			    Log.e(TAG, task.getException().toString(), task.getException());
			    FirebaseCrashlytics.getInstance()
				.log("E/" + this.getClass().getName() + TAG + ".onComplete:Route: " + l0.k0());
			    FirebaseCrashlytics.getInstance().recordException(task.getException());
			}
			// Refreshes the token on the shared singleton, not on the instance being constructed.
			UalabeeUser.getInstance().updateIdToken();
			// If there is still no current user, getUid throws a NullPointerException. The
			// fallback then stores "-1", the same value getUserId returns when nobody is signed
			// in.
			try {
			    setUserId(FirebaseAuth.getInstance().getCurrentUser().getUid());
			} catch (Exception e) {
			    userId = "-1";
			    System.out.println("e = " + e);
			}
		    }
		});
	} else {
	    setUserId(FirebaseAuth.getInstance().getCurrentUser().getUid());
	}
    }

    /**
     * Reads values in exactly the order writeToParcel writes them. Unlike the no-arg constructor
     * it does not touch FirebaseAuth, but setEmail may still forward the email to Smartlook when
     * session recording is enabled in Remote Config.
     */
    public UalabeeUser(Parcel in) {
	displayName = in.readString();
	userId = in.readString();
	gender = in.readString();
	nickname = in.readString();
	setEmail(in.readString());
	currentActivity = in.readString();
	location = in.readParcelable(Location.class.getClassLoader());
	birthdayTimestamp = in.readLong();
	lastSearchTimestamp = in.readLong();
	level = in.readString();
	score = in.readLong();
	appLastReview = in.readByte() != 0;
	initProfileSetup = in.readByte() != 0;
	specialUserDetails = in.readParcelable(SpecialUserDetails.class.getClassLoader());
	disableStopPictureUploads = in.readLong();
	newsletterSubscribed = in.readByte() != 0;
    }

    /**
     * Any field added here must be read at the same position in the Parcel constructor. A mismatch
     * shifts every later read.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
	dest.writeString(displayName);
	dest.writeString(userId);
	dest.writeString(gender);
	dest.writeString(nickname);
	dest.writeString(email);
	dest.writeString(currentActivity);
	dest.writeParcelable(location, flags);
	dest.writeLong(birthdayTimestamp);
	dest.writeLong(lastSearchTimestamp);
	dest.writeString(level);
	dest.writeLong(score);
	dest.writeByte((byte) (appLastReview ? 1 : 0));
	dest.writeByte((byte) (initProfileSetup ? 1 : 0));
	dest.writeParcelable(specialUserDetails, flags);
	dest.writeLong(disableStopPictureUploads);
	dest.writeByte((byte) (newsletterSubscribed ? 1 : 0));
    }

    @Override
    public int describeContents() {
	return 0;
    }

    /**
     * Used by Android to rebuild instances from a Parcel through the Parcel constructor.
     */
    public static final Creator<UalabeeUser> CREATOR = new Creator<UalabeeUser>() {
	@Override
	public UalabeeUser createFromParcel(Parcel in) {
	    return new UalabeeUser(in);
	}

	@Override
	public UalabeeUser[] newArray(int size) {
	    return new UalabeeUser[size];
	}
    };

    /**
     * <p>Clean the user data and initialize the user again</p>
     *
     * @param context Context
     */
    public void clean(Context context) {
	// null marks this as not a row id from the database, so Room generates one on insert.
	// insertUserSQLite replaces it with the existing row's id when a row for this user id is found.
	this.id = null;
	// The fields are reset to the same defaults the field declarations use, except
	// lastSearchTimestamp, which becomes -1 here. favRoutes, favPlaces, blockedUsers, fcmToken and
	// advertisingId are left as they are.
	this.displayName = null;
	this.userId = null;
	this.gender = "undefined";
	this.nickname = null;
	this.email = null;
	this.currentActivity = null;
	this.birthdayTimestamp = -1;
	this.lastSearchTimestamp = -1;
	this.level = null;
	this.score = 0;
	this.firebaseIdToken = null;
	this.appLastReview = false;
	this.initProfileSetup = false;
	this.disableStopPictureUploads = 0;
	this.specialUserDetails = null;
	this.newsletterSubscribed = false;

	this.location = null;
	// An empty routines list lets the next loadRoutines call fetch again, because it skips the
	// fetch while the list has entries.
	this.routines = new ArrayList<>();
	SharedPreferences sharedPreferencesRoutines =
	    context.getSharedPreferences(context.getString(R.string.routines_preferences), Context.MODE_PRIVATE);

	// Remove routines
	sharedPreferencesRoutines.edit().putString("search-results-selected-in-routines", null).apply();
	// Runs before initialize so the reload below starts after this call.
	l.y(context, false);
	// force is true so the 10-second limit in initialize cannot skip the reload right after the
	// reset, and loadRoutines is true so routines are fetched again.
	initialize(context, true, false);
    }

    /**
     * Runs the delete on a new thread. The task resolves true on success and false when anything
     * throws, and it never fails, so callers only need to check the Boolean.
     */
    public Task<Boolean> deleteAllUserSQLite(Context context) {
	TaskCompletionSource<Boolean> taskCompletionSource = new TaskCompletionSource<>();
	Thread t = new Thread(new Runnable() {
	    @Override
	    public void run() {
		try {
		    AppDatabase db = l0.Y(context);
		    db.userDao().deleteAll();
		    taskCompletionSource.trySetResult(true);
		} catch (Exception e) {
		    taskCompletionSource.trySetResult(false);
		    FirebaseCrashlytics.getInstance().recordException(e);
		    e.printStackTrace();
		}
	    }
	});

	t.start();
	return taskCompletionSource.getTask();
    }

    /**
     * If nobody is signed in, it first waits for l0.S0 and then asks for the ID token.
     * getIdToken(false) returns the cached token unless it has expired. The token is stored on the
     * singleton and also used to resolve the task. Any failure, either from l0.S0 or from the
     * token request, fails the returned task with that exception.
     */
    public Task<String> ensureValidToken(Context context) {
	TaskCompletionSource<String> taskCompletionSource = new TaskCompletionSource<>();
	if (FirebaseAuth.getInstance().getCurrentUser() == null) {
	    l0.S0(context).addOnCompleteListener(task -> {
		if (task.isSuccessful()) {
		    // Assumes a successful l0.S0 has left a current user in FirebaseAuth.
		    FirebaseAuth.getInstance()
			.getCurrentUser()
			.getIdToken(false)
			.addOnCompleteListener(task2 -> {
			    if (task2.isSuccessful()) {
				UalabeeUser.getInstance().setFirebaseIdToken(task2.getResult().getToken());
				taskCompletionSource.trySetResult(task2.getResult().getToken());
			    } else {
				taskCompletionSource.trySetException(task2.getException());
			    }
			});
		} else {
		    taskCompletionSource.trySetException(task.getException());
		}
	    });
	} else {
	    FirebaseAuth.getInstance()
		.getCurrentUser()
		.getIdToken(false)
		.addOnCompleteListener(task -> {
		    if (task.isSuccessful()) {
			UalabeeUser.getInstance().setFirebaseIdToken(task.getResult().getToken());
			taskCompletionSource.trySetResult(task.getResult().getToken());
		    } else {
			taskCompletionSource.trySetException(task.getException());
		    }
		});
	}
	return taskCompletionSource.getTask();
    }

    public String getAdvertisingId() {
	return advertisingId;
    }

    public long getBirthdayTimestamp() {
	return birthdayTimestamp;
    }

    public List<a> getBlockedUsers() {
	return blockedUsers;
    }

    public String getCurrentActivity() {
	return currentActivity;
    }

    public long getDisableStopPictureUploads() {
	return disableStopPictureUploads;
    }

    public String getDisplayName() {
	return displayName;
    }

    public String getEmail() {
	return email;
    }

    /**
     * Return the user's favorite places
     *
     * @return ArrayList FavPlace
     */
    public ArrayList<FavPlace> getFavPlaces() {
	return favPlaces;
    }

    /**
     * Returns the live map, so changes made by a caller show up in getFavRoutesByCity and
     * initialize.
     */
    public Map<String, Bundle> getFavRoutes() {
	return favRoutes;
    }

    // Favorite routes whose bundle belongs to the given city
    private Map<String, Bundle> getFavRoutesByCity(int cityId) {
	// The city id is compared as a string, so cityId 7 matches a Bundle whose "cityId" is "7" but
	// not one whose value is "07".
	Map<String, Bundle> favRoutesByCity = new LinkedHashMap<>();
	for (String key : favRoutes.keySet()) {
	    Bundle extraData = favRoutes.get(key);
	    // Throws NullPointerException if any favorite has a null Bundle.
	    Objects.requireNonNull(extraData);
	    if (Objects.equals(extraData.getString("cityId"), String.valueOf(cityId))) {
		favRoutesByCity.put(key, favRoutes.get(key));
	    }
	}
	return favRoutesByCity;
    }

    public String getFcmToken() {
	return fcmToken;
    }

    /**
     * Returns the field as it is now. The getIdToken request only updates the field when it
     * completes later, so the caller gets the value stored by an earlier fetch, setFirebaseIdToken
     * or updateIdToken.
     */
    public String getFirebaseIdToken() {
	if (FirebaseAuth.getInstance().getCurrentUser() != null) {
	    FirebaseAuth.getInstance().getCurrentUser().getIdToken(false).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
		@Override public void onComplete(@NonNull Task<GetTokenResult> task) {
		    if (task.isSuccessful()) {
			firebaseIdToken = task.getResult().getToken();
		    } else {
			FirebaseCrashlytics.getInstance().recordException(task.getException());
		    }
		}
	    });
	}
	return firebaseIdToken;
    }

    public String getGender() {
	return gender;
    }

    public Long getId() {
	return id;
    }

    /**
     * The static instance created when the class loads.
     */
    public static UalabeeUser getInstance() {
	return ualabeeUser;
    }

    public long getLastSearchTimestamp() {
	return lastSearchTimestamp;
    }

    public String getLevel() {
	return level;
    }

    public Location getLocation() {
	return location;
    }

    public String getNickname() {
	return nickname;
    }

    public ArrayList<Routine> getRoutines() {
	return routines;
    }

    public long getScore() {
	return score;
    }

    public SpecialUserDetails getSpecialUserDetails() {
	return specialUserDetails;
    }

    /**
     * Ignores the userId field and asks FirebaseAuth every time, returning "-1" when signed out.
     * insertUserSQLite looks up rows by this value, so lookups follow the current Auth user.
     */
    public String getUserId() {
	if (FirebaseAuth.getInstance().getCurrentUser() != null) {
	    return FirebaseAuth.getInstance().getCurrentUser().getUid();
	}
	return "-1";
    }

    /**
     * Used as the filter for departure results in associateSearchResultsWithItineraries. A leg
     * whose mode is null throws here.
     */
    public static boolean isNonWalkItineraryLeg(Leg leg) {
	return !leg.getMode().equals("WALK");
    }

    /**
     * Same test as isNonWalkItineraryLeg, used for return results.
     */
    public static boolean isNonWalkLeg(Leg leg) {
	return !leg.getMode().equals("WALK");
    }

    /**
     * Set before the routines request starts and cleared in its listener. While it is set, another
     * loadRoutines call resolves true at once without fetching.
     */
    private static boolean isGetRoutinesByUserInProgress = false;

    /**
     * Resolves true when the fetch succeeds or is skipped, and false only when the fetch fails or
     * returns null. It fetches only when no fetch is running, a city config exists and the
     * singleton has no routines. On success C.d is completed either by setResultToItineraries or
     * directly when the list is empty.
     */
    public static Task<Boolean> loadRoutines(Context context) {
	TaskCompletionSource<Boolean> taskCompletionSource = new TaskCompletionSource<>();

	// Gives waiters a fresh C.d once the previous one has finished, so an old result is not reused
	// for this load.
	if (C.d.getTask().isComplete() || C.d.getTask().isCanceled()) {
	    C.d = new TaskCompletionSource<>();
	}

	if (!isGetRoutinesByUserInProgress && CityData.getInstance().getConfig() != null && getInstance().routines.isEmpty()) {

	    isGetRoutinesByUserInProgress = true;

	    // The fetch is keyed by the current city id, so routines of other cities are not loaded.
	    P.b(CityData.getInstance().getConfig().getCityId(), context).addOnCompleteListener(task -> {
		isGetRoutinesByUserInProgress = false;
		if (task.isSuccessful() && task.getResult() != null) {
		    // Sort the steps of each itinerary
		    for (Routine routine : task.getResult()) {
			ArrayList<ArrayList<ItinerarySteps>> orderedRoutines = new ArrayList<>();
			for (int i = 0; i < routine.getRoutineItineraries().size(); i++) {

			    ArrayList<ItinerarySteps> itinerarySteps = new ArrayList<>();
			    // subList over the full range is a view of the itinerary itself, so
			    // Collections.sort reorders the routine's own list using ItinerarySteps' natural
			    // ordering before the steps are copied.
			    List<ItinerarySteps> subList = routine.getRoutineItineraries().get(i).subList(0, routine.getRoutineItineraries().get(i).size());
			    Collections.sort(subList);
			    itinerarySteps.addAll(subList);
			    orderedRoutines.add(itinerarySteps);
			}
			routine.setRoutineItineraries(orderedRoutines);
		    }
		    // The fetched routines replace the singleton's list before the task resolves, so
		    // callers that wait on it can read them through getRoutines.
		    UalabeeUser.getInstance().routines = task.getResult();
		    taskCompletionSource.trySetResult(true);
		    // Routines that exist still need search results attached, and that step completes C.d.
		    // With no routines there is nothing to attach, so C.d resolves true here.
		    if (UalabeeUser.getInstance().routines.size() != 0) {
			UalabeeUser.setResultToItineraries(context);
		    } else {
			C.d.trySetResult(true);
		    }
		} else {
		    taskCompletionSource.trySetResult(false);
		}
	    });
	} else {
	    taskCompletionSource.trySetResult(true);
	}

	return taskCompletionSource.getTask();
    }

    /**
     * Plans one trip per routine at the routine's own hour and minute on today's date, then
     * filters the results to the routine's saved itineraries. The updated routines and the
     * non-walk shape ids are passed to l.E. The returned task completes with false when there is
     * no city config, and is never completed when the combined task is not successful.
     */
    private static Task<Boolean> searchAndSaveRoutinesSharedPref(Context context) {
	TaskCompletionSource<Boolean> taskCompletionSource = new TaskCompletionSource<>();
	if (CityData.getInstance().getConfig() != null) {

	    // Discard thirdPartySearch transport types
	    ArrayList<TransportType> allTransportsInCity = CityData.getInstance().getConfig().getTransportTypes();
	    // Only transport types whose getThirdPartySearch is false are passed to the trip planner.
	    ArrayList<TransportType> transportsThirdPartySearchFalse = new ArrayList<>();
	    for (TransportType t : allTransportsInCity) {
		if (!t.getThirdPartySearch()) {
		    transportsThirdPartySearchFalse.add(t);
		}
	    }

	    ArrayList<Task<Routine>> fromToResultsTasks = new ArrayList<>();
	    // Shapes ids for favorites shapes points
	    ArrayList<String> shapesIds = new ArrayList<>();

	    // Each routine gets its own Calendar set to today's date. For a routine time of "07:45"
	    // the split gives hour 7 and minute 45, and seconds and milliseconds are zeroed. A time
	    // without ":" or with non-numeric parts throws.
	    for (Routine routine : getInstance().getRoutines()) {
		// Set departure time from the routine
		Calendar cal = Calendar.getInstance();
		// Hour field from routine time
		cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(routine.getTime().split(":")[0]));
		// Minutes field from routine time
		cal.set(Calendar.MINUTE, Integer.parseInt(routine.getTime().split(":")[1]));
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		// One task source per routine, added in routine order, so the whenAllComplete results
		// below come back in the same order as the routines.
		TaskCompletionSource<Routine> itResult = new TaskCompletionSource<>();
		fromToResultsTasks.add(itResult.getTask());
		TripPlanner.Companion.findTrips(
			context,
			1000,
			new LatLng(routine.getLatFromPoint(), routine.getLngFromPoint()),
			new LatLng(routine.getLatToPoint(), routine.getLngToPoint()),
			transportsThirdPartySearchFalse,
			true, 0, "-1f",
			routine.getCityId(),
			-1.0f,
			null, null,
			cal.getTimeInMillis(),
			routine.getArriveBy(),
			SearchPreviewActivity.OpenedFrom.ACTIVITY_BUTTON.toString()
		    )
		    .addOnCompleteListener(task -> {
			if (task.isSuccessful() && task.getResult() != null) {
			    Bundle arguments = task.getResult();
			    ArrayList<CommonResult> fromToSearchResults = arguments.getParcelableArrayList("from_to_routes");

			    // Results are copied before filtering so the list taken from the planner's Bundle
			    // is not passed on.
			    if (fromToSearchResults != null && fromToSearchResults.size() != 0) {
				// Copy the data before filtering it by the routine itineraries
				ArrayList<CommonResult> itinerarySearchResults = new ArrayList<>(fromToSearchResults);

				Bundle searchResultsBundle =
				    o.i(routine.getRoutineItineraries(), itinerarySearchResults);
				// Read from the Bundle returned by o.i. Entry i is used as the result for
				// itinerary i, so the list needs at least one entry per itinerary.
				ArrayList<CommonResult> searchResultsFiltered =
				    searchResultsBundle.getParcelableArrayList("search_results_filtered");

				if (searchResultsFiltered != null) {
				    for (int i = 0; i < routine.getRoutineItineraries().size(); i++) {
					for (int j = 0; j < routine.getRoutineItineraries().get(i).size(); j++) {
					    // Every step of itinerary i gets the same result. The shape id of each
					    // non-walk secondary leg of that result is added to shapesIds for l.E
					    // below.
					    routine.getRoutineItineraries().get(i).get(j).setResult(searchResultsFiltered.get(i));
					    for (int k = 0; k < searchResultsFiltered.get(i).getSecondaryLegs().size(); k++) {
						if (!searchResultsFiltered.get(i).getSecondaryLegs().get(k).getMode().equals("WALK")) {
						    shapesIds.add(searchResultsFiltered.get(i).getSecondaryLegs().get(k).getShapeId());
						}
					    }
					}
				    }
				}
			    } else {
				// A search with no results leaves the routine with no itineraries.
				routine.setRoutineItineraries(new ArrayList<>());
			    }
			    itResult.trySetResult(routine);
			} else {
			    if (task.getException() != null) {
				// A failed search with an exception keeps the routine as it is, so the
				// whenAllComplete listener below still gets every routine in its place.
				itResult.trySetResult(routine);
			    } else {
				// A search that was not successful but has no exception, or that returned a null
				// Bundle, clears the routine's itineraries before passing it on.
				routine.setRoutineItineraries(new ArrayList<>());
				itResult.trySetResult(routine);
			    }
			}
		    });
	    }

	    // whenAllComplete finishes once every per-routine task is done. Because each of those
	    // tasks is resolved with its routine in every branch above, each getResult below holds a
	    // Routine.
	    Tasks.whenAllComplete(fromToResultsTasks).addOnCompleteListener(task -> {
		if (task.isSuccessful() && task.getResult() != null) {
		    ArrayList<Routine> routinesUpdated = new ArrayList<>();
		    for (Task<?> routineTask : task.getResult()) {
			Routine routine = (Routine) routineTask.getResult();
			routine.getRoutineCalendar().setArray();

			routinesUpdated.add(routine);
		    }

		    // The routines replace the singleton's list before l.E runs, so the two l.E arguments
		    // below read the updated list.
		    UalabeeUser.getInstance().setRoutines(routinesUpdated);
		    l.E(context, getInstance().getRoutines(), shapesIds).addOnCompleteListener(task2 -> {
			// l.z and l.H run only after l.E succeeds. If l.E fails the task resolves false and
			// neither is called.
			if (task2.isSuccessful()) {
			    l.z(UalabeeUser.getInstance().getRoutines(), context);
			    l.H(UalabeeUser.getInstance().getRoutines(), context, false);
			    taskCompletionSource.trySetResult(true);
			} else {
			    taskCompletionSource.trySetResult(false);
			}
		    });
		}
	    });
	} else {
	    taskCompletionSource.trySetResult(false);
	}

	return taskCompletionSource.getTask();
    }

    // Associate daily search results to his itineraries of routine
    private static boolean associateSearchResultsWithItineraries(String searchResultsString) throws JSONException {
	// Starts true and turns false when any decoded result has no matching itinerary. Results that
	// do match are still attached.
	boolean success = true;
	Type type = new TypeToken<ArrayList<CommonResult>>() {
	}.getType();
	// Expects a JSON object with departure_search_results and return_search_results arrays. Both
	// are decoded with Gson into CommonResult lists.
	JSONObject jsonObject = new JSONObject(searchResultsString);

	// Associate departure search results with his itinerary
	ArrayList<CommonResult> departureSearchResults =
	    new Gson().fromJson(jsonObject.getJSONArray("departure_search_results").toString(), type);
	for (int i = 0; i < departureSearchResults.size(); i++) {
	    // Builds a key from the result's non-walk legs: one ItinerarySteps per leg holding route
	    // id, shape id and its index among those legs. Legs WALK, BUS(r1,s1), WALK, BUS(r2,s2)
	    // give [(r1,s1,0), (r2,s2,1)].
	    ArrayList<ItinerarySteps> itinerarySteps = new ArrayList<>();
	    List<Leg> departureNonWalkLegs = departureSearchResults.get(i)
		.getSecondaryLegs()
		.stream()
		.filter(UalabeeUser::isNonWalkItineraryLeg)
		.collect(Collectors.toList());
	    for (int j = 0; j < departureNonWalkLegs.size(); j++) {
		Leg leg = departureNonWalkLegs.get(j);
		itinerarySteps.add(new ItinerarySteps(leg.getRouteId(), leg.getShapeId(), null, null, j, null));
	    }
	    // indexOf relies on list equality, which checks ItinerarySteps.equals element by element
	    // in order, so the key must list the same steps in the same order as the sorted itinerary.
	    // Routine 0 is taken as the departure routine.
	    int indexItinerary = UalabeeUser.getInstance().getRoutines().get(0).getRoutineItineraries().indexOf(itinerarySteps);
	    if (indexItinerary != -1) {
		// All steps of the matched itinerary share the same result object.
		for (ItinerarySteps itineraryStep : UalabeeUser.getInstance().getRoutines().get(0).getRoutineItineraries().get(indexItinerary)) {
		    itineraryStep.setResult(departureSearchResults.get(i));
		}
	    } else {
		success = false;
	    }
	}

	// Associate return search results with his itinerary
	ArrayList<CommonResult> returnSearchResults =
	    new Gson().fromJson(jsonObject.getJSONArray("return_search_results").toString(), type);
	for (int i = 0; i < returnSearchResults.size(); i++) {
	    ArrayList<ItinerarySteps> itinerarySteps = new ArrayList<>();
	    List<Leg> returnNonWalkLegs = returnSearchResults.get(i)
		.getSecondaryLegs()
		.stream()
		.filter(UalabeeUser::isNonWalkLeg)
		.collect(Collectors.toList());
	    for (int j = 0; j < returnNonWalkLegs.size(); j++) {
		Leg leg = returnNonWalkLegs.get(j);
		itinerarySteps.add(new ItinerarySteps(leg.getRouteId(), leg.getShapeId(), null, null, j, null));
	    }
	    // Same matching as above, against routine 1, so at least two routines must exist when any
	    // return results are present.
	    int indexItinerary = UalabeeUser.getInstance().getRoutines().get(1).getRoutineItineraries().indexOf(itinerarySteps);
	    if (indexItinerary != -1) {
		for (ItinerarySteps itineraryStep : UalabeeUser.getInstance().getRoutines().get(1).getRoutineItineraries().get(indexItinerary)) {
		    itineraryStep.setResult(returnSearchResults.get(i));
		}
	    } else {
		success = false;
	    }
	}
	// Remove itineraries that don't have a search result
	for (Routine routine : UalabeeUser.getInstance().getRoutines()) {
	    // Itineraries whose first step still has no result are removed from every routine.
	    // element.get(0) needs each itinerary to hold at least one step.
	    Iterator<ArrayList<ItinerarySteps>> itineraryItr = routine.getRoutineItineraries().iterator();
	    while (itineraryItr.hasNext()) {
		ArrayList<ItinerarySteps> element = itineraryItr.next();
		if (element.get(0).getResult() == null) {
		    itineraryItr.remove();
		}
	    }
	}

	return success;
    }

    // Validate if exist search results
    public static void setResultToItineraries(Context context) {
	// Tries three sources for results in order: results cached in SharedPreferences, a new
	// planning run, and placeholder results built from route data. Each path completes C.d.
	SharedPreferences routinesSharedPreference =
	    context.getSharedPreferences(context.getString(R.string.routines_preferences), Context.MODE_PRIVATE);

	try {
	    String searchResults = routinesSharedPreference.getString("search-results-selected-in-routines", null);
	    if (searchResults == null) {
		// The preference is read again when planning finishes, because the value read above was
		// null.
		searchAndSaveRoutinesSharedPref(context).addOnCompleteListener(task -> {
		    try {
			if (associateSearchResultsWithItineraries(
			    routinesSharedPreference.getString("search-results-selected-in-routines", null))) {
			    C.d.trySetResult(true);
			} else {
			    C.d.trySetResult(false);
			}
		    } catch (Exception e) {
			C.d.trySetException(e);
			e.printStackTrace();
		    }
		});
		// The planning path completes C.d only from its callback. If association there returns
		// false, C.d completes with false.
		return;
	    } else {
		// A true association completes C.d and returns. A false one, or an exception, falls
		// through to building placeholder results.
		if (associateSearchResultsWithItineraries(searchResults)) {
		    C.d.trySetResult(true);
		    return;
		}
	    }
	} catch (Exception e) {
	    // When this runs C.d already holds the exception, so the later trySetResult calls leave it
	    // unchanged.
	    C.d.trySetException(e);
	    e.printStackTrace();
	}

	// Build fake results from the routes of each itinerary
	ArrayList<Task<ArrayList<Task<Route>>>> allRoutineRoutesTask = new ArrayList<>();
	// For each itinerary, every step's route is fetched by city and route id, and one placeholder
	// CommonResult is built from those routes.
	for (Routine routine : UalabeeUser.getInstance().getRoutines()) {
	    // Get routes itineraries tasks
	    for (ArrayList<ItinerarySteps> itineraryStep : routine.getRoutineItineraries()) {
		// Associate route data to create a dummy naive leg
		ArrayList<Task<Route>> allRoutineRouteTask = new ArrayList<>();
		for (ItinerarySteps itinerarySteps : itineraryStep) {
		    // Callback to get all routes' names asynchronously
		    allRoutineRouteTask.add(RoutesKt.getRouteById(routine.getCityId(), itinerarySteps.getRouteId()));
		}
		// Each itinerary gets its own whenAllComplete. Its result list keeps the order of the
		// steps, so index 0 is the first step's route.
		allRoutineRoutesTask.add(Tasks.whenAllComplete(allRoutineRouteTask).addOnCompleteListener(new OnCompleteListener() {
		    @Override public void onComplete(@NonNull Task task) {
			if (task.isSuccessful() && task.getResult() != null) {
			    ArrayList<Task<Route>> allRoutineRoutes = (ArrayList<Task<Route>>) task.getResult();
			    for (Task<Route> sRouteResult : allRoutineRoutes) {
				if (sRouteResult.getResult() != null) {
				    Route route = sRouteResult.getResult();
				    Leg leg = new Leg();
				    leg.setRoute(route.getRouteName());
				    leg.setHeadsign(route.getRouteDesc());
				    leg.setRouteColor(route.getRouteColor());
				    // First index leg is Leg added to the fake search result object containing the total result of different lines
				    if (allRoutineRoutes.indexOf(sRouteResult) == 0) {
					ArrayList<Leg> legs = new ArrayList<>();
					legs.add(leg);
					CommonResult fakeSearchResult =
					    new CommonResult(-1, -1, -1, -1.0, -1, -1, -1, new SearchResult.Fare(), legs, 1, legs, itineraryStep.size() > 1 ? 1 : 0,
						false);
					fakeSearchResult.setSecondaryLegs(l0.q0(fakeSearchResult));
					itineraryStep.get(0).setResult(fakeSearchResult);
				    }
				    // Add the secondary legs to the total complete itinerary result result
				    else if (itineraryStep.get(0).getResult() != null) {
					itineraryStep.get(0).getResult().getSecondaryLegs().add(leg);
					itineraryStep.get(0).getResult().getLegs().add(leg);
					itineraryStep.get(0)
					    .getResult()
					    .setSecondaryLegs(l0.q0(itineraryStep.get(0).getResult()));
				    }
				}
			    }
			}
		    }
		}));
	    }
	}

	// Resolves C.d only after every itinerary's route task has finished.
	Tasks.whenAllComplete(allRoutineRoutesTask).addOnCompleteListener(new OnCompleteListener<List<Task<?>>>() {
	    @Override public void onComplete(@NonNull Task<List<Task<?>>> task) {
		if (task.isSuccessful()) {
		    C.d.trySetResult(true);
		} else {
		    C.d.trySetResult(false);
		}
	    }
	});
    }

    /**
     * <p>Initialize the UalabeeUser Static instance data that could be got from DDBB database</p>
     *
     * @param context      Context
     * @param loadRoutines Boolean for load or not the routines saved
     * @param force        Boolean to skip the limit of one execution within 10 seconds
     *
     * @return Task with an empty string when done, or a status message
     */
    public Task<String> initialize(Context context, Boolean loadRoutines, boolean force) {
	TaskCompletionSource<String> taskCompletionSource = new TaskCompletionSource<>();
	// Prevents excecution within 10 seconds
	if (System.currentTimeMillis() - l0.c < 10000 && !force) {
	    taskCompletionSource.trySetResult("excecution limit reached");
	    return taskCompletionSource.getTask();
	} else {
	    // A C.d that is still pending is kept, so code already waiting on it gets the result of
	    // this run.
	    if (C.d.getTask().isComplete()) {
		C.d = new TaskCompletionSource<>();
	    }
	    // The time is recorded when the run starts, not when it ends.
	    l0.c = System.currentTimeMillis();
	}
	FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
	// For a signed-out or anonymous user none of the loading below runs. Only updateIdToken at the
	// end is called.
	if (currentUser != null && !currentUser.isAnonymous()) {
	    if (loadRoutines) {
		// loadRoutines is called here and again once the document arrives. The second call does
		// nothing while the first is in progress or once routines are loaded.
		C.e_3 = UalabeeUser.loadRoutines(context);
	    }
	    loadUserSQLite(context, currentUser.getUid()).addOnCompleteListener(new OnCompleteListener<UalabeeUser>() {
		@Override public void onComplete(@NonNull Task<UalabeeUser> task) {
		    // The result is null when there is no row or the read threw. Unqualified fields are
		    // written on the instance initialize was called on, while displayName and userId are
		    // set on the singleton through their setters.
		    if (task.getResult() != null) {
			ualabeeUser.setDisplayName(task.getResult().displayName);
			ualabeeUser.setUserId(task.getResult().userId);
			initProfileSetup = task.getResult().initProfileSetup;
			gender = task.getResult().gender;
			birthdayTimestamp = task.getResult().birthdayTimestamp;
			level = task.getResult().level;
			nickname = task.getResult().nickname;
			setEmail(task.getResult().email);
			appLastReview = task.getResult().appLastReview;
			score = task.getResult().score;
			specialUserDetails = task.getResult().specialUserDetails;
			disableStopPictureUploads = task.getResult().disableStopPictureUploads;
			newsletterSubscribed = task.getResult().newsletterSubscribed;
			fcmToken = task.getResult().fcmToken;
		    }
		    // Values from FirebaseAuth override the display name and user id read from SQLite.
		    ualabeeUser.setDisplayName(currentUser.getDisplayName());
		    ualabeeUser.setUserId(currentUser.getUid());
		    String userDocPath = "/users/" + currentUser.getUid();
		    l0.h0().document(userDocPath).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
			@Override public void onComplete(@NonNull Task<DocumentSnapshot> task2) {
			    if (task2.isSuccessful()) {
				if (task2.getResult() != null && task2.getResult().exists()) {
				    if (loadRoutines) {
					C.e_3 = UalabeeUser.loadRoutines(context);
				    }
					// Only changed when the key exists. Any value other than Boolean.TRUE,
					// including null, gives false.
					if (task2.getResult().contains("force_ai_assistant_enabled")) {
					    forceAiAssistantEnabled = Boolean.TRUE.equals(task2.getResult()
						.getBoolean("force_ai_assistant_enabled"));
					}
				    if (task2.getResult().contains("initial_profile_setup")) {
					initProfileSetup = Boolean.TRUE.equals(task2.getResult().getBoolean("initial_profile_setup"));
						PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("initial-profile-setup", initProfileSetup).apply();
				    }
				    if (task2.getResult().contains("gender")) {
					gender = task2.getResult().getString("gender");
					getInstance().setUserProperty(context, "user_gender", gender);
				    }
				    if (task2.getResult().contains("birthday")) {
					// Firestore may return long_value as a Long or a Double. A Double is cast to
					// long, so 1.0E12 becomes 1000000000000.
					HashMap<String, Object> birthdayMap = (HashMap<String, Object>) task2.getResult().get("birthday");
					if (birthdayMap.containsKey("long_value")) {
					    birthdayTimestamp = (
						birthdayMap.get("long_value") instanceof Long ? (long) birthdayMap.get("long_value")
						    : (long) (double) birthdayMap.get("long_value"));
					    getInstance().setUserProperty(context, "user_birthday_timestamp", String.valueOf(birthdayTimestamp));
					}
				    }
				    // level goes to Firebase Analytics and Amplitude directly and then through
				    // setUserProperty, which also stores it when it is transferable.
				    if (task2.getResult().contains("level")) {
					level = task2.getResult().getString("level");
					FirebaseAnalytics.getInstance(context).setUserProperty("user_level", level);
					UalabeeUser.userPropsBundle.putString("user_level", level);
					com.amplitude.api.Amplitude.getInstance().setUserProperties(l0.A(UalabeeUser.userPropsBundle));
					getInstance().setUserProperty(context, "user_level", level);
				    }
				    if (task2.getResult().contains("nickname")) {
					nickname = task2.getResult().getString("nickname");
				    }
				    // The document's email is also written to the Firebase Auth user. Failures of
				    // that update are only logged.
				    if (task2.getResult().contains("email") && task2.getResult().getString("email") != null) {
					setEmail(task2.getResult().getString("email"));
					try {
					    currentUser.updateEmail(task2.getResult().getString("email")).addOnCompleteListener(new OnCompleteListener<Void>() {
						@Override public void onComplete(@NonNull Task<Void> task) {
						    if (!task.isSuccessful()) {
							Log.e(TAG, task.getException().toString(), task.getException());
							FirebaseCrashlytics.getInstance()
							    .log("E/" + this.getClass().getName() + TAG + ".onComplete:Route: " + l0.k0());
							FirebaseCrashlytics.getInstance().recordException(task.getException());
						    }
						    Log.i(TAG, "onComplete: Task:" + task);
						}
					    });
					} catch (Exception e) {
					    e.printStackTrace();
					}
				    }

				    // The FCM token is written to the document when the stored fcm_token is
				    // missing, null or different. With stored "A" and current "B" it writes "B",
				    // and with stored "B" it writes nothing.
				    Task<String> tokenTask = FirebaseMessaging.getInstance().getToken();
				    tokenTask.addOnCompleteListener(task1 -> {
					if (task1.isSuccessful()) {
					    String token = task1.getResult();
					    UalabeeUser.getInstance().setUserProperty(context, "fcm_token", token);
					    HashMap<String, Object> updateDoc = new HashMap<>();
					    if ((task2.getResult().contains("fcm_token") && task2.getResult().getString("fcm_token") != null)
						&& !token.equals(task2.getResult().getString("fcm_token"))) {
						updateDoc.put("fcm_token", token);
					    } else if (!task2.getResult().contains("fcm_token")
						|| task2.getResult().getString("fcm_token") == null) {
						updateDoc.put("fcm_token", token);
					    }
					    if (!updateDoc.isEmpty()) {
						// SetOptions.merge changes only fcm_token and keeps the document's other
						// fields.
						l0.h0().document("users/" + currentUser.getUid()).set(updateDoc, SetOptions.merge());
					    }
					}
				    });

				    appLastReview = task2.getResult().exists() && task2.getResult().contains("app_last_review");
				    if (task2.getResult().contains("level")) {
					level = task2.getResult().getString("level");
					getInstance().setUserProperty(context, "user_level", level);
				    }
				    if (task2.getResult().contains("score")) {
					score = task2.getResult().getLong("score");
					getInstance().setUserProperty(context, "user_score", String.valueOf(score));
				    }
				    // Reset to null first so a key removed from Firestore clears the value here
				    // too.
				    specialUserDetails = null;
				    if (task2.getResult().contains("special_user_details")) {
					HashMap<String, Object> specialUserDetailsMap = (HashMap<String, Object>) task2.getResult().get("special_user_details");
					specialUserDetails =
					    new SpecialUserDetails((String) specialUserDetailsMap.get("name"), (String) specialUserDetailsMap.get("picture_uri"));
					getInstance().setUserProperty(context, "special_user_details", specialUserDetails.toString());
				    }

				    disableStopPictureUploads = 0;
				    if (task2.getResult().contains("disable_stop_picture_uploads")) {
					disableStopPictureUploads = task2.getResult().getLong("disable_stop_picture_uploads");
					getInstance().setUserProperty(context, "disable_stop_pics_upload", String.valueOf(disableStopPictureUploads));
				    }

				    newsletterSubscribed = false;
				    if (task2.getResult().contains("newsletter_subscribed")) {
					newsletterSubscribed = task2.getResult().getBoolean("newsletter_subscribed");
					getInstance().setUserProperty(context, "newsletter_subscribed", String.valueOf(newsletterSubscribed));
				    }
				    ualabeeUser.setNewsletterSubscribed(newsletterSubscribed);
				    ArrayList<Task<?>> allTasks = new ArrayList<>();
				    // Favorite lines are loaded when a city config exists and either there are no
				    // favorites or none of them belong to the current city.
				    if (CityData.getInstance().getConfig() != null && (favRoutes.isEmpty() ||
					getFavRoutesByCity(CityData.getInstance().getConfig().getCityId()).isEmpty())) {
					allTasks.add(loadFavRoutes(context));
				    }
				    // The singleton is written to SQLite alongside the optional favorites load.
				    allTasks.add(insertUserSQLite(context, ualabeeUser));
				    // Resolves with an empty string once both tasks finish, whether they succeeded
				    // or not.
				    Tasks.whenAllComplete(allTasks).addOnCompleteListener(new OnCompleteListener<List<Task<?>>>() {
					@Override public void onComplete(@NonNull Task<List<Task<?>>> task3) {
					    taskCompletionSource.trySetResult("");
					}
				    });
				} else {
				    // A missing user document resolves the task with this message instead of
				    // failing it.
				    Log.e(TAG, "User document exist? " + task2.getResult().exists());
				    taskCompletionSource.trySetResult("User document does not exist");
				}
			    } else {
				// A failed document read fails the returned task with the Firestore exception
				// after logging it.
				Log.e(TAG, task2.getException().toString(), task2.getException());
				FirebaseCrashlytics.getInstance()
				    .log("E/" + this.getClass().getName() + TAG + ".onComplete:Route: " + l0.k0());
				FirebaseCrashlytics.getInstance().recordException(task2.getException());
				taskCompletionSource.trySetException(task2.getException());
			    }
			}
		    });
		}
	    });
	    // Blocked users are read from SQLite in parallel with the profile and document loads and
	    // do not depend on them.
	    loadBlockedUsersSQLite(context).addOnCompleteListener(new OnCompleteListener<List<a>>() {
		@Override public void onComplete(@NonNull Task<List<a>> task) {
		    blockedUsers = task.getResult();
		}
	    });
	}
	// Not reached when the 10-second limit returns early.
	updateIdToken();
	return taskCompletionSource.getTask();
    }

    /**
     * Looks the row up by user.getUserId(), which reads FirebaseAuth, then inserts or updates it.
     * The task resolves true on success and false when anything throws.
     */
    public Task<Boolean> insertUserSQLite(Context context, UalabeeUser user) {
	TaskCompletionSource<Boolean> taskCompletionSource = new TaskCompletionSource<>();
	Thread t = new Thread(new Runnable() {
	    @Override
	    public void run() {
		try {
		    AppDatabase db = l0.Y(context);
		    UalabeeUser usrExistingInSqLite = db.userDao().getUserById(user.getUserId());
		    if (usrExistingInSqLite == null) {
			db.userDao().insertUser(user);
		    } else {
			user.setId(usrExistingInSqLite.id);
			db.userDao().updateUser(user);
		    }
		    taskCompletionSource.trySetResult(true);
		} catch (Exception e) {
		    taskCompletionSource.trySetResult(false);
		    FirebaseCrashlytics.getInstance().recordException(e);
		    e.printStackTrace();
		}
	    }
	});

	t.start();
	return taskCompletionSource.getTask();
    }

    public boolean isAppLastReview() {
	return appLastReview;
    }

    public boolean isForceAiAssistantEnabled() {
	return forceAiAssistantEnabled;
    }

    public boolean isInitProfileSetup() {
	return initProfileSetup;
    }

    public boolean isNewsletterSubscribed() {
	return newsletterSubscribed;
    }

    /**
     * Resolves with every blocked-user row, or with null when the database read throws.
     */
    private Task<List<a>> loadBlockedUsersSQLite(Context context) {
	TaskCompletionSource<List<a>> taskCompletionSource = new TaskCompletionSource<>();
	Thread t = new Thread(new Runnable() {
	    @Override
	    public void run() {
		try {
		    AppDatabase db = l0.Y(context);
		    taskCompletionSource.trySetResult(db.blockedUserDao().getAll());
		} catch (Exception e) {
		    taskCompletionSource.trySetResult(null);
		    FirebaseCrashlytics.getInstance().recordException(e);
		    e.printStackTrace();
		}
	    }
	});

	t.start();
	return taskCompletionSource.getTask();
    }

    /**
     * <p>This function load the favorites routes from Firestore database and add their id into the favRoutes</p>
     * <p>The favRoutes is a map that contains all the routes that user has marked as favorite route
     * in the city</p>
     */
    public Task<Boolean> loadFavRoutes(Context context) {
	TaskCompletionSource<Boolean> taskCompletionSource = new TaskCompletionSource<>();
	// With no user or no city config there is nothing to query, and the task resolves true at
	// once.
	if (FirebaseAuth.getInstance().getCurrentUser() != null && CityData.getInstance().getConfig() != null) {
	    l0.h0()
		.collection("users/" + FirebaseAuth.getInstance().getCurrentUser().getUid() + "/lines")
		.whereEqualTo("city_id", String.valueOf(CityData.getInstance().getConfig().getCityId()))
		.get()
		.addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
		    @Override public void onComplete(@NonNull Task<QuerySnapshot> task1) {
			ArrayList<Task<?>> allTasks = new ArrayList<>();
			if (task1.isSuccessful()) {
			    // Entries are only added or overwritten by line_id. Favorites missing from the
			    // query result stay in the map. A document without line_id throws inside this
			    // listener.
			    for (QueryDocumentSnapshot document : Objects.requireNonNull(task1.getResult())) {
				// Update fav routes
				Bundle extraData = new Bundle();
				extraData.putString("documentId", document.getId());
				extraData.putString("cityId", document.getString("city_id"));
				favRoutes.put((String) Objects.requireNonNull(document.get("line_id")), extraData);
				// Update fav sqlite
				allTasks.add(Route.updateFavRouteSQLite(context, document.getString("city_id"), (String) document.get("line_id"), true));
			    }
			} else {
			    FirebaseCrashlytics.getInstance()
				.log("E/" + this.getClass().getName() + "RoutesActivity.onComplete:Route: " + l0.k0());
			    FirebaseCrashlytics.getInstance().recordException(task1.getException());
			    Log.d(TAG, "Error getting documents: ", task1.getException());
			}
			// Resolves true after every SQLite update has finished, even when the query failed and
			// no updates were queued.
			Tasks.whenAllComplete(allTasks).addOnCompleteListener(task3 -> {
			    taskCompletionSource.trySetResult(true);
			});
		    }
		});
	} else {
	    taskCompletionSource.trySetResult(true);
	}
	return taskCompletionSource.getTask();
    }

    /**
     * Resolves with the stored row for userId, or null when there is none or the read throws.
     */
    public Task<UalabeeUser> loadUserSQLite(Context context, String userId) {
	TaskCompletionSource<UalabeeUser> taskCompletionSource = new TaskCompletionSource<>();
	Thread t = new Thread(new Runnable() {
	    @Override
	    public void run() {
		try {
		    AppDatabase db = l0.Y(context);
		    UalabeeUser user = db.userDao().getUserById(userId);
		    taskCompletionSource.trySetResult(user);
		} catch (Exception e) {
		    taskCompletionSource.trySetResult(null);
		    FirebaseCrashlytics.getInstance().recordException(e);
		    e.printStackTrace();
		}
	    }
	});

	t.start();
	return taskCompletionSource.getTask();
    }

    /**
     * The property is recorded before the field changes.
     */
    public void setAdvertisingId(Context context, String advertisingId) {
	UalabeeUser.getInstance().setUserProperty(context, "advertising_id", advertisingId);
	this.advertisingId = advertisingId;
    }

    public void setAppLastReview(boolean appLastReview) {
	this.appLastReview = appLastReview;
    }

    public void setBirthdayTimestamp(long birthdayTimestamp) {
	this.birthdayTimestamp = birthdayTimestamp;
	try {
	    UalabeeUser.userPropsBundle.putLong("user_birthday_timestamp", this.birthdayTimestamp);
	    com.amplitude.api.Amplitude.getInstance().setUserProperties(l0.A(UalabeeUser.userPropsBundle));
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    public void setCurrentActivity(String currentActivity) {
	this.currentActivity = currentActivity;
    }

    public void setDisableStopPictureUploads(long disableStopPictureUploads) {
	this.disableStopPictureUploads = disableStopPictureUploads;
    }

    /**
     * The name goes to Smartlook only when the Remote Config flag session_recording_enabled is
     * true. Errors from any of these calls are only printed.
     */
    public void setDisplayName(String displayName) {
	this.displayName = displayName;
	try {
	    UalabeeUser.userPropsBundle.putString("display_name", this.displayName);
	    com.amplitude.api.Amplitude.getInstance().setUserProperties(l0.A(UalabeeUser.userPropsBundle));
	    if (FirebaseRemoteConfig.getInstance().getBoolean("session_recording_enabled")) {
		Smartlook.getInstance().getUser().setName(displayName);
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    /**
     * A null email skips Smartlook but is still stored in the field.
     */
    public void setEmail(String email) {
	if (email != null) {
	    if (FirebaseRemoteConfig.getInstance().getBoolean("session_recording_enabled")) {
		try {
		    Smartlook.getInstance().getUser().setEmail(email);
		} catch (Exception e) {
		    e.printStackTrace();
		    FirebaseCrashlytics.getInstance().recordException(e);
		}
	    }
	}
	this.email = email;
    }

    /**
     * Copies several Remote Config values as user properties. Boolean flags are sent as "true" or
     * "false" strings, and names beginning with "ex_" take the experiment path in
     * setExternalUserProperty.
     */
    public void setExperimentGroup(Context context) {
	String onboardingShowCaseGroup = FirebaseRemoteConfig.getInstance().getString("show_onboarding_showcase");
	getInstance().setUserProperty(context, "ex_onboarding_showcase_group", onboardingShowCaseGroup);
	getInstance().setUserProperty(context, "ex_hints_group", FirebaseRemoteConfig.getInstance().getString("ex_hints_group"));
	getInstance().setUserProperty(context, "ex_favourite_icon_group",
	    String.valueOf(FirebaseRemoteConfig.getInstance().getBoolean("favourite_icon")));
	getInstance().setUserProperty(context, "ex_show_arrivals_new_interface_group",
	    String.valueOf(FirebaseRemoteConfig.getInstance().getBoolean("show_arrivals_new_interface")));
	getInstance().setUserProperty(context, "ex_menu_changes", String.valueOf(FirebaseRemoteConfig.getInstance().getBoolean("ex_menu_changes")));
	getInstance().setUserProperty(context, "ex_favorite_menu_redesign", String.valueOf(FirebaseRemoteConfig.getInstance().getBoolean("ex_favorite_menu_redesign")));
	getInstance().setUserProperty(context, "ex_lines_redesign", String.valueOf(FirebaseRemoteConfig.getInstance().getBoolean("ex_lines_redesign")));
	getInstance().setUserProperty(context, "ex_new_report_fab", String.valueOf(FirebaseRemoteConfig.getInstance().getBoolean("ex_new_report_fab")));
	getInstance().setUserProperty(context, "ex_city_not_available", String.valueOf(FirebaseRemoteConfig.getInstance().getBoolean("ex_city_not_available")));
	getInstance().setUserProperty(context, "ex_lines_improvements", String.valueOf(FirebaseRemoteConfig.getInstance().getBoolean("ex_lines_improvements")));
		getInstance().setUserProperty(context, "ex_line_not_found", String.valueOf(FirebaseRemoteConfig.getInstance().getBoolean("ex_line_not_found")));
    }

    /**
     * Transfer user properties to third parties
     *
     * @param propName  property name
     * @param propValue property value
     */
    public synchronized void setExternalUserProperty(Context context, String propName, String propValue) {
	// matches needs the whole name to match, so "^ex_.*" accepts any name that starts with "ex_".
	// "ex_hints_group" matches, "index_ex" does not. Such names are sent only to Amplitude and
	// then removed from the bundle so later sends do not carry them.
	if (propName.matches("^ex_.*")) {
	    UalabeeUser.userPropsBundle.putString(propName, propValue);
	    com.amplitude.api.Amplitude.getInstance().setUserProperties(l0.A(UalabeeUser.userPropsBundle));
	    UalabeeUser.userPropsBundle.remove(propName);
	    return;
	}
	// fcm_token is kept out of Firebase Analytics but still goes to Amplitude and Smartlook.
	if (!propName.equals("fcm_token")) {
	    FirebaseAnalytics.getInstance(context).setUserProperty(propName, propValue);
	}
	UalabeeUser.userPropsBundle.putString(propName, propValue);
	com.amplitude.api.Amplitude.getInstance().setUserProperties(l0.A(UalabeeUser.userPropsBundle));
	com.smartlook.android.core.api.Smartlook.getInstance().getUser().getProperties().putString(propName, propValue);
    }

    public void setFavPlaces(ArrayList<FavPlace> favPlaces) {
	this.favPlaces = favPlaces;
    }

    /**
     * Each previous favorite is marked as not favorite in SQLite before the map is replaced. Those
     * update tasks are started but not waited on.
     */
    public void setFavRoutes(Map<String, Bundle> favRoutes, Context context) {
	for (String key : this.favRoutes.keySet()) {
	    Objects.requireNonNull(this.favRoutes.get(key));
	    Route.updateFavRouteSQLite(context, Objects.requireNonNull(this.favRoutes.get(key)).getString("cityId"), key, false);
	}
	this.favRoutes = favRoutes;
    }

    public void setFcmToken(String fcmToken) {
	this.fcmToken = fcmToken;
    }

    public void setFirebaseIdToken(String firebaseIdToken) {
	this.firebaseIdToken = firebaseIdToken;
    }

    /**
     * Only "male" and "female" go to Amplitude, as "$gender" with "m" or "f". A null gender throws
     * inside the try and is only printed, after the field has been set.
     */
    public void setGender(String gender) {
	this.gender = gender;
	try {
	    if (gender.equals("male") || gender.equals("female")) {
		UalabeeUser.userPropsBundle.putString("$gender", gender.equals("male") ? "m" : "f");
		com.amplitude.api.Amplitude.getInstance().setUserProperties(l0.A(UalabeeUser.userPropsBundle));
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    public void setId(Long id) {
	this.id = id;
    }

    public void setInitProfileSetup(boolean initProfileSetup) {
	this.initProfileSetup = initProfileSetup;
    }

    public void setLastSearchTimestamp(long lastSearchTimestamp) {
	this.lastSearchTimestamp = lastSearchTimestamp;
    }

    public void setLevel(String level) {
	this.level = level;
	try {
	    UalabeeUser.userPropsBundle.putString("level", this.level);
	    com.amplitude.api.Amplitude.getInstance().setUserProperties(l0.A(UalabeeUser.userPropsBundle));
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    public void setLocation(Location location) {
	this.location = location;
    }

    public void setNewsletterSubscribed(boolean newsletterSubscribed) {
	this.newsletterSubscribed = newsletterSubscribed;
    }

    public void setNickname(String nickname) {
	this.nickname = nickname;
	try {
	    UalabeeUser.userPropsBundle.putString("nickname", this.nickname);
	    com.amplitude.api.Amplitude.getInstance().setUserProperties(l0.A(UalabeeUser.userPropsBundle));
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    public void setRoutines(ArrayList<Routine> routines) {
	this.routines = routines;
    }

    public void setScore(long score) {
	this.score = score;
	try {
	    UalabeeUser.userPropsBundle.putLong("user_score", this.score);
	    com.amplitude.api.Amplitude.getInstance().setUserProperties(l0.A(UalabeeUser.userPropsBundle));
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    public void setSpecialUserDetails(SpecialUserDetails specialUserDetails) {
	this.specialUserDetails = specialUserDetails;
    }

    /**
     * A registered user is identified to Amplitude and Heap, while an anonymous one clears the
     * Amplitude id. If there is no current user, isAnonymous throws, the rest of the calls are
     * skipped, and the error is logged.
     */
    public void setUserId(String userId) {
	this.userId = userId;
	try {
	    if (!FirebaseAuth.getInstance().getCurrentUser().isAnonymous()) {
		com.amplitude.api.Amplitude.getInstance().setUserId(userId);
		Heap.identify(userId);
	    } else {
		com.amplitude.api.Amplitude.getInstance().setUserId(null);
	    }
	    FirebaseAnalytics.getInstance(UalabeeApplication.getAppContext())
		.setUserProperty("amplitude_device_id", com.amplitude.api.Amplitude.getInstance().getDeviceId());
	    FirebaseCrashlytics.getInstance().setUserId(userId);
	    FirebaseAnalytics.getInstance(UalabeeApplication.getAppContext()).setUserId(FirebaseAuth.getInstance().getCurrentUser().getUid());
	    if (FirebaseRemoteConfig.getInstance().getBoolean("session_recording_enabled")) {
		Smartlook.getInstance().getUser().setIdentifier(userId);
	    }
	    Clarity.setCustomUserId(userId);
	} catch (Exception e) {
	    Log.e(TAG, e.toString(), e);
	    FirebaseCrashlytics.getInstance().recordException(e);
	}
    }

    /**
     * Sends the property to the external services first. Then, if it is transferable, it is saved
     * in a JSON object under "pref-key-user-properties", replacing any earlier value with the same
     * name.
     */
    public synchronized void setUserProperty(Context context, String propName, String propValue) {
	// A null context falls back to the application context so SharedPreferences can still be
	// opened.
	if (context == null) {
	    context = UalabeeApplication.getAppContext();
	}
	try {
	    setExternalUserProperty(context, propName, propValue);
	    SharedPreferences userPropertiesSp =
		context.getSharedPreferences(context.getString(R.string.user_properties_preferences), Context.MODE_PRIVATE);
	    String userPropertiesStringify = userPropertiesSp.getString("pref-key-user-properties", null);
	    if (userPropertiesStringify != null) {
		if (isUserPropertyTransferable(propName)) {
		    JSONObject userPropertiesJson = new JSONObject(userPropertiesStringify);
		    if (userPropertiesJson.has(propName)) {
			userPropertiesJson.remove(propName);
			userPropertiesJson.put(propName, propValue);
		    } else {
			userPropertiesJson.put(propName, propValue);
		    }
		    userPropertiesSp.edit().putString("pref-key-user-properties", userPropertiesJson.toString()).apply();
		}
	    } else if (isUserPropertyTransferable(propName)) {
		JSONObject userPropertiesJson = new JSONObject();
		userPropertiesJson.put(propName, propValue);
		userPropertiesSp.edit().putString("pref-key-user-properties", userPropertiesJson.toString()).apply();
	    }
	} catch (Exception e) {
	    // Any failure retries the whole call on a new thread after 300 to 3,000 ms, since
	    // nextInt(2701) gives 0 to 2,700. Each failed retry schedules another one.
	    FirebaseCrashlytics.getInstance().recordException(e);
	    Context finalContext = context;
	    Thread thread = new Thread(new Runnable() {
		@Override public void run() {
		    try {
			Thread.sleep(new Random().nextInt(2701) + 300);
			setUserProperty(finalContext, propName, propValue);
		    } catch (InterruptedException ex) {
			throw new RuntimeException(ex);
		    }
		}
	    });
	    thread.start();
	}
    }

    /**
     * Sends every stored property to the external services again. When the transport-type survey
     * is done, it also passes the survey answers, the current_city_id property and the previous
     * user id to Y.b.
     */
    public synchronized void transferUserProperties(Context context) {
	SharedPreferences userPropertiesSp =
	    context.getSharedPreferences(context.getString(R.string.user_properties_preferences), Context.MODE_PRIVATE);
	SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
	String userPropertiesStringify = userPropertiesSp.getString("pref-key-user-properties", null);
	boolean isSurveyCompleted = defaultPrefs.getBoolean("was-transport-type-survey-completed", false);
	if (userPropertiesStringify != null) {
	    try {
		JSONObject userPropertiesJson = new JSONObject(userPropertiesStringify);
		Iterator<String> keys = userPropertiesJson.keys();
		while (keys.hasNext()) {
		    String propName = keys.next();
		    setExternalUserProperty(context, propName, (String) userPropertiesJson.get(propName));
		}
		if (isSurveyCompleted) {
		    String selectionsString = defaultPrefs.getString("transport-type-survey-answers", null);
		    JSONArray transportTypesArray = new JSONArray(selectionsString);
		    JSONObject transportExperimentJson = new JSONObject();
		    // Throws JSONException when current_city_id was never stored, and the catch below
		    // rethrows it as a RuntimeException.
		    transportExperimentJson.put("city_id", userPropertiesJson.get("current_city_id"));
		    transportExperimentJson.put("transport_types", transportTypesArray);
		    transportExperimentJson.put("previous_user_id", defaultPrefs.getString("pref-key-previous-user-id", null));
		    Y.b(transportExperimentJson);
		}
	    } catch (JSONException e) {
		throw new RuntimeException(e);
	    }
	}
    }

    /**
     * Any name that contains "has_", such as "user_has_favs", is transferable. Other names must
     * appear exactly in l0.a_4.
     */
    private boolean isUserPropertyTransferable(String propName) {
	if (propName.matches(".*has_.*")) {
	    return true;
	}
	String[] transferableUserProperties = l0.a_4;
	for (String transferableUserProperty : transferableUserProperties) {
	    if (transferableUserProperty.equals(propName)) {
		return true;
	    }
	}
	return false;
    }

    /**
     * <p>Update the FirebaseIdToken of user with a new valid one</p>
     *
     * @return Boolean task
     */
    public Task<Boolean> updateIdToken() {
	// If nobody is signed in, the task fails with "Current user is null". Otherwise it stores the
	// token and resolves true, or fails with the token request's exception.
	TaskCompletionSource<Boolean> taskCompletionSource = new TaskCompletionSource<>();
	if (FirebaseAuth.getInstance().getCurrentUser() != null) {
	    FirebaseAuth.getInstance()
		.getCurrentUser()
		.getIdToken(false)
		.addOnCompleteListener(task -> {
		    if (task.isSuccessful()) {
			setFirebaseIdToken(task.getResult().getToken());
			// Update the token's expiration time, 15 minutes before the absolute expiration.
			h.a =
			    (task.getResult().getExpirationTimestamp() * 1000) - TimeUnit.MINUTES.toMillis(15);
			taskCompletionSource.trySetResult(true);
		    } else {
			taskCompletionSource.trySetException(task.getException());
		    }
		});
	} else {
	    taskCompletionSource.trySetException(new Exception("Current user is null"));
	}
	return taskCompletionSource.getTask();
    }
}

package com.microsoft.clarity.L4;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.util.Log;

import com.fenrevo.fenrevo.UalabeeApplication;
import com.fenrevo.fenrevo.objects.UalabeeUser;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import pe.treep.app.R;

/**
 * The app's HTTP client: the requests to its REST API, whose base URL is the api_base_url string,
 * and to the card-balance and image addresses a city config or a push message names. The calls
 * block, so callers make them off the main thread; only t runs its request on a worker thread.
 */
public final class h {
    /** Time (ms) after which the stored Firebase ID token is renewed: 15 minutes before it expires. */
    public static long a;

    private static final String TAG = "h";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final MediaType FORM = MediaType.get("application/x-www-form-urlencoded; charset=utf-8");
    private static final ExecutorService WORKER = Executors.newCachedThreadPool();
    /** Keeps cookies per host, so a captcha and the balance request that answers it share a session. */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .cookieJar(new CookieJar() {
                private final Map<String, List<Cookie>> cookies = new HashMap<>();

                @Override
                public synchronized void saveFromResponse(HttpUrl url, List<Cookie> received) {
                    List<Cookie> kept = new ArrayList<>(received);
                    List<Cookie> stored = cookies.get(url.host());
                    if (stored != null) {
                        for (Cookie old : stored) {
                            boolean replaced = false;
                            for (Cookie cookie : received) {
                                replaced |= cookie.name().equals(old.name());
                            }
                            if (!replaced) kept.add(old);
                        }
                    }
                    cookies.put(url.host(), kept);
                }

                @Override
                public synchronized List<Cookie> loadForRequest(HttpUrl url) {
                    List<Cookie> matching = new ArrayList<>();
                    List<Cookie> stored = cookies.get(url.host());
                    if (stored != null) {
                        for (Cookie cookie : stored) {
                            if (cookie.expiresAt() > System.currentTimeMillis() && cookie.matches(url)) {
                                matching.add(cookie);
                            }
                        }
                    }
                    return matching;
                }
            })
            .build();

    private h() {
    }

    /** Base URL of the app's REST API, ending in "/"; callers append the endpoint path. */
    public static String g() {
        return UalabeeApplication.getAppContext().getString(R.string.api_base_url);
    }

    /**
     * Sends body as JSON with the given method, signed with token (the user's Firebase ID token
     * when it is null) and the app's version code, and gives the JSON the server answers. A
     * request the server refuses or fails gives {"result": status code}, e.g. {"result": 403}.
     */
    public static JSONObject r(String url, JSONObject body, String method, int versionCode, String token)
            throws IOException, JSONException {
        Request.Builder request = signed(new Request.Builder().url(url), token)
                .header("X-App-Version", String.valueOf(versionCode));
        boolean bodyless = "GET".equals(method) || "HEAD".equals(method);
        request.method(method, bodyless ? null : RequestBody.create(body.toString(), JSON));
        try (Response response = CLIENT.newCall(request.build()).execute()) {
            if (!response.isSuccessful()) {
                return new JSONObject().put("result", response.code());
            }
            return new JSONObject(response.body().string());
        }
    }

    /** POSTs body as JSON, signed like r; the server's JSON, or an empty object when it refuses. */
    public static JSONObject q(String url, JSONObject body) throws IOException, JSONException {
        Request request = signed(new Request.Builder().url(url), null)
                .post(RequestBody.create(body.toString(), JSON))
                .build();
        try (Response response = CLIENT.newCall(request).execute()) {
            return response.isSuccessful() ? new JSONObject(response.body().string()) : new JSONObject();
        }
    }

    /** Sends a form-encoded body ("a=1&b=2") with the given method; the JSON answer, or null if it fails. */
    public static JSONObject s(String url, String body, String method) {
        if (url == null) return null;
        return readJson(new Request.Builder().url(url).method(method, RequestBody.create(body, FORM)).build());
    }

    /** GETs url; the JSON answer, or null if the request fails. */
    public static JSONObject u(String url) {
        return readJson(new Request.Builder().url(url).get().build());
    }

    /**
     * POSTs the JSON text body to url on a worker thread, signed like r. The task fails when the
     * request fails or the server refuses it.
     */
    public static Task<JSONObject> t(String url, String body) {
        return Tasks.call(WORKER, () -> {
            Request request = signed(new Request.Builder().url(url), null)
                    .post(RequestBody.create(body, JSON))
                    .build();
            try (Response response = CLIENT.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    throw new IOException("HTTP " + response.code() + " from " + url);
                }
                return new JSONObject(response.body().string());
            }
        });
    }

    /** Downloads the image at url (a notification icon or picture); null if it can't be had. */
    public static Bitmap e(String url) {
        try (Response response = CLIENT.newCall(new Request.Builder().url(url).build()).execute()) {
            return response.isSuccessful() ? BitmapFactory.decodeStream(response.body().byteStream()) : null;
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
            return null;
        }
    }

    /** Downloads a card-balance captcha image; its session cookie goes with the balance request. */
    public static Bitmap f(String url) {
        return e(url);
    }

    private static JSONObject readJson(Request request) {
        try (Response response = CLIENT.newCall(request).execute()) {
            return response.isSuccessful() ? new JSONObject(response.body().string()) : null;
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
            return null;
        }
    }

    /** Adds the bearer token: the given one, or the signed-in user's Firebase ID token. */
    private static Request.Builder signed(Request.Builder request, String token) {
        String bearer = token != null ? token : idToken();
        return bearer != null ? request.header("Authorization", "Bearer " + bearer) : request;
    }

    /** The user's ID token, renewed first when it is past its time and the caller may wait. */
    private static String idToken() {
        UalabeeUser user = UalabeeUser.getInstance();
        if (System.currentTimeMillis() > a && Looper.myLooper() != Looper.getMainLooper()) {
            try {
                Tasks.await(user.updateIdToken(), 20, TimeUnit.SECONDS);
            } catch (Exception ex) {
                Log.e(TAG, "ID token not renewed: " + ex);
            }
        }
        return user.getFirebaseIdToken();
    }
}

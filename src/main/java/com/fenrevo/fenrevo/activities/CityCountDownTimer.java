package com.fenrevo.fenrevo.activities;

import android.os.CountDownTimer;

import com.fenrevo.fenrevo.objects.CityBikesStation;
import com.fenrevo.fenrevo.objects.ConfigCiudad;
import com.google.android.gms.maps.GoogleMap;
import com.microsoft.clarity.L4.h;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Keeps the bike-share stations of a city fresh on the map for a while: on every tick (each
 * minute) the stations of the city's CityBikes networks are fetched again and the station markers
 * around the camera are redrawn. When the time is up the refresh stops until the map resumes.
 */
public class CityCountDownTimer extends CountDownTimer {
    private static final String NETWORKS_URL = "https://api.citybik.es/v2/networks/";

    private final MapsActivity activity;
    private final ConfigCiudad city;

    public CityCountDownTimer(MapsActivity activity, long millisInFuture, long countDownInterval, ConfigCiudad city) {
        super(millisInFuture, countDownInterval);
        this.activity = activity;
        this.city = city;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        String networks = city.getConf().getBikeNetworks();
        if (networks == null || networks.isEmpty()) {
            return;
        }
        activity.bikeIconUrl = city.getConf().getBikeIcon();
        new Thread(() -> {
            ArrayList<CityBikesStation> stations = new ArrayList<>();
            for (String network : networks.split(",")) {
                JSONObject answer = h.u(NETWORKS_URL + network.trim());
                JSONObject body = answer == null ? null : answer.optJSONObject("network");
                JSONArray list = body == null ? null : body.optJSONArray("stations");
                for (int i = 0; list != null && i < list.length(); i++) {
                    JSONObject station = list.optJSONObject(i);
                    if (station != null) stations.add(new CityBikesStation(station));
                }
            }
            activity.runOnUiThread(() -> onStationsLoaded(stations));
        }).start();
    }

    private void onStationsLoaded(ArrayList<CityBikesStation> stations) {
        MapsActivity.setBikeStations(activity, stations);
        GoogleMap map = MapsActivity.getGoogleMap(activity);
        // While a report is being placed the station markers stay off the map.
        if (map != null && !activity.cameraMoved && activity.bikeIconUrl != null) {
            MapsActivity.requestBikeStations(activity, map.getCameraPosition().zoom, map.getCameraPosition().target);
        }
    }

    @Override
    public void onFinish() {
        MapsActivity.cityTimerActive = false;
    }
}

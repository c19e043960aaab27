package com.microsoft.clarity.S4;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import com.microsoft.clarity.T4.c;

import java.util.List;

/** The user's saved places (home, work, favourites) cached per city. */
@Dao
public interface g {
    @Query("SELECT * FROM saved_places WHERE place_id = :placeId LIMIT 1")
    c a(String placeId);

    @Query("SELECT * FROM saved_places WHERE city_id = :cityId")
    List<c> b(int cityId);

    @Query("DELETE FROM saved_places WHERE place_id = :placeId")
    void c(String placeId);

    @Insert
    void d(c place);

    /** Counts one more use of the place with this name and stamps the time of it. */
    @Query("UPDATE saved_places SET uses = uses + 1,"
            + " updated_at = CAST(strftime('%s', 'now') AS INTEGER) * 1000 WHERE name = :name")
    void g(String name);

    @Query("UPDATE saved_places SET name = :name, lat = :lat, lng = :lng WHERE place_id = :placeId")
    void updatePlace(String placeId, String name, double lat, double lng);

    @Query("DELETE FROM saved_places")
    void deleteAll();
}

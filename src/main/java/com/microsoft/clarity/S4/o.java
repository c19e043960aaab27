/*
 * Room DAO for route rows per city, with a favourite flag that can be updated on its own.
 */
package com.microsoft.clarity.S4;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import com.fenrevo.fenrevo.objects.Route;

import java.util.List;

/** The lines of each city, with the user's favourite flag. */
@Dao
public interface o {
    @Query("SELECT * FROM routes WHERE city_id = :cityId")
    List<Route> getRoutes(String cityId);

    /** The city's favourite lines. */
    @Query("SELECT * FROM routes WHERE city_id = :cityId AND favorite = 1")
    List<Route> d(String cityId);

    /**
     * Default abort strategy: inserting a route whose key already exists fails.
     */
    @Insert
    void insertRoutes(List<Route> routes);

    /**
     * Updates only the row matching both city and route, so an id unknown in that city changes
     * nothing.
     */
    @Query("UPDATE routes SET favorite = :favorite WHERE city_id = :cityId AND route_id = :routeId")
    void updateFavorite(String cityId, String routeId, boolean favorite);

    /**
     * Deleting a city's routes also drops their favourite flags. Routes inserted again start with
     * whatever favourite value they carry.
     */
    @Query("DELETE FROM routes WHERE city_id = :cityId")
    void deleteRoutes(String cityId);
}

/*
 * Room DAO for info page rows per city: read, insert as a batch, and delete by city.
 */
package com.microsoft.clarity.S4;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import com.fenrevo.fenrevo.objects.CityInfo;

import java.util.List;

/** The information pages of each city. */
@Dao
public interface q {
    @Query("SELECT * FROM city_info WHERE city_id = :cityId")
    List<CityInfo> getByCityId(String cityId);

    /**
     * Default abort strategy, so a city's existing rows are deleted first if the new ones share
     * their keys.
     */
    @Insert
    void insertAll(List<CityInfo> cityInfos);

    @Query("DELETE FROM city_info WHERE city_id = :cityId")
    void deleteByCityId(String cityId);
}

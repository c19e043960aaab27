/*
 * Room DAO for city rows grouped by numeric country id.
 */
package com.microsoft.clarity.S4;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.fenrevo.fenrevo.objects.City;

import java.util.List;

/** The cities of each country. */
@Dao
public interface u {
    /**
     * REPLACE overwrites a city whose key exists. Cities dropped from a country's new list remain
     * until b deletes them.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void a(List<City> cities);

    @Query("DELETE FROM cities WHERE country_id = :countryId")
    void b(int countryId);

    @Query("SELECT * FROM cities WHERE country_id = :countryId")
    List<City> c(int countryId);
}

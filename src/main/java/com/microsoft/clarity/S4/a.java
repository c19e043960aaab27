package com.microsoft.clarity.S4;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import com.microsoft.clarity.T4.d;

import java.util.List;

/** Search history: the places the user looked up, newest first. */
@Dao
public interface a {
    @Insert
    long insert(d record);

    @Query("DELETE FROM search_history")
    void a();

    /** The latest record of each place name searched in the city, newest first. */
    @Query("SELECT * FROM search_history WHERE id IN (SELECT MAX(id) FROM search_history"
            + " WHERE city_id = :cityId GROUP BY name) ORDER BY timestamp DESC LIMIT :limit")
    List<d> b(String cityId, int limit);
}

/*
 * Room DAO for alert rows kept per city: a deletes a city's rows, b reads them and c inserts a
 * batch.
 */
package com.microsoft.clarity.S4;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import com.fenrevo.fenrevo.objects.Alert;

import java.util.List;

/** Alerts cached per city. */
@Dao
public interface i {
    @Query("DELETE FROM alerts WHERE city_id = :cityId")
    void a(String cityId);

    @Query("SELECT * FROM alerts WHERE city_id = :cityId")
    List<Alert> b(String cityId);

    /**
     * Uses the default abort strategy, so inserting a row whose key already exists fails. A city's
     * alerts are refreshed by calling a before c.
     */
    @Insert
    void c(List<Alert> alerts);
}

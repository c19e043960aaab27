/*
 * Room DAO for the country rows: read all, store a batch, clear all.
 */
package com.microsoft.clarity.S4;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.fenrevo.fenrevo.objects.Country;

import java.util.List;

/** The countries the app serves. */
@Dao
public interface s {
    @Query("SELECT * FROM countries")
    List<Country> getAll();

    /**
     * REPLACE overwrites a country whose primary key exists, so storing the same list twice leaves
     * one row each.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<Country> countries);

    @Query("DELETE FROM countries")
    void deleteAll();
}

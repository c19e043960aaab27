/*
 * Room DAO for card rows kept per city, with a rename that touches only the name column.
 */
package com.microsoft.clarity.S4;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.fenrevo.fenrevo.objects.Tarjeta;

import java.util.List;

/** The user's transport cards, cached per city. */
@Dao
public interface w {
    @Query("DELETE FROM cards WHERE city_id = :cityId")
    void a(String cityId);

    @Query("SELECT * FROM cards WHERE city_id = :cityId")
    List<Tarjeta> b(String cityId);

    /**
     * REPLACE overwrites a card whose primary key exists instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void c(List<Tarjeta> cards);

    /**
     * Matches both card and city. A card id from another city is not renamed, and no match changes
     * nothing.
     */
    @Query("UPDATE cards SET name = :name WHERE card_id = :cardId AND city_id = :cityId")
    void d(String cardId, String cityId, String name);
}

/*
 * Room DAO for the cached user profile rows, read by user id, inserted, updated and cleared.
 */
package com.microsoft.clarity.S4;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import com.fenrevo.fenrevo.objects.UalabeeUser;

/** The signed-in user's profile as cached on the device. */
@Dao
public interface k {
    /**
     * Room returns null when no row has this user id.
     */
    @Query("SELECT * FROM users WHERE user_id = :userId LIMIT 1")
    UalabeeUser getUserById(String userId);

    @Insert
    void insertUser(UalabeeUser user);

    /**
     * Matches the row by its primary key and changes nothing if no row matches.
     */
    @Update
    void updateUser(UalabeeUser user);

    @Query("DELETE FROM users")
    void deleteAll();
}

/*
 * Room DAO for the blocked-user rows keyed by user id.
 */
package com.microsoft.clarity.S4;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.microsoft.clarity.T4.a;

import java.util.List;

/** The users the signed-in user has blocked. */
@Dao
public interface y {
    @Query("SELECT * FROM blocked_users")
    List<a> getAll();

    /**
     * IGNORE leaves an existing row untouched, so blocking the same user twice keeps one row and
     * raises no error.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    void insert(a user);

    /**
     * Room deletes by primary key, so any instance with the same user id removes the row.
     */
    @Delete
    void delete(a user);
}

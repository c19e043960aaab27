/*
 * Room DAO for contribution rows kept per user: a deletes a user's rows, b reads them and c stores
 * a batch.
 */
package com.microsoft.clarity.S4;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.fenrevo.fenrevo.objects.Contribution;

import java.util.List;

/** The user's contributions (map edits, reports) cached per user. */
@Dao
public interface m {
    @Query("DELETE FROM contributions WHERE user_id = :userId")
    void a(String userId);

    @Query("SELECT * FROM contributions WHERE user_id = :userId")
    List<Contribution> b(String userId);

    /**
     * REPLACE overwrites a row whose primary key exists instead of failing. Rows missing from a
     * new list stay until a removes them.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void c(List<Contribution> contributions);
}

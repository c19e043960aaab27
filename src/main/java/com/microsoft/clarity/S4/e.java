package com.microsoft.clarity.S4;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import com.fenrevo.fenrevo.objects.Mission;

import java.util.List;

/** The missions and the user's progress on them. */
@Dao
public interface e {
    @Query("SELECT * FROM missions")
    List<Mission> getAll();

    /** Claimed missions. */
    @Query("SELECT * FROM missions WHERE claimed = 1")
    List<Mission> c();

    /** Missions with no progress yet. */
    @Query("SELECT * FROM missions WHERE current_progress_value = 0")
    List<Mission> d();

    @Query("UPDATE missions SET claimed = 1 WHERE mission_id = :missionId")
    void e(String missionId);

    /** Completed missions whose reward is not claimed yet. */
    @Query("SELECT * FROM missions WHERE claimed = 0 AND current_progress_value >= completed_value")
    List<Mission> f();

    @Insert
    void g(Mission mission);

    /** One step more on the unclaimed missions whose needed action is [action], up to their completed value. */
    @Query("UPDATE missions SET current_progress_value = current_progress_value + 1 "
            + "WHERE claimed = 0 AND needed_action = :action AND current_progress_value < completed_value")
    void h(String action);

    @Query("DELETE FROM missions")
    void deleteAll();
}

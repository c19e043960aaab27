package com.microsoft.clarity.S4;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import com.microsoft.clarity.T4.b;

import java.util.List;

/** Inbox messages, kept per city. */
@Dao
public interface c {
    /** Returns the row id of the stored message. */
    @Insert
    long insert(b message);

    @Query("SELECT * FROM messages WHERE city_id = :cityId ORDER BY id DESC")
    List<b> getMessages(String cityId);

    @Query("SELECT * FROM messages WHERE id = :id AND city_id = :cityId")
    b getMessage(int id, String cityId);

    @Query("UPDATE messages SET read = :read WHERE id = :id AND city_id = :cityId")
    void setRead(int id, boolean read, String cityId);

    @Query("DELETE FROM messages WHERE city_id = :cityId")
    void deleteMessages(String cityId);

    /** The city's messages whose read flag equals read. */
    @Query("SELECT * FROM messages WHERE read = :read AND city_id = :cityId")
    List<b> a(boolean read, String cityId);
}

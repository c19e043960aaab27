package com.microsoft.clarity.T4;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.util.Objects;

/**
 * A user the signed-in user has blocked. Equal by user id, so a list of them can be asked
 * whether it contains a given author.
 */
@Entity(tableName = "blocked_users")
public class a {
    @PrimaryKey
    @NonNull
    @ColumnInfo(name = "user_id")
    public String userId;

    public a(@NonNull String userId) {
        this.userId = userId;
    }

    public String b() {
        return userId;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof a && Objects.equals(((a) other).userId, userId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(userId);
    }
}

/*
 * Room entity for the messages table, holding each stored push message with its display fields,
 * read flag and city. The setters each fill one column before the message is inserted through the
 * messages DAO, which returns the new row id.
 */
package com.microsoft.clarity.T4;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A push message kept for the inbox of one city. The row id identifies it in the tap and dismiss
 * intents of its notification.
 */
@Entity(tableName = "messages")
public class b {
    @PrimaryKey(autoGenerate = true)
    public int id;
    @ColumnInfo(name = "notification_id")
    public String notificationId;
    @ColumnInfo(name = "title")
    public String title;
    @ColumnInfo(name = "content")
    public String content;
    @ColumnInfo(name = "color")
    public String color;
    @ColumnInfo(name = "icon")
    public String icon;
    @ColumnInfo(name = "image")
    public String image;
    /**
     * Boxed Boolean, so it can be null and is stored as NULL. A caller reading it must handle null
     * before unboxing.
     */
    @ColumnInfo(name = "silent")
    public Boolean silent;
    /**
     * A primitive, so a new message starts as unread (false) unless u sets it.
     */
    @ColumnInfo(name = "read")
    public boolean read;
    /**
     * Every per-city query in the messages DAO filters on this column. A message saved with a null
     * city matches none of them.
     */
    @ColumnInfo(name = "city_id")
    public String cityId;
    @ColumnInfo(name = "url")
    public String url;

    /**
     * The setters m to x each assign one column directly without checks, so null values pass
     * through to the row.
     */
    public void m(String cityId) {
        this.cityId = cityId;
    }

    public void n(String color) {
        this.color = color;
    }

    public void o(String content) {
        this.content = content;
    }

    public void q(String icon) {
        this.icon = icon;
    }

    public void s(String image) {
        this.image = image;
    }

    public void t(String notificationId) {
        this.notificationId = notificationId;
    }

    public void u(boolean read) {
        this.read = read;
    }

    public void v(Boolean silent) {
        this.silent = silent;
    }

    public void w(String title) {
        this.title = title;
    }

    public void x(String url) {
        this.url = url;
    }
}

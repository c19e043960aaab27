package com.microsoft.clarity.utils

import android.content.Context
import androidx.room.Room
import com.fenrevo.fenrevo.db.AppDatabase

@Volatile
private var database: AppDatabase? = null

/**
 * The process's one AppDatabase, built on first use. Room refuses queries on the main thread, so
 * callers query it from a worker thread.
 */
fun Context?.getDatabase(): AppDatabase =
    database ?: synchronized(AppDatabase::class.java) {
        database ?: Room.databaseBuilder(this!!.applicationContext, AppDatabase::class.java, "app_database")
            .build()
            .also { database = it }
    }

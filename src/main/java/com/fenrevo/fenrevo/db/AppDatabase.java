/*
 * Declares the Room database: thirteen entity classes, schema version 14, and an automatic
 * migration from version 12 to 13. Room generates the concrete subclass and the bodies of the
 * thirteen abstract accessors, each returning one DAO type. Any change to an entity's columns
 * needs the version raised and a way to migrate to it, or Room rejects the existing on-device
 * database when it opens.
 */
package com.fenrevo.fenrevo.db;

import androidx.room.AutoMigration;
import androidx.room.Database;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;

import com.fenrevo.fenrevo.db.converters.Converters;
import com.fenrevo.fenrevo.objects.Alert;
import com.fenrevo.fenrevo.objects.City;
import com.fenrevo.fenrevo.objects.CityInfo;
import com.fenrevo.fenrevo.objects.Contribution;
import com.fenrevo.fenrevo.objects.Country;
import com.fenrevo.fenrevo.objects.Mission;
import com.fenrevo.fenrevo.objects.Route;
import com.fenrevo.fenrevo.objects.Tarjeta;
import com.fenrevo.fenrevo.objects.UalabeeUser;
import com.microsoft.clarity.S4.e;
import com.microsoft.clarity.S4.g;
import com.microsoft.clarity.S4.i;
import com.microsoft.clarity.S4.k;
import com.microsoft.clarity.S4.m;
import com.microsoft.clarity.S4.o;
import com.microsoft.clarity.S4.q;
import com.microsoft.clarity.S4.s;
import com.microsoft.clarity.S4.u;
import com.microsoft.clarity.S4.w;
import com.microsoft.clarity.S4.y;
import com.microsoft.clarity.T4.a;
import com.microsoft.clarity.T4.b;
import com.microsoft.clarity.T4.c;
import com.microsoft.clarity.T4.d;

/**
 * Declared at database level, so the conversions in Converters apply to every entity and DAO
 * listed here.
 */
@TypeConverters({
        Converters.class
})
@Database(entities = {d.class, b.class, Mission.class, c.class, Alert.class, UalabeeUser.class,
        Contribution.class, Route.class, CityInfo.class, Country.class, City.class, Tarjeta.class, a.class}, version = 14,
        autoMigrations = {
                @AutoMigration(from = 12, to = 13)
        })
public abstract class AppDatabase extends RoomDatabase {
    // Room implements each accessor; the DAO instances come from the generated class, so callers
    // get them only through a built AppDatabase.
    public abstract com.microsoft.clarity.S4.a searchHistoryDao();
    public abstract com.microsoft.clarity.S4.c messageDao();
    public abstract e missionDao();
    public abstract g savedPlaceDao();
    public abstract i alertDao();
    public abstract k userDao();
    public abstract m contributionDao();
    public abstract o routeDao();
    public abstract q cityInfoDao();
    public abstract s countryDao();
    public abstract u cityDao();
    public abstract w cardDao();
    public abstract y blockedUserDao();
}

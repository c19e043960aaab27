/*
 * Models one transit route as a single data class that is at once a Room row in the routes table,
 * a kotlinx and Gson JSON shape keyed by snake_case names, and a Parcelable. Its compareTo builds
 * a sort order from favorite status, transport type and a spaced-out display name, while equals
 * and hashCode check a fixed set of fields. The companion methods reach the route DAO through
 * getDatabase on a Context. Each of them starts its own Thread, returns a Play services Task at
 * once and completes that Task from the thread.
 */
package com.fenrevo.fenrevo.objects

import android.content.Context
import android.os.Parcelable
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.annotations.SerializedName
import com.microsoft.clarity.utils.getDatabase
import kotlinx.parcelize.IgnoredOnParcel
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

@Entity(tableName = "routes")
@Serializable
@Parcelize
data class Route (
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo(name = "city_id") var cityId: String? = null,
    @SerializedName("route_id") @SerialName("route_id") @ColumnInfo(name = "route_id") var routeId: String,
    @SerializedName("agency_id") @SerialName("agency_id") @ColumnInfo(name = "agency_id") var agencyId: String? = null,
    @SerializedName("route_short_name") @SerialName("route_short_name") @ColumnInfo(name = "route_short_name") var routeShortName: String,
    @SerializedName("route_long_name") @SerialName("route_long_name") @ColumnInfo(name = "route_long_name") var routeLongName: String? = null,
    @SerializedName("route_desc") @SerialName("route_desc") @ColumnInfo(name = "route_desc") var routeDesc: String? = null,
    @SerializedName("route_type") @SerialName("route_type") @ColumnInfo(name = "route_type") var routeType: Int? = null,
    @SerializedName("route_color") @SerialName("route_color") @ColumnInfo(name = "route_color") var routeColor: String? = null,
    @ColumnInfo(name = "favorite") var favorite: Boolean = false,
    @SerializedName("route_sort_order") @SerialName("route_sort_order") @ColumnInfo(name = "route_sort_order") var routeSortOrder: String? = null,
    @SerializedName("continuous_pickup") @SerialName("continuous_pickup") @ColumnInfo(name = "continuous_pickup") var continuousPickup: String? = null,
    @SerializedName("continuous_drop_off") @SerialName("continuous_drop_off") @ColumnInfo(name = "continuous_drop_off") var continuousDropOff: String? = null,
    @Transient @ColumnInfo(name = "line_icon") var lineIcon: String? = null,
    @SerializedName("transport_type") @SerialName("transport_type") @ColumnInfo(name = "transport_type") var transportType: TransportType,
    @SerializedName("affected_route") @SerialName("affected_route") @ColumnInfo(name = "affected_route") var affectedRoute: Boolean? = null,
    @SerializedName("provider") @SerialName("provider") @ColumnInfo(name = "provider") var provider: String? = null,
    @Transient @ColumnInfo(name = "selected") var selected: Boolean = false,
    @Transient @ColumnInfo(name = "alert") var alert: Alert? = null,
    @Transient @ColumnInfo(name = "user_report_id") var userReportId: String? = null,
    @IgnoredOnParcel @ColumnInfo(name = "agency") var agency: JsonObject? = null
): Parcelable, Comparable<Route> {

    // Orders favorites first, then by transport type and the name of the route
    override fun compareTo(other: Route): Int {
        // The favorite weight of 2000 is larger than a transport gap of three steps (3 × 500 =
        // 1500). When this is a favorite and other is not, favScore2 - favScore is -2000, so this
        // sorts earlier.
        var favScore = if(this.favorite) 2000 else 0
        var favScore2 = if(other.favorite) 2000 else 0

        // This is the difference of the transport ids times 500. For example, ids 1 and 3 give
        // -1000, which favors the lower id when favorite status matches.
        val transportScore = (this.transportType.transportTypeId - other.transportType.transportTypeId) * 500

        // The sort key falls back to routeLongName only when routeShortName is empty, and to an
        // empty string when that is null as well, the same fallback getRouteName uses.
        var sort1 = this.routeShortName.ifEmpty { this.routeLongName ?: "" }
        var sort2 = other.routeShortName.ifEmpty { other.routeLongName ?: "" }

        sort1 = getNameWithSpaceBetweenNumberAndWord(sort1)
        sort2 = getNameWithSpaceBetweenNumberAndWord(sort2)

        // String.compareTo returns the char difference at the first mismatch, or else the length
        // difference. So "12" against "5" gives -4, and names order by characters, not by numeric
        // value.
        val nameResult = sort1.compareTo(sort2)
        // A negative total means this sorts first. For example, a favorite this (-2000), the same
        // transport type (0) and a name result of -4 sum to -2004.
        return (favScore2 - favScore) + transportScore + nameResult
    }

    // Gets a string and returns the name of the route with the number separated by a space
    private fun getNameWithSpaceBetweenNumberAndWord(name: String): String {
        // Both alternatives are zero-width lookarounds at a letter-digit or digit-letter boundary,
        // so a space is inserted and nothing is removed: "N12B" becomes "N 12 B". Only the ASCII
        // letters A-Z and a-z count as letters here.
        return name.replace("(?<=[A-Za-z])(?=[0-9])|(?<=[0-9])(?=[A-Za-z])".toRegex(), " ")
    }

    @Override
    override fun equals(other: Any?): Boolean {
        // The fields compared here must match the fields hashed in hashCode, because hash-based
        // collections need equal routes to have equal hashes; a field added to one must be added
        // to the other. Two rows with different ids but the same compared fields are equal.
        return if(other is Route) {
            other.cityId == this.cityId &&
                    other.routeId == this.routeId &&
                    other.agencyId == this.agencyId &&
                    other.routeShortName == this.routeShortName &&
                    other.routeLongName == this.routeLongName &&
                    other.routeDesc == this.routeDesc &&
                    other.routeType == this.routeType &&
                    other.routeColor == this.routeColor &&
                    other.favorite == this.favorite &&
                    other.routeSortOrder == this.routeSortOrder &&
                    other.continuousPickup == this.continuousPickup &&
                    other.continuousDropOff == this.continuousDropOff &&
                    other.lineIcon == this.lineIcon &&
                    other.transportType == this.transportType &&
                    other.affectedRoute == this.affectedRoute
        } else false
    }

    // agency is not part of the hash
    override fun hashCode(): Int {
        // Like equals, the hash leaves out id, provider, selected, alert and userReportId.
        var result = cityId?.hashCode() ?: 0
        // Each step multiplies the running hash by 31 before adding the next field's hash, so
        // field order matters. A null field adds 0, and Int overflow wraps silently.
        result = 31 * result + routeId.hashCode()
        result = 31 * result + (agencyId?.hashCode() ?: 0)
        result = 31 * result + routeShortName.hashCode()
        result = 31 * result + (routeLongName?.hashCode() ?: 0)
        result = 31 * result + (routeDesc?.hashCode() ?: 0)
        // routeType is already an Int, so its value is mixed in directly, with null taken as 0.
        result = 31 * result + (routeType ?: 0)
        result = 31 * result + (routeColor?.hashCode() ?: 0)
        result = 31 * result + favorite.hashCode()
        result = 31 * result + (routeSortOrder?.hashCode() ?: 0)
        result = 31 * result + (continuousPickup?.hashCode() ?: 0)
        result = 31 * result + (continuousDropOff?.hashCode() ?: 0)
        result = 31 * result + (lineIcon?.hashCode() ?: 0)
        result = 31 * result + transportType.hashCode()
        result = 31 * result + (affectedRoute?.hashCode() ?: 0)
        return result
    }

    // Reads the "agency_name" entry of the agency JSON and returns its text content. The result is
    // null when agency is null or has no such key, and jsonPrimitive throws if the entry is an
    // object or array.
    fun getAgencyName(): String? {
        val nameTagAgency = "agency_name"
        agency?.let {
            return it[nameTagAgency]?.jsonPrimitive?.content
        }
        return null
    }

    // Returns the short name if it is non-empty, otherwise the long name, otherwise an empty
    // string. Unlike the compareTo key, no spaces are inserted.
    fun getRouteName(): String {
        val routeShortName = this.routeShortName
        return if(routeShortName.isNotEmpty()) routeShortName else routeLongName ?: ""
    }

    companion object {
        @JvmStatic
        fun updateFavRouteSQLite(context: Context?, cityId: String?, routeId: String?, favorite: Boolean): Task<Boolean> {
            val taskCompletionSource = TaskCompletionSource<Boolean>()

            // Each call starts a new Thread, so the database work stays off the caller's thread.
            // Nothing orders concurrent calls, so two updates to the same route can land in either
            // order.
            val thread = Thread {
                try {
                    val countryDatabase = context.getDatabase()
                    // A null routeId skips the DAO call, yet the task still completes with true.
                    routeId?.let {
                        countryDatabase.routeDao().updateFavorite(cityId, it, favorite)
                    }
                    taskCompletionSource.trySetResult(true)
                } catch (e: Exception) {
                    // A failure completes the task with false rather than an exception, and the
                    // error goes to Crashlytics.
                    taskCompletionSource.trySetResult(false)
                    FirebaseCrashlytics.getInstance().recordException(e)
                    e.printStackTrace()
                }
            }
            thread.start()
            // The task is returned before the thread finishes; listeners fire once the thread sets
            // the result.
            return taskCompletionSource.task
        }

        /**
         * On an exception the task fails with it.
         */
        fun loadRoutesSQLite(context: Context, cityId: String): Task<List<Route>> {
            val taskCompletionSource = TaskCompletionSource<List<Route>>()
            val thread = Thread {
                try {
                    val countryDatabase = context.getDatabase()
                    val routes = countryDatabase.routeDao().getRoutes(cityId)
                    // An empty list means the DAO found no routes for cityId, and only a failure
                    // sets an exception, so callers can tell the two cases apart.
                    taskCompletionSource.trySetResult(routes)
                } catch (e: Exception) {
                    taskCompletionSource.trySetException(e)
                    FirebaseCrashlytics.getInstance().recordException(e)
                    e.printStackTrace()
                }
            }
            thread.start()
            return taskCompletionSource.task
        }

        fun insertRoutesSQLite(context: Context?, routes: ArrayList<Route>): Task<Boolean> {
            val taskCompletionSource = TaskCompletionSource<Boolean>()
            val thread = Thread {
                try {
                    val countryDatabase = context.getDatabase()
                    // toList copies the ArrayList into a new list before it goes to the DAO.
                    countryDatabase.routeDao().insertRoutes(routes.toList())
                    taskCompletionSource.trySetResult(true)
                } catch (e: Exception) {
                    // As in the update method, a failure yields false rather than an exception, so
                    // callers must check the Boolean.
                    taskCompletionSource.trySetResult(false)
                    FirebaseCrashlytics.getInstance().recordException(e)
                    e.printStackTrace()
                }
            }
            thread.start()
            return taskCompletionSource.task
        }
        fun deleteRoutesSQLite(context: Context?, cityId: String?): Task<Boolean> {
            val taskCompletionSource = TaskCompletionSource<Boolean>()
            val thread = Thread {
                try {
                    val countryDatabase = context.getDatabase()
                    // Deletion is keyed only by cityId, which goes to the DAO unchecked, even when
                    // it is null.
                    countryDatabase.routeDao().deleteRoutes(cityId)
                    taskCompletionSource.trySetResult(true)
                } catch (e: Exception) {
                    taskCompletionSource.trySetResult(false)
                    FirebaseCrashlytics.getInstance().recordException(e)
                    e.printStackTrace()
                }
            }
            thread.start()
            return taskCompletionSource.task
        }
    }

}

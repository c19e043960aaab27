/*
 * ChatMessage models one chat message that is built either from a Firestore document snapshot or
 * from a plain map, such as one nested inside another document. Both builders turn absent string
 * fields into empty strings and read numeric counters that may be stored as either Long or Double.
 * Identity is the uid alone, shared by equals and hashCode, while natural ordering follows the
 * timestamp so that lists can be sorted chronologically.
 */
package com.fenrevo.fenrevo.objects

import com.google.firebase.Timestamp
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.firestore.DocumentSnapshot
import java.util.Date

data class ChatMessage (  var alert_id : String? = null,
                          var text : String? = null,
                          var user_id : String? = null,
                          var user_photo_url : String? = null,
                          var user_nickname : String? = null,
                          var timestamp : Date? = null,
                          var uid : String? = null,
                          var quoted_message: ChatMessage? = null,
                          var link : String? = null,
                          var origin : String? = null,
                          var report_count : Double = 0.0,
                          var likeCount : Double = 0.0,
                          var like : Boolean = false,
                          var lstLikes : ArrayList<HashMap<String, Any>>? = null,
                          var isAnimate : Boolean = false,
                          var userTypeIcon : String? = null,
                          var userTypeName : String? = null,
                          var latitude: Double? = null,
                          var longitude: Double? = null) : Comparable<ChatMessage>   {

    override fun equals(other: Any?): Boolean {
        // Messages match on uid only, so two copies of the same message with different like counts
        // or text are still equal, and two messages whose uid is null also count as equal.
        return other is ChatMessage &&  other.uid == this.uid
    }

    /**
     * An undated message counts as greater than a dated one, and two undated messages compare
     * as equal.
     */
    override fun compareTo(other: ChatMessage): Int {
        if  (this.timestamp != null && other.timestamp != null) {
            return this.timestamp!!.compareTo(other.timestamp!!)
        }else {
            return if (this.timestamp == null) (if (other.timestamp == null) 0 else 1) else -1
        }
    }

    /**
     * Only the text, user and timestamp fields are printed, and a quoted message is printed
     * through its own toString.
     */
    override fun toString(): String {
        return "ChatMessage{" +
                "text='" + text + '\''.toString() +
                ", user_id='" + user_id + '\''.toString() +
                ", user_photo_url='" + user_photo_url + '\''.toString() +
                ", user_nickname='" + user_nickname + '\''.toString() +
                ", timestamp=" + timestamp +
                ", quoted_message=" + quoted_message +
                '}'.toString()
    }

    /**
     * The fourteen positional arguments fill alert_id through origin with null, then report_count,
     * likeCount, like and lstLikes. The remaining properties keep their declared defaults until
     * the body below overwrites them.
     */
    constructor(snapshot: DocumentSnapshot?) : this(
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,null,
        0.0,
        0.0,
        false,
        null)
    {

        // Any exception during reading is recorded and printed, not rethrown. Fields assigned
        // before the failure keep their values and the rest stay at their defaults.
        try {
            this.isAnimate = false
            this.userTypeIcon = snapshot?.getString("user_type_icon") ?: ""
            this.userTypeName = snapshot?.getString("user_type_name") ?: ""
            // With a null snapshot every string becomes empty and latitude and longitude become
            // 0.0, but timestamp stays null.
            this.uid = snapshot?.id ?: ""
            this.link = snapshot?.getString("link") ?: ""
            this.origin = snapshot?.getString("origin") ?: ""
            this.alert_id = snapshot?.getString("alert_id") ?: ""
            this.text = snapshot?.getString("text") ?: ""
            this.user_id = snapshot?.getString("user_id") ?: ""
            this.user_photo_url = snapshot?.getString("user_photo_url") ?: ""

            this.latitude = snapshot?.getDouble("latitude") ?: 0.0
            this.longitude = snapshot?.getDouble("longitude") ?: 0.0

            // The two host checks run in sequence, so a URL that matched both would receive both
            // size suffixes.
            if (this.user_photo_url != null && this.user_photo_url!!.startsWith("https://graph.facebook.com")) {
                this.user_photo_url = this.user_photo_url + "?height=500"
            }
            if (this.user_photo_url != null && this.user_photo_url!!.contains("googleusercontent.com")) {
                this.user_photo_url = this.user_photo_url + "?sz=500"
            }
            this.user_nickname = snapshot?.getString("user_nickname") ?: ""
            // A missing timestamp stays null, which makes this message sort after dated ones.
            this.timestamp = snapshot?.getDate("timestamp")
            this.report_count = snapshot?.getDouble("report_count") ?: 0.0
            // The nested quote goes through the map constructor, which sets its own quoted_message
            // to null, so quotes go only one level deep.
            this.quoted_message = if (snapshot != null && snapshot!!.contains("quoted_message")){
                ChatMessage(snapshot!!.get("quoted_message") as HashMap<String, Any>?)
            } else null

            // Long is tried first, so a stored count of 3 becomes 3.0. A Double value is read by
            // the second lookup.
            this.likeCount = snapshot?.getLong("likes_count")?.toDouble() ?: snapshot?.getDouble("likes_count") ?: 0.0
            // A value that is not a list fails the cast and is handled by the catch block below.
            this.lstLikes = snapshot?.get("likes") as ArrayList<HashMap<String, Any>>? ?: arrayListOf()

        }catch (e: Exception){
            FirebaseCrashlytics.getInstance().recordException(e)
            e.printStackTrace()
        }

    }

    /**
     * The map's message id comes from its "id" key rather than from a document id.
     */
    constructor(map: HashMap<String, Any>?) : this(
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        0.0,
        0.0,
        false,
        null) {

        this.userTypeIcon = map?.get("user_type_icon") as String? ?: ""
        this.userTypeName = map?.get("user_type_name") as String? ?: ""
        this.link = map?.get("link") as String? ?: ""
        this.origin = map?.get("origin") as String? ?: ""
        this.uid = map?.get("id") as String? ?: ""
        this.alert_id = map?.get("alert_id") as String? ?: ""
        this.text = map?.get("text") as String? ?: ""
        this.user_id = (map?.get("user_id") as String? ?: "")
        this.user_photo_url = (map?.get("user_photo_url") as String? ?: "")
        this.user_nickname = (map?.get("user_nickname") as String? ?: "")
        // Coordinates are set only when both keys exist. Otherwise they stay null, unlike the 0.0
        // the snapshot constructor uses.
        if (map != null && map!!.containsKey("latitude") && map!!.containsKey("longitude")){
            this.latitude = map!!["latitude"] as Double
            this.longitude = map!!["longitude"] as Double
        }

        // Both java.util.Date and Firebase Timestamp values are accepted. A value of any other
        // type leaves the timestamp null.
        val timestamp = map?.get("timestamp")
        if (timestamp is Date){
            this.timestamp = timestamp
        }else if (timestamp is com.google.firebase.Timestamp){
            this.timestamp = timestamp.toDate()
        }
        // Firestore may return whole numbers as Long, so both numeric types are converted to
        // Double.
        if (map != null && (map!!.containsKey("report_count"))){
            val report = map!!["report_count"].apply { this }
            if (report is Double){
                this.report_count = report
            }else if (report is Long){
                this.report_count = report.toDouble()
            }
        }

        if (map != null && (map!!.containsKey("likes_count"))){
            val report = map!!["likes_count"].apply { this }
            if (report is Double){
                this.likeCount = report
            }else if (report is Long){
                this.likeCount = report.toDouble()
            }
        }

        // This second pass gives the same result for numeric values, but a likes_count of any
        // other type resets likeCount to 0.0.
        if (map != null && (map!!.containsKey("likes_count"))){
            val report = map!!["likes_count"].apply { this }
            if (report is Long){
                this.likeCount = report.toDouble()
            }else if (report is Double){
                this.likeCount = report.toDouble()
            }else{
                this.likeCount = 0.0
            }
        }

        // Messages built from a map never carry a quote.
        this.quoted_message = null
        this.isAnimate = false
    }

    override fun hashCode(): Int {
        // The hash comes from uid alone to stay consistent with equals, and a null uid hashes to
        // 0.
        return uid?.hashCode() ?: 0
    }

}

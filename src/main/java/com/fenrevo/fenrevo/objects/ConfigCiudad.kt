/*
 * Models a city's configuration, which Gson fills from JSON and Android passes between components
 * as a Parcelable. Each key can be read under its snake_case name or its camelCase alternate.
 * ConfigCiudad writes its own scalars, then calls the writers of MapConfig, Config, Country,
 * CardType and TransportType on the same Parcel. createFromParcel reads everything back in exactly
 * that order, so writer and reader share one positional layout with no field names. A nullable
 * value is preceded by a presence int (0 absent, 1 present), and a list by its size, so reordering
 * any write without its read shifts every later value.
 */
package com.fenrevo.fenrevo.objects

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

/**
 * Gson writes the first name of each SerializedName and also accepts the alternates when reading,
 * so both the snake_case and camelCase forms of a key parse.
 */
data class ConfigCiudad (
    @SerializedName(value = "city_id", alternate = ["cityId"]) var cityId: Int,
    @SerializedName(value = "name", alternate = ["cityName"]) var cityName: String?,
    @SerializedName(value = "timezone", alternate = ["cityTimezone"]) var cityTimezone: String?,
    @SerializedName(value = "map", alternate = ["mapConf"]) val mapConf: MapConfig,
    @SerializedName(value = "config", alternate = ["conf"]) var conf: Config,
    @SerializedName(value = "country_id", alternate = ["country"]) var country: Country?,
    @SerializedName(value = "card_types", alternate = ["cardTypes"]) var cardTypes: ArrayList<CardType>,
    @SerializedName(value = "transport_types", alternate = ["transportTypes"]) var transportTypes: ArrayList<TransportType>
) : Parcelable {

    data class MapConfig(
        @SerializedName(value = "map_center_lat", alternate = ["mapCenterLat"]) var mapCenterLat: Double,
        @SerializedName(value = "map_center_lng", alternate = ["mapCenterLng"]) var mapCenterLng: Double,
        @SerializedName(value = "origin_marker_lat", alternate = ["originMarkerLat"]) var originMarkerLat: Double,
        @SerializedName(value = "origin_marker_lng", alternate = ["originMarkerLng"]) var originMarkerLng: Double,
        @SerializedName(value = "destination_marker_lat", alternate = ["destinationMarkerLat"]) var destinationMarkerLat: Double,
        @SerializedName(value = "destination_marker_lng", alternate = ["destinationMarkerLng"]) var destinationMarkerLng: Double,
        @SerializedName(value = "map_southwest_lat", alternate = ["mapSouthwestLat"]) var mapSouthwestLat: Double,
        @SerializedName(value = "map_southwest_lng", alternate = ["mapSouthwestLng"]) var mapSouthwestLng: Double,
        @SerializedName(value = "map_northeast_lat", alternate = ["mapNortheastLat"]) var mapNortheastLat: Double,
        @SerializedName(value = "map_northeast_lng", alternate = ["mapNortheastLng"]) var mapNortheastLng: Double,
        @SerializedName(value = "map_zoom_level", alternate = ["mapZoomLevel"]) var mapZoomLevel: Int,
        @SerializedName(value = "landscape_picture", alternate = ["landscapePicture"]) var landscapePicture: String?
    ) : Parcelable {
        /**
         * Writes the ten doubles in declaration order, then the zoom int and the picture string;
         * createFromParcel below must read the same types in the same order.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeDouble(mapCenterLat)
            parcel.writeDouble(mapCenterLng)
            parcel.writeDouble(originMarkerLat)
            parcel.writeDouble(originMarkerLng)
            parcel.writeDouble(destinationMarkerLat)
            parcel.writeDouble(destinationMarkerLng)
            parcel.writeDouble(mapSouthwestLat)
            parcel.writeDouble(mapSouthwestLng)
            parcel.writeDouble(mapNortheastLat)
            parcel.writeDouble(mapNortheastLng)
            parcel.writeInt(mapZoomLevel)
            // Parcel.writeString accepts null, and readString returns it as null, so a missing
            // landscapePicture round-trips without a presence flag.
            parcel.writeString(landscapePicture)
        }

        /**
         * Returning 0 declares that the parcel holds no file descriptors.
         */
        override fun describeContents(): Int {
            return 0
        }

        /**
         * Naming the companion CREATOR makes Kotlin emit a static CREATOR field, which is where
         * Android looks for a Parcelable's factory.
         */
        companion object CREATOR : Parcelable.Creator<MapConfig> {
            override fun createFromParcel(parcel: Parcel): MapConfig {
                // Arguments are positional and Kotlin evaluates them left to right, so each
                // readDouble lands in the constructor parameter of the same index that
                // writeToParcel wrote.
                return MapConfig(
                    parcel.readDouble(),
                    parcel.readDouble(),
                    parcel.readDouble(),
                    parcel.readDouble(),
                    parcel.readDouble(),
                    parcel.readDouble(),
                    parcel.readDouble(),
                    parcel.readDouble(),
                    parcel.readDouble(),
                    parcel.readDouble(),
                    parcel.readInt(),
                    parcel.readString()
                )
            }

            override fun newArray(size: Int): Array<MapConfig?> {
                return arrayOfNulls(size)
            }
        }

    }

    data class Config(
        @SerializedName(value = "transport_card_enabled", alternate = ["transportCardEnabled"]) var transportCardEnabled: Boolean?,
        @SerializedName(value = "realtime_arrivals_enabled", alternate = ["realtimeArrivalsEnabled"]) var realtimeArrivalsEnabled: Boolean,
        @SerializedName(value = "stop_pictures_enabled", alternate = ["stopPicturesEnabled"]) var stopPicturesEnabled: Boolean,
        @SerializedName(value = "streetview_enabled", alternate = ["streetViewEnabled"]) var streetViewEnabled: Boolean,
        @SerializedName(value = "marketplace_enabled", alternate = ["marketplaceEnabled"]) var marketplaceEnabled: Boolean,
        @SerializedName(value = "show_arrival_time", alternate = ["showArrivalTime"]) var showArrivalTime: Boolean,
        @SerializedName(value = "bike_networks", alternate = ["bikeNetworks"]) val bikeNetworks: String?,
        @SerializedName(value = "bike_package_name", alternate = ["bikePackageName"]) val bikePackageName: String?,
        @SerializedName(value = "bike_icon", alternate = ["bikeIcon"]) val bikeIcon: String?,
        @SerializedName(value = "bike_flat_icon", alternate = ["bikeFlatIcon"]) val bikeFlatIcon: String?,
        @SerializedName(value = "realtime_hub_enabled", alternate = ["realtimeHubEnabled"]) val realtimeHubEnabled: Boolean?
    ) : Parcelable {
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            // A nullable Boolean becomes a presence flag plus a value: null writes [0], true
            // writes [1, 1] and false writes [1, 0].
            if(transportCardEnabled == null) parcel.writeInt(0)
            else {
                parcel.writeInt(1)
                // The !! is needed because a var property cannot be smart-cast; this branch only
                // runs after the null check.
                parcel.writeInt(if (transportCardEnabled!!) 1 else 0)
            }
            // Non-null Booleans are written as 1 or 0 and read back with "!= 0", so any non-zero
            // int decodes as true.
            parcel.writeInt(if (realtimeArrivalsEnabled) 1 else 0)
            parcel.writeInt(if (stopPicturesEnabled) 1 else 0)
            parcel.writeInt(if (streetViewEnabled) 1 else 0)
            parcel.writeInt(if (marketplaceEnabled) 1 else 0)
            parcel.writeInt(if (showArrivalTime) 1 else 0)
            parcel.writeString(bikeNetworks)
            parcel.writeString(bikePackageName)
            parcel.writeString(bikeIcon)
            parcel.writeString(bikeFlatIcon)
            // Uses the same flag-then-value encoding as transportCardEnabled, and is the last
            // value in Config's layout.
            if (realtimeHubEnabled == null) parcel.writeInt(0)
            else {
                parcel.writeInt(1)
                parcel.writeInt(if (realtimeHubEnabled!!) 1 else 0)
            }
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<Config> {
            override fun createFromParcel(parcel: Parcel): Config {
                // The first readInt is the presence flag, and the second runs only when that flag
                // is non-zero, which consumes exactly one or two ints to match the writer.
                return Config(
                    (if (parcel.readInt() == 0) null else parcel.readInt() != 0),
                    parcel.readInt() != 0,
                    parcel.readInt() != 0,
                    parcel.readInt() != 0,
                    parcel.readInt() != 0,
                    parcel.readInt() != 0,
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    (if (parcel.readInt() == 0) null else parcel.readInt() != 0)
                )
            }
            override fun newArray(size: Int): Array<Config?> {
                return arrayOfNulls(size)
            }
        }

    }

    /**
     * Order is id, name, timezone, map block, config block, optional country, card types,
     * transport types; the CREATOR reads in that same order.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(cityId)
        parcel.writeString(cityName)
        parcel.writeString(cityTimezone)
        // The nested writers append straight into this parcel without a header or null marker, so
        // mapConf and conf must be non-null, as their types require.
        mapConf.writeToParcel(parcel, flags)
        conf.writeToParcel(parcel, flags)
        // Country gets a presence flag so the reader knows whether any country data follows.
        if (country == null) parcel.writeInt(0)
        else {
            parcel.writeInt(1)
            // The flag 1 is written before the country data, so the reader sees the flag first.
            country?.writeToParcel(parcel, flags)
        }
        // Each list is written as its size followed by its elements, for example two card types
        // give [2, card1 fields, card2 fields].
        parcel.writeInt(cardTypes.size)
        for (cardType in cardTypes) {
            cardType.writeToParcel(parcel, flags)
        }
        parcel.writeInt(transportTypes.size)
        for (transportType in transportTypes) {
            transportType.writeToParcel(parcel, flags)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The country field is left out of this string.
     */
    override fun toString(): String {
        return "ConfigCiudad{cityId=$cityId, name='$cityName', timezone='$cityTimezone', map='$mapConf', config='$conf', cardTypes=$cardTypes, transportationTypes=$transportTypes}"
    }

    companion object CREATOR : Parcelable.Creator<ConfigCiudad> {
        override fun createFromParcel(parcel: Parcel): ConfigCiudad {
            val cityId = parcel.readInt()
            val cityName = parcel.readString()
            val cityTimezone = parcel.readString()
            val mapConf = MapConfig.CREATOR.createFromParcel(parcel)
            val conf = Config.CREATOR.createFromParcel(parcel)
            // When the flag is 0, no country data is consumed and the next readInt is the
            // card-type count.
            val country = if (parcel.readInt() == 0) null else Country.CREATOR.createFromParcel(parcel)
            val cardTypes = ArrayList<CardType>()
            // The count is decremented to zero, and a count of zero or less yields an empty list.
            var nCardTypes = parcel.readInt()
            while (nCardTypes > 0) {
                cardTypes.add(CardType.CREATOR.createFromParcel(parcel))
                nCardTypes--
            }
            val transportTypes = ArrayList<TransportType>()
            var nTransportTypes = parcel.readInt()
            while (nTransportTypes > 0) {
                transportTypes.add(TransportType.CREATOR.createFromParcel(parcel))
                nTransportTypes--
            }
            // The lists are new ArrayLists built here, not the instances the writer held.
            return ConfigCiudad(
                cityId, cityName, cityTimezone, mapConf, conf, country, cardTypes, transportTypes
            )
        }

        /**
         * Android uses this to build typed arrays of ConfigCiudad, filled with nulls until set.
         */
        override fun newArray(size: Int): Array<ConfigCiudad?> {
            return arrayOfNulls(size)
        }
    }


}

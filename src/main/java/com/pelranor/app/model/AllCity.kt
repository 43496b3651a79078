/*
 * Holds one city record, exposes it through the CityModel view and lets it travel in an Android
 * Parcel, writing the six fields in the same fixed order that CREATOR reads them back.
 */
package com.pelranor.app.model

import android.os.Parcel
import android.os.Parcelable

data class AllCity(
    val code: String,
    val name: String,
    val pinyin: String,
    val abbreviation: String,
    val longitude: Double,
    val latitude: Double
) : CityModel, Parcelable {
    /**
     * Takes the first character of abbreviation, uppercased, so "bj" gives "B"; an empty
     * abbreviation throws NoSuchElementException.
     */
    override val initials: String get() {
        return abbreviation.first().uppercaseChar().toString()
    }

    override val cityName: String get() {
        return name
    }

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(code)
        parcel.writeString(name)
        parcel.writeString(pinyin)
        parcel.writeString(abbreviation)
        parcel.writeDouble(longitude)
        parcel.writeDouble(latitude)
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them; the !! on each string throws if
     * a null string was stored.
     */
    companion object CREATOR : Parcelable.Creator<AllCity> {
        override fun createFromParcel(parcel: Parcel): AllCity {
            return AllCity(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readDouble(),
                parcel.readDouble()
            )
        }

        override fun newArray(size: Int): Array<AllCity?> {
            return arrayOfNulls(size)
        }
    }
}

package com.motorola.cn.pkbservice.pkbsdk.gkb

import android.os.Parcel
import android.os.Parcelable

/**
 * A piece of a stored text or document that a query found, with the id of what it comes from.
 */
data class Segment(val docId: String, val text: String, val score: Float) : Parcelable {

    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readFloat()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.apply {
            writeString(docId)
            writeString(text)
            writeFloat(score)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Segment> {
        override fun createFromParcel(parcel: Parcel): Segment {
            return Segment(parcel)
        }

        override fun newArray(size: Int): Array<Segment?> {
            return arrayOfNulls(size)
        }
    }
}

/*
 * Parcels a text, its name and optional metadata for IGKBService.insertText; fields are written
 * and read in the same order.
 */
package com.motorola.cn.pkbservice.pkbsdk.gkb

import android.os.Parcel
import android.os.Parcelable

/**
 * A text to store in the knowledge base, with its name and metadata.
 */
data class TextInfo(val text: String, val name: String, val metadata: String?) : Parcelable {

    /**
     * A null text or name in the Parcel throws NullPointerException through !!; only metadata may
     * be null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.apply {
            writeString(text)
            writeString(name)
            writeString(metadata)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR so Java sees TextInfo.CREATOR, which IGKBService's Stub passes to
     * createTypedArray.
     */
    companion object CREATOR : Parcelable.Creator<TextInfo> {
        override fun createFromParcel(parcel: Parcel): TextInfo {
            return TextInfo(parcel)
        }

        override fun newArray(size: Int): Array<TextInfo?> {
            return arrayOfNulls(size)
        }
    }
}

/*
 * Carries a document's Uri, name and optional metadata across processes as a Parcelable; the
 * Parcel constructor reads the fields in the same order writeToParcel writes them.
 */
package com.motorola.cn.pkbservice.pkbsdk.gkb

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

data class DocInfo(val uri: Uri, val name: String, val metadata: String?) : Parcelable {

    constructor(parcel: Parcel) : this(
        parcel.readParcelable(Uri::class.java.classLoader, Uri::class.java)!!,
        parcel.readString()!!,
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.apply {
            writeParcelable(uri, flags)
            writeString(name)
            writeString(metadata)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<DocInfo> {
        override fun createFromParcel(parcel: Parcel): DocInfo {
            return DocInfo(parcel)
        }

        override fun newArray(size: Int): Array<DocInfo?> {
            return arrayOfNulls(size)
        }
    }
}

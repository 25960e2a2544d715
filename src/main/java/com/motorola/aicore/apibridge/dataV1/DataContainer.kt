/*
 * Parcelable payload holding three nullable lists. writeToParcel writes text, uris and blob in
 * that order, and CREATOR reads them back in the same order. A list that was null is read back as
 * null.
 */
package com.motorola.aicore.apibridge.dataV1

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

/**
 * The payload of a request or a reply: texts (mostly one JSON string), uris and binary blobs.
 */
data class DataContainer(
    val text: List<String>? = null,
    val uris: List<Uri>? = null,
    val blob: List<BlobData>? = null,
) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeStringList(text)
        // Typed lists write each element through its own writeToParcel and read it back through
        // the matching CREATOR.
        dest.writeTypedList(uris)
        dest.writeTypedList(blob)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<DataContainer> {
            // Reads in the order written: strings, then Uri.CREATOR, then BlobData.CREATOR.
            override fun createFromParcel(source: Parcel) = DataContainer(
                source.createStringArrayList(),
                source.createTypedArrayList(Uri.CREATOR),
                source.createTypedArrayList(BlobData.CREATOR),
            )

            override fun newArray(size: Int) = arrayOfNulls<DataContainer>(size)
        }
    }
}

package com.motorola.aicore.apibridge.dataV1

import android.os.Parcel
import android.os.Parcelable

/**
 * Binary content of a request, such as an encoded image or audio, with its mime type.
 */
class BlobData(val mime: String, val bytes: ByteArray) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(mime)
        dest.writeByteArray(bytes)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<BlobData> {
            override fun createFromParcel(source: Parcel) =
                BlobData(source.readString().orEmpty(), source.createByteArray() ?: ByteArray(0))

            override fun newArray(size: Int) = arrayOfNulls<BlobData>(size)
        }
    }
}

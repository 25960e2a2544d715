/*
 * Parcelable reply: job id, status and optional payload, written and read in that order. A null
 * payload round-trips as null.
 */
package com.motorola.aicore.apibridge.dataV1

import android.os.Parcel
import android.os.Parcelable

/**
 * A reply of the AI service to the job [jobId]: its status and its payload.
 */
data class OutputData(
    val jobId: Long,
    val status: String,
    val data: DataContainer? = null,
) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(jobId)
        dest.writeString(status)
        // Paired with readTypedObject in CREATOR; the marker it writes tells the reader whether a
        // payload follows.
        dest.writeTypedObject(data, flags)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<OutputData> {
            override fun createFromParcel(source: Parcel) = OutputData(
                source.readLong(),
                source.readString().orEmpty(),
                source.readTypedObject(DataContainer.CREATOR),
            )

            override fun newArray(size: Int) = arrayOfNulls<OutputData>(size)
        }
    }
}

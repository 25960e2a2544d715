/*
 * Parcelable request of a command, its job id and an optional payload. It is written as cmd,
 * jobId, data and read back in the same order. A job id left at its default is -1.
 */
package com.motorola.aicore.apibridge.dataV1

import android.os.Parcel
import android.os.Parcelable

/**
 * A request to the AI service: the command name, the job it belongs to and its payload.
 */
data class InputData(
    val cmd: String,
    val jobId: Long = -1,
    val data: DataContainer? = null,
) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(cmd)
        dest.writeLong(jobId)
        // writeTypedObject writes a presence marker, so a null payload is read back as null.
        dest.writeTypedObject(data, flags)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<InputData> {
            override fun createFromParcel(source: Parcel) = InputData(
                source.readString().orEmpty(),
                source.readLong(),
                source.readTypedObject(DataContainer.CREATOR),
            )

            override fun newArray(size: Int) = arrayOfNulls<InputData>(size)
        }
    }
}

/*
 * Describes a stored document with its embedding state and lets it cross process boundaries as a
 * Parcelable. The Parcel constructor must read fields in the order writeToParcel writes them: id,
 * name, metadata, then the state's int value.
 */
package com.motorola.cn.pkbservice.pkbsdk.gkb

import android.os.Parcel
import android.os.Parcelable

data class Doc(
    val id: String, val name: String, val metadata: String?,
    val state: State = State.EMBEDDED
) : Parcelable {
    enum class State(val value: Int) {
        PENDING(0),
        EMBEDDED(1),
        FAILED(2)
    }

    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString(),
        parcel.readInt().let { value -> State.entries.find { it.value == value } } ?: State.EMBEDDED
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.apply {
            writeString(id)
            writeString(name)
            writeString(metadata)
            writeInt(state.value)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Doc> {
        override fun createFromParcel(parcel: Parcel): Doc {
            return Doc(parcel)
        }

        override fun newArray(size: Int): Array<Doc?> {
            return arrayOfNulls(size)
        }
    }
}

/*
 * Writes itself into a parcel as one Gson JSON string, which CREATOR parses back. For example, a
 * parameter with name "query" and value "rain" travels as
 * {"parameters":[{"name":"query","value":"rain"}]}.
 */
package com.motorola.actioncore.api

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson

/**
 * Parameters by name, each with its value as text. It travels as its JSON.
 */
class InvokeParameterDataV1(val parameters: List<Parameter>) : InvokeParameterData() {

    class Parameter(val name: String, val value: String)

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(Gson().toJson(this))

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<InvokeParameterDataV1> {
            override fun createFromParcel(source: Parcel): InvokeParameterDataV1 = Gson().fromJson(source.readString(), InvokeParameterDataV1::class.java)

            override fun newArray(size: Int) = arrayOfNulls<InvokeParameterDataV1>(size)
        }
    }
}

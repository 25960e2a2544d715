/*
 * Travels through parcels as one Gson JSON string of its fields, inherited type and packageName
 * included; CREATOR rebuilds it from that string.
 */
package com.motorola.actioncore.api

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson

/**
 * An app action with its tag, what it does, an example of its use, and its parameters. It travels
 * as its JSON.
 */
class AppActionDataV1(type: Int, var tag: String, packageName: String) : AppActionData(type, packageName) {
    var name: String = ""
    var description: String = ""
    var example: String = ""
    var matchRegex: String = ""
    var parameters: List<Parameter> = emptyList()

    class Parameter {
        var name: String = ""
        var desc: String = ""
        var type: String = ""
        var required: Boolean = false
    }

    /**
     * The field names form the wire format, so renaming a field stops older JSON from filling it,
     * including rows the notification store keeps.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(Gson().toJson(this))

    override fun describeContents() = 0

    override fun toString(): String = Gson().toJson(this)

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<AppActionDataV1> {
            override fun createFromParcel(source: Parcel): AppActionDataV1 = Gson().fromJson(source.readString(), AppActionDataV1::class.java)

            override fun newArray(size: Int) = arrayOfNulls<AppActionDataV1>(size)
        }
    }
}

package com.motorola.actioncore.api

import android.os.Parcel
import android.os.Parcelable

/**
 * What an invoked app action gives back: its result data, a JSON text such as an
 * [InvokeResultDataV1].
 */
class InvokeResult private constructor(val resultData: String?) : Parcelable {

    class Builder {
        private var resultData: String? = null

        fun setResultData(resultData: String?): Builder = apply { this.resultData = resultData }

        fun build() = InvokeResult(resultData)
    }

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(resultData)

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<InvokeResult> {
            override fun createFromParcel(source: Parcel) = InvokeResult(source.readString())

            override fun newArray(size: Int) = arrayOfNulls<InvokeResult>(size)
        }
    }
}

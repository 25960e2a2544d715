/*
 * Typed Bundle lookups that pass the reified class to the class-checked getParcelable overloads,
 * returning null for a missing key.
 */
package com.motorola.aicore.sdk.core.extensions

import android.os.Bundle
import android.os.Parcelable

inline fun <reified T : Parcelable> Bundle.parcelableArrayList(key: String): ArrayList<T>? =
    getParcelableArrayList(key, T::class.java)

inline fun <reified T : Parcelable> Bundle.parcelable(key: String): T? =
    getParcelable(key, T::class.java)

/*
 * Stand-in of the outside weather app's content provider (com.motorola.commandcenter.weather):
 * answers get_weather_data_by_city_name with the weather of the place and day asked for, derived
 * from them. Without a location it answers for the place where the device is, its last known
 * position as "latitude,longitude"; with no place known at all, it gives no result.
 */
package com.motorola.commandcenter.weather

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class WeatherStandInProvider : ContentProvider() {
    private val skies = listOf("sunny", "cloudy", "rainy", "windy", "snowy")

    override fun onCreate() = true

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        if (method != "get_weather_data_by_city_name") return null
        val location = extras?.getString("location")?.takeIf { it.isNotBlank() } ?: deviceLocation() ?: return Bundle()
        val time = extras?.getString("time")?.toLongOrNull() ?: System.currentTimeMillis()
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(time))
        val seed = (location.lowercase() + day).hashCode() and Int.MAX_VALUE
        return Bundle().apply { putString("result", "$location, $day: ${skies[seed % skies.size]}, ${seed % 35}°C") }
    }

    private fun deviceLocation(): String? {
        val locations = context!!.getSystemService(LocationManager::class.java)!!
        val last = locations.getProviders(true).mapNotNull { locations.getLastKnownLocation(it) }.maxByOrNull { it.time } ?: return null
        return String.format(Locale.US, "%.2f,%.2f", last.latitude, last.longitude)
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
}

/*
 * Stand-in of the outside knowledge-graph service's SDK (com.motorola.cn.pkbservice.pkbsdk.pkg):
 * keeps the events it is given, in order, and answers 0 for each.
 */
package com.motorola.cn.pkbservice.pkbsdk.pkg

import android.content.Context

enum class EventType {
    ORIGINAL_INFO,
}

object PKGServiceApi {
    /** An event as it was given. */
    data class Event(val eventType: String, val data: String, val extra: String)

    val events = mutableListOf<Event>()

    fun insertEventData(context: Context, eventType: String, data: String, extra: String, callback: (errorCode: Int, description: String?) -> Unit) {
        synchronized(events) { events += Event(eventType, data, extra) }
        callback(0, "inserted")
    }
}

/*
 * Holds one flight order as a Gson target whose properties are bound to JSON keys written in
 * Chinese through SerializedName, not through their Kotlin names.
 */
package com.motorola.actioncore.screenawareness.prc.order.data

import com.google.gson.annotations.SerializedName

/**
 * Every property, price included, is a String. Gson fills fields by reflection, so a key missing
 * from the JSON can still leave a non-null property null at runtime.
 */
data class FlightInfo(
    @SerializedName("日期")
    val date: String,
    @SerializedName("起飞时间")
    val flightDepartTime: String,
    @SerializedName("降落时间")
    val flightArriveTime: String,
    @SerializedName("航班号")
    val flightNumber: String,
    @SerializedName("出发地")
    val flightDepartCity: String,
    @SerializedName("目的地")
    val flightArriveCity: String,
    @SerializedName("出发航站楼")
    val flightTerminal: String,
    @SerializedName("票价")
    val flightPrice: String,
    @SerializedName("订单号")
    val flightOrder: String,
    @SerializedName("乘机人")
    val flightPassengers: String,
)

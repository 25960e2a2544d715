/*
 * Holds one hotel booking that Gson fills from JSON keys written in Chinese. Its order-number key
 * is the same one FlightInfo uses.
 */
package com.motorola.actioncore.screenawareness.prc.order.data

import com.google.gson.annotations.SerializedName

/**
 * Only the name, check-in time and leaving time are nullable. The other fields are typed as
 * non-null but can still be left null by Gson.
 */
data class HotelInfo(
    @SerializedName("入住日期")
    val hotelCheckInDate: String,
    @SerializedName("离店日期")
    val hotelEndDate: String,
    @SerializedName("酒店名称")
    val hotelName: String?,
    @SerializedName("酒店地址")
    val hotelAddress: String,
    @SerializedName("入住人")
    val hotelPerson: String,
    @SerializedName("房型")
    val hotelRoom: String,
    @SerializedName("房费")
    val hotelPrice: String,
    @SerializedName("入住时间")
    val hotelCheckInTime: String?,
    @SerializedName("离店时间")
    val hotelEndTime: String?,
    @SerializedName("订单号")
    val hotelOrder: String,
)

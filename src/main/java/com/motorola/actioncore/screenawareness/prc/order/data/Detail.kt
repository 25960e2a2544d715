/*
 * Holds one text span with its probability and its start and end positions.
 */
package com.motorola.actioncore.screenawareness.prc.order.data

data class Detail(
    val text : String,
    val probability : Double,
    val start : Int,
    val end : Int
)

/*
 * Holds three float thresholds per accuracy level; the V2 default zeroes the category and
 * similarity thresholds.
 */
package com.motorola.aicore.sdk.nlimagesearch

enum class AccuracyMode(val invalidThreshold: Float, val cateThreshold: Float, val simThreshold: Float) {
    ACCURACY_HIGH(0.27f, 0.75f, 0.9f),
    ACCURACY_DEFAULT(0.26f, 0.75f, 0.85f),
    ACCURACY_LOW(0.25f, 0.75f, 0.75f),
    ACCURACY_DEFAULT_V2(0.26f, 0.0f, 0.0f)
}

package com.motorola.aicore.sdk.imagegeneration

import com.motorola.aicore.annotation.HardCouplingField

/**
 * Defines options of how the image is going to be generated
 *
 * This enum is used to specify the style or purpose of the generated image.
 * Each type corresponds to a specific use case or artistic style.
 *
 */
enum class ImageGenerationType {
    @HardCouplingField
    APP_ICON,
    @HardCouplingField
    AVATAR,
    @HardCouplingField
    SKETCH,
    @HardCouplingField
    STYLES,
    @HardCouplingField
    FASHION,
    @HardCouplingField
    STICKER;

    /**
     * Gives the form fromString accepts back, e.g. APP_ICON gives "app_icon".
     */
    fun getLowercaseName(): String {
        return this.name.lowercase()
    }

    companion object {
        /**
         * Finds the type whose name matches [name], ignoring case and treating spaces as underscores.
         * Returns `null` when no type matches.
         */
        fun fromString(name: String): ImageGenerationType? {
            // Spaces become underscores before comparing, so "app icon" and "APP_ICON" both match
            // APP_ICON. An empty string never matches.
            return entries.firstOrNull { it.name.lowercase() == name.replace(" ", "_").lowercase() }
        }
    }
}

package com.motorola.aicore.sdk.objectdetection

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream

object ImageUtils {
    /** The bitmap as PNG bytes, which the service decodes with BitmapFactory. */
    fun bitmapToByte(bitmap: Bitmap): ByteArray =
        ByteArrayOutputStream().use {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
            it.toByteArray()
        }
}

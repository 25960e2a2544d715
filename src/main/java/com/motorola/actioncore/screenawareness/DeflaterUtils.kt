/*
 * zipString deflates the UTF-8 bytes at best compression and Base64-encodes them. unzipString
 * decodes, inflates and reads UTF-8. Both move the bytes through a 1024-byte buffer, one pass at a
 * time.
 */
package com.motorola.actioncore.screenawareness

import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.zip.Deflater
import java.util.zip.Inflater

/**
 * Compresses the JSON that crosses the binder: deflated UTF-8, as Base64 text, so it travels as a
 * String. unzipString is the exact inverse of zipString.
 */
object DeflaterUtils {
    @JvmStatic
    fun zipString(text: String): String {
        val deflater = Deflater(Deflater.BEST_COMPRESSION).apply {
            setInput(text.toByteArray(Charsets.UTF_8))
            finish()
        }
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(BUFFER)
        // deflate fills at most BUFFER bytes per pass, so output longer than 1024 bytes takes
        // several passes before finished turns true.
        while (!deflater.finished()) out.write(buffer, 0, deflater.deflate(buffer))
        deflater.end()
        return Base64.getEncoder().encodeToString(out.toByteArray())
    }

    @JvmStatic
    fun unzipString(zipped: String): String {
        val inflater = Inflater().apply { setInput(Base64.getDecoder().decode(zipped)) }
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(BUFFER)
        while (!inflater.finished()) {
            val count = inflater.inflate(buffer)
            // Zero bytes while more input or a dictionary is needed means the data is cut short.
            // Without this break the loop would spin forever, so whatever was inflated so far is
            // returned.
            if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) break
            out.write(buffer, 0, count)
        }
        inflater.end()
        return out.toString(Charsets.UTF_8.name())
    }

    private const val BUFFER = 1024
}

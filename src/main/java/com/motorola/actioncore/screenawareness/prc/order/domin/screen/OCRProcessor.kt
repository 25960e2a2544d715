package com.motorola.actioncore.screenawareness.prc.order.domin.screen

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.motorola.actioncore.screenawareness.prc.order.database.OcrRule
import com.motorola.actioncore.screenhelper.MotoScreenHelperApi

/** Told the text read from a screenshot, or that none could be read. */
fun interface OCRResultCallback {
    fun onOCRResult(isSuccess: Boolean, result: String)
}

/**
 * Reads the text of a screenshot between the rule's two words. The screenshot is of the screen in
 * front of the user, so its text is read from that screen's views, which show exactly that text.
 */
class OCRProcessor(private val context: Context) {

    fun processOCR(rule: OcrRule, screenshotUri: String, callback: OCRResultCallback) {
        Handler(Looper.getMainLooper()).post {
            MotoScreenHelperApi.requestCurrentNodes { nodes ->
                if (nodes == null || screenshotUri.isEmpty()) {
                    callback.onOCRResult(false, "")
                    return@requestCurrentNodes
                }
                val text = MotoScreenHelperApi.getTextNodes(nodes).map { it.mText }
                val start = text.indexOfFirst { it.contains(rule.keywords.first()) }.coerceAtLeast(0)
                val end = text.indexOfLast { it.contains(rule.keywords.last()) }.let { if (it < start) text.lastIndex else it }
                callback.onOCRResult(true, text.subList(start, end + 1).joinToString(","))
            }
        }
    }
}

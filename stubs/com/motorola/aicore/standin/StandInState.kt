/*
 * Part of the stand-in of the outside AI service app: what it reports through its provider.
 */
package com.motorola.aicore.standin

import android.content.Context
import com.motorola.aicore.sdk.model.UseCase
import java.util.concurrent.atomic.AtomicLong

object StandInState {
    const val AVAILABLE = 1
    const val UNINSTALLED = 2
    const val DOWNLOADING = 3

    /** Model status by model name; a model not listed is available. */
    val modelStatus = mutableMapOf<String, Int>()

    /** The use cases whose use needs a signed-in account. */
    val loginRequired = mutableSetOf<UseCase>()

    val jobIds = AtomicLong(0)

    /** The context of the stand-in's service, for what it looks up on the machine. */
    var context: Context? = null

    /** Requests served, by bind action. */
    val requestCounts = mutableMapOf<String, Int>()

    fun countRequest(action: String) {
        requestCounts[action] = (requestCounts[action] ?: 0) + 1
    }

    fun reset() {
        modelStatus.clear()
        loginRequired.clear()
        requestCounts.clear()
        TextAnswers.reset()
        ActionAnswers.reset()
        ImageAnswers.reset()
        KnowledgeAnswers.reset()
    }
}

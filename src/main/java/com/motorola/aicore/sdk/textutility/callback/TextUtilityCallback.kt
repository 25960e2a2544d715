/*
 * Receives text-utility outcomes: the binding state, non-null OutputData results, and possibly
 * null exceptions.
 */
package com.motorola.aicore.sdk.textutility.callback

import com.motorola.aicore.apibridge.dataV1.OutputData
import com.motorola.aicore.sdk.connection.AIConnectionState

interface TextUtilityCallback {
    fun onBindResult(result: AIConnectionState)

    fun onTextUtilityResult(result: OutputData)

    fun onTextUtilityError(exception: Exception?)
}

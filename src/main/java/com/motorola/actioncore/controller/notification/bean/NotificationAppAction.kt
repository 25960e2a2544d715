package com.motorola.actioncore.controller.notification.bean

import android.app.PendingIntent
import android.app.RemoteInput
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.RemoteException
import android.util.Log
import com.google.gson.Gson
import com.motorola.actioncore.api.AppActionDataV1
import com.motorola.actioncore.api.IInvokeCallback
import com.motorola.actioncore.api.InvokeParameterData
import com.motorola.actioncore.api.InvokeParameterDataV1
import com.motorola.actioncore.api.InvokeResult
import com.motorola.actioncore.api.InvokeResultDataV1
import motorola.core_services.app.StorablePendingIntentWrap

/**
 * An action button of a notification, as an app action: runs the button's PendingIntent, which
 * the platform keeps under [key].
 */
class NotificationAppAction(
    val key: String,
    val uid: Int,
    val postTime: Long,
    val appActionData: AppActionDataV1,
) {
    /** A day after its notification was posted, a new posting may replace the action. */
    val isExpired: Boolean
        get() = System.currentTimeMillis() - postTime > EXPIRY_MS

    /**
     * Sends the button's PendingIntent, its remote inputs filled from [parameter]: 0 when sent,
     * [NO_INTENT] when the platform no longer has it, [CANCELED] when its app canceled it.
     */
    fun execute(context: Context, parameter: InvokeParameterData?, callback: IInvokeCallback?): Int {
        val pendingIntent = StorablePendingIntentWrap.get(key) ?: return NO_INTENT
        val values = (parameter as? InvokeParameterDataV1)?.parameters.orEmpty().associate { it.name to it.value }
        val fillIn = Intent()
        val inputs = appActionData.parameters.filter { it.name in values }
        if (inputs.isNotEmpty()) {
            val results = Bundle().apply { inputs.forEach { putCharSequence(it.name, values[it.name]) } }
            RemoteInput.addResultsToIntent(inputs.map { RemoteInput.Builder(it.name).build() }.toTypedArray(), fillIn, results)
        }
        try {
            pendingIntent.send(context, 0, fillIn)
        } catch (e: PendingIntent.CanceledException) {
            Log.w(TAG, "$key canceled", e)
            return CANCELED
        }
        val result = InvokeResultDataV1().apply {
            textHint = "${appActionData.name} done."
            description = appActionData.description
            textTts = textHint
        }
        try {
            callback?.onSuccess(InvokeResult.Builder().setResultData(Gson().toJson(result)).build())
        } catch (e: RemoteException) {
            Log.w(TAG, "result of $key not delivered", e)
        }
        return 0
    }

    override fun toString() = "NotificationAppAction(key=$key, uid=$uid, postTime=$postTime, name=${appActionData.name})"

    companion object {
        private const val TAG = "NotificationAppAction"
        const val EXPIRY_MS = 24 * 60 * 60 * 1000L
        const val NO_INTENT = 1
        const val CANCELED = 2
    }
}

package com.motorola.actioncore.controller

import android.content.Context
import com.motorola.actioncore.api.AppActionData
import com.motorola.actioncore.api.IInvokeCallback
import com.motorola.actioncore.api.InvokeParameterData
import com.motorola.actioncore.server.ActionCoreManagerService
import com.motorola.actioncore.server.aicore.ActionKbServiceHelper
import java.io.PrintWriter

/**
 * A source of app actions of one type, hosted by the action core service: it lists its actions
 * and runs them. Invoke results: 0 started, 3 unknown action, 5 action without tag, 9 wrong type
 * or parameters.
 */
abstract class BaseActionController(
    context: Context,
    @Suppress("unused") private val serviceCallback: ActionCoreManagerService.ServiceCallback
) {
    /** The action knowledge base, shared by all controllers. */
    protected val actionKbHelper: ActionKbServiceHelper = ActionKbServiceHelper.getInstance(context)

    abstract val tag: String

    abstract val actionsData: List<AppActionData>

    abstract fun getType(): Int

    abstract fun invokeAppAction(actionData: AppActionData, parameter: InvokeParameterData?, callback: IInvokeCallback?): Int

    abstract fun onAkbConnected()

    abstract fun onAkbDisconnected()

    open fun onDestroy() {
    }

    open fun dump(prefix: String, writer: PrintWriter) {
        writer.println("$prefix$tag: ${actionsData.size} actions")
    }
}

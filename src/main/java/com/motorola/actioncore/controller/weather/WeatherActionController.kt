/*
 * Serves weather actions defined in a bundled JSON asset and answers them by calling a weather
 * content provider. When the knowledge base connects, the asset is parsed on a private handler
 * thread into mWeatherActions, which actionsData exposes directly. invokeAppAction looks up an
 * incoming action in that list by tag. startAction then takes location and date from the call's
 * parameters, posts the provider call to the same thread and reports the text reply through the
 * caller's callback. An invocation can match only after a parse has filled the list.
 * insertAppAction is a separate path that stores the parsed actions in the knowledge base when it
 * holds none of type 7.
 */
package com.motorola.actioncore.controller.weather

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.RemoteException
import android.text.TextUtils
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.motorola.actioncore.api.AppActionData
import com.motorola.actioncore.api.AppActionDataV1
import com.motorola.actioncore.api.IInvokeCallback
import com.motorola.actioncore.api.InvokeParameterData
import com.motorola.actioncore.api.InvokeParameterDataV1
import com.motorola.actioncore.api.InvokeResult
import com.motorola.actioncore.api.InvokeResultDataV1
import com.motorola.actioncore.controller.BaseActionController
import com.motorola.actioncore.server.ActionCoreManagerService
import com.motorola.actioncore.server.aicore.ActionKbServiceHelper
import com.motorola.aicore.sdk.actionsearch.Action
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import org.json.JSONException
import org.json.JSONObject

class WeatherActionController(
    private val mContext: Context,
    private val mServiceCallback: ActionCoreManagerService.ServiceCallback
) : BaseActionController(mContext, mServiceCallback) {
    companion object {
        private const val TAG = "WeatherActionController"
        private const val TAG_WEATHER = "get_the_weather"
        private const val TAG_CURRENT_FORECAST = "get_the_current_forecast"
        private const val TAG_FORECAST = "get_the_forecast"
        private const val TAG_CURRENT_WEATHER = "get_the_current_weather"
        private const val JSON_FILE = "weather_actions_config.json"
        private const val PARAMETER_LOCATION = "location"
        private const val PARAMETER_DATE = "date"
        private const val WEATHER_AUTHORITY = "com.motorola.commandcenter.weather"
    }

    /**
     * Filled on the collector thread by parseLocalActions or insertAppAction, and read by
     * invokeAppAction to resolve tags.
     */
    private val mWeatherActions: MutableList<AppActionDataV1> = mutableListOf()
    private val mActionKbServiceHelper: ActionKbServiceHelper = actionKbHelper
    private var handler: Handler? = null

    /**
     * One thread runs both asset parsing and provider calls, so a slow provider reply delays a
     * later parse, and a parse delays a later reply.
     */
    init {
        val handlerThread = HandlerThread("weather-action-collector")
        handlerThread.start()
        handler = Handler(handlerThread.looper)
    }

    override val actionsData: List<AppActionData>
        get() = mWeatherActions

    override val tag: String
        get() = TAG

    override fun onAkbConnected() {
        Log.d(TAG, "onAkbConnected")
        handler?.post { parseLocalActions() }
    }

    override fun onAkbDisconnected() {
        Log.d(TAG, "onAkbDisconnected")
    }

    override fun onDestroy() {
        handler?.looper?.quitSafely()
    }

    /**
     * Returns 9 for an action that is not type 7 or not an AppActionDataV1, 5 when its tag is
     * empty, and 3 when no loaded action shares its tag. Otherwise it returns whatever startAction
     * returns. Only the tag is compared, so the caller's package name and other fields do not
     * affect the match.
     */
    override fun invokeAppAction(
        actionData: AppActionData,
        parameter: InvokeParameterData?,
        callback: IInvokeCallback?
    ): Int {
        Log.d(TAG, "invokeAppAction: type==" + actionData.type)
        if (actionData.type != 7) {
            return 9
        }
        if (actionData is AppActionDataV1) {
            val tag = actionData.tag
            if (TextUtils.isEmpty(tag)) {
                Log.w(
                    TAG,
                    "The AppAction tag of " + actionData.packageName + " is null."
                )
                return 5
            }
            for (data in mWeatherActions) {
                if (!TextUtils.isEmpty(data.tag) && data.tag == tag) {
                    return startAction(data, parameter, callback)
                }
            }
            return 3
        }
        return 9
    }

    /**
     * Returns 9 when the parameters are not InvokeParameterDataV1. Otherwise it collects the
     * inputs that the action's tag uses and returns 0 before any provider work starts. When a
     * parameter name repeats, its last value wins. A tag outside the four known ones sends both
     * inputs as null.
     */
    private fun startAction(
        action: AppActionDataV1,
        parameter: InvokeParameterData?,
        callback: IInvokeCallback?
    ): Int {
        if (parameter !is InvokeParameterDataV1) {
            return 9
        }
        val tag = action.tag
        val actionName = action.name
        var location: String? = null
        var time: String? = null
        Log.d(TAG, "startAction: " + tag)
        if (tag == TAG_WEATHER) {
            for (outParam in parameter.parameters) {
                if (PARAMETER_LOCATION == outParam.name) {
                    location = outParam.value
                }
            }
        } else if (tag == TAG_CURRENT_WEATHER) {
            // Current weather takes neither location nor date
        } else if (tag == TAG_CURRENT_FORECAST) {
            for (outParam in parameter.parameters) {
                if (PARAMETER_DATE == outParam.name) {
                    time = outParam.value
                }
            }
            // A current forecast with no date falls back to the current time in milliseconds,
            // written as a decimal string.
            if (TextUtils.isEmpty(time)) {
                time = "" + System.currentTimeMillis()
            }
        } else if (tag == TAG_FORECAST) {
            // get_the_forecast takes both inputs. For example, location=Paris with no date sends
            // location "Paris" and the current millisecond count as time.
            for (outParam in parameter.parameters) {
                if (PARAMETER_LOCATION == outParam.name) {
                    location = outParam.value
                }
                if (PARAMETER_DATE == outParam.name) {
                    time = outParam.value
                }
            }
            if (TextUtils.isEmpty(time)) {
                time = "" + System.currentTimeMillis()
            }
        }

        Log.d(TAG, "startAction: location=== " + location + ",time===" + time)

        val queryArgs = Bundle()
        // The date parameter travels under the key "time". An input that was not collected is
        // stored as a null string rather than left out of the bundle.
        queryArgs.putString(PARAMETER_LOCATION, location)
        queryArgs.putString("time", time)
        // The provider call runs later on the collector thread, and 0 is returned at once. The
        // callback fires only when the provider returns a bundle with a non-empty "result", so a
        // null or empty reply, or a provider that is missing or refuses the call, reaches the
        // caller as nothing at all.
        handler?.post {
            val resolver = mContext.contentResolver
            if (resolver != null) {
                // Any exception from the provider call is logged and treated like a null reply, so
                // the collector thread keeps running.
                val result = try {
                    resolver.call(
                        WEATHER_AUTHORITY,
                        "get_weather_data_by_city_name",
                        null,
                        queryArgs
                    )
                } catch (e: Exception) {
                    Log.w(TAG, "startAction: the weather provider failed", e)
                    null
                }
                if (result != null) {
                    val content = result.getString("result")
                    Log.d(TAG, "startAction: " + result.getString("result"))
                    if (!TextUtils.isEmpty(content)) {
                        try {
                            val resultData = InvokeResultDataV1()
                            // The reply text goes into description. Both the shown hint and the
                            // spoken hint read "<action name> successfully.", and the whole object
                            // is sent as Gson JSON inside the InvokeResult.
                            resultData.textHint = "$actionName successfully."
                            resultData.description = content
                            resultData.textTts = resultData.textHint
                            callback?.onSuccess(
                                InvokeResult.Builder().setResultData(
                                    Gson().toJson(
                                        resultData
                                    )
                                ).build()
                            )
                        } catch (e: RemoteException) {
                            // The caller has gone; there is no one left to tell.
                            Log.w(TAG, "startAction: the caller is gone", e)
                        }
                    }
                }
            }
        }
        return 0
    }

    /**
     * Rebuilds mWeatherActions from the asset, with one action per top-level key of the JSON
     * object. A JSONException in any entry is rethrown as RuntimeException, and a null conversion
     * fails the !! check. Either one stops the loop and leaves the list holding only the entries
     * built before it.
     */
    private fun parseLocalActions() {
        if (mWeatherActions.isNotEmpty()) {
            mWeatherActions.clear()
        }
        val jsonObject = JsonParser.parseString(getFromAssets(JSON_FILE)).asJsonObject
        val actions: MutableList<Action> = mutableListOf()
        for (key in jsonObject.keySet()) {
            val element = jsonObject.get(key)
            try {
                val action = buildWeatherAction(JSONObject(element.toString()))
                mWeatherActions.add(action)
                val newAction: Action? =
                    ActionKbServiceHelper.appActionDataToKbAction(action)
                actions.add(newAction!!)
            } catch (e: JSONException) {
                throw RuntimeException(e)
            }
        }
        Log.d(TAG, "parseLocalActions: mWeatherActions.size==" + mWeatherActions.size)
    }

    /**
     * Stores the weather actions in the knowledge base only when it reports no type 7 actions, so
     * an existing set is not inserted twice. Listeners of type 7 are notified once the insert
     * answers with its ids.
     */
    private fun insertAppAction() {
        mActionKbServiceHelper.queryActionsByType(7) { actions ->
            Log.d(
                TAG, "queryActionsByType onResult" + ", actions size: " + actions.size
            )
            if (actions.isEmpty()) {
                val jsonObject = JsonParser.parseString(getFromAssets(JSON_FILE)).asJsonObject
                val actions: MutableList<Action> = mutableListOf()
                for (key in jsonObject.keySet()) {
                    val element = jsonObject.get(key)
                    try {
                        val action = buildWeatherAction(JSONObject(element.toString()))
                        mWeatherActions.add(action)
                        val newAction: Action? =
                            ActionKbServiceHelper.appActionDataToKbAction(action)
                        actions.add(newAction!!)
                    } catch (e: JSONException) {
                        throw RuntimeException(e)
                    }
                }
                Log.d(TAG, "insertAppAction: mWeatherActions.size==" + mWeatherActions.size)
                mActionKbServiceHelper.insertActions(actions) { ids ->
                    Log.d(
                        TAG, "insertAppAction onResult, ids : " + ids.toString()
                    )
                    notifyAppActionDataChange()
                }
            }
        }
    }

    /**
     * Every field is read with getString, getJSONArray or getBoolean, so a missing key throws
     * JSONException and rejects the whole entry. Each parameter object needs name, desc, type and
     * required, and an empty parameters array gives an action with no parameters. The result
     * always has type 7 and uses the entry's tag and packageName.
     */
    @Throws(JSONException::class)
    private fun buildWeatherAction(appAction: JSONObject): AppActionDataV1 {
        val name = appAction.getString("name")
        val tag = appAction.getString("tag")
        val version = appAction.getString("version");
        val packageName = appAction.getString("packageName")
        val description = appAction.getString("description")
        val matchRegex = appAction.getString("matchRegex");
        val example = appAction.getString("example")
        val parameters: MutableList<AppActionDataV1.Parameter> = mutableListOf()
        val parametersArray = appAction.getJSONArray("parameters")
        val count = parametersArray.length()
        // The range 0..<count runs from 0 to count - 1, so an empty array runs no iterations.
        for (index in 0..<count) {
            val parameterObj = parametersArray.getJSONObject(index)
            val parameterName = parameterObj.getString("name")
            val desc = parameterObj.getString("desc")
            val type = parameterObj.getString("type")
            val required = parameterObj.getBoolean("required")
            val parameter =
                AppActionDataV1.Parameter()
            parameter.name = parameterName
            parameter.desc = desc
            parameter.type = type
            parameter.required = required
            parameters.add(parameter)
        }

        val actionData = AppActionDataV1(
            7, tag, packageName
        )
        actionData.name = name
        actionData.description = description
        actionData.example = example
        actionData.matchRegex = matchRegex;
        actionData.parameters = parameters
        return actionData
    }

    private fun notifyAppActionDataChange() {
        mServiceCallback.onActionListChanged(7)
    }

    /**
     * Joins the asset's lines without their line breaks. This keeps JSON parseable, because line
     * breaks there are only whitespace between tokens. A failed open or read is logged, and the
     * method returns the text read so far, which is the empty string when opening fails.
     */
    private fun getFromAssets(fileName: String): String {
        var result = ""
        var inputReader: InputStreamReader? = null
        try {
            //Return an AssetManager instance for your application's package
            inputReader = InputStreamReader(mContext.getResources().getAssets().open(fileName))
            val bufReader = BufferedReader(inputReader)
            var line: String? = ""
            line = bufReader.readLine()
            while (line != null) {
                result += line
                line = bufReader.readLine()
            }
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            try {
                if (inputReader != null) {
                    inputReader.close()
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return result
    }

    /**
     * This is the same type 7 that invokeAppAction checks and the knowledge-base query uses.
     */
    override fun getType(): Int {
        return 7
    }
}

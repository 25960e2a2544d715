/*
 * Builds a list of settings-item actions from a bundled JSON asset and stores it in the action
 * knowledge base once that service connects. A connect posts the build to a private handler
 * thread. The build first queries the knowledge base for type 6 actions and fills the in-memory
 * list only when none exist. It then inserts that list and tells the service callback that type 6
 * changed. Label and description maps come from two sections of the same asset and are cached per
 * section, and actionsData exposes the same list the build fills.
 */
package com.motorola.actioncore.controller.setting

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import com.motorola.actioncore.api.AppActionData
import com.motorola.actioncore.api.AppActionDataV1
import com.motorola.actioncore.api.IInvokeCallback
import com.motorola.actioncore.api.InvokeParameterData
import com.motorola.actioncore.controller.BaseActionController
import com.motorola.actioncore.server.ActionCoreManagerService
import com.motorola.actioncore.server.aicore.ActionKbServiceHelper
import com.motorola.aicore.sdk.actionsearch.Action
import java.io.IOException
import org.json.JSONObject

class SettingActionController(
    private val mContext: Context,
    private val mServiceCallback: ActionCoreManagerService.ServiceCallback
) : BaseActionController(mContext, mServiceCallback) {
    companion object {
        private const val TAG = "SettingActionController"
        private const val ACTION_CONFIG_FILE_NAME = "setting_action_config.json"
        private const val HEAD_ID2LABEL = "id2label"
        private const val HEAD_ID2DESCRIPTION = "id2description"
        private const val PACKAGE_NAME = "com.android.settings"
        private const val ACTION_NAME = "setting action"
        private const val ACTION_DESCRIPTION_PRE_FILL = "This is a setting item in the Settings app, which means "
        private const val ACTION_EXAMPLE = "search setting items in the Settings app"
    }

    /**
     * Parsed asset sections, keyed by section name. A section is stored only after it parses
     * without error, so a failed section is parsed again on the next call.
     */
    private val mCacheSearchInfo: MutableMap<String, MutableMap<Int, String>> = LinkedHashMap()
    private val mSettingActions: MutableList<AppActionDataV1> = ArrayList()
    private val mActionKbServiceHelper: ActionKbServiceHelper = actionKbHelper
    private var handler: Handler? = null

    /**
     * The collector thread lives as long as the controller, and onDestroy quits its looper, after
     * which further posts are not run.
     */
    init {
        val handlerThread = HandlerThread("setting-action-collector")
        handlerThread.start()
        handler = Handler(handlerThread.looper)
    }

    override val tag: String
        get() = TAG

    override fun onAkbConnected() {
        Log.d(TAG, "onAkbConnected")

        handler?.post(Runnable { buildSettingActions() })
    }

    override fun onAkbDisconnected() {
        Log.d(TAG, "onAkbDisconnected")
    }

    override fun onDestroy() {
        handler?.looper?.quitSafely()
    }

    /**
     * This casts the backing list rather than copying it, so callers see entries that a later
     * build adds or clears.
     */
    override val actionsData: MutableList<AppActionData>
        get() = mSettingActions as MutableList<AppActionData>

    override fun getType(): Int {
        return 6
    }

    override fun invokeAppAction(
        actionData: AppActionData,
        parameter: InvokeParameterData?,
        callback: IInvokeCallback?
    ): Int {
        return 0
    }

    private fun buildSettingActions() {
        // Actions are built only when the knowledge base holds no type 6 actions, so a stored set
        // is not inserted again. In that case mSettingActions stays as it was.
        mActionKbServiceHelper.queryActionsByType(6) { actions ->
            Log.d(TAG, "queryActionsByType onResult" + ", actions size: " + actions.size)
            if (actions.isEmpty()) {
                // A later connect that still finds none builds the list afresh.
                mSettingActions.clear()
                val id2LabelMap = loadConfigInfo(HEAD_ID2LABEL)
                val id2DescriptionMap = loadConfigInfo(HEAD_ID2DESCRIPTION)
                // Both sections must be non-empty. Each id in id2label that also has a description
                // yields one action, and ids found only in id2description are ignored. For
                // example, label 3 = "Wi-Fi" with description 3 = "wireless network options" gives
                // an action labelled "Wi-Fi" whose description is the prefix followed by "wireless
                // network options".
                if (id2LabelMap.isNotEmpty() && id2DescriptionMap.isNotEmpty()) {
                    for ((key, value) in id2LabelMap) {
                        val description = id2DescriptionMap[key]
                        if (description != null) {
                            val action = AppActionDataV1(
                                6,
                                value,
                                PACKAGE_NAME
                            )
                            action.description = ACTION_DESCRIPTION_PRE_FILL + description
                            action.name = ACTION_NAME
                            action.example = ACTION_EXAMPLE
                            mSettingActions.add(action)
                        }
                    }
                    Log.d(TAG, "save to akb, mSettingActions size: " + mSettingActions.size)
                    saveToActionKb()
                } else {
                    Log.d(TAG, "buildSettingActions, id2LabelMap or id2DescriptionMap is empty.")
                }
            }
        }
    }

    /**
     * Turns one top-level section of the asset into an id-to-text map, so
     * {"id2label":{"1":"Display","2":"Sound"}} gives {1="Display", 2="Sound"}. Each key must parse
     * as an Int. A non-numeric key, a missing section or malformed JSON throws and is logged, and
     * the method returns the entries added before the failure without caching them.
     */
    private fun loadConfigInfo(name: String): MutableMap<Int, String> {
        Log.d(TAG, "loadConfigInfo, name : " + name)
        val cacheSearchInfo = mCacheSearchInfo[name]
        if (cacheSearchInfo != null) {
            return cacheSearchInfo
        }

        val resultSearchInfo: MutableMap<Int, String> = LinkedHashMap()
        // The asset is read again for every section not yet cached, so the first build reads it
        // twice.
        val json = loadJsonFromAssets()
        if (json == null) {
            Log.d(TAG, "loadConfigInfo, json is null.")
            return resultSearchInfo
        }

        try {
            val jsonObject = JSONObject(json).getJSONObject(name)
            val iterator = jsonObject.keys()
            while (iterator.hasNext()) {
                val next = iterator.next()
                val index = next.toInt()
                val value = jsonObject.getString(next)
                resultSearchInfo[index] = value
            }

            mCacheSearchInfo[name] = resultSearchInfo
        } catch (e: Exception) {
            Log.d(TAG, "loadConfigInfo, error : " + e.message)
        }
        return resultSearchInfo
    }

    /**
     * Returns null when the asset cannot be opened or read. use closes the reader once reading
     * ends, even when it fails.
     */
    private fun loadJsonFromAssets(): String? {
        try {
            val inputStream = mContext.assets.open(ACTION_CONFIG_FILE_NAME)
            return inputStream.bufferedReader().use { it.readText() }
        } catch (e: IOException) {
            Log.d(TAG, "loadJsonFromAssets, error : " + e.message)
        }
        return null
    }

    private fun saveToActionKb() {
        // Actions the helper cannot convert are dropped, so fewer may be inserted than
        // mSettingActions holds.
        val actions = mSettingActions
            .mapNotNull { dataV1 ->
                ActionKbServiceHelper.appActionDataToKbAction(dataV1)
            }

        mActionKbServiceHelper.insertActions(actions) { ids ->
            Log.d(TAG, "insertActions onResult, ids : " + ids.toString())

            // Listeners are told only once the insert call reports back with its ids. The
            // follow-up query only logs how many type 6 actions are stored.
            notifyAppActionDataChange()

            mActionKbServiceHelper.queryActionsByType(6) { queriedActions: List<Action> ->
                if (queriedActions.isEmpty()) {
                    Log.d(TAG, "query after insert, actions is empty!")
                } else {
                    Log.d(
                        TAG, "query after insert" + ", actions size: " + queriedActions.size
                    )
                }
            }
        }
    }

    private fun notifyAppActionDataChange() {
        mServiceCallback.onActionListChanged(6)
    }
}

/*
 * Accepts configuration only through call() and exposes no rows, so every other ContentProvider
 * operation throws or returns null. A full-rule request parses a JSON list of OrderRule, waits
 * while restoreRule flattens it into AppRule and ScreenTriggerEntity rows and inserts them on an
 * IO coroutine, and then passes the rules and the optional state JSON to sendConfigChangeIntent. A
 * state request reads every stored screen trigger and hands them with the state JSON to
 * updateConfigIntent, so it only sees triggers saved by an earlier full-rule request.
 */
package com.motorola.actioncore.screenawareness.prc.order.application

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.util.Log
import com.google.gson.reflect.TypeToken
import com.motorola.actioncore.helper.GsonHelper
import com.motorola.actioncore.screenawareness.prc.order.database.OrderRule
import com.motorola.actioncore.screenawareness.prc.order.database.convertToAppRule
import com.motorola.actioncore.screenawareness.prc.order.database.convertToScreenTriggerEntity
import com.motorola.actioncore.screenawareness.prc.order.database.apprule.AppRule
import com.motorola.actioncore.screenawareness.prc.order.database.apprule.AppRuleDB
import com.motorola.actioncore.screenawareness.prc.order.database.screentrigger.ScreenTriggerDB
import com.motorola.actioncore.screenawareness.prc.order.database.screentrigger.ScreenTriggerEntity
import com.motorola.actioncore.screenawareness.prc.order.screentrigger.sendConfigChangeIntent
import com.motorola.actioncore.screenawareness.prc.order.screentrigger.updateConfigIntent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * The scope comes from MainScope, so launch runs on the main dispatcher unless a dispatcher is
 * given, as restoreRule does.
 */
class MonitorActivityProvider : ContentProvider(), CoroutineScope by MainScope() {
    companion object {
        const val KEY_ORDER_RULE_FULL = "orderRuleFull"
        const val KEY_ORDER_RULE_STATE = "oderRuleStateList"
        const val AUTHORITY = "com.motorola.actioncore.screenawareness.prc.order.application.MonitorActivityProvider"
        const val METHOD_UPDATE_FULL_RULE = "updateFullRule"
        const val METHOD_UPDATE_RULE_CODE = 1
        const val METHOD_UPDATE_RULE_STATE = "updateRuleState"
        const val METHOD_UPDATE_RULE_STATE_CODE = 2
        const val TAG = "MonitorActivityProvider"
    }

    /**
     * Each handled method answers with a Bundle whose "result" string reports the outcome, and any
     * unknown method name goes on to super.call.
     */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        when(method) {
            METHOD_UPDATE_FULL_RULE -> {
                // Null extras give null, and a missing key gives the empty default.
                val configJson = extras?.getString(KEY_ORDER_RULE_FULL, "")
                val configStateJson = extras?.getString(KEY_ORDER_RULE_STATE, "")
                // Both cases return a failure bundle instead of null, and nothing is stored or
                // sent.
                if (configJson.isNullOrEmpty()) {
                    val returnBundle = Bundle()
                    returnBundle.putString("result", "Config updated failed")
                    return returnBundle
                }
                Log.d(TAG, "[updateFullRule] configJson is ($configJson)")
                Log.d(TAG, "[updateFullRule] configStateJson is ($configStateJson)")
                val orderRulesTypeToken = object : TypeToken<ArrayList<OrderRule>>() {}
                val config = GsonHelper.fromJson(configJson, orderRulesTypeToken.type) as ArrayList<OrderRule>
                // Stored before success is reported, so a state update right after reads them.
                runBlocking { restoreRule(config).join() }
                // The state JSON may be null or empty here and is passed on as it is.
                requireContext().sendConfigChangeIntent(config, configStateJson)
                val returnBundle = Bundle()
                returnBundle.putString("result", "Config updated successfully")
                return returnBundle
            }
            METHOD_UPDATE_RULE_STATE -> {
                val states = extras?.getString(KEY_ORDER_RULE_STATE, "")
                // Only null extras stop this path: extras without the key give "", which is logged
                // and sent on with the stored triggers.
                if (states == null) {
                    Log.d(TAG, "[updateRuleState] states is null")
                    return null
                } else {
                    Log.d(TAG, "[updateRuleState] states is ($states)")
                    // The query runs synchronously on the thread that delivered call(), not in a
                    // coroutine.
                    val screenTriggers = ScreenTriggerDB.getDatabase(requireContext()).screenTriggerDao().queryAll()
                    requireContext().updateConfigIntent(screenTriggers, states)

                    val returnBundle = Bundle()
                    returnBundle.putString("result", "Config updated successfully")
                    return returnBundle
                }
            }

            else -> {}
        }

        return super.call(method, arg, extras)
    }

    // Stores the rules and screen triggers of all configs in their databases off the main thread.
    private fun restoreRule(configs: ArrayList<OrderRule>): Job {
        // Dispatchers.IO replaces the main dispatcher that the scope would otherwise use, and the
        // returned Job lets call() block until both inserts finish.
        return launch(Dispatchers.IO) {
            val rules = ArrayList<AppRule>()
            val screenTriggers = ArrayList<ScreenTriggerEntity>()

            // Each rule's content entries and screen triggers are tagged with that rule's
            // packageName, so two rules with 3 and 2 content entries give 5 AppRule rows.
            configs.forEach { config ->
                config.content.forEach {
                    rules.add(it.convertToAppRule(config.packageName))
                }

                config.screenTriggers.forEach {
                    screenTriggers.add(it.convertToScreenTriggerEntity(config.packageName))
                }
            }

            // Rules are inserted before screen triggers, each list in a single call, and empty
            // lists are passed on too.
            AppRuleDB.getDatabase(requireContext()).appRuleDao().insertRules(rules)

            ScreenTriggerDB.getDatabase(requireContext()).screenTriggerDao().insertScreenTriggers(screenTriggers)
        }
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        throw UnsupportedOperationException("Delete not supported")
    }

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        throw UnsupportedOperationException("Insert not supported")
    }

    /**
     * Setup is deferred: each database is fetched through getDatabase with requireContext whenever
     * a request needs it.
     */
    override fun onCreate(): Boolean {
        return true
    }

    override fun query(uri: Uri, projection: Array<out String>?,
                       selection: String?, selectionArgs: Array<out String>?,
                       sortOrder: String?): Cursor? {
        throw UnsupportedOperationException("Query not supported")
    }

    override fun update(uri: Uri, values: ContentValues?,
                        selection: String?, selectionArgs: Array<out String>?): Int {
        throw UnsupportedOperationException("Update not supported")
    }
}

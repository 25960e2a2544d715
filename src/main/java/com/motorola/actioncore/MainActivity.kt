/*
 * Shows the app's label and icon, whether the accessibility service is on, and the app actions
 * reported by the action core service. onCreate binds the service through the shared
 * ActionCoreManager. Once connected, it registers a state callback and fills the list. Each state
 * change, resume and connection refreshes the list by reading it again from the manager. The state
 * callback can arrive off the main thread, so it moves to the UI thread before touching views.
 */
package com.motorola.actioncore

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import com.motorola.actioncore.api.ActionCoreManager
import com.motorola.actioncore.api.AppActionDataV1
import com.motorola.actioncore.api.IActionCoreManager
import com.motorola.actioncore.api.StateCallback
import com.motorola.actioncore.databinding.ActivityMainBinding
import com.motorola.actioncore.screenawareness.AccessibilitySettingsActivity
import com.motorola.actioncore.screenhelper.ScreenHelperProxyMediate

/**
 * The app's screen: its name and icon, whether its accessibility service is on, the app actions
 * it knows, and the way to the accessibility settings.
 */
class MainActivity : Activity() {
    private lateinit var binding: ActivityMainBinding
    /**
     * Lazy, so the manager is created on first use, when the activity already has a context.
     * getInstance keeps only the application context, so the singleton does not hold this
     * activity. The null handler makes connection callbacks run on the main thread.
     */
    private val actionCoreManager by lazy { ActionCoreManager.getInstance(this, null) }

    private val stateCallback = object : StateCallback() {
        // The state value is ignored: any change simply reloads the list.
        override fun onStateChanged(newState: Int) {
            runOnUiThread { showActions() }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.title.text = applicationInfo.loadLabel(packageManager)
        binding.icon.setImageDrawable(applicationInfo.loadIcon(packageManager))
        binding.button.setOnClickListener { startActivity(Intent(this, AccessibilitySettingsActivity::class.java)) }
        actionCoreManager.doBind(object : ActionCoreManager.ServiceConnectionCallbacks {
            override fun onServiceConnected(service: IActionCoreManager?) {
                // Registration waits for the connection because registerStateCallback returns
                // without doing anything while the manager holds no service.
                actionCoreManager.registerStateCallback(stateCallback)
                showActions()
            }

            override fun onServiceDisconnected(component: ComponentName?) = Unit
            override fun onBindFailed(returnCode: Int) = Unit
            override fun onBindingDied() = Unit
            override fun onNullBinding() = Unit
        })
    }

    override fun onResume() {
        super.onResume()
        binding.subTitle.setText(
            if (ScreenHelperProxyMediate.isAccessibilityServiceEnabled()) R.string.accessibility_service_enabled
            else R.string.accessibility_service_disabled
        )
        // Until the service connects, getAppActions returns an empty list, so the no-actions text
        // shows until onServiceConnected calls this again.
        showActions()
    }

    override fun onDestroy() {
        // Does nothing when the service has not connected yet.
        actionCoreManager.unregisterStateCallback(stateCallback)
        super.onDestroy()
    }

    private fun showActions() {
        // A version 1 action shows as "name: tag (package)", for example "Reply: k|0
        // (com.example.chat)"; any other kind shows only its package name.
        val actions = actionCoreManager.appActions.map { action ->
            (action as? AppActionDataV1)?.let { "${it.name}: ${it.tag} (${it.packageName})" } ?: action.packageName
        }
        binding.data.text = if (actions.isEmpty()) getString(R.string.no_app_actions) else actions.joinToString("\n")
    }
}

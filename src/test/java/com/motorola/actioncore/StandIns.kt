package com.motorola.actioncore

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.accessibilityservice.AccessibilityServiceInfo
import android.os.Looper
import android.view.accessibility.AccessibilityManager
import com.motorola.actioncore.screenawareness.ScreenAwarenessService
import android.provider.Settings
import com.motorola.actioncore.screenhelper.TalkBackService
import com.motorola.actioncore.api.ActionCoreManager
import com.motorola.actioncore.api.IActionCoreManager
import com.motorola.actioncore.nextmove.NextMoveService
import com.motorola.actioncore.server.ActionCoreManagerService
import com.motorola.aicore.sdk.model.UseCase
import com.motorola.commandcenter.weather.WeatherStandInProvider
import com.motorola.aicore.standin.AiCoreStandInProvider
import com.motorola.aicore.standin.AiCoreStandInService
import com.motorola.aicore.standin.StandInState
import com.motorola.cn.pkbservice.pkbsdk.gkb.GKBApi
import com.motorola.cn.pkbservice.standin.GKBStandInService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/**
 * The host's part: registers the stand-ins of the outside apps with Robolectric, so that the app's
 * binds, provider calls and package queries reach them. Shared by the launcher and the tests.
 */
object StandIns {
    /** The AI service's version code: the newest minimum any use case asks for. */
    const val AI_CORE_VERSION_CODE = 10102000L

    /** The device platform's permission the manifest asks for, which the device grants this app. */
    const val PENDING_INTENT_PERMISSION = "com.motorola.permission.ACCESS_MOTO_PENDING_INTENT"

    fun register(app: Application, aiCoreVersionCode: Long = AI_CORE_VERSION_CODE) {
        shadowOf(app).grantPermissions(PENDING_INTENT_PERMISSION)
        StandInState.reset()
        installPackage(app, AiCoreStandInService.PACKAGE, aiCoreVersionCode)
        UseCase.entries.forEach { registerService(app, Intent(it.intent).setPackage(AiCoreStandInService.PACKAGE), AiCoreStandInService::class.java) }
        Robolectric.buildContentProvider(AiCoreStandInProvider::class.java).create("com.motorola.aicore.provider")
        installPackage(app, GKBStandInService.PACKAGE, 1)
        registerService(app, GKBApi.createIntent(), GKBStandInService::class.java)
        Robolectric.buildContentProvider(WeatherStandInProvider::class.java).create("com.motorola.commandcenter.weather")
        registerService(app, Intent().setClassName(app, ActionCoreManagerService::class.java.name), ActionCoreManagerService::class.java)
        registerService(app, NEXT_MOVE_INTENT, NextMoveService::class.java)
        registerService(app, Intent("com.motorola.screen_awareness.SERVICE").setPackage(app.packageName), ScreenAwarenessService::class.java)
        shadowOf(app.getSystemService(AccessibilityManager::class.java)).setInstalledAccessibilityServiceList(listOf(talkBackInfo(app)))
    }

    private fun talkBackInfo(app: Application) = AccessibilityServiceInfo().apply { componentName = ComponentName(app, TalkBackService::class.java) }

    val NEXT_MOVE_INTENT: Intent = Intent("com.motorola.actioncore.nextmove").setPackage("com.motorola.actioncore")

    fun installPackage(app: Application, packageName: String, versionCode: Long) {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            this.packageName = packageName
            longVersionCode = versionCode
            versionName = "$versionCode"
            applicationInfo = ApplicationInfo().apply { this.packageName = packageName }
        })
    }

    /** Routes binds of [intent] to a new [service] and lets the package manager resolve it. */
    fun registerService(app: Application, intent: Intent, service: Class<out android.app.Service>) {
        val component = ComponentName(intent.`package` ?: app.packageName, service.name)
        shadowOf(app.packageManager).apply {
            addServiceIfNotPresent(component)
            intent.action?.let { addIntentFilterForService(component, IntentFilter(it)) }
        }
        val binder = Robolectric.setupService(service).onBind(intent)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, binder)
    }

    /** Enables the app's accessibility service in the settings and starts it, as the system does. */
    fun enableAccessibilityService(app: Application): TalkBackService {
        val component = ComponentName(app, TalkBackService::class.java).flattenToString()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, component)
        Settings.Secure.putInt(app.contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1)
        shadowOf(app.getSystemService(AccessibilityManager::class.java)).setEnabledAccessibilityServiceList(listOf(talkBackInfo(app)))
        return Robolectric.setupService(TalkBackService::class.java).also { it.onServiceConnected() }
    }

    /** The app's client of the action core service, bound, once the service's actions are ready. */
    fun connectActionCore(app: Application): ActionCoreManager {
        val manager = ActionCoreManager.getInstance(app, null)
        var connected = false
        manager.doBind(object : ActionCoreManager.ServiceConnectionCallbacks {
            override fun onServiceConnected(service: IActionCoreManager?) { connected = true }
            override fun onServiceDisconnected(component: ComponentName?) {}
            override fun onBindFailed(returnCode: Int) {}
            override fun onBindingDied() {}
            override fun onNullBinding() {}
        })
        waitFor { connected && manager.isActionsReady }
        return manager
    }

    /** Runs the main thread until [done] holds, letting other threads work meanwhile; fails after [seconds]. */
    fun waitFor(seconds: Long = 5, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        org.junit.Assert.assertTrue("timed out", done())
    }

    /** Runs what is due on the main thread, [ms] of clock time included. */
    fun idle(ms: Long = 0) {
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS)
    }
}

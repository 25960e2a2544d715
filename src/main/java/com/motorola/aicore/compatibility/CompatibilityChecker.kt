package com.motorola.aicore.compatibility

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import com.motorola.aicore.compatibility.model.CompatibilityIssue
import com.motorola.aicore.sdk.core.extensions.isServiceIntentCallable
import com.motorola.aicore.sdk.core.extensions.logW
import com.motorola.aicore.sdk.model.AiStatus
import com.motorola.aicore.sdk.model.ModelStatus
import com.motorola.aicore.sdk.model.UseCase
import com.motorola.aicore.sdk.provider.AiServiceDataProvider.Companion.AI_SERVICES_PACKAGE

/**
 * Tells whether the installed AI service can serve a use case.
 */
class CompatibilityChecker(private val context: Context) {

    fun isServiceAvailable(useCase: UseCase): Boolean =
        context.packageManager.isServiceIntentCallable(Intent(useCase.intent).setPackage(AI_SERVICES_PACKAGE))

    /**
     * The status as read, or Incompatible when the service is older than the use case needs;
     * null when the service is not installed.
     */
    fun getModelFinalStatus(modelStatus: ModelStatus): ModelStatus? {
        val versionCode = try {
            context.packageManager.getPackageInfo(AI_SERVICES_PACKAGE, 0).longVersionCode
        } catch (e: PackageManager.NameNotFoundException) {
            logW { "SDK - $AI_SERVICES_PACKAGE not installed: $e" }
            return null
        }
        val minVersionCode = modelStatus.useCase.minSupportedVersionCode
        return if (versionCode < minVersionCode) {
            ModelStatus(modelStatus.useCase, AiStatus.Incompatible(CompatibilityIssue(modelStatus.useCase, minVersionCode, versionCode)))
        } else {
            modelStatus
        }
    }
}

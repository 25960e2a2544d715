package com.motorola.aicore.sdk.provider

import android.content.Context
import com.motorola.aicore.compatibility.CompatibilityChecker
import com.motorola.aicore.sdk.model.AiStatus
import com.motorola.aicore.sdk.model.ModelStatus
import com.motorola.aicore.sdk.model.UseCase
import com.motorola.aicore.sdk.model.UseCaseInfo

/**
 * Gets information about AI models from APIs
 */
class AiServiceDataProvider (private val context: Context){

    private val contentProvider = AiContentProvider(context)
    private val compatibilityChecker = CompatibilityChecker(context)

    companion object {
        const val AI_SERVICES_PACKAGE = "com.motorola.aicore"
    }

    /**
     * Returns the current [ModelStatus] for a given use case
     * @param useCase The AI use case to evaluate
     * @return The [ModelStatus]
     */
    fun getModelStatus(useCase: UseCase): ModelStatus {
        // When the service is unavailable, the provider is never queried and ServiceUnavailable is
        // returned.
        if (compatibilityChecker.isServiceAvailable(useCase)) {
            // The rows are filtered again by use case, so stray rows from the query cannot be
            // returned for another use case.
            val modelStatus = contentProvider.readStatusList(useCase).find { it.useCase == useCase }
            return if (modelStatus != null)
                // A missing row and a null final status are both reported as Unavailable.
                compatibilityChecker.getModelFinalStatus(modelStatus) ?: ModelStatus(useCase, AiStatus.Unavailable)
            else ModelStatus(useCase, AiStatus.Unavailable)
        } else {
            return ModelStatus(useCase, AiStatus.ServiceUnavailable)
        }
    }

    /**
     * Gets [UseCaseInfo] for a given use case.
     * @param useCase The AI use case
     * @return The [UseCaseInfo]
     */
    fun getUseCaseInfo(useCase: UseCase): UseCaseInfo {
        return if (compatibilityChecker.isServiceAvailable(useCase)) {
            // With no matching row, UseCaseInfo is built from the use case alone with its default
            // fields.
            contentProvider.readVersionList(useCase).find { it.useCase == useCase } ?: UseCaseInfo(
                useCase
            )
        } else {
            UseCaseInfo(useCase)
        }
    }

    fun getNewJobId(): Long {
        // Returns -1 when AICore gave no job ID.
        return contentProvider.getNewJobId()
    }

    val newJobId: Long
        @JvmName("newJobIdProperty") get() = getNewJobId()

}

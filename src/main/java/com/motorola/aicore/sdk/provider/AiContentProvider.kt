/*
 * Reads AI model status, use-case version details and new job IDs from AICore's content provider
 * by querying fixed content URIs and turning cursor rows into SDK model objects. Each method opens
 * its own cursor and closes it before returning. A null cursor gives an empty list, or -1 for a
 * job ID. Rows whose model name matches no UseCase entry are dropped, and status integers are
 * turned into AiStatus by getModelAvailability.
 */
package com.motorola.aicore.sdk.provider

import android.content.Context
import android.net.Uri
import android.util.Log
import com.motorola.aicore.annotation.HardCouplingLogic
import com.motorola.aicore.sdk.core.log.Logger
import com.motorola.aicore.sdk.model.AiStatus
import com.motorola.aicore.sdk.model.ModelStatus
import com.motorola.aicore.sdk.model.UseCase
import com.motorola.aicore.sdk.model.UseCaseInfo

/**
 * Provides a list of AI modelStatus to the client
 *
 */
class AiContentProvider (private val context: Context) {

    /**
     * Reads the current status of AI models from the AICore's content provider
     * @param useCase The model name to filter the results. If null, return all models
     * @return A list of [ModelStatus]
     */
    fun readStatusList(useCase: UseCase? = null): List<ModelStatus> {
        if (Logger.DEBUG) Log.d(Logger.tag, "readStatusList ${useCase?.modelName}")
        val output = ArrayList<ModelStatus>()

        val uri = Uri.parse(MODEL_STATUS_URI)
        // A null useCase gives a null selection, so the provider is asked for every row. Otherwise
        // the model name is written straight into the clause text, with no selection arguments.
        val selectionClause = if (useCase != null) "$STATUS_COLUMN_NAME = ${useCase.modelName}" else null
        val cursor = context.contentResolver.query(uri, null, selectionClause, null, null, null)
        cursor?.let {
            while (it.moveToNext()) {
                val modelName = it.getString(it.getColumnIndexOrThrow(MODEL_COLUMN_NAME))
                // The match is an exact string comparison on modelName. An unknown name gives
                // null, and the check below skips that row.
                val useCaseObj = UseCase.entries.find { useCase -> useCase.modelName == modelName }
                // getColumnIndexOrThrow throws IllegalArgumentException if the column is missing.
                // Unlike getNewJobId, this method does not catch it, so the exception leaves the
                // method.
                val modelStatus = it.getInt(it.getColumnIndexOrThrow(STATUS_COLUMN_NAME))

                if (useCaseObj != null) {
                    output.add(ModelStatus(useCaseObj, getModelAvailability(modelStatus)))
                }
            }
        }
        // The safe call covers the case where query returned no cursor.
        cursor?.close()
        return output
    }

    /**
     * Reads the current version  of AI usecases from the AICore's content provider
     * @param useCase The model name to filter the results. If null, return all models
     * @return list of [UseCaseInfo]
     */
    fun readVersionList(useCase: UseCase?): List<UseCaseInfo> {
        if (Logger.DEBUG) Log.d(Logger.tag, "readVersionList")
        val output = ArrayList<UseCaseInfo>()

        val uri = Uri.parse(USECASE_INFO_URI)
        val selectionClause = if (useCase != null) "$VERSION_COLUMN_NAME = ${useCase.modelName}" else null
        val cursor = context.contentResolver.query(uri, null, selectionClause, null, null, null)
        cursor?.let {
            while (it.moveToNext()) {
                val modelName = it.getString(it.getColumnIndexOrThrow(MODEL_COLUMN_NAME))
                val useCaseObj = UseCase.entries.find { useCase -> useCase.modelName == modelName }
                val version = it.getString(it.getColumnIndexOrThrow(VERSION_COLUMN_NAME))
                val loginReqCol = it.getColumnIndexOrThrow(LOGIN_REQ_COLUMN_NAME)
                // A SQL NULL becomes a null String. String?.toBoolean() returns true only for
                // "true" in any letter case, so null, "1" or "yes" all give false, while "TRUE"
                // gives true.
                val loginReqVal = if(it.isNull(loginReqCol)) {
                    null
                } else {
                    it.getString(loginReqCol)
                }.toBoolean()

                if (useCaseObj != null) {
                    output.add(UseCaseInfo(useCaseObj, version, loginReqVal))
                }
            }
        }
        cursor?.close()
        return output
    }

    /**
     * Requests a new job ID from AICore.
     * @return The new job ID, or -1 if none could be read
     */
    fun getNewJobId(): Long {
        if (Logger.DEBUG) Log.d(Logger.tag, "readVersionList")
        val uri = Uri.parse(JOB_ID_CREATE_URI)
        val cursor = context.contentResolver.query(uri, null, null, null, null, null)
        // Stays -1 when the cursor is null, has no rows, or lacks the job_id column.
        var jobId: Long = -1;
        cursor?.let {
            try {
                // Each row overwrites jobId, so when several rows come back, the last row's value
                // is returned.
                while (it.moveToNext()) {
                    jobId = it.getLong(it.getColumnIndexOrThrow(JOB_ID_COLUMN_NAME))
                }
            } catch (illegalArgumentException: IllegalArgumentException) {
                // Only a missing column is caught and logged. Any other exception from the cursor
                // still leaves the method.
                Log.w(Logger.tag, "Invalid column name: $illegalArgumentException")
            }
        }
        cursor?.close()
        return jobId
    }

    @HardCouplingLogic
    private fun getModelAvailability(status: Int): AiStatus {
        // Maps the provider's integer codes to AiStatus. For example, 1 gives Available, -1 gives
        // Unavailable, 3 gives Downloading, and any code not listed, such as 0, gives Unknown.
        return when(status) {
            INSTALLED_STATUS -> AiStatus.Available
            UNAVAILABLE_STATUS -> AiStatus.Unavailable
            UNINSTALLED_STATUS -> AiStatus.Uninstalled
            DOWNLOADING_STATUS -> AiStatus.Downloading
            else -> AiStatus.Unknown
        }
    }

    companion object {
        private const val INSTALLED_STATUS = 1
        private const val UNAVAILABLE_STATUS = -1
        private const val UNINSTALLED_STATUS = 2
        private const val DOWNLOADING_STATUS = 3
        private const val MODEL_STATUS_URI = "content://com.motorola.aicore.provider/model_status"
        private const val USECASE_INFO_URI = "content://com.motorola.aicore.provider/usecase_info"
        private const val JOB_ID_CREATE_URI = "content://com.motorola.aicore.provider/job_id_create"

        private const val MODEL_COLUMN_NAME = "model"
        private const val STATUS_COLUMN_NAME = "status"
        private const val VERSION_COLUMN_NAME = "version"
        private const val JOB_ID_COLUMN_NAME = "job_id"
        private const val LOGIN_REQ_COLUMN_NAME = "login_required"

    }
}

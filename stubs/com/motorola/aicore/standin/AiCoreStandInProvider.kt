/*
 * Part of the stand-in of the outside AI service app: its content provider
 * (com.motorola.aicore.provider) with model status, use case information and fresh job ids.
 * The SDK filters the rows itself, so the selection is not read.
 */
package com.motorola.aicore.standin

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import com.motorola.aicore.sdk.model.UseCase

class AiCoreStandInProvider : ContentProvider() {

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? =
        when (uri.lastPathSegment) {
            "model_status" -> MatrixCursor(arrayOf("model", "status")).apply {
                UseCase.entries.forEach { addRow(arrayOf(it.modelName, StandInState.modelStatus[it.modelName] ?: StandInState.AVAILABLE)) }
            }
            "usecase_info" -> MatrixCursor(arrayOf("model", "version", "login_required")).apply {
                val version = context?.packageManager?.getPackageInfo(AiCoreStandInService.PACKAGE, 0)?.versionName
                UseCase.entries.forEach { addRow(arrayOf(it.modelName, version, (it in StandInState.loginRequired).toString())) }
            }
            "job_id_create" -> MatrixCursor(arrayOf("job_id")).apply { addRow(arrayOf(StandInState.jobIds.incrementAndGet())) }
            else -> null
        }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
}

/*
 * Stores each notification action as a row keyed by its action key, with uid, post time and its
 * AppActionDataV1 as Gson JSON. Reading back rebuilds NotificationAppAction objects from all rows.
 * Inserts replace rows with the same key, and deletes go by key.
 */
package com.motorola.actioncore.controller.notification

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.google.gson.Gson
import com.motorola.actioncore.api.AppActionDataV1
import com.motorola.actioncore.controller.notification.bean.NotificationAppAction

/**
 * Keeps the notification actions in a database, so that they outlive the process.
 */
class NotificationAppActionStore(context: Context) :
    SQLiteOpenHelper(context, DATABASE, null, VERSION) {

    override fun onCreate(db: SQLiteDatabase) {
        // action_key is the primary key, and insertActions relies on that for CONFLICT_REPLACE to
        // overwrite an existing row.
        db.execSQL("CREATE TABLE $TABLE (action_key TEXT PRIMARY KEY, uid INTEGER NOT NULL, post_time INTEGER NOT NULL, data TEXT NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    /**
     * Returns null, not an empty list, when the table has no rows.
     */
    fun loadNotificationAppActions(): List<NotificationAppAction>? =
        readableDatabase.query(TABLE, arrayOf("action_key", "uid", "post_time", "data"), null, null, null, null, null).use { cursor ->
            generateSequence { if (cursor.moveToNext()) cursor else null }.map {
                // Column indexes follow the projection order above.
                NotificationAppAction(it.getString(0), it.getInt(1), it.getLong(2), Gson().fromJson(it.getString(3), AppActionDataV1::class.java))
            }.toList()
        }.takeIf { it.isNotEmpty() }

    fun insertActions(actions: List<NotificationAppAction>) {
        // Rows are inserted one by one outside a transaction, so a failure partway leaves the
        // earlier rows written.
        writableDatabase.run {
            actions.forEach { action ->
                insertWithOnConflict(TABLE, null, ContentValues().apply {
                    put("action_key", action.key)
                    put("uid", action.uid)
                    put("post_time", action.postTime)
                    put("data", Gson().toJson(action.appActionData))
                }, SQLiteDatabase.CONFLICT_REPLACE)
            }
        }
    }

    fun deleteActions(actions: List<NotificationAppAction>) = actions.forEach { deleteAction(it) }

    fun deleteAction(action: NotificationAppAction) {
        // Deleting a key that is not stored removes nothing.
        writableDatabase.delete(TABLE, "action_key = ?", arrayOf(action.key))
    }

    companion object {
        private const val DATABASE = "notification_actions.db"
        private const val TABLE = "notification_actions"
        private const val VERSION = 1
    }
}

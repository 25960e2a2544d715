/*
 * Stores which activities of which packages start the monitor, in the table screen_trigger of
 * screen_trigger.db. ScreenTriggerDB.getDatabase gives out one instance per application context
 * through RuleDatabase.Holder, and its single ScreenTriggerDao does every read and write.
 */
package com.motorola.actioncore.screenawareness.prc.order.database.screentrigger

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.motorola.actioncore.screenawareness.prc.order.database.RuleDatabase

/** The screens that start the monitor. */
class ScreenTriggerDB private constructor(context: Context) : RuleDatabase(
    context, "screen_trigger.db",
    "CREATE TABLE screen_trigger (package TEXT NOT NULL, activity TEXT NOT NULL, PRIMARY KEY (package, activity))",
) {
    private val dao = ScreenTriggerDao(this)

    fun screenTriggerDao() = dao

    companion object {
        private val holder = Holder { ScreenTriggerDB(it) }

        fun getDatabase(context: Context): ScreenTriggerDB = holder.get(context)
    }
}

class ScreenTriggerDao internal constructor(private val db: ScreenTriggerDB) {

    /**
     * A trigger already stored for the same package and activity is replaced, so duplicates in the
     * list leave one row.
     */
    fun insertScreenTriggers(triggers: List<ScreenTriggerEntity>) {
        triggers.forEach { trigger ->
            db.writableDatabase.insertWithOnConflict("screen_trigger", null, ContentValues().apply {
                put("package", trigger.packageName)
                put("activity", trigger.activity)
            }, SQLiteDatabase.CONFLICT_REPLACE)
        }
    }

    /**
     * Reads every row of every package, with no order asked of the query; index 0 is package and
     * index 1 is activity.
     */
    fun queryAll(): List<ScreenTriggerEntity> =
        db.readableDatabase.query("screen_trigger", arrayOf("package", "activity"), null, null, null, null, null).use { cursor ->
            generateSequence { if (cursor.moveToNext()) cursor else null }.map { ScreenTriggerEntity(it.getString(0), it.getString(1)) }.toList()
        }
}

package com.motorola.actioncore.screenawareness.prc.order.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** A database of one table, kept one per application. */
abstract class RuleDatabase(val context: Context, name: String, private val createSql: String) :
    SQLiteOpenHelper(context, name, null, 1) {

    override fun onCreate(db: SQLiteDatabase) = db.execSQL(createSql)

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    /** One instance per application: the last made, if it belongs to the application of the context. */
    class Holder<T : RuleDatabase>(private val create: (Context) -> T) {
        @Volatile
        private var instance: T? = null

        fun get(context: Context): T = synchronized(this) {
            instance?.takeIf { it.context === context.applicationContext } ?: create(context.applicationContext).also { instance = it }
        }
    }
}

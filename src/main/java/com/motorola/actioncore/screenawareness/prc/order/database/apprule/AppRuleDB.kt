/*
 * Stores the order rules in the single table app_rule of app_rule.db and reads them back by
 * package. AppRuleDB.getDatabase hands out one instance per application context through
 * RuleDatabase.Holder. That instance owns the one AppRuleDao, which opens the readable or writable
 * database on each call.
 */
package com.motorola.actioncore.screenawareness.prc.order.database.apprule

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.motorola.actioncore.screenawareness.prc.order.database.RuleDatabase

/** The order rules, one per package and keyword. */
class AppRuleDB private constructor(context: Context) : RuleDatabase(
    context, "app_rule.db",
    "CREATE TABLE app_rule (package TEXT NOT NULL, keyword TEXT NOT NULL, as_start TEXT, as_end TEXT, type TEXT, " +
        "ocr_start TEXT, ocr_end TEXT, PRIMARY KEY (package, keyword))",
) {
    /**
     * Built once with the database, so every caller of appRuleDao on the same instance shares this
     * one dao.
     */
    private val dao = AppRuleDao(this)

    fun appRuleDao() = dao

    companion object {
        private val holder = Holder { AppRuleDB(it) }

        fun getDatabase(context: Context): AppRuleDB = holder.get(context)
    }
}

class AppRuleDao internal constructor(private val db: AppRuleDB) {

    /**
     * Each rule is inserted on its own. A rule whose package and keyword are already stored
     * replaces that row, so the same pair given twice leaves one row. An empty list writes
     * nothing.
     */
    fun insertRules(rules: List<AppRule>) {
        rules.forEach { rule ->
            db.writableDatabase.insertWithOnConflict("app_rule", null, ContentValues().apply {
                put("package", rule.packageName)
                put("keyword", rule.keyword)
                put("as_start", rule.asStart)
                put("as_end", rule.asEnd)
                put("type", rule.type)
                put("ocr_start", rule.ocrStart)
                put("ocr_end", rule.ocrEnd)
            }, SQLiteDatabase.CONFLICT_REPLACE)
        }
    }

    /**
     * Columns are asked for in the order AppRule's constructor takes them, so index 0 is keyword
     * and index 6 is package. A package with no rows gives an empty list, and use closes the
     * cursor once the list is built.
     */
    fun queryByPackage(packageName: String): List<AppRule> =
        db.readableDatabase.query("app_rule", arrayOf("keyword", "as_start", "as_end", "type", "ocr_start", "ocr_end", "package"),
            "package = ?", arrayOf(packageName), null, null, null).use { cursor ->
            generateSequence { if (cursor.moveToNext()) cursor else null }
                .map { AppRule(it.getString(0), it.getString(1), it.getString(2), it.getString(3), it.getString(4), it.getString(5), it.getString(6)) }
                .toList()
        }
}

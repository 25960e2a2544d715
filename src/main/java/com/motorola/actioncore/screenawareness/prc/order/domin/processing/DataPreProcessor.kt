/*
 * Picks an app's order rule by keyword and cleans captured screen text before further processing.
 * getOrderRule returns the first database rule for a package whose keyword appears in any screen
 * line. cleanData then keeps the lines between that rule's start and end keywords and appends the
 * last four raw lines. It drops long or noisy lines, trims them and removes consecutive repeats,
 * then strips disallowed characters. The cleaned lines are joined with commas and cut into chunks.
 */
package com.motorola.actioncore.screenawareness.prc.order.domin.processing

import android.content.Context
import android.util.Log
import com.google.gson.reflect.TypeToken
import com.motorola.actioncore.helper.GsonHelper
import com.motorola.actioncore.screenawareness.prc.order.database.OrderRule
import com.motorola.actioncore.screenawareness.prc.order.database.apprule.AppRule
import com.motorola.actioncore.screenawareness.prc.order.database.apprule.AppRuleDB
import com.motorola.actioncore.screenawareness.prc.order.database.apprule.AppRuleDao
import com.motorola.actioncore.screenawareness.prc.order.database.convertToAppRule
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.regex.Pattern

/**
 * Matches screen text against app order rules and cleans it for further processing
 */
class DataPreProcessor(val context: Context) {
    /**
     * Opened lazily, so the database is only reached on the first getOrderRule call.
     */
    private val appRuleDao : AppRuleDao by lazy {
        AppRuleDB.getDatabase(context).appRuleDao()
    }

    /**
     * Built from the bundled asset on first access; an empty list stands in when loading fails.
     */
    private val appRules: ArrayList<AppRule> by lazy {
        loadRulesFromAssets() ?: arrayListOf()
    }

    companion object {
        const val TAG = "DataPreProcessor"
    }

    /**
     * Rules are checked in the order the DAO returns them, and a keyword matches as a substring of
     * any line.
     */
    fun getOrderRule(
        rawData: List<String>, appName: String
    ): AppRule? {
        //1.According to app name
        appRuleDao.queryByPackage(appName).forEach { rule ->
            if (rawData.any { it.contains(rule.keyword) }) {
                return rule
            }
        }
        Log.w(TAG, "No matching order type found for appName: $appName")
        return null
    }

    fun cleanData(
        rawData: List<String>, rule: AppRule
    ): List<String>{
        // filterByStartAndEnd returns a fresh mutable list, so the appends below never touch
        // rawData.
        var filterData = filterByStartAndEnd(rawData, rule.asStart, rule.asEnd)

        //Test for part data
        val size = rawData.size
        // With 10 lines this appends indices 6 to 9, and with 3 lines all of them. These lines may
        // repeat ones already kept, and only adjacent repeats are removed later.
        val startIndex = maxOf(0, size - 4)
        for (i in startIndex until size) {
            filterData.add(rawData[i])
        }
        Log.d(TAG, "ScreenSenseTest Full data: ${removeDuplicatesAndUselessData(rawData)}")
        // Only the first 512-character chunk of the comma-joined text is returned, or none when
        // cleaning leaves no text.
        return splitIntoChunks(removeDuplicatesAndUselessData(filterData).joinToString(",")).take(1)
    }

    fun filterString(input: String): String {
        // Keeps CJK ideographs in the u4e00 to u9fa5 range, ASCII letters and digits, ASCII
        // punctuation, whitespace, ¥ and ~. Everything else is deleted.
        return input.replace(Regex("[^\\u4e00-\\u9fa5a-zA-Z0-9\\p{Punct}\\s¥~]"), "")
    }

    /**
     * A 1100-character string gives chunks of 512, 512 and 76, and an empty string gives no
     * chunks.
     */
    private fun splitIntoChunks(data: String, chunkSize: Int = 512): List<String> {
        val chunks = mutableListOf<String>()
        var startIndex = 0
        while (startIndex < data.length) {
            val endIndex = (startIndex + chunkSize).coerceAtMost(data.length)
            chunks.add(data.substring(startIndex, endIndex))
            startIndex = endIndex
        }
        return chunks
    }

    private fun filterByStartAndEnd(
        data: List<String>,
        start: String,
        end: String
    ): MutableList<String> {
        Log.d(TAG, "Start keyword: $start," +
                "End keyword: $end," +
                "Raw data: $data")

        // indexOfFirst yields -1 when no line has the start keyword, so the range then begins at
        // 0.
        val startIdx = data.indexOfFirst { it.contains(start) }.let { maxOf(0, it) }

        // The right fold visits lines from last to first and keeps the first hit, which gives the
        // last line containing the end keyword. With no hit it falls back to the last index.
        val endIdx = data.foldRightIndexed(-1) { index, item, acc ->
            if (acc != -1) acc else if (item.contains(end)) index else acc
        }.let { if (it == -1) data.size - 1 else it }


        Log.d(TAG, "Start index: $startIdx," +
                "End index: $endIdx")

        return if (endIdx <=startIdx) {
            data.toMutableList()
        } else {
            data.subList(startIdx, if (endIdx != data.size - 1) endIdx + 1 else endIdx)
                .toMutableList()
        }
    }

    private fun removeDuplicatesAndUselessData(data: List<String>): List<String> {
        var lastEffectiveItem: String? = null
        val finalMutableList = mutableListOf<String>()

        data.forEach { item ->
            val cleanedItem = item.replace(Regex("\\(.*?\\)"), "")
            // Digits are not counted, but spaces and symbols are. A line with more than 25 such
            // characters is skipped entirely.
            val nonDigitCount = countLetters(cleanedItem) + countSpecialChars(cleanedItem)
            if (nonDigitCount > 25) {
                return@forEach
            }

            // Removes any run of 18 or more Latin letters or ASCII symbols.
            val processedItem = removeLongSubstrings(cleanedItem)
            val length = processedItem.length
            var startIndex = 0
            var endIndex = length - 1
            var trimmingStart = true

            // Trims characters at or below the space character, first from the front and then from
            // the back. For "  ab " this gives start 2 and end 3, so "ab" remains. An all-blank
            // line ends with start past end and yields an empty string.
            while (startIndex <= endIndex) {
                val currentIndex = if (trimmingStart) startIndex else endIndex
                val isWhitespaceChar = processedItem[currentIndex] <= ' '

                when {
                    !trimmingStart && !isWhitespaceChar -> break
                    trimmingStart && !isWhitespaceChar -> trimmingStart = false
                    trimmingStart -> startIndex++
                    else -> endIndex--
                }
            }

            val trimmedItem = processedItem.subSequence(startIndex, endIndex + 1).toString()
            // Comparison is against the last kept trimmed item, before filterString runs, so only
            // back-to-back duplicates are dropped.
            if (trimmedItem.isNotEmpty() && trimmedItem != lastEffectiveItem) {
                lastEffectiveItem = trimmedItem

                val filteredItem = filterString(trimmedItem)
                if (filteredItem.isNotEmpty()) {
                    finalMutableList.add(filteredItem)
                }
            }
        }

        return finalMutableList
    }

    private fun countLetters(str: String): Int {
        return str.filter { it.isLetter() }.length
    }

    private fun countSpecialChars(str: String): Int {
        return str.filterNot { it.isLetterOrDigit() }.length
    }

    private fun removeLongSubstrings(input: String): String {
        val regex = "[a-zA-Z!@#\\$%\\^&*()_+\\-=\\[\\]{};':\"|,.<>/?]{18,}"
        val pattern = Pattern.compile(regex)
        val matcher = pattern.matcher(input)
        return matcher.replaceAll("")
    }


    /**
     * Flattens each OrderRule's content entries into AppRules tagged with its package name. Any
     * read or parse error is logged and turned into null.
     */
    private fun loadRulesFromAssets(): ArrayList<AppRule>? {
        return try {
            val assetManager = context.assets
            val inputStream = assetManager.open("new_order_rule.json")
            val bufferedReader = BufferedReader(InputStreamReader(inputStream))
            val jsonBuilder = StringBuilder()

            var line: String?
            while (bufferedReader.readLine().also { line = it } != null) {
                jsonBuilder.append(line)
            }

            val jsonString = jsonBuilder.toString()
            val orderType = object : TypeToken<ArrayList<OrderRule>>() {}.type
            val rules = GsonHelper.fromJson(jsonString, orderType) as ArrayList<OrderRule>
            val appRules = ArrayList<AppRule>()
            rules.forEach { orderRule ->
                orderRule.content.forEach { rule ->
                    appRules.add(rule.convertToAppRule(orderRule.packageName))
                }
            }
            appRules
        } catch (e: Exception) {
            Log.e(TAG, "Error loading rules", e)
            null
        }
    }
}

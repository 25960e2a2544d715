/*
 * Declares the client contract for a knowledge-base service: querying with a summary strategy,
 * inserting documents or plain text, and fetching or deleting entries by id. Every operation takes
 * a Context and reports asynchronously through a Callback, giving either a typed result or an
 * error code with an optional message. createIntent builds the intent that targets the service's
 * bind action within its package.
 */
package com.motorola.cn.pkbservice.pkbsdk.gkb

import android.content.Context
import android.content.Intent

interface GKBApi {

    interface Callback<T> {

        fun onSuccess(result: T)

        fun onFailure(errorCode: Int, errorMessage: String?)
    }

    /**
     * STRATEGY_LOCAL has no entry here, so only NONE and ONLINE can be passed to query.
     */
    enum class SummaryStrategy(val value: Int) {
        NONE(STRATEGY_NONE),
        ONLINE(STRATEGY_ONLINE)
    }

    data class QueryResult(val summary: String?, val items: List<Segment>)



    fun query(context: Context, text: String, strategy: SummaryStrategy, callback: Callback<QueryResult>)

    fun insertDocument(context: Context, docs: List<DocInfo>, callback: Callback<Array<String>>)

    fun insertText(context: Context, texts: List<TextInfo>, callback: Callback<Array<String>>)

    fun getDocuments(context: Context, ids: List<String>?, callback: Callback<List<Doc>>)

    fun delete(context: Context, ids: List<String>, callback: Callback<Boolean>)

    companion object {
        const val STRATEGY_NONE = 0
        const val STRATEGY_ONLINE = 1
        const val STRATEGY_LOCAL = 2

        const val SUCCESS = 0
        const val FAILED = -1
        const val CONNECT_TIME_OUT = -2
        const val DOCUMENT_PARSE_ERROR = -3

        private const val PACKAGE = "com.motorola.cn.pkbservice"
        private const val ACTION = "com.motorola.cn.pkbservice.BIND_GKB"

        internal fun createIntent(): Intent {
            return Intent(ACTION).setPackage(PACKAGE)
        }
    }

}

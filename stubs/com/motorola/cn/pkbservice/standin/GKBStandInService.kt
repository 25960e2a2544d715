/*
 * Stand-in of the outside knowledge-base service (package com.motorola.cn.pkbservice): keeps the
 * texts and documents it is sent under new ids, returns and deletes them by id, and answers a
 * query with the stored sentences that share words with it.
 */
package com.motorola.cn.pkbservice.standin

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.motorola.aicore.standin.sentences
import com.motorola.aicore.standin.summarize
import com.motorola.aicore.standin.words
import com.motorola.cn.pkbservice.pkbsdk.gkb.Doc
import com.motorola.cn.pkbservice.pkbsdk.gkb.DocInfo
import com.motorola.cn.pkbservice.pkbsdk.gkb.GKBApi
import com.motorola.cn.pkbservice.pkbsdk.gkb.IGKBIdCallback
import com.motorola.cn.pkbservice.pkbsdk.gkb.IGKBListCallback
import com.motorola.cn.pkbservice.pkbsdk.gkb.IGKBQueryCallback
import com.motorola.cn.pkbservice.pkbsdk.gkb.IGKBService
import com.motorola.cn.pkbservice.pkbsdk.gkb.Segment
import com.motorola.cn.pkbservice.pkbsdk.gkb.TextInfo

/**
 * Items sit in an in-memory, insertion-ordered map under ids doc1, doc2, … taken from a counter. A
 * document whose uri cannot be read is skipped, and the call then reports DOCUMENT_PARSE_ERROR
 * with the ids that were stored. A sentence scores the share of distinct query words it holds (1
 * of 4 gives 0.25), and results run highest first; only the ONLINE strategy adds a summary.
 */
class GKBStandInService : Service() {

    private class Stored(val doc: Doc, val content: String)

    private val store = linkedMapOf<String, Stored>()
    private var lastId = 0

    private val binder = object : IGKBService.Stub() {
        override fun insertText(texts: Array<TextInfo>, callback: IGKBIdCallback) {
            callback.onResult(GKBApi.SUCCESS, texts.map { store(it.name, it.metadata, it.text) }.toTypedArray())
        }

        override fun insertDocument(docs: Array<DocInfo>, callback: IGKBIdCallback) {
            val read = docs.map { doc -> doc to runCatching { contentResolver.openInputStream(doc.uri)!!.use { it.readBytes().decodeToString() } }.getOrNull() }
            val ids = read.mapNotNull { (doc, content) -> content?.let { store(doc.name, doc.metadata, it) } }
            callback.onResult(if (ids.size == docs.size) GKBApi.SUCCESS else GKBApi.DOCUMENT_PARSE_ERROR, ids.toTypedArray())
        }

        override fun delete(ids: Array<String>, callback: IGKBIdCallback) {
            callback.onResult(GKBApi.SUCCESS, ids.filter { store.remove(it) != null }.toTypedArray())
        }

        override fun getDocuments(ids: Array<String>?, callback: IGKBListCallback) {
            val found = ids?.mapNotNull { store[it] } ?: store.values.toList()
            callback.onResult(GKBApi.SUCCESS, null, found.map { it.doc }.toTypedArray())
        }

        override fun query(text: String, strategy: Int, callback: IGKBQueryCallback) {
            val query = words(text).toSet()
            if (query.isEmpty()) {
                callback.onFailure(GKBApi.FAILED, "empty query")
                return
            }
            val segments = store.values.flatMap { stored -> sentences(stored.content).map { Segment(stored.doc.id, it, words(it).toSet().count { word -> word in query }.toFloat() / query.size) } }
                .filter { it.score > 0 }.sortedByDescending { it.score }
            val summary = if (strategy == GKBApi.SummaryStrategy.ONLINE.value && segments.isNotEmpty()) summarize(segments.joinToString(" ") { it.text }) else null
            callback.onSuccess(GKBApi.QueryResult(summary, segments))
        }
    }

    private fun store(name: String, metadata: String?, content: String): String {
        val id = "doc${++lastId}"
        store[id] = Stored(Doc(id, name, metadata), content)
        return id
    }

    override fun onBind(intent: Intent): IBinder = binder

    companion object {
        const val PACKAGE = "com.motorola.cn.pkbservice"
    }
}

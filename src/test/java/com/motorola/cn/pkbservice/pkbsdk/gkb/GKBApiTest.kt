/*
 * Tests the static GKBApiImpl calls for inserting texts and documents, fetching, querying and
 * deleting, each of which answers once through a GKBApi.Callback. Answer stores that single answer
 * and whether it came on the main looper. await idles the main looper until the answer arrives or
 * a deadline passes. Tests that call StandIns.register expect real answers, and the one that does
 * not expects connect timeouts. The last two tests watch GKBApiImpl.service and
 * GKBApiImpl.connection to check that the service is let go once calls finish and bound again for
 * the next call.
 */
package com.motorola.cn.pkbservice.pkbsdk.gkb

import android.net.Uri
import android.os.Looper
import com.motorola.actioncore.StandIns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class GKBApiTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Records the one answer of a call and checks that it came on the main thread. */
    class Answer<T> : GKBApi.Callback<T> {
        var result: T? = null
        var failure: Pair<Int, String?>? = null
        var onMain = false
        // A success counts only when its result is not null.
        val done get() = result != null || failure != null

        override fun onSuccess(result: T) {
            onMain = Looper.myLooper() == Looper.getMainLooper()
            this.result = result
        }

        override fun onFailure(errorCode: Int, errorMessage: String?) {
            onMain = Looper.myLooper() == Looper.getMainLooper()
            failure = errorCode to errorMessage
        }
    }

    private fun <T> await(answer: Answer<T>, seconds: Int = 5): Answer<T> {
        // Idles the main looper every 10 ms, since callbacks posted to it run only when it is
        // idled here.
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!answer.done && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // Fails on a missed deadline and on an answer delivered on any other thread.
        assertTrue("no answer", answer.done)
        assertTrue("answered off the main thread", answer.onMain)
        return answer
    }

    @Test
    fun withoutServiceCallsTimeOutWithTheirCodes() {
        // StandIns is not registered here, so nothing answers the binding.
        val delete = Answer<Boolean>().also { GKBApiImpl.delete(app, listOf("x"), it) }
        val query = Answer<GKBApi.QueryResult>().also { GKBApiImpl.query(app, "x", GKBApi.SummaryStrategy.NONE, it) }
        assertEquals(GKBApi.CONNECT_TIME_OUT, await(delete, seconds = 25).failure!!.first)
        // The query started alongside the delete, so its timeout runs while the delete is awaited
        // and 5 more seconds are enough.
        assertEquals(GKBApi.CONNECT_TIME_OUT, await(query, seconds = 5).failure!!.first)
    }

    @Test
    fun insertGetQueryAndDelete() {
        StandIns.register(app)
        // Each insert answers with one id per item given: one text here and one document below.
        val texts = await(Answer<Array<String>>().also {
            GKBApiImpl.insertText(app, listOf(TextInfo("The library opens at nine. Cats sleep all day.", "notes", null)), it)
        }).result!!
        val file = File.createTempFile("doc", ".txt").apply { writeText("The museum opens at ten. Tickets cost five euros.") }
        val docs = await(Answer<Array<String>>().also {
            GKBApiImpl.insertDocument(app, listOf(DocInfo(Uri.fromFile(file), "museum", "{\"lang\":\"en\"}")), it)
        }).result!!
        assertEquals(1, texts.size)
        assertEquals(1, docs.size)

        val got = await(Answer<List<Doc>>().also { GKBApiImpl.getDocuments(app, listOf(docs[0]), it) }).result!!
        assertEquals(listOf("museum"), got.map { it.name })
        // With null ids getDocuments returns every stored item, here the text and the document: 2.
        assertEquals(2, await(Answer<List<Doc>>().also { GKBApiImpl.getDocuments(app, null, it) }).result!!.size)

        // The best match is the document's first sentence with the document's id; ONLINE adds a
        // non-empty summary while NONE leaves it null.
        val found = await(Answer<GKBApi.QueryResult>().also { GKBApiImpl.query(app, "when does the museum open", GKBApi.SummaryStrategy.ONLINE, it) }).result!!
        assertEquals("The museum opens at ten.", found.items.first().text)
        assertEquals(docs[0], found.items.first().docId)
        assertTrue(found.summary!!.isNotEmpty())
        assertEquals(null, await(Answer<GKBApi.QueryResult>().also { GKBApiImpl.query(app, "cats", GKBApi.SummaryStrategy.NONE, it) }).result!!.summary)

        // Deleting the text's ids answers true and leaves only the document.
        assertEquals(true, await(Answer<Boolean>().also { GKBApiImpl.delete(app, texts.toList(), it) }).result)
        assertEquals(listOf(docs[0]), await(Answer<List<Doc>>().also { GKBApiImpl.getDocuments(app, null, it) }).result!!.map { it.id })
    }

    @Test
    fun emptyInsertFailsAtOnce() {
        val answer = Answer<Array<String>>()
        // No await: an empty list fails synchronously, insertText with -1 and insertDocument with
        // GKBApi.FAILED.
        GKBApiImpl.insertText(app, emptyList(), answer)
        assertEquals(-1, answer.failure!!.first)
        val documents = Answer<Array<String>>()
        GKBApiImpl.insertDocument(app, emptyList(), documents)
        assertEquals(GKBApi.FAILED, documents.failure!!.first)
    }

    @Test
    fun unreadableDocumentIsAParseError() {
        StandIns.register(app)
        val answer = await(Answer<Array<String>>().also {
            // A URI that cannot be read fails with DOCUMENT_PARSE_ERROR rather than timing out.
            GKBApiImpl.insertDocument(app, listOf(DocInfo(Uri.parse("file:///no/such/file"), "missing", null)), it)
        })
        assertEquals(GKBApi.DOCUMENT_PARSE_ERROR, answer.failure!!.first)
    }

    @Test
    fun serviceIsReleasedWhenTheLastClientIsDone() {
        StandIns.register(app)
        await(Answer<List<Doc>>().also { GKBApiImpl.getDocuments(app, null, it) })
        val end = System.currentTimeMillis() + 2000
        // Polls for up to 2 s until the service is dropped after the last answer.
        while (GKBApiImpl.service.value != null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertEquals(null, GKBApiImpl.service.value)
        // The connection must have been unbound, and the next call must still answer by binding
        // again.
        assertTrue(shadowOf(app).unboundServiceConnections.contains(GKBApiImpl.connection))
        await(Answer<List<Doc>>().also { GKBApiImpl.getDocuments(app, null, it) })
    }

    @Test
    fun backToBackCallsAllAnswer() {
        StandIns.register(app)
        val main = android.os.Handler(Looper.getMainLooper())
        val found = mutableListOf<Boolean>()
        // Even calls insert a text; odd calls look for the texts inserted so far. Each call is
        // posted from the previous one's callback.
        fun call(n: Int) {
            // Stops after 30 calls: 15 inserts at even n and 15 queries at odd n.
            if (n == 30) return
            if (n % 2 == 0) {
                GKBApiImpl.insertText(app, listOf(TextInfo("Fact$n is kept.", "fact$n", null)), object : GKBApi.Callback<Array<String>> {
                    override fun onSuccess(result: Array<String>) { main.post { call(n + 1) } }
                    override fun onFailure(errorCode: Int, errorMessage: String?) {}
                })
            } else {
                GKBApiImpl.query(app, "kept", GKBApi.SummaryStrategy.NONE, object : GKBApi.Callback<GKBApi.QueryResult> {
                    override fun onSuccess(result: GKBApi.QueryResult) {
                        // Query n must find every fact inserted before it: for n = 5 that is
                        // Fact0, Fact2 and Fact4, from 0 until 5 step 2.
                        found += result.items.map { it.text }.containsAll((0 until n step 2).map { "Fact$it is kept." })
                        main.post { call(n + 1) }
                    }
                    override fun onFailure(errorCode: Int, errorMessage: String?) {}
                })
            }
        }
        call(0)
        // Done once all 15 queries have answered and the service has been released after the last
        // one.
        StandIns.waitFor(seconds = 10) { found.size == 15 && GKBApiImpl.service.value == null }
        assertEquals(List(15) { true }, found)
        assertTrue(shadowOf(app).unboundServiceConnections.contains(GKBApiImpl.connection))
    }
}

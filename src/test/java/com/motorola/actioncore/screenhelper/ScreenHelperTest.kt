/*
 * Tests the screen-helper request path. A ScreenHelperFunctionRequest is parsed from JSON by
 * funcName and answered for the current ScreenActivity through the accessibility service held in
 * GlobalHelper. Its reply arrives through IRawDataFunctionCallback as DeflaterUtils-compressed
 * JSON, which call unzips and parses into a RawDataFunctionCallbackResult. The tests also check
 * node bounds from MotoScreenHelperApi, clicking by bounds, and the zip and unzip round trip.
 */
package com.motorola.actioncore.screenhelper

import android.content.Intent
import com.motorola.actioncore.ScreenActivity
import com.motorola.actioncore.StandIns
import com.motorola.actioncore.helper.GsonHelper
import com.motorola.actioncore.screenawareness.DeflaterUtils
import com.motorola.actioncore.screenawareness.IRawDataFunctionCallback
import com.motorola.actioncore.screenawareness.common.RawDataFunctionCallbackResult
import com.motorola.actioncore.screenhelper.function.ScreenHelperFunctionRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import android.net.Uri

@RunWith(RobolectricTestRunner::class)
class ScreenHelperTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun show(texts: Array<String>, buttons: Array<String>) = Robolectric.buildActivity(
        ScreenActivity::class.java,
        Intent(app, ScreenActivity::class.java).putExtra(ScreenActivity.EXTRA_TEXTS, texts).putExtra(ScreenActivity.EXTRA_BUTTONS, buttons),
    ).setup().get()

    /**
     * Expects the callback to run before callRawDataFunction returns, and only once. The null
     * assertion catches a second answer, and answer!! throws when no answer came at all.
     */
    private fun call(function: String): RawDataFunctionCallbackResult {
        var answer: String? = null
        val request = GsonHelper.fromJson("""{"funcName":"$function"}""", ScreenHelperFunctionRequest::class.java)
        request.callRawDataFunction(object : IRawDataFunctionCallback.Stub() {
            override fun callbackRequestRawDataFunction(zippedJson: String) {
                assertEquals(null, answer)
                answer = DeflaterUtils.unzipString(zippedJson)
            }
        })
        return GsonHelper.fromJson(answer!!, RawDataFunctionCallbackResult::class.java)
    }

    private fun startAccessibilityService() = StandIns.enableAccessibilityService(app)

    @Test
    fun screenInfoHasThePackageAndTheTextsOfTheScreen() {
        startAccessibilityService()
        show(arrayOf("Order 42", "Total: 9 EUR"), arrayOf("Pay", "Cancel"))
        val info = call("req_requestScreenInfo")
        assertEquals(0, info.code)
        assertEquals(app.packageName, info.packageName)
        // The action bar shows the app's label too.
        assertEquals(listOf("Order 42", "Total: 9 EUR", "Pay", "Cancel", "Action Core"), info.originNode.lines())
        // bitmap holds a URI string for a screenshot file, which must exist and be non-empty.
        assertTrue(File(Uri.parse(info.bitmap).path!!).length() > 0)

        // Building a second activity puts it on screen in place of the first, so its text comes
        // first in the reply.
        show(arrayOf("Another screen"), emptyArray())
        assertEquals("Another screen", call("req_requestScreenInfo").originNode.lines().first())
    }

    @Test
    fun failuresAnswerWithTheirCodes() {
        show(arrayOf("Text"), emptyArray())
        // With no global service, the request answers with NO_ACCESSIBILITY_SERVICE instead of
        // failing.
        GlobalHelper.sAccessibilityService = null
        assertEquals(MotoScreenHelperApi.NO_ACCESSIBILITY_SERVICE, call("req_requestScreenInfo").code)
        startAccessibilityService()
        assertEquals(ScreenHelperFunctionRequest.CODE_UNKNOWN_FUNCTION, call("req_unknown").code)
    }

    @Test
    fun nodesCarryTheirScreenBoundsAndIds() {
        startAccessibilityService()
        val activity = show(arrayOf("Title"), arrayOf("Go"))
        var nodes = emptyList<com.motorola.actioncore.screenawareness.common.ScreenHelperNodeInfo>()
        // The callback fills nodes before the test reads them, and the first node is the root,
        // whose bounds contain every other node.
        MotoScreenHelperApi.requestCurrentScreenContent { nodes = MotoScreenHelperApi.getNodes(it.mRootNode)!! }
        val go = nodes.single { it.mText == "Go" }
        assertTrue(go.isValidRect())
        assertTrue(nodes.first().mBounds.contains(go.mBounds))
        assertTrue(go.mBounds.top > nodes.single { it.mText == "Title" }.mBounds.top)
        // clickCenter taps the middle of the given bounds, and the activity records the label of
        // the button it reached.
        assertTrue(GlobalHelper.clickCenter(go.mBounds))
        assertEquals(listOf("Go"), activity.clicks)
        assertEquals(null, MotoScreenHelperApi.getNodes(null))
    }

    @Test
    fun deflaterRoundTrip() {
        listOf("", "{\"a\":1}", "非ASCII ✓ " + "x".repeat(5000)).forEach {
            val zipped = DeflaterUtils.zipString(it)
            // Zipped output must be pure ASCII so it can travel as a plain string; the empty
            // string must also survive the round trip.
            assertTrue(zipped.all { c -> c.code < 128 })
            assertEquals(it, DeflaterUtils.unzipString(zipped))
        }
    }
}

/*
 * Tests the search for a link on the current screen: tryGetUri and ScreenAwarenessUriGetter click
 * buttons of a ScreenActivity and report a link caught from the clipboard or a share chooser, or
 * report that none was found. Each test binds a fresh client with the accessibility service
 * enabled, and cleanUp clears the getter's shared state after each test, since a second search is
 * refused while one runs. Time moves only by idling the main looper in fixed steps. The Caller
 * tests drive the getter directly with a binder whose death can be triggered, to check that each
 * session is tied to its own caller.
 */
package com.motorola.actioncore.screenawareness

import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.DeadObjectException
import android.os.IBinder
import android.os.Looper
import android.os.RemoteException
import com.motorola.actioncore.ScreenActivity
import com.motorola.actioncore.StandIns
import com.motorola.actioncore.screenhelper.replay.getImageUrl
import com.motorola.actioncore.screenhelper.replay.getUri
import motorola.core_services.screenhelper.MotoScreenHelperManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TryGetUriTest {
    private val app = RuntimeEnvironment.getApplication()
    private val mainLooper = shadowOf(Looper.getMainLooper())
    private lateinit var client: MotoScreenAwareness

    /** What the search answered: the link, or null when not found. */
    private class Answer : MotoTryGetUriCallback() {
        var done = false
        var uri: String? = null
        override fun callbackFoundUri(uri: String) { this.uri = uri; done = true }
        override fun callbackNotFound() { done = true }
    }

    @Before
    fun bind() {
        MotoScreenAwareness::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        StandIns.register(app)
        StandIns.enableAccessibilityService(app)
        client = MotoScreenAwareness.getMotoScreenAwarenessManager(app)
        client.doBind(object : MotoScreenAwarenessServiceListener {
            override fun onServiceConnected() {}
            override fun onServiceDisconnected() {}
        })
        mainLooper.idle()
    }

    @After
    fun cleanUp() = ScreenAwarenessUriGetter.cleanUp()

    private fun show(buttons: Array<String>, actions: Array<String>) = Robolectric.buildActivity(ScreenActivity::class.java,
        Intent(app, ScreenActivity::class.java).putExtra(ScreenActivity.EXTRA_TEXTS, arrayOf("A photo"))
            .putExtra(ScreenActivity.EXTRA_BUTTONS, buttons).putExtra(ScreenActivity.EXTRA_ACTIONS, actions)).setup().get()

    private fun search(): Answer {
        val answer = Answer()
        // tryGetUri is expected to return 15000; the loop allows at most 30 steps of 500 ms, also
        // 15 seconds of looper time.
        assertEquals(15000L, client.tryGetUri(answer))
        var waited = 0
        while (!answer.done && waited < 30) {
            mainLooper.idleFor(Duration.ofMillis(500))
            waited++
        }
        assertTrue("no answer", answer.done)
        return answer
    }

    @Test
    fun linkCopiedToTheClipboardIsFound() {
        // Like has an empty action, so only Copy link puts a link on the clipboard; clicks shows
        // that Like was never pressed.
        val screen = show(arrayOf("Like", "Copy link"), arrayOf("", "copy:https://example.com/p/42.jpg"))
        val answer = search()
        assertEquals("https://example.com/p/42.jpg", answer.uri)
        assertEquals(listOf("Copy link"), screen.clicks)
        assertEquals(screen.componentName, MotoScreenHelperManager.getInstance(app).topActivity()?.componentName)
    }

    @Test
    fun linkOfASharedMediaIsFound() {
        val screen = show(arrayOf("Share"), arrayOf("share:content://media/external/images/7"))
        assertEquals("content://media/external/images/7", search().uri)
        assertEquals(listOf("Share"), screen.clicks)
    }

    @Test
    fun screenWithoutLinkIsNotFound() {
        val screen = show(arrayOf("Like"), arrayOf(""))
        assertEquals(null, search().uri)
        assertTrue(screen.clicks.isEmpty())
    }

    @Test
    fun theScreenIsAskedTwiceAtMost() {
        val screen = show(arrayOf("Copy"), arrayOf(""))
        assertEquals(null, search().uri)
        // A Copy button that sets nothing is expected to be pressed twice before the search gives
        // up.
        assertEquals(listOf("Copy", "Copy"), screen.clicks)
    }

    @Test
    fun aSecondSearchWhileOneRunsIsRefused() {
        show(arrayOf("Like"), arrayOf(""))
        client.tryGetUri(Answer())
        // The first search has not finished because the looper was never idled, so a second one is
        // expected to throw.
        assertThrows(RuntimeException::class.java) { client.tryGetUri(Answer()) }
    }

    /** A caller in another process, which can die; its death is told to what is linked to it. */
    private class Caller(var dead: Boolean = false) : ITryGetUriCallback.Stub() {
        val recipients = mutableListOf<IBinder.DeathRecipient>()
        var done = false
        /**
         * Mimics a dead remote binder: linking throws DeadObjectException, which is a
         * RemoteException.
         */
        override fun linkToDeath(recipient: IBinder.DeathRecipient, flags: Int) { if (dead) throw DeadObjectException(); recipients += recipient }
        override fun unlinkToDeath(recipient: IBinder.DeathRecipient, flags: Int) = recipients.remove(recipient)
        override fun callbackFoundUri(uri: String?) { done = true }
        override fun callbackNotFound() { done = true }
        /**
         * Iterates over a copy because a recipient may unlink itself while it is notified.
         */
        fun die() { dead = true; recipients.toList().forEach { it.binderDied() } }
    }

    private fun idleUntil(step: Long = 500, done: () -> Boolean) {
        // At most 60 steps, 30 seconds of looper time at the default step; the looper stops
        // advancing once done holds.
        repeat(60) { if (!done()) mainLooper.idleFor(Duration.ofMillis(step)) }
        assertTrue("timed out", done())
    }

    @Test
    fun aCallerThatDiesTakesOnlyItsOwnSessionAlong() {
        val screen = show(arrayOf("Copy"), arrayOf(""))
        val first = Caller()
        ScreenAwarenessUriGetter.beginTryGetUri(first)
        idleUntil { first.done }
        val second = Caller()
        ScreenAwarenessUriGetter.beginTryGetUri(second)
        // The first caller dies after its session has ended; the second must still get its answer.
        first.die()
        idleUntil { second.done }

        screen.clicks.clear()
        val third = Caller()
        ScreenAwarenessUriGetter.beginTryGetUri(third)
        // Steps of 100 ms catch the moment the third search first presses Copy.
        idleUntil(step = 100) { screen.clicks.isNotEmpty() }
        mainLooper.idleFor(Duration.ofMillis(700))
        // Dying in the middle of the search: the next 20 seconds of looper time must bring no
        // second click and no answer.
        third.die()
        mainLooper.idleFor(Duration.ofSeconds(20))
        assertEquals(listOf("Copy"), screen.clicks)
        assertTrue(!third.done)
    }

    @Test
    fun aCallerAlreadyGoneLeavesNoSession() {
        show(arrayOf("Like"), arrayOf(""))
        // A caller that is already dead is refused at once, and a normal search started afterwards
        // must still run to an answer.
        assertThrows(RemoteException::class.java) { ScreenAwarenessUriGetter.beginTryGetUri(Caller(dead = true)) }
        assertEquals(null, search().uri)
    }

    @Test
    fun linkReaders() {
        // getImageUrl is expected to find a link inside the sent text and inside the stream of a
        // chooser's wrapped intent, and nothing for a tel view.
        val send = Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "look https://x.org/a.png now")
        assertEquals("https://x.org/a.png", getImageUrl(send))
        assertEquals("file:///p.jpg", getImageUrl(Intent.createChooser(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///p.jpg")), null)))
        assertEquals(null, getImageUrl(Intent(Intent.ACTION_VIEW, Uri.parse("tel:123"))))
        // getUri is expected to find a link inside plain text or a raw URI, and to give null for
        // text without a link or for no clip at all.
        assertEquals("https://y.org/v", getUri(ClipData.newPlainText("l", "see https://y.org/v")))
        assertEquals("content://c/1", getUri(ClipData.newRawUri("u", Uri.parse("content://c/1"))))
        assertEquals(null, getUri(ClipData.newPlainText("l", "no link")))
        assertEquals(null, getUri(null))
    }
}

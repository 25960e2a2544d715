/*
 * Checks the SDK's core pieces: the service data provider, the per-use-case version rule, model
 * downloads and their cancellation, a refused bind, the safety helpers that answer a request when
 * no service is reachable, and reply-code routing in ModelHandler. Most tests register StandIns
 * first and set StandInState so the provider reports a chosen status; compatibilityRule starts
 * unregistered to see the unavailable case. Download tests advance time with StandIns.idle(ms) and
 * read the collected AiDownloadResponse list in order. The safety tests use real sleeps because
 * their failed result comes after a delay.
 */
package com.motorola.aicore.sdk

import android.os.Bundle
import android.os.Message
import android.os.RemoteException
import com.motorola.actioncore.StandIns
import com.motorola.aicore.apibridge.dataV1.DataContainer
import com.motorola.aicore.apibridge.dataV1.OutputData
import com.motorola.aicore.sdk.connection.AIConnectionState
import com.motorola.aicore.sdk.connection.AiCoreConnectionMessengerImpl
import com.motorola.aicore.sdk.core.safety.safeMessengerCall
import com.motorola.aicore.sdk.core.safety.scheduleErrorResponse
import com.motorola.aicore.sdk.download.AiDownloadProvider
import com.motorola.aicore.sdk.download.model.AiDownloadResponse
import com.motorola.aicore.sdk.download.model.AiDownloadStatus
import com.motorola.aicore.sdk.handler.ModelHandler
import com.motorola.aicore.sdk.model.AiStatus
import com.motorola.aicore.sdk.model.UseCase
import com.motorola.aicore.sdk.provider.AiServiceDataProvider
import com.motorola.aicore.standin.StandInState
import io.reactivex.subjects.BehaviorSubject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CoreSdkTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun dataProviderReportsWhatTheServiceProvides() {
        StandIns.register(app)
        StandInState.modelStatus["chatbot"] = StandInState.DOWNLOADING
        StandInState.loginRequired += UseCase.CHATBOT
        val provider = AiServiceDataProvider(app)

        // CHATBOT was set to DOWNLOADING, while PKB was left alone and reads as Available.
        assertEquals(AiStatus.Downloading, provider.getModelStatus(UseCase.CHATBOT).status)
        assertEquals(AiStatus.Available, provider.getModelStatus(UseCase.PKB).status)
        assertTrue(provider.getUseCaseInfo(UseCase.CHATBOT).loginRequired)
        assertEquals("${StandIns.AI_CORE_VERSION_CODE}", provider.getUseCaseInfo(UseCase.PKB).version)
        // Each job id is larger than the one before; newJobId is read as a property after first,
        // so it must exceed it.
        val first = provider.getNewJobId()
        assertTrue(first >= 0 && provider.newJobId > first)
    }

    @Test
    fun compatibilityRule() {
        // Before register there is no service: the status is ServiceUnavailable and getNewJobId
        // returns -1.
        assertEquals(AiStatus.ServiceUnavailable, AiServiceDataProvider(app).getModelStatus(UseCase.PKB).status)
        assertEquals(-1L, AiServiceDataProvider(app).getNewJobId())

        // Registering one version below PKB's minimum makes PKB Incompatible, with the required
        // minimum in the issue; CHATBOT stays Available, so the rule is checked per use case.
        StandIns.register(app, aiCoreVersionCode = UseCase.PKB.minSupportedVersionCode - 1)
        val status = AiServiceDataProvider(app).getModelStatus(UseCase.PKB).status as AiStatus.Incompatible
        assertEquals(UseCase.PKB.minSupportedVersionCode, status.issue.minSupportedVersionCode)
        assertEquals(AiStatus.Available, AiServiceDataProvider(app).getModelStatus(UseCase.CHATBOT).status)
    }

    @Test
    fun downloadReportsProgressUntilInstalledThenUnbinds() {
        StandIns.register(app)
        val responses = mutableListOf<AiDownloadResponse>()
        AiDownloadProvider(app).downloadModel({ responses += it }, UseCase.SUMMARIZATION)
        // One second of simulated time carries the download from PENDING through INSTALLING to
        // INSTALLED.
        StandIns.idle(1000)

        assertEquals(AiDownloadStatus.PENDING, responses.first().status)
        assertEquals(AiDownloadStatus.INSTALLED, responses.last().status)
        // At least one INSTALLING update must show partial progress, above zero and below the
        // total.
        assertTrue(responses.any { it.status == AiDownloadStatus.INSTALLING && it.bytesDownloaded in 1 until it.totalBytesToDownload })
        assertEquals("summarization", responses.last().module)
        // The provider's service connection is unbound once the download ends.
        assertTrue(shadowOf(app).unboundServiceConnections.isNotEmpty())
    }

    @Test
    fun cancelDownloadStopsIt() {
        StandIns.register(app)
        val responses = mutableListOf<AiDownloadResponse>()
        val download = AiDownloadProvider(app)
        download.downloadModel({ responses += it }, UseCase.CHATBOT)
        // Cancelling after 150 ms stops the download before it finishes; the last response is
        // FAILED and the model reads as Uninstalled again.
        StandIns.idle(150)
        download.cancelDownload()
        StandIns.idle(1000)

        assertEquals(AiDownloadStatus.FAILED, responses.last().status)
        assertTrue(responses.none { it.status == AiDownloadStatus.INSTALLED })
        assertEquals(AiStatus.Uninstalled, AiServiceDataProvider(app).getModelStatus(UseCase.CHATBOT).status)
    }

    @Test
    fun bindTheSystemRefusesIsAnError() {
        // declareActionUnbindable makes Robolectric refuse the bind, so bindToService returns
        // false and the state subject holds ERROR.
        shadowOf(app).declareActionUnbindable(UseCase.SUMMARIZATION.intent)
        val connection = AiCoreConnectionMessengerImpl(app)
        assertFalse(connection.bindToService(UseCase.SUMMARIZATION.intent))
        assertEquals(AIConnectionState.ERROR, connection.state.value)
    }

    @Test
    fun aSecondDownloadReleasesTheFirst() {
        StandIns.register(app)
        val first = mutableListOf<AiDownloadResponse>()
        val responses = mutableListOf<AiDownloadResponse>()
        val download = AiDownloadProvider(app)
        download.downloadModel({ first += it }, UseCase.SUMMARIZATION)
        // A second download on the same provider replaces the first: the first listener hears
        // nothing, only one INSTALLED arrives, and two distinct connections end up unbound.
        download.downloadModel({ responses += it }, UseCase.SUMMARIZATION)
        StandIns.idle(1000)

        assertTrue(first.isEmpty())
        assertEquals(1, responses.count { it.status == AiDownloadStatus.INSTALLED })
        assertEquals(2, shadowOf(app).unboundServiceConnections.filterIsInstance<AiCoreConnectionMessengerImpl>().distinct().size)
    }

    @Test
    fun requestWithoutServiceFailsAtOnceThenReportsBinding() {
        val errors = mutableListOf<Exception>()
        val results = mutableListOf<OutputData>()
        val state = BehaviorSubject.createDefault(AIConnectionState.ERROR)
        // With a null messenger the block is never run. The error arrives at once as a
        // RemoteException, and because the state is ERROR a failed result with text binding
        // follows for job 7.
        safeMessengerCall(null, 7L, { results += it }, { errors += it }, state) { error("not sent") }

        assertTrue(errors.single() is RemoteException)
        assertTrue(results.isEmpty())
        // The failed result comes after a delay, so the test waits before checking it.
        Thread.sleep(400)
        assertEquals(OutputData(7L, "failed", DataContainer(listOf("binding"))), results.single())
    }

    @Test
    fun scheduledErrorPrefersTheGivenException() {
        val errors = mutableListOf<Exception>()
        val results = mutableListOf<OutputData>()
        val given = IllegalStateException("send failed")
        // A given exception is passed through unchanged; without one, the error message is built
        // from the DIED state.
        scheduleErrorResponse(-1L, { results += it }, 0L, { errors += it }, BehaviorSubject.create(), given)
        scheduleErrorResponse(-1L, { results += it }, 0L, { errors += it }, BehaviorSubject.createDefault(AIConnectionState.DIED))

        assertEquals(given, errors[0])
        assertTrue(errors[1].message!!.contains("died"))
        Thread.sleep(100)
        // Job id -1 gets only the error callback and never a failed result.
        assertTrue("no fake result for a job without id", results.isEmpty())
    }

    @Test
    fun modelHandlerRoutesReplyCodes() {
        val successes = mutableListOf<Bundle>()
        val errors = mutableListOf<String?>()
        val handler = object : ModelHandler() {
            override fun onMessageSuccess(data: Bundle) { successes += data }
            override fun onErrorReceived(exception: Exception) { errors += exception.message }
        }
        // Code 1 delivers the message data to onMessageSuccess, and -1 with a serialised error
        // passes that exception's message.
        handler.handleMessage(Message.obtain(null, 1).apply { data = Bundle().apply { putString("k", "v") } })
        handler.handleMessage(Message.obtain(null, -1).apply { data = Bundle().apply { putSerializable("error", IllegalArgumentException("bad")) } })
        // These six error-code messages yield only four expected messages in total with the one
        // above, so not every code reaches onErrorReceived.
        handler.handleMessage(Message.obtain(null, -1))
        listOf(-2, -3, -4, 99).forEach { handler.handleMessage(Message.obtain(null, it)) }

        assertEquals("v", successes.single().getString("k"))
        assertEquals(listOf("bad", "Service is overloaded! Try again later.", "This use case is not available for execution.", "Internal Error"), errors)
    }
}

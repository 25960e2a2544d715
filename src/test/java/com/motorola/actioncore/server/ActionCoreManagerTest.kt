/*
 * Checks ActionCoreManager as a client sees it after StandIns connects it. The tests cover state
 * callbacks that follow the knowledge-base connection, setting and weather actions listed by
 * appActions and handed to ActionAnswers, weather calls answered through IInvokeCallback, and the
 * codes invokeAppAction returns for bad requests. Actions are told apart by type: here type 6
 * gives four setting items and type 7 four weather tags. Much of the work runs on controller
 * threads, so every check first waits until the expected state appears.
 */
package com.motorola.actioncore.server

import android.os.Looper
import com.google.gson.Gson
import com.motorola.actioncore.StandIns
import com.motorola.actioncore.api.ActionCoreManager
import com.motorola.actioncore.api.AppActionDataV1
import com.motorola.actioncore.api.IActionCoreManager
import com.motorola.actioncore.api.IInvokeCallback
import com.motorola.actioncore.api.InvokeParameterData
import com.motorola.actioncore.api.InvokeParameterDataV1
import com.motorola.actioncore.api.InvokeResult
import com.motorola.actioncore.api.InvokeResultDataV1
import com.motorola.actioncore.api.StateCallback
import com.motorola.actioncore.server.aicore.ActionKbServiceHelper
import com.motorola.aicore.sdk.connection.AiCoreConnectionMessengerImpl
import com.motorola.aicore.standin.ActionAnswers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ActionCoreManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val mainLooper = shadowOf(Looper.getMainLooper())

    /** Runs the main thread until [done] holds, letting the controllers' threads work meanwhile. */
    private fun waitFor(done: () -> Boolean) = StandIns.waitFor(done = done)


    /**
     * Registers the app's components, then returns a manager connected to the service.
     */
    private fun connected(): ActionCoreManager {
        StandIns.register(app)
        return StandIns.connectActionCore(app)
    }

    /**
     * Collects every InvokeResult delivered through onSuccess, in order of arrival.
     */
    private class Results : IInvokeCallback.Stub() {
        val results = mutableListOf<InvokeResult>()
        override fun onSuccess(result: InvokeResult) { results += result }
    }

    @Test
    fun stateCallbackRegisteredWhileNotReadyGetsReady() {
        val manager = connected()
        val states = mutableListOf<Int>()
        val callback = object : StateCallback() {
            override fun onStateChanged(newState: Int) { states += newState }
        }
        manager.registerStateCallback(callback)
        // The knowledge base's service goes away and comes back, as the system reports it.
        val knowledgeBase = shadowOf(app).boundServiceConnections.filterIsInstance<AiCoreConnectionMessengerImpl>().single()
        val binder = knowledgeBase.binder!!.binder
        knowledgeBase.onServiceDisconnected(null)
        // The disconnect is reported first as state 0, and the manager then counts actions as not
        // ready.
        waitFor { states.isNotEmpty() }
        assertFalse(manager.isActionsReady)
        knowledgeBase.onServiceConnected(null, binder)
        waitFor { states.size == 2 }
        assertEquals(listOf(0, StateCallback.STATE_READY), states)
        assertTrue(manager.isActionsReady)

        manager.unregisterStateCallback(callback)
        knowledgeBase.onServiceDisconnected(null)
        // After unregistering, a further disconnect must not reach the callback; idle drains any
        // posted work before the count is checked.
        mainLooper.idle()
        assertEquals(2, states.size)
    }

    @Test
    fun settingActionsAreStoredAndListed() {
        val manager = connected()
        // Setting actions are added asynchronously after connecting, so their presence is awaited
        // before the list is read.
        waitFor { manager.appActions.any { it.type == 6 } }
        val settings = manager.appActions.filter { it.type == 6 }.map { it as AppActionDataV1 }
        assertEquals(listOf("Wi-Fi", "Bluetooth", "Brightness level", "Battery saver"), settings.map { it.tag })
        assertTrue(settings.first().description.startsWith("This is a setting item in the Settings app, which means turning wireless"))
        // ActionAnswers holds what was handed to the knowledge base: one entry per setting item,
        // with its type serialized as "6".
        waitFor { ActionAnswers.actions.size == 4 }
        assertEquals("6", ActionAnswers.actions.values.first().get("type").toString())
        // A setting action is accepted with no parameters and no callback, and returns 0.
        assertEquals(0, manager.invokeAppAction(settings.first(), null, null))
    }

    @Test
    fun weatherActionIsInvokedThroughTheWeatherApp() {
        val manager = connected()
        waitFor { manager.appActions.count { it.type == 7 } == 4 }
        val weather = manager.appActions.first { (it as? AppActionDataV1)?.tag == "get_the_weather" }
        val results = Results()
        val parameters = InvokeParameterDataV1(listOf(InvokeParameterDataV1.Parameter("location", "Lisbon")))
        assertEquals(0, manager.invokeAppAction(weather, parameters, results))
        waitFor { results.results.isNotEmpty() }
        val data = Gson().fromJson(results.results.single().resultData, InvokeResultDataV1::class.java)
        assertEquals("Get the weather successfully.", data.textHint)
        // The description starts with the requested location followed by ", ", and the spoken text
        // equals the text hint.
        assertTrue(data.description!!.startsWith("Lisbon, "))
        assertEquals(data.textHint, data.textTts)
    }

    @Test
    fun currentWeatherIsForWhereTheDeviceIs() {
        val manager = connected()
        waitFor { manager.appActions.count { it.type == 7 } == 4 }
        // A simulated GPS fix; current-weather descriptions then start with its latitude and
        // longitude joined by a comma.
        val here = android.location.Location(android.location.LocationManager.GPS_PROVIDER).apply { latitude = 38.72; longitude = -9.14; time = 1 }
        shadowOf(app.getSystemService(android.location.LocationManager::class.java)).simulateLocation(here)
        val results = Results()
        fun invoke(tag: String, vararg parameters: InvokeParameterDataV1.Parameter) =
            manager.invokeAppAction(manager.appActions.first { (it as? AppActionDataV1)?.tag == tag }, InvokeParameterDataV1(listOf(*parameters)), results)
        assertEquals(0, invoke("get_the_current_weather"))
        // The forecast date is passed as an epoch-millisecond string, and the description puts the
        // formatted date after the coordinates.
        assertEquals(0, invoke("get_the_current_forecast", InvokeParameterDataV1.Parameter("date", "1798848000000")))
        waitFor { results.results.size == 2 }
        val descriptions = results.results.map { Gson().fromJson(it.resultData, InvokeResultDataV1::class.java).description!! }
        assertTrue(descriptions[0].startsWith("38.72,-9.14, "))
        assertTrue(descriptions[1].startsWith("38.72,-9.14, 2027-01-02: "))
    }

    /** A weather app that refuses every call. */
    class RefusingWeatherProvider : android.content.ContentProvider() {
        var calls = 0
        override fun call(method: String, arg: String?, extras: android.os.Bundle?): android.os.Bundle? { calls++; throw SecurityException("refused") }
        override fun onCreate() = true
        override fun query(uri: android.net.Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?) = null
        override fun getType(uri: android.net.Uri) = null
        override fun insert(uri: android.net.Uri, values: android.content.ContentValues?) = null
        override fun delete(uri: android.net.Uri, selection: String?, selectionArgs: Array<out String>?) = 0
        override fun update(uri: android.net.Uri, values: android.content.ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
    }

    @Test
    fun weatherRequestsOutliveARefusingAppAndAGoneCaller() {
        val manager = connected()
        waitFor { manager.appActions.count { it.type == 7 } == 4 }
        val current = manager.appActions.first { (it as? AppActionDataV1)?.tag == "get_the_weather" }
        val lisbon = InvokeParameterDataV1(listOf(InvokeParameterDataV1.Parameter("location", "Lisbon")))
        // Registered under the weather authority, so the first call reaches a provider that
        // throws. invokeAppAction still returns 0 because the failure happens after the call
        // returns, and the provider is called exactly once.
        val refusing = org.robolectric.Robolectric.buildContentProvider(RefusingWeatherProvider::class.java).create("com.motorola.commandcenter.weather").get()
        assertEquals(0, manager.invokeAppAction(current, lisbon, Results()))
        waitFor { refusing.calls == 1 }
        // Replaces the refusing provider under the same authority, so later calls succeed.
        org.robolectric.Robolectric.buildContentProvider(com.motorola.commandcenter.weather.WeatherStandInProvider::class.java).create("com.motorola.commandcenter.weather")
        var goneCallerTold = false
        val gone = object : IInvokeCallback.Stub() {
            // DeadObjectException is what a binder call to a caller whose process has died throws;
            // the manager must carry on after it.
            override fun onSuccess(result: InvokeResult) { goneCallerTold = true; throw android.os.DeadObjectException() }
        }
        assertEquals(0, manager.invokeAppAction(current, lisbon, gone))
        waitFor { goneCallerTold }
        val results = Results()
        // A third call still gets its answer, showing neither earlier failure stopped weather
        // requests.
        assertEquals(0, manager.invokeAppAction(current, lisbon, results))
        waitFor { results.results.isNotEmpty() }
    }

    @Test
    fun invokeRoutingAndRefusals() {
        val manager = connected()
        waitFor { manager.appActions.count { it.type == 7 } == 4 }
        // A parameter object that is not an InvokeParameterDataV1.
        val notAParameter = object : InvokeParameterData() {
            override fun writeToParcel(dest: android.os.Parcel, flags: Int) {}
            override fun describeContents() = 0
        }
        val weather = AppActionDataV1(7, "get_the_forecast", "com.motorola.commandcenter.weather")
        // An unknown tag returns 3 and an empty tag returns 5. A parameter of the wrong class
        // returns 9, and so does an unknown action type.
        assertEquals(3, manager.invokeAppAction(AppActionDataV1(7, "get_the_tides", "x"), null, null))
        assertEquals(5, manager.invokeAppAction(AppActionDataV1(7, "", "x"), null, null))
        assertEquals(9, manager.invokeAppAction(weather, notAParameter, null))
        assertEquals(9, manager.invokeAppAction(AppActionDataV1(42, "x", "x"), null, null))
    }

    @Test
    fun appActionBecomesAKnowledgeBaseAction() {
        val data = AppActionDataV1(7, "get_the_weather", "w").apply {
            name = "Weather"
            parameters = listOf(AppActionDataV1.Parameter().apply { name = "location"; required = true })
        }
        val action = ActionKbServiceHelper.appActionDataToKbAction(data)!!
        // The id joins type, packageName and tag with colons, and the parameters are serialized as
        // a JSON array of objects.
        assertEquals("7:w:get_the_weather", action.id)
        assertEquals("location", org.json.JSONArray(action.parameters).getJSONObject(0).getString("name"))
    }
}

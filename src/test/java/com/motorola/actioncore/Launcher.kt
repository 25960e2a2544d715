package com.motorola.actioncore

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Starts the app under Robolectric, the host: registers the stand-ins of the outside apps,
 * creates the application from the manifest, starts what the system starts, and prints it.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        StandIns.register(app)
        println("Started ${app.javaClass.name} (${app.packageName}), context ready: ${ActionCoreApplication.context === app}")
    }
}

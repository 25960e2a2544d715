package com.motorola.actioncore

import android.app.Application
import android.content.Context

/**
 * The application; gives the parts of the app that have no context of their own the
 * application context.
 */
class ActionCoreApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        context = this
    }

    companion object {
        @JvmStatic
        lateinit var context: Context
            private set
    }
}

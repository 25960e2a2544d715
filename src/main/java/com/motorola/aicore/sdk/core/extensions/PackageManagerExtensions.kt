/*
 * Reports whether any installed service resolves the intent, by querying with no flags.
 */
package com.motorola.aicore.sdk.core.extensions

import android.content.Intent
import android.content.pm.PackageManager

@Suppress("DEPRECATION")
fun PackageManager.isServiceIntentCallable(intent: Intent): Boolean =
    queryIntentServices(intent, 0)
        .size > 0

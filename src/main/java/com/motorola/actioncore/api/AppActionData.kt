package com.motorola.actioncore.api

import android.os.Parcelable

/**
 * An action an app offers: its [type] names the controller that runs it.
 */
abstract class AppActionData(val type: Int, val packageName: String) : Parcelable

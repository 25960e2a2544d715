package com.motorola.actioncore.api

import android.os.Parcelable

/**
 * The parameters an app action is invoked with.
 */
abstract class InvokeParameterData : Parcelable

package com.motorola.aicore.sdk.textutility.connection

import com.motorola.aicore.sdk.pkb.connection.PkbGetDataResponseHandler

/**
 * Text utility replies are read like the knowledge base's: a reply without output data is skipped.
 */
typealias TextUtilityResponseHandler = PkbGetDataResponseHandler

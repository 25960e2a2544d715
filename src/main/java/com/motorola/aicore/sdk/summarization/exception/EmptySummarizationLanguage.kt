package com.motorola.aicore.sdk.summarization.exception

/**
 * The service answered a languages request with no language.
 */
class EmptySummarizationLanguage : Exception("No available language")

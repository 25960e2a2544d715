package com.motorola.aicore.sdk.summarization

/**
 * What a summary is made of; the constant's name is the request name sent to the service.
 */
enum class SummarizationType {
    USER_TEXT,
}

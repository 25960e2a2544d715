/*
 * Singleton response type for global search that adds two string keys and a Failure.Safety variant
 * to UseCaseResponseImpl.
 */
package com.motorola.aicore.sdk.globalsearch

import com.motorola.aicore.sdk.model.UseCaseResponseImpl

object GlobalSearchResponse: UseCaseResponseImpl() {

    val AVAILABLE_SEARCH_ENGINES: String = "list_ai_search_engines_available"
    val AVAILABLE_LOCALE_CODES: String = "get_available_language_success"

    object Failure : UseCaseResponseImpl.Failure() {
        object Safety : UseCaseResponseImpl.Failure.Safety()
    }
}

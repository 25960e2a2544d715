package com.motorola.aicore.sdk.globalsearch

/**
 * Parameters for configuring an AI Search request.
 *
 * Use [Builder] to construct instances with the desired
 * configuration.
 */
class AISearchParams private constructor(
    val userQuery: String,
    val aiSearchEngine: String = "auto",
    val retry: Boolean = false,
    val pkbUsage: Boolean = false,
    val localeCode: String = "und",
    val internalMetadata: String? = null,
    val answerTypes: List<String> = emptyList()
) {

    /**
     * Only userQuery is required. Every other field keeps its default unless its setter is called,
     * and the last call to a setter wins.
     */
    class Builder(private val userQuery: String) {
        /**
         * build passes every field explicitly, so these values, not the constructor defaults,
         * decide what an unset field becomes.
         */
        private var aiSearchEngine: String = "auto"
        private var retry: Boolean = false
        private var pkbUsage: Boolean = false
        /**
         * "und" is the BCP 47 tag for an undetermined language.
         */
        private var localeCode: String = "und"
        private var internalMetadata: String? = null
        private var answerTypes: List<String> = emptyList()

        /**
         * Sets the AI search engine to use for the search.
         *
         * @param engine The engine to use.
         * @return This [Builder] instance for chaining.
         */
        fun aiSearchEngine(
            engine: String
        ): Builder {
            this.aiSearchEngine = engine
            return this
        }

        /**
         * Sets whether this search is a retry.
         *
         * @param retry `true` to request a retry.
         * @return This [Builder] instance for chaining.
         */
        fun retry(retry: Boolean): Builder {
            this.retry = retry
            return this
        }

        /**
         * Sets whether PKB should be used for the search.
         *
         * @param pkbUsage `true` to use PKB, `false` otherwise.
         * @return This [Builder] instance for chaining.
         */
        fun pkbUsage(pkbUsage: Boolean): Builder {
            this.pkbUsage = pkbUsage
            return this
        }

        /**
         * Sets the locale code for the search query.
         *
         * @param code The locale code to use for the search.
         * @return This [Builder] instance for chaining.
         */
        fun localeCode(code: String): Builder {
            this.localeCode = code
            return this
        }

        /**
         * Sets internal metadata to include in the search request.
         *
         * @param metadata Internal metadata, or `null` to
         *   omit.
         * @return This [Builder] instance for chaining.
         */
        fun internalMetadata(
            metadata: String?
        ): Builder {
            // Passing null clears any metadata set earlier.
            this.internalMetadata = metadata
            return this
        }

        /**
         * Sets the answer types requested for the search.
         *
         * @param types The answer types.
         * @return This [Builder] instance for chaining.
         */
        fun answerTypes(
            types: List<String>
        ): Builder {
            // The list is stored as passed, without a copy. If the caller later changes a mutable
            // list, the built params change too.
            this.answerTypes = types
            return this
        }

        /**
         * Builds an [AISearchParams] instance with the configured
         * values.
         *
         * @return A new [AISearchParams] instance.
         */
        fun build(): AISearchParams {
            // Each call creates a new instance, so one Builder can produce several params objects.
            return AISearchParams(
                userQuery = userQuery,
                aiSearchEngine = aiSearchEngine,
                retry = retry,
                pkbUsage = pkbUsage,
                localeCode = localeCode,
                internalMetadata = internalMetadata,
                answerTypes = answerTypes
            )
        }
    }
}

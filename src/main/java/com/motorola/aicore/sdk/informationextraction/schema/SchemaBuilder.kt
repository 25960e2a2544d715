package com.motorola.aicore.sdk.informationextraction.schema

import org.json.JSONArray
import org.json.JSONObject

/**
 * The internal constructor leaves the companion builder as the only way to create one outside this
 * module.
 */
class SchemaBuilder internal constructor() {
    var nerBuilder: NERBuilder? = null
    var reBuilder: REBuilder? = null
    var eeBuilder: EEBuilder? = null

    /**
     * Calling ner, re or ee again replaces the earlier builder of that kind instead of merging
     * with it.
     */
    fun ner(block: NamedEntityRecognitionBuildScope.() -> Unit) {
        this.nerBuilder = NERBuilder().builder(block)
    }

    fun re(block: RelationExtractionBuildScope.() -> Unit) {
        this.reBuilder = REBuilder().builder(block)
    }

    fun ee(block: EventExtractionBuildScope.() -> Unit) {
        this.eeBuilder = EEBuilder().builder(block)
    }

    /**
     * Unset sections put a null, which org.json treats as removing the key. For example, only ner
     * with "person" gives {"ner":["person"]}.
     */
    override fun toString(): String = JSONObject().apply {
        put("ner", nerBuilder?.run { JSONArray(build())})
        put("re", reBuilder?.run { JSONObject(build()) })
        put("ee", eeBuilder?.run { JSONObject(build()) })
    }.toString()

    companion object {
        fun builder(block: SchemaBuilder.() -> Unit): SchemaBuilder {
            val builder = SchemaBuilder()
            builder.block()
            return builder
        }
    }

    class NERBuilder {
        /**
         * An insertion-ordered set, so a repeated entity is kept once, in first-added order.
         */
        private val entities = mutableSetOf<String>()

        fun addEntity(entity: String): NERBuilder {
            entities.add(entity)
            return this
        }

        fun addEntity(vararg entity: String): NERBuilder {
            entities.addAll(entity)
            return this
        }

        fun builder(block: NamedEntityRecognitionBuildScope.() -> Unit): NERBuilder {
            val scope = object : NamedEntityRecognitionBuildScope {
                override fun entity(entity: String) {
                    addEntity(entity)
                }

                override fun entity(
                    vararg entity: String
                ) {
                    addEntity(*entity)
                }
            }
            // The scope forwards to this builder, so every call in the block accumulates here.
            scope.block()
            return this
        }

        /**
         * Returns a copy, so later additions do not change an earlier result.
         */
        fun build() = entities.toList()
    }

    interface NamedEntityRecognitionBuildScope {
        fun entity(entity: String)

        fun entity(vararg entity: String)
    }

    class REBuilder {
        /**
         * Each subject maps to a set of "relation:entity" strings, so duplicates are kept once.
         */
        private val relations = mutableMapOf<String, MutableSet<String>>()

        fun addRelation(subject: String, relation: String, relationEntity: String): REBuilder {
            addRelation(subject, listOf(Pair(relation, relationEntity)))
            return this
        }

        fun addRelation(subject: String, relation: List<Pair<String, String>>): REBuilder {
            // getOrPut merges with earlier calls for the same subject rather than replacing them.
            val existing = relations.getOrPut(subject) { mutableSetOf() }
            // For example, subject "A" with "works at" to "B" stores "works at:B" under "A".
            existing += relation.map { (subRel, objEntity) -> "$subRel:$objEntity" }
            return this
        }

        fun addRelation(subject: String, vararg relation: Pair<String, String>): REBuilder {
            val existing = relations.getOrPut(subject) { mutableSetOf() }
            existing += relation.map { (subRel, objEntity) -> "$subRel:$objEntity" }
            return this
        }

        /**
         * Sets become lists so that each value serialises as a JSON array.
         */
        fun build(): Map<String, List<String>> = relations.mapValues { it.value.toList() }

        fun builder(
            block: RelationExtractionBuildScope.() -> Unit
        ): REBuilder {
            val scope = object : RelationExtractionBuildScope {
                override fun relation(
                    subject: String,
                    relation: String,
                    relationEntity: String
                ) {
                    addRelation(subject, relation, relationEntity)
                }

                override fun relation(
                    subject: String,
                    relation: List<Pair<String, String>>
                ) {
                    addRelation(subject, relation)
                }

                override fun relation(
                    subject: String,
                    vararg relation: Pair<String, String>
                ) {
                    addRelation(subject, *relation)
                }
            }

            scope.block()
            return this
        }
    }

    /**
     * Represents the contract for describing relationships between subject entities and their related entities.
     *
     * Defines overloaded methods for specifying relations:
     * 1. Using separate strings (subject, relation, relationEntity) - for individual relationships
     * 2. Using a list or vararg of (relation, relatedEntity) pairs - for several relationships at once
     */
    interface RelationExtractionBuildScope {

        /**
         * Defines a single relationship between two entities
         * @param subject The primary subject entity
         * @param relation The relationship descriptor (e.g., "works at", "located in")
         * @param relationEntity The related entity being connected to the subject
         */
        fun relation(subject: String, relation: String, relationEntity: String)
        /**
         * Defines relationships of a subject from a list
         * @param subject The primary subject entity
         * @param relation The list of pairs of relationship descriptor (e.g., "works at", "located in") and related entity
         */
        fun relation(subject: String, relation: List<Pair<String, String>>)

        /**
         * Defines multiple relationships of a subject
         * @param subject The primary subject entity
         * @param relation The variable number of pairs of relationship descriptor (e.g., "works at", "located in") and related entity
         */
        fun relation(subject: String, vararg relation: Pair<String, String>)
    }

    class EEBuilder {
        /**
         * Maps a trigger to its event arguments; repeated triggers merge and duplicate arguments
         * are kept once.
         */
        private val events = mutableMapOf<String, MutableSet<String>>()

        fun addEvent(trigger: String, event: List<String>): EEBuilder {
            val curList = events.getOrPut(trigger) { mutableSetOf() }
            curList.addAll(event)
            return this
        }

        fun addEvent(trigger: String, vararg event: String): EEBuilder {
            val curList = events.getOrPut(trigger) { mutableSetOf() }
            curList.addAll(event)
            return this
        }

        fun build() = events.mapValues { it.value.toList() }

        fun builder(
            block: EventExtractionBuildScope.() -> Unit
        ): EEBuilder {
            val scope = object : EventExtractionBuildScope {
                override fun event(trigger: String, event: List<String>) {
                    addEvent(trigger, event)
                }

                override fun event(trigger: String, vararg event: String) {
                    addEvent(trigger, *event)
                }
            }

            scope.block()
            return this
        }
    }

    interface EventExtractionBuildScope {
        fun event(trigger: String, event: List<String>)
        fun event(trigger: String, vararg event: String)
    }
}

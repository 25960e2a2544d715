/*
 * Keeps a node, its properties and its outgoing relationships in memory; properties sit in
 * insertion-ordered maps, and createRelationshipTo records each new relationship only on the start
 * node, never on endNode.
 */
package com.motorola.aicore.sdk.propertygraphindex.schema.impl

import com.motorola.aicore.sdk.propertygraphindex.schema.Label
import com.motorola.aicore.sdk.propertygraphindex.schema.Node
import com.motorola.aicore.sdk.propertygraphindex.schema.Relationship

/** A node built on the client, before it is sent. */
class NodeProxy(override val text: String, override val label: Label) : Node {
    /**
     * Keys list in the order they were first set; setting an existing key again replaces the value
     * but keeps its position.
     */
    private val properties = linkedMapOf<String, Any>()
    private val outgoing = mutableListOf<Relationship>()

    /**
     * For label "City" and text "Paris" the id is "City:Paris".
     */
    override val id: String get() = "${label.name}:$text"
    override val propertyKeys: Iterable<String> get() = properties.keys.toList()
    /**
     * Unlike propertyKeys, which copies the keys, this returns the live list, so it reflects later
     * createRelationshipTo calls.
     */
    override val relationships: Iterable<Relationship> get() = outgoing

    override fun getProperty(key: String): Any? = properties[key]

    override fun setProperty(key: String, value: Any) {
        properties[key] = value
    }

    override fun removeProperty(key: String): Any? = properties.remove(key)

    override fun createRelationshipTo(endNode: Node, type: Label): Relationship =
        RelationshipProxy(type, this, endNode).also { outgoing += it }

    private class RelationshipProxy(
        override val type: Label,
        override val startNode: Node,
        override val endNode: Node,
    ) : Relationship {
        private val properties = linkedMapOf<String, Any>()
        override val propertyKeys: Iterable<String> get() = properties.keys.toList()

        override fun getProperty(key: String): Any? = properties[key]

        override fun setProperty(key: String, value: Any) {
            properties[key] = value
        }
    }
}

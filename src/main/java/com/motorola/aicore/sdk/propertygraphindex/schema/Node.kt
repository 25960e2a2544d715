package com.motorola.aicore.sdk.propertygraphindex.schema

/** A node of the graph index, with its properties and the relationships that start at it. */
interface Node {
    /** Derived from the label and the text, as the service derives it from what is sent. */
    val id: String
    val text: String
    val label: Label
    val propertyKeys: Iterable<String>
    val relationships: Iterable<Relationship>

    fun getProperty(key: String): Any?

    fun setProperty(key: String, value: Any)

    fun removeProperty(key: String): Any?

    fun createRelationshipTo(endNode: Node, type: Label): Relationship
}

package com.motorola.aicore.sdk.propertygraphindex.schema

/** A relationship of [type] from [startNode] to [endNode], with its properties. */
interface Relationship {
    val type: Label
    val startNode: Node
    val endNode: Node
    val propertyKeys: Iterable<String>

    fun getProperty(key: String): Any?

    fun setProperty(key: String, value: Any)
}

package com.motorola.aicore.sdk.propertygraphindex.schema

/** The kind of a node, or the type of a relationship. */
data class Label(val name: String)

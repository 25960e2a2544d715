package com.motorola.actioncore.screenhelper

/** Takes three values, as BiConsumer takes two. */
fun interface TriConsumer<A, B, C> {
    fun accept(a: A, b: B, c: C)
}

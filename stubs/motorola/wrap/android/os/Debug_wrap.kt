/*
 * Stand-in of the device platform's Debug wrapper: the callers of the current method, for logs.
 */
package motorola.wrap.android.os

object Debug_wrap {
    @JvmStatic
    fun getCallers(depth: Int): String =
        Thread.currentThread().stackTrace.drop(3).take(depth).joinToString(" ") { "${it.className.substringAfterLast('.')}.${it.methodName}:${it.lineNumber}" }
}

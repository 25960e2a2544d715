package com.motorola.actioncore.screenhelper

import com.motorola.actioncore.ActionCoreApplication
import com.motorola.actioncore.screenawareness.common.ScreenHelperNodeInfo
import motorola.core_services.screenhelper.MotoScreenHelperManager
import motorola.core_services.screenhelper.ScreenNode

/**
 * Reads the screen in front of the user through the platform's screen helper, which serves the
 * app while its accessibility service is connected.
 */
object MotoScreenHelperApi {
    const val NO_ACCESSIBILITY_SERVICE = -2
    const val NO_WINDOW = -1

    /** The content of the window on top: its token, the package shown, and its root view. */
    class ScreenContentResponse(val mToken: Int, val mPackageName: String, val mRootNode: ScreenNode)

    /**
     * Asks for the content of the window on top; [callback] gets it. The first value is the
     * window's token, or a negative code when there is no window to ask or no accessibility service.
     */
    fun requestCurrentScreenContent(callback: (ScreenContentResponse) -> Unit): Pair<Int, String>? {
        if (GlobalHelper.sAccessibilityService == null) {
            return NO_ACCESSIBILITY_SERVICE to "accessibility service not connected"
        }
        val token = MotoScreenHelperManager.getInstance(ActionCoreApplication.context).requestScreenContent { content ->
            callback(ScreenContentResponse(content.token, content.packageName, content.root))
        }
        return if (token < 0) NO_WINDOW to "no window" else token to "ok"
    }

    /**
     * Asks for the nodes of the window on top; [callback] gets them, or null when there is no
     * window to ask or no accessibility service.
     */
    fun requestCurrentNodes(callback: (List<ScreenHelperNodeInfo>?) -> Unit) {
        val requested = requestCurrentScreenContent { callback(getNodes(it.mRootNode).orEmpty()) }
        if (requested != null && requested.first < 0) callback(null)
    }

    /** Those of [nodes] that are on screen and show a text. */
    fun getTextNodes(nodes: List<ScreenHelperNodeInfo>): List<ScreenHelperNodeInfo> =
        nodes.filter { it.isValidRect() && !it.mText.isNullOrBlank() }

    /** The nodes of the tree under [root], in the order they are drawn; null without a root. */
    fun getNodes(root: ScreenNode?): List<ScreenHelperNodeInfo>? {
        root ?: return null
        val nodes = mutableListOf<ScreenHelperNodeInfo>()
        fun collect(node: ScreenNode) {
            nodes += ScreenHelperNodeInfo(node.boundsInScreen, node.text, node.viewIdResourceName)
            node.children.forEach { collect(it) }
        }
        collect(root)
        return nodes
    }
}

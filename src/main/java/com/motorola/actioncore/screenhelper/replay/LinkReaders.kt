package com.motorola.actioncore.screenhelper.replay

import android.content.ClipData
import android.content.Intent
import android.net.Uri

private val LINK = Regex("(https?|content|file)://\\S+")

/**
 * The media link an intent carries: its stream, its data, or a link in its text; for a chooser,
 * that of the intent it offers. Null if none.
 */
fun getImageUrl(intent: Intent): String? {
    if (intent.action == Intent.ACTION_CHOOSER) return intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)?.let { getImageUrl(it) }
    intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)?.let { return it.toString() }
    intent.data?.takeIf { it.scheme in setOf("http", "https", "content", "file") }?.let { return it.toString() }
    return intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.let { LINK.find(it)?.value }
}

/** The link on the clipboard: the uri of its first item, or a link in its text; null if none. */
fun getUri(clip: ClipData?): String? {
    val item = clip?.takeIf { it.itemCount > 0 }?.getItemAt(0) ?: return null
    return item.uri?.toString() ?: item.text?.let { LINK.find(it)?.value }
}

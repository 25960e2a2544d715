/*
 * Builds a screen from three string-array intent extras: the texts stacked vertically, then one
 * button per label in a panel below them. Each click appends its label to clicks and runs the
 * action at the same index, if there is one. Back hides a visible, non-empty panel first, and only
 * the next press gets the default back handling.
 */
package com.motorola.actioncore

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/**
 * A screen of texts and buttons for the tests; each button's clicks are counted. A button may
 * copy a link ("copy:<link>") or share one ("share:<link>"); back first closes the buttons.
 */
class ScreenActivity : Activity() {
    /**
     * Labels in click order with duplicates kept, so tests can count repeated clicks on one
     * button.
     */
    val clicks = mutableListOf<String>()
    private lateinit var buttonPanel: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without the texts extra the screen still shows a single line, Hello.
        val texts = intent.getStringArrayExtra(EXTRA_TEXTS) ?: arrayOf("Hello")
        val buttons = intent.getStringArrayExtra(EXTRA_BUTTONS) ?: emptyArray()
        val actions = intent.getStringArrayExtra(EXTRA_ACTIONS) ?: emptyArray()
        buttonPanel = LinearLayout(this).apply {
            buttons.forEachIndexed { index, label ->
                addView(Button(context).apply {
                    text = label
                    id = View.generateViewId()
                    // Actions are matched to buttons by index; a missing or shorter actions array
                    // gives null here, which act ignores.
                    setOnClickListener { clicks += label; act(actions.getOrNull(index)) }
                })
            }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            texts.forEach { addView(TextView(context).apply { text = it }) }
            addView(buttonPanel)
        })
    }

    private fun act(action: String?) {
        val link = action?.substringAfter(':') ?: return
        when (action.substringBefore(':')) {
            "copy" -> getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("link", link))
            "share" -> startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("image/*").putExtra(Intent.EXTRA_STREAM, Uri.parse(link)), null))
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // A panel with no buttons is never hidden, so back goes straight to the default handling.
        if (buttonPanel.visibility == View.VISIBLE && buttonPanel.childCount > 0) buttonPanel.visibility = View.GONE else super.onBackPressed()
    }

    companion object {
        const val EXTRA_TEXTS = "texts"
        const val EXTRA_BUTTONS = "buttons"
        const val EXTRA_ACTIONS = "actions"
    }
}

package com.motorola.actioncore

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/** A screen of texts and buttons for the tests; each button's clicks are counted. */
class ScreenActivity : Activity() {
    val clicks = mutableListOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val texts = intent.getStringArrayExtra(EXTRA_TEXTS) ?: arrayOf("Hello")
        val buttons = intent.getStringArrayExtra(EXTRA_BUTTONS) ?: emptyArray()
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            texts.forEach { addView(TextView(context).apply { text = it }) }
            buttons.forEach { label ->
                addView(Button(context).apply {
                    text = label
                    id = View.generateViewId()
                    setOnClickListener { clicks += label }
                })
            }
        })
    }

    companion object {
        const val EXTRA_TEXTS = "texts"
        const val EXTRA_BUTTONS = "buttons"
    }
}

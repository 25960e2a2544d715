package com.motorola.actioncore.screenawareness

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import com.motorola.actioncore.databinding.AccessibilityCustomSettingsBinding

/**
 * Tells what the app's accessibility service is for; OK opens the system's accessibility
 * settings, cancel closes the screen.
 */
class AccessibilitySettingsActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = AccessibilityCustomSettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.btnAccessibilityCustomSettingsOk.setOnClickListener {
            startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
            finish()
        }
        binding.btnAccessibilityCustomSettingsCancel.setOnClickListener { finish() }
    }
}

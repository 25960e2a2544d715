package com.motorola.actioncore.screenawareness

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.WindowManager
import com.motorola.actioncore.databinding.TrygeturiCoverBinding

/**
 * An overlay that shows a screenshot over the screen while the media link is looked for, so the
 * user does not see the clicks behind it; it hides itself after its timeout.
 */
class TryGetUriCoverWindow(private val context: Context) {
    private val windowManager = context.getSystemService(WindowManager::class.java)!!
    private val handler = Handler(Looper.getMainLooper())
    private val hideRunnable = Runnable { hide() }
    private var binding: TrygeturiCoverBinding? = null

    fun show(timeoutMs: Long, screenshot: Bitmap?) {
        handler.removeCallbacks(hideRunnable)
        val shown = binding ?: TrygeturiCoverBinding.inflate(LayoutInflater.from(context)).also {
            windowManager.addView(it.root, WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT,
            ))
            binding = it
        }
        shown.trygeturiCoverBackground.setImageBitmap(screenshot)
        handler.postDelayed(hideRunnable, timeoutMs)
    }

    fun hide() {
        handler.removeCallbacks(hideRunnable)
        binding?.let { windowManager.removeView(it.root) }
        binding = null
    }
}

package com.motorola.actioncore.screenhelper

/**
 * The recording session the teach-me, self-learning and replay modes share: while it records,
 * the accessibility service hands the user's operations to the record handler.
 */
object RecordOperationHelper {
    @Volatile
    private var recording = false

    @Volatile
    private var replaying = false

    @JvmStatic
    fun isRecording() = recording

    @JvmStatic
    fun isReplaying() = replaying

    @JvmStatic
    fun recordOperationStart(started: Runnable?) {
        recording = true
        started?.run()
    }

    @JvmStatic
    fun recordOperationEnd(ended: Runnable?) {
        recording = false
        ended?.run()
    }

    /** While replaying, the replayed clicks are not recorded as the user's. */
    @JvmStatic
    fun replayOperationStart(started: Runnable) {
        replaying = true
        started.run()
    }

    @JvmStatic
    fun replayOperationEnd(ended: Runnable) {
        replaying = false
        ended.run()
    }
}

/*
 * Tracks three screen-helper modes (teach-me, self-learning and replay) that share one recording
 * session, and keeps two remote settings (intent monitor, force new task). Every mode flag and the
 * self-learning callback sit behind one lock. Each start method first checks the other modes, then
 * sets its flag and starts recording only if it is off. Each stop method clears its flag and ends
 * recording only when no other mode is still active. Result callbacks run after
 * RecordOperationHelper reports, directly on the calling thread, or posted 50 ms later on
 * ReplayRecordHandler's handler.
 */
package com.motorola.actioncore.screenhelper

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Bundle
import android.os.RemoteCallback
import android.os.RemoteException
import android.view.accessibility.AccessibilityManager
import com.motorola.actioncore.ActionCoreApplication
import com.motorola.actioncore.screenawareness.IRawDataFunctionCallback
import com.motorola.actioncore.screenhelper.entity.ReplayEntity
import com.motorola.actioncore.screenhelper.replay.ReplayHelper
import com.motorola.actioncore.screenhelper.replay.ReplayRecordHandler
import java.io.PrintWriter
import java.util.function.BiConsumer
import kotlin.jvm.JvmStatic

object ScreenHelperProxyMediate {
    const val TAG = "ScreenHelperConfigMediateDebug"

    /**
     * Guards every mutable field below; all getters and setters synchronize on it, and the monitor
     * is reentrant, so callbacks that call the getters while the lock is held on the same thread
     * do not block.
     */
    private val mLock = Object()

    /**
     * The three mode flags decide whether a stop may end the shared recording: it is ended only
     * when the other two flags are false.
     */
    private var mTeachMeStarted = false
    private var mSelfLearningStarted = false
    private var mReplaying = false // indicate is replaying or not

    /**
     * Both settings hold the last value the remote wrapper accepted; a RemoteException leaves the
     * previous value.
     */
    private var mIntentMonitorEnabled: Boolean = false
    private var mForceNewTask: Boolean = false

    /**
     * Non-null only from the moment the start success callback runs until the stop callback clears
     * it.
     */
    private var mSelfLearningCallback: IRawDataFunctionCallback? = null

    /**
     * Restarts recording when teach-me or self-learning is still flagged but recording is off.
     * Teach-me is checked first and the branches are exclusive, so at most one start is issued;
     * the replay flag is not considered.
     */
    @JvmStatic
    fun restore() {
        GlobalHelper.logD(TAG, "restore: " +
                "isTeachMeStarted=${isTeachMeStarted()}, " +
                "isSelfLearningStarted=${isSelfLearningStarted()}")
        if (isTeachMeStarted()) {
            GlobalHelper.logD(TAG, "try restore to open for teachMe is started")
            synchronized(mLock) {
                // The recording check runs under the lock so that restore cannot race a start
                // method into a second recordOperationStart.
                if (!RecordOperationHelper.isRecording()) {
                    RecordOperationHelper.recordOperationStart(
                        Runnable {
                            GlobalHelper.logD(TAG, "successfully restore to open for teachMe is started")
                        }
                    )
                }
            }
            return
        } else if (isSelfLearningStarted()) {
            GlobalHelper.logD(TAG, "try restore to open for selfLearning is started")
            synchronized(mLock) {
                if (!RecordOperationHelper.isRecording()) {
                    RecordOperationHelper.recordOperationStart(
                        Runnable {
                            GlobalHelper.logD(TAG, "successfully restore to open for selfLearning is started")
                        }
                    )
                }
            }
            return
        }
    }

    /**
     * Reports a refusal through the callback without changing state. The boolean is true only when
     * teach-me was already running; refusals caused by self-learning or a replay report false.
     */
    fun startTeachMe(callback: BiConsumer<Boolean, String>?) {
        GlobalHelper.logD(TAG, "call startTeachMe")
        // The mode checks and the start hold the lock together, so two starts on different
        // threads cannot both pass them.
        synchronized(mLock) {
            if (isTeachMeStarted()) {
                GlobalHelper.logD(TAG, "teach me have been started")
                if (callback != null) {
                    callback.accept(isTeachMeStarted(), "teach me have been started")
                }
                return
            } else if (isSelfLearningStarted()) {
                GlobalHelper.logD(TAG, "self learning have been started")
                if (callback != null) {
                    callback.accept(isTeachMeStarted(), "self learning have been started")
                }
                return
            } else if (isReplaying()) {
                GlobalHelper.logD(TAG, "replaying...")
                if (callback != null) {
                    callback.accept(isTeachMeStarted(), "replaying...")
                }
                return
            }

            // On success the callback reports true, because the flag is set before the runnable
            // can run, and then notifies ReplayRecordHandler.
            startTeachMeInternal(
                Runnable {
                    GlobalHelper.logD(TAG, "startTeachMe opened")
                    if (callback != null) {
                        callback.accept(isTeachMeStarted(), "successfully start teachme")
                    }
                    ReplayRecordHandler.startTeachMe()
                }
            )
        }
    }

    /**
     * Sets the flag before touching recording, so isTeachMeStarted() is already true inside the
     * callback. If recording is on, the callback runs at once on this thread while the lock is
     * still held.
     */
    private fun startTeachMeInternal(callback: Runnable? = null) {
        synchronized(mLock) {
            mTeachMeStarted = true
            if (!RecordOperationHelper.isRecording()) {
                RecordOperationHelper.recordOperationStart(callback)
            } else {
                if (callback != null) {
                    callback.run()
                }
            }
        }
    }

    val TIMEOUT_STOP_TEACH_ME = 10000L
    /**
     * finishing always runs synchronously, before any stop work. finished runs later, from a
     * posted task or from the recording end.
     */
    fun stopTeachMe(finishing: Runnable?, finished: TriConsumer<ReplayEntity?, String?, Long?>?) {
        GlobalHelper.logD(TAG, "call stopTeachMe")

        if (!isTeachMeStarted()) {
            if (finishing != null) {
                finishing.run()
            }

            // Not started: after 50 ms, finished receives a null entity, a message and the value
            // 50L. The handler is dereferenced with !!, so a null handler throws here.
            ReplayRecordHandler.mHandler!!.postDelayed(
                {
                    if (finished != null) {
                        finished.accept(null, "teach me have not been started", 50L)
                    }
                    GlobalHelper.logD(TAG, "teach me have not been started")
                },
                50L
            )
            return
        }

        if (finishing != null) {
            finishing.run()
        }

        // With finished, ReplayRecordHandler.stopTeachMe completes first and the flag is cleared
        // only in its callback, so isTeachMeStarted() stays true until then. Without finished, the
        // flag is cleared at once and ReplayRecordHandler is not asked.
        if (finished != null) {
            ReplayRecordHandler.stopTeachMe(TriConsumer { entity, msg, timeout ->
                GlobalHelper.logD(TAG, "stopTeachMe complete")

                stopTeachMeInternal(Runnable {
                    GlobalHelper.logD(TAG, "callback stopTeachMe: msg=$msg, timeout=$timeout, entity=$entity")
                    if (finished != null) {
                        finished.accept(entity, msg, timeout)
                    }
                })
            })
        } else {
            stopTeachMeInternal()
        }
    }

    /**
     * Clears the flag, then ends recording only if neither self-learning nor a replay is active.
     * Example: with teach-me and a replay both running, recording stays on and the callback runs
     * directly.
     */
    private fun stopTeachMeInternal(callback: Runnable? = null) {
        synchronized(mLock) {
            mTeachMeStarted = false
            if (!mSelfLearningStarted && !mReplaying) {
                if (RecordOperationHelper.isRecording()) {
                    RecordOperationHelper.recordOperationEnd(callback)
                } else {
                    if (callback != null) {
                        callback.run()
                    }
                }
            } else {
                if (callback != null) {
                    callback.run()
                }
            }
        }
    }

    fun getSelfLearningCallback(): IRawDataFunctionCallback? {
        synchronized(mLock) {
            return mSelfLearningCallback
        }
    }

    fun startSelfLearning(selfLearningCallback: IRawDataFunctionCallback, callback: BiConsumer<Boolean, String>?) {
        GlobalHelper.logD(TAG, "call startSelfLearning")

        // Refused while self-learning, teach-me or a replay is active. The reported boolean is
        // true only when self-learning was already running.
        // The checks and the start hold the lock together, as in startTeachMe.
        synchronized(mLock) {
            if (isSelfLearningStarted()) {
                GlobalHelper.logD(TAG, "selfLearning have been started")
                if (callback != null) {
                    callback.accept(isSelfLearningStarted(), "selfLearning have been started")
                }
                return
            } else if (isTeachMeStarted()) {
                GlobalHelper.logD(TAG, "teachMe have been started")
                if (callback != null) {
                    callback.accept(isSelfLearningStarted(), "teachMe have been started")
                }
                return
            } else if (isReplaying()) {
                GlobalHelper.logD(TAG, "replaying...")
                if (callback != null) {
                    callback.accept(isSelfLearningStarted(), "replaying...")
                }
                return
            }

            // The self-learning callback is stored only inside the success runnable, so
            // getSelfLearningCallback() returns null until recording has started.
            startSelfLearningInternal(
                Runnable {
                    GlobalHelper.logD(TAG, "selfLearning opened")
                    if (callback != null) {
                        callback.accept(isSelfLearningStarted(), "successfully start selfLearning")
                    }
                    synchronized(mLock) {
                        mSelfLearningCallback = selfLearningCallback
                    }
                }
            )
        }
    }

    private fun startSelfLearningInternal(callback: Runnable? = null) {
        synchronized(mLock) {
            mSelfLearningStarted = true

            if (!RecordOperationHelper.isRecording()) {
                RecordOperationHelper.recordOperationStart(callback)
            } else {
                if (callback != null) {
                    callback.run()
                }
            }
        }
    }

    /**
     * Mirrors stopTeachMe: when not started, finished gets false after a 50 ms post on
     * ReplayRecordHandler's handler.
     */
    fun stopSelfLearning(finished: BiConsumer<Boolean, String>?) {
        GlobalHelper.logD(TAG, "call stopTeachMe")

        if (!isSelfLearningStarted()) {
            ReplayRecordHandler.mHandler!!.postDelayed(
                {
                    if (finished != null) {
                        finished.accept(isSelfLearningStarted(), "selfLearning have not been started")
                    }
                    GlobalHelper.logD(TAG, "selfLearning have not been started")
                },
                50L
            )
            return
        }

        // The reported boolean is read after stopSelfLearningInternal has cleared the flag, so a
        // successful stop reports false; the stored callback is dropped afterwards.
        stopSelfLearningInternal(
            Runnable {
                if (finished != null) {
                    finished.accept(isSelfLearningStarted(), "selfLearning have been finished successfully")
                }
                synchronized(mLock) {
                    mSelfLearningCallback = null
                }
            }
        )
    }

    /**
     * ReplayRecordHandler.callAfterStopSelfLearning runs in all three branches, always before the
     * caller's callback. When recording must end, both wait for recordOperationEnd to invoke the
     * wrapping runnable.
     */
    private fun stopSelfLearningInternal(callback: Runnable? = null) {
        synchronized(mLock) {
            mSelfLearningStarted = false
            if (!mTeachMeStarted && !mReplaying) {
                if (RecordOperationHelper.isRecording()) {
                    RecordOperationHelper.recordOperationEnd(
                        Runnable {
                            ReplayRecordHandler.callAfterStopSelfLearning()
                            if (callback != null) {
                                callback.run()
                            }
                        }
                    )
                } else {
                    ReplayRecordHandler.callAfterStopSelfLearning()
                    if (callback != null) {
                        callback.run()
                    }
                }
            } else {
                ReplayRecordHandler.callAfterStopSelfLearning()
                if (callback != null) {
                    callback.run()
                }
            }
        }
    }

    /**
     * Only a running teach-me session blocks a replay here; self-learning may keep running and
     * share the recording. Each call builds a new ReplayHelper, and its result goes through
     * stopReplaying before reaching the callback.
     */
    fun replay(context: Context, targetDisplayId: Int, replay: ReplayEntity, callback: BiConsumer<Boolean, String>) {
        GlobalHelper.logD(TAG, "call replay: display$targetDisplayId, $replay")

        if (isTeachMeStarted()) {
            GlobalHelper.logD(TAG, "teachMe have been started")
            callback.accept(false, "teachMe have been started")
            return
        }

        startReplayingInternal(
            Runnable {
                ReplayHelper(context).replay(context, replay, targetDisplayId) {
                        status, msg ->

                    stopReplaying(
                        Runnable {
                            callback.accept(status, msg)
                        }
                    )
                }
            }
        )
    }

    /**
     * mReplaying is not set here. It becomes true only when RecordOperationHelper runs the
     * runnable passed to replayOperationStart. Recording is then started, or the callback runs at
     * once if it is already on.
     */
    private fun startReplayingInternal(callback: Runnable? = null) {
        synchronized(mLock) {
            RecordOperationHelper.replayOperationStart(
                Runnable {
                    mReplaying = true
                }
            )
            if (!RecordOperationHelper.isRecording()) {
                RecordOperationHelper.recordOperationStart(callback)
            } else {
                if (callback != null) {
                    callback.run()
                }
            }
        }
    }

    /**
     * If the flag is already false, the callback runs at once and recording is left as it is.
     */
    fun stopReplaying(callback: Runnable? = null) {
        GlobalHelper.logD(TAG, "stopReplay")

        if (!isReplaying()) {
            GlobalHelper.logD(TAG, "replaying have been stopped")
            if (callback != null) {
                callback.run()
            }
            return
        }

        stopReplayingInternal(callback)
    }

    /**
     * Recording ends only when no other mode is active. When the callback runs directly, it runs
     * before replayOperationEnd is requested, so isReplaying() inside it still returns true.
     */
    private fun stopReplayingInternal(callback: Runnable? = null) {
        synchronized(mLock) {
            if (!mSelfLearningStarted && !mTeachMeStarted) {
                if (RecordOperationHelper.isRecording()) {
                    RecordOperationHelper.recordOperationEnd(callback)
                } else {
                    if (callback != null) {
                        callback.run()
                    }
                }
            } else {
                if (callback != null) {
                    callback.run()
                }
            }

            // The flag is cleared only inside the runnable given to replayOperationEnd.
            RecordOperationHelper.replayOperationEnd(Runnable {
                mReplaying = false
            })
        }
    }

    /**
     * Each getter reads its flag under mLock, so it sees writes made by the start and stop methods
     * on other threads.
     */
    @JvmStatic
    fun isTeachMeStarted(): Boolean {
        synchronized (mLock) {
            return mTeachMeStarted
        }
    }

    @JvmStatic
    fun isReplaying(): Boolean {
        synchronized (mLock) {
            return mReplaying
        }
    }

    @JvmStatic
    fun isSelfLearningStarted(): Boolean {
        synchronized (mLock) {
            return mSelfLearningStarted
        }
    }

    @JvmStatic
    fun isIntentMonitorEnabled(): Boolean {
        synchronized (mLock) {
            return mIntentMonitorEnabled
        }
    }

    /**
     * The lock is held across the remote call. The local flag changes only if the call returns
     * normally; a RemoteException is logged as a warning and the old value stays.
     */
    fun setIntentMonitorEnabled(enable: Boolean) {
        synchronized (mLock) {
            try {
                MotoScreenHelperManagerWrapper.setIntentMonitorEnabled(enable, mIntentMonitorCallback)
                mIntentMonitorEnabled = enable
            } catch (e: RemoteException) {
                GlobalHelper.logW(TAG, "can't setIntentMonitorEnabled=$enable", e)
            }
        }
    }

    @JvmStatic
    fun isForceNewTask(): Boolean {
        synchronized (mLock) {
            return mForceNewTask
        }
    }

    /**
     * Same pattern as setIntentMonitorEnabled, passing the same Binder instance on every call.
     */
    fun setForceNewTask(forceNewTask: Boolean) {
        synchronized (mLock) {
            try {
                MotoScreenHelperManagerWrapper.setForceNewTask(forceNewTask, mForceNewTaskBinder)
                mForceNewTask = forceNewTask
            } catch (e: RemoteException) {
                GlobalHelper.logW(TAG, "can't setForceNewTask=$forceNewTask", e)
            }
        }
    }

    /**
     * Looks for an exact match of the component id string among the installed services. The
     * manager is dereferenced with !!, so a null system service throws.
     */
    @JvmStatic
    fun isAccessibilityServiceInstalled(): Boolean {
        val accessibilityManager = ActionCoreApplication.context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager?

        for (serviceInfo in accessibilityManager!!.getInstalledAccessibilityServiceList()) {
            val id = serviceInfo.id
            if (id != null && id == "com.motorola.actioncore/.screenhelper.TalkBackService") {
                return true
            }
        }
        return false
    }

    /**
     * FEEDBACK_ALL_MASK requests enabled services of every feedback type, so only the id
     * comparison selects the service.
     */
    @JvmStatic
    fun isAccessibilityServiceEnabled(): Boolean {
        val accessibilityManager = ActionCoreApplication.context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager?
        for (serviceInfo in accessibilityManager!!.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)) {
            val id = serviceInfo.id
            if (id != null && id == "com.motorola.actioncore/.screenhelper.TalkBackService") {
                return true
            }
        }
        return false
    }

    /**
     * Reads the modes through the locked getters. "Connected" means only that
     * GlobalHelper.sAccessibilityService is non-null.
     */
    @JvmStatic
    fun dump(writer: PrintWriter, prefix: String) {
        writer.print(prefix)
        writer.print("isAccessibilityServiceInstalled=" + isAccessibilityServiceInstalled())
        writer.print(prefix)
        writer.print("isAccessibilityServiceEnabled=" + isAccessibilityServiceEnabled())
        writer.println(prefix)
        writer.print("isAccessibilityServiceConnected=" + (GlobalHelper.sAccessibilityService != null))
        writer.print(prefix)
        writer.print("teachMeStarted=" + isTeachMeStarted())
        writer.print(prefix)
        writer.println("selfLearningStarted=" + isSelfLearningStarted())
        writer.print(prefix)
        writer.print("isIntentMonitorEnabled=" + isIntentMonitorEnabled())
        writer.print(prefix)
        writer.println("isForceNewTask=" + isForceNewTask())
    }

    /**
     * A null bundle is ignored. A bundle with the root-intent key forwards its Intent to
     * ReplayRecordHandler.addRootIntents, and the !! throws if that value is missing or not an
     * Intent. Any other bundle throws a RuntimeException inside the callback.
     */
    private val mIntentMonitorCallback = RemoteCallback(
        object : RemoteCallback.OnResultListener {
            override fun onResult(result: Bundle?) {
                if (result == null) {
                    return
                }

                if (result.containsKey("moto_screen_helper_root_intent")) {
                    val intent = result.getParcelable("moto_screen_helper_root_intent", Intent::class.java)!!
                    ReplayRecordHandler.addRootIntents(intent)
                } else {
                    throw RuntimeException("receive wrong $result")
                }
            }
        }
    )

    /**
     * Created once for the object's lifetime, so every setForceNewTask call hands the remote side
     * the same Binder.
     */
    private val mForceNewTaskBinder = Binder()
}

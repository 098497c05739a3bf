/*
 * Holds one process-wide snapshot of the second-screen state and frame counter, and calls every
 * registered callback after each change. setState replaces the state and the detail text but keeps
 * the frame number, while nextFrame only increments the frame number. Both are synchronized, and
 * listeners run on the caller's thread while the lock is held.
 */
package com.fenvilin.imfull

import java.util.concurrent.CopyOnWriteArrayList

/**
 * 第二屏 POC 的本地状态总线（无 UI 依赖、不发起任何网络请求）。
 *
 * 维护当前状态快照（状态、说明、帧序号、时间戳），变更后依次通知已注册的监听者，
 * 监听者抛出的异常被忽略。供 [SecondScreenActivity] 订阅。
 *
 * 状态取值：
 *   placeholder / pairing / pair_failed / denied / offline
 */
object SecondScreenBus {

    const val STATE_PLACEHOLDER = "placeholder"
    const val STATE_PAIRING = "pairing"
    const val STATE_PAIR_FAILED = "pair_failed"
    const val STATE_DENIED = "denied"
    const val STATE_OFFLINE = "offline"

    /** 一次完整状态快照。 */
    data class Snapshot(
        val state: String,
        val detail: String,
        val frameSeq: Long,
        val ts: Long = System.currentTimeMillis()
    )

    /**
     * Volatile so that readers outside the synchronized methods see the newest snapshot. The
     * snapshot is only ever replaced as a whole object.
     */
    @Volatile
    var snapshot: Snapshot = Snapshot(
        state = STATE_OFFLINE,
        detail = "尚未配对；本面板为第二屏 POC 脚手架，无真实媒体流。",
        frameSeq = 0L
    )
        private set

    /**
     * Adding or removing a listener during notification does not disturb the loop in progress.
     */
    private val listeners = CopyOnWriteArrayList<() -> Unit>()

    /** 设置当前状态并保留帧序号（不发起网络）。 */
    @Synchronized
    fun setState(state: String, detail: String) {
        // A fresh timestamp is taken here, and the frame number is carried over, so frame 7 stays
        // 7.
        snapshot = Snapshot(state = state, detail = detail, frameSeq = snapshot.frameSeq)
        // A listener that throws is skipped, and the remaining listeners still run.
        for (l in listeners) runCatching { l() }
    }

    /** 推进一帧合成占位帧。 */
    @Synchronized
    fun nextFrame(): Long {
        val next = snapshot.frameSeq + 1
        // copy keeps the state, the detail and the old timestamp, so 3 becomes 4 with everything
        // else unchanged.
        snapshot = snapshot.copy(frameSeq = next)
        for (l in listeners) runCatching { l() }
        return next
    }

    fun addListener(listener: () -> Unit) { listeners.add(listener) }
    fun removeListener(listener: () -> Unit) { listeners.remove(listener) }
}

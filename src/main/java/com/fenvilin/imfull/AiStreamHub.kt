/*
 * Keeps the latest AI stream state in memory and pushes every change to registered listeners on
 * the main thread. A producer calls publish to set a whole state, then append to add text deltas
 * for the same rid. Each call stores the new snapshot at once on the caller's thread and posts the
 * listener calls for later. restoreFromDisk rebuilds the state from the service's JSON file only
 * when memory is empty, using serviceRunning to tell an interrupted generation from a live one.
 * clearDisk deletes that file.
 */
package com.fenvilin.imfull

import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList

/** 进程内单例：AI 流式结果的共享状态。@Volatile 保证跨线程可见。 */
object AiStreamHub {
    data class State(
        val rid: String,
        val userText: String,
        val text: String,
        val done: Boolean,
        val ok: Boolean,
        val error: String?,
        val finish: String?,
        /** 内存中是否真有后台流在生成（busy）。 */
        val busy: Boolean = false
    )

    /**
     * Changed only by publish, append and restoreFromDisk, and null until one of them runs.
     */
    @Volatile var state: State? = null
        private set

    /** 前台服务是否真在跑流（运行期置位）。用于从磁盘恢复时区分“被系统中断”与“正常完成”。 */
    @Volatile var serviceRunning: Boolean = false

    private val listeners = CopyOnWriteArrayList<(State) -> Unit>()
    private val main = Handler(Looper.getMainLooper())
    val hasListener get() = listeners.isNotEmpty()

    fun addListener(l: (State) -> Unit) { if (!listeners.contains(l)) listeners.add(l) }
    fun removeListener(l: (State) -> Unit) { listeners.remove(l) }

    fun publish(s: State) {
        state = s
        // A listener that throws is swallowed, so the remaining listeners still receive the
        // snapshot.
        main.post { listeners.forEach { runCatching { it(s) } } }
    }

    /** 仅追加一段增量，无需重传整份文本。 */
    fun append(rid: String, delta: String): State? {
        val cur = state ?: return null
        // A delta for another rid, or an empty delta, is dropped and returns null, so text from a
        // stale stream never joins the current one.
        if (cur.rid != rid || delta.isEmpty()) return null
        val s = cur.copy(text = cur.text + delta)
        state = s
        main.post { listeners.forEach { runCatching { it(s) } } }
        return s
    }

    /**
     * 从磁盘（AiStreamService.stateFile）恢复最后已知状态。
     * 仅在内存为空时恢复。若文件是“进行中（未完成）”而当前并无后台流在跑，说明生成被系统中断：
     * 补上 error 并置 done。
     */
    fun restoreFromDisk(ctx: Context) {
        if (state != null) return
        val f = AiStreamService.stateFile(ctx)
        if (!f.exists()) return
        val o = runCatching { JSONObject(f.readText()) }.getOrNull() ?: return
        val text = o.optString("text")
        val done = o.optBoolean("done")
        val live = serviceRunning
        // 进行中(done=false)且没有后台流在跑 => 生成被系统中断不完整，标为失败
        val error = o.optString("error").ifEmpty {
            if (done || live) "" else "生成被系统中断"
        }
        // An unfinished file with no live service is treated as finished.
        state = State(
            o.optString("rid"), o.optString("userText"), text, done || !live,
            o.optBoolean("ok"),
            error.ifEmpty { null }, o.optString("finish").ifEmpty { null },
            // 仅当后台流仍在跑且文件未完成时才视为进行中
            busy = (live && !done)
        )
    }

    fun clearDisk(ctx: Context) {
        runCatching { AiStreamService.stateFile(ctx).delete() }
    }
}

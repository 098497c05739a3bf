/*
 * Handles a notification action that mutes one course for the current day. It cancels the
 * notification whose id is the hash of the tag extra, adds "courseId:yyyyMMdd" to a string set in
 * shared preferences, and reports the mute to the backend on a worker thread. goAsync keeps the
 * broadcast alive after onReceive returns. Whichever finishes first, the backend thread or a
 * 10-second timer, calls finish, and the AtomicBoolean makes sure finish runs only once.
 */
package com.fenvilin.imfull

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 处理通知上的「今天静音」操作。
 *
 * 行为：
 *  1. 取消当前通知
 *  2. 在本地 SP 记录「课程:日期」
 *  3. 后台调用后端 muteToday
 */
class MuteTodayReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Other actions are ignored; missing extras become empty strings.
        if (intent.action != ACTION_MUTE_TODAY) return
        val tag = intent.getStringExtra("tag").orEmpty()
        val courseId = intent.getStringExtra("courseId").orEmpty()
        val pending = goAsync()
        val done = AtomicBoolean(false)

        // 1. 先取消通知
        try {
            val mgr = NotificationManagerCompat.from(context)
            // Cancels by id tag.hashCode(), so only a notification posted under that id is
            // removed.
            mgr.cancel(tag.hashCode())
        } catch (e: Exception) {
            Log.w("HDUer", "muteToday cancel notify failed", e)
        }

        // 2. 本地 SP 记录今天这课已静音
        if (courseId.isNotEmpty()) {
            try {
                val today = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date())
                val sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
                // The stored set is copied into a new HashSet before adding, because the set
                // returned by getStringSet must not be modified in place; adding an entry that is
                // already there leaves the set unchanged.
                val set = HashSet<String>(sp.getStringSet(SP_MUTE_SET, emptySet()) ?: emptySet())
                set.add("$courseId:$today")
                sp.edit().putStringSet(SP_MUTE_SET, set).apply()
            } catch (e: Exception) {
                Log.w("HDUer", "muteToday local sp failed", e)
            }
        }

        // 3. 后台调后端 muteToday
        Thread {
            try {
                val token = Store.token(context)
                // Without a token or a course id the call is skipped, but finish still runs in
                // finally.
                if (token.isNotEmpty() && courseId.isNotEmpty()) {
                    val r = ImApi.muteToday(token, courseId)
                    // Anything other than HTTP 200 with ok true in the JSON is only logged; the
                    // local mute record stays.
                    if (r.code != 200 || r.json?.optBoolean("ok") != true) {
                        Log.w("HDUer", "muteToday backend resp code=${r.code} err=${r.error}")
                    }
                }
            } catch (e: Exception) {
                Log.w("HDUer", "muteToday backend failed", e)
            } finally {
                if (done.compareAndSet(false, true)) pending.finish()
            }
        }.start()

        // 兜底：10s 后无论后端是否返回都释放接收器
        Thread {
            // If this thread is interrupted, the timer ends without calling finish.
            try { Thread.sleep(10_000) } catch (_: InterruptedException) { return@Thread }
            if (done.compareAndSet(false, true)) pending.finish()
        }.start()
    }

    companion object {
        const val ACTION_MUTE_TODAY = "com.fenvilin.imfull.MUTE_TODAY"
        private const val SP_NAME = "im_full"
        private const val SP_MUTE_SET = "mute_today"
    }
}

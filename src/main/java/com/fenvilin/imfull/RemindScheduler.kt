/*
 * Turns the stored timetable snapshot into AlarmManager broadcasts to RemindReceiver. reschedule
 * clears every alarm recorded under KEY_ALARM_KEYS, then has scheduleClass and scheduleDeadline
 * set one alarm per course slot and per deadline, and saves the keys they collect. Each alarm's
 * PendingIntent uses its key's hash code as request code, so cancelAll and cancelByKey can rebuild
 * a matching PendingIntent from the key alone. The degraded flag, kept in the same preferences
 * file, records whether any alarm had to be set inexactly.
 */
package com.fenvilin.imfull

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import java.util.Calendar

/**
 * 自管本地提醒调度。
 *
 * - 上课：每周循环，课前15分钟提醒；本周提醒点已过则推到下周。
 * - DDL：单次定时（DDL前30分钟），落空时不调度。
 * - 所有 alarm key 记录到 [KEY_ALARM_KEYS]，供整体取消 / 按 key 取消使用。
 * - 无精确闹钟能力或 setExact 失败时，降级为 setAndAllowWhileIdle，并标记 [KEY_EXACT_DEGRADED]。
 */
object RemindScheduler {

    private const val SP = "im_full"
    private const val KEY_ALARM_KEYS = "tt_alarm_keys"
    private const val KEY_EXACT_DEGRADED = "alarm_exact_degraded"

    private const val PRE_CLASS_MINUTES = 15L
    private const val BEFORE_DEADLINE_MINUTES = 30L

    private fun alarmManager(ctx: Context): AlarmManager =
        ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    /** 当前是否具备精确闹钟能力（Android 12+ 需要 SCHEDULE_EXACT_ALARM 特殊权限）。 */
    fun exactAlarmsAllowed(ctx: Context): Boolean {
        // Below Android 12 no special permission is needed, so exact alarms always count as
        // allowed there.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            alarmManager(ctx).canScheduleExactAlarms()
        } else {
            true
        }
    }

    /**
     * Returns the last value written by markExactDegraded, and false before anything has been
     * written.
     */
    fun isExactDegraded(ctx: Context): Boolean =
        ctx.getSharedPreferences(SP, Context.MODE_PRIVATE).getBoolean(KEY_EXACT_DEGRADED, false)

    private fun markExactDegraded(ctx: Context, degraded: Boolean) {
        ctx.getSharedPreferences(SP, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_EXACT_DEGRADED, degraded).apply()
        if (degraded) Log.w("HDUer", "RemindScheduler exact alarm unavailable, degraded to inexact alarm")
    }

    fun reschedule(ctx: Context) {
        try {
            // cancelAll must run first, while the old key set is still stored; once the new set
            // replaces it, the previous snapshot's alarms would have no key left to cancel them
            // by.
            cancelAll(ctx)
            val snap = TtStore.loadSnapshot(ctx)
            if (snap == null) {
                // With no snapshot nothing is scheduled, so the degraded flag is cleared.
                markExactDegraded(ctx, false)
                return
            }
            // 每次重建后校验精确闹钟能力，决定是否标记降级状态
            markExactDegraded(ctx, !exactAlarmsAllowed(ctx))

            // Keys are collected here and written in one step; a key is added even when setAlarm's
            // fallback itself fails.
            val keys = HashSet<String>()
            for (c in snap.courses) {
                scheduleClass(ctx, c, keys)
                scheduleDeadline(ctx, c, keys)
            }
            ctx.getSharedPreferences(SP, Context.MODE_PRIVATE)
                .edit().putStringSet(KEY_ALARM_KEYS, keys).apply()

            CalendarReminder.sync(ctx, snap)
        } catch (e: Exception) {
            Log.w("HDUer", "RemindScheduler.reschedule failed", e)
        }
    }

    fun cancelAll(ctx: Context) {
        try {
            val prefs = ctx.getSharedPreferences(SP, Context.MODE_PRIVATE)
            val keys = prefs.getStringSet(KEY_ALARM_KEYS, emptySet()).orEmpty()
            val am = alarmManager(ctx)
            for (k in keys) {
                // A bare intent is enough, because PendingIntent matching ignores extras and the
                // request code comes from the same key.
                val pi = pendingIntent(ctx, k, Intent(ctx, RemindReceiver::class.java))
                runCatching { am.cancel(pi) }
            }
            prefs.edit().remove(KEY_ALARM_KEYS).apply()
        } catch (e: Exception) {
            Log.w("HDUer", "RemindScheduler.cancelAll failed", e)
        }
    }

    fun cancelByKey(ctx: Context, key: String) {
        try {
            val am = alarmManager(ctx)
            val pi = pendingIntent(ctx, key, Intent(ctx, RemindReceiver::class.java))
            runCatching { am.cancel(pi) }
            val prefs = ctx.getSharedPreferences(SP, Context.MODE_PRIVATE)
            // The set is copied before editing, since the instance returned by getStringSet must
            // not be modified.
            val keys = prefs.getStringSet(KEY_ALARM_KEYS, emptySet()).orEmpty().toMutableSet()
            keys.remove(key)
            prefs.edit().putStringSet(KEY_ALARM_KEYS, keys).apply()
        } catch (e: Exception) {
            Log.w("HDUer", "RemindScheduler.cancelByKey failed", e)
        }
    }

    private fun scheduleClass(ctx: Context, c: Course, keys: MutableSet<String>) {
        // day runs 1 = Monday to 7 = Sunday; an out-of-range day or a start not in H:MM form skips
        // the course and records no key.
        if (c.day !in 1..7) return
        val parts = c.start.split(":")
        if (parts.size < 2) return
        val hh = parts[0].toIntOrNull() ?: return
        val mm = parts[1].toIntOrNull() ?: return
        if (hh !in 0..23 || mm !in 0..59) return

        val cal = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, hh)
            set(Calendar.MINUTE, mm)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        // 将 day(1=周一..7=周日) 拨到下一个对应 dayOfWeek
        val targetDow = if (c.day == 7) Calendar.SUNDAY else c.day + 1
        val today = cal.get(Calendar.DAY_OF_WEEK)
        // Example: today is Wednesday (DAY_OF_WEEK 4) and the course day is 1, so targetDow is 2
        // and delta is (2 - 4 + 7) % 7 = 5, next Monday; a delta of 0 keeps today.
        val delta = (targetDow - today + 7) % 7
        cal.add(Calendar.DAY_OF_YEAR, delta)
        var trigger = cal.timeInMillis - PRE_CLASS_MINUTES * 60_000L
        // Example: the course is today at 08:00 and it is now 09:00, so the 07:45 trigger has
        // passed and moves to 07:45 next week; a trigger equal to now also moves.
        if (trigger <= System.currentTimeMillis()) {
            // 当周已过，推到下周同 dow
            cal.add(Calendar.DAY_OF_YEAR, 7)
            trigger = cal.timeInMillis - PRE_CLASS_MINUTES * 60_000L
        }
        // One key per course and day, so scheduling the same slot again replaces its earlier
        // alarm.
        val key = "c:${c.id}:${c.day}"
        val extras = Bundle().apply {
            putString("remindType", "class")
            putString("alarmKey", key)
            putString("courseId", c.id)
            putString("title", c.title)
            putString("place", c.place)
            putString("teacher", c.teacher)
            putString("start", c.start)
            putString("kind", c.kind)
            putInt("day", c.day)
            putLong("scheduledAt", trigger)
        }
        setAlarm(ctx, trigger, key, extras)
        keys += key
    }

    private fun scheduleDeadline(ctx: Context, c: Course, keys: MutableSet<String>) {
        // deadline is in epoch milliseconds; zero or negative means there is none.
        if (c.deadline <= 0) return
        val trigger = c.deadline - BEFORE_DEADLINE_MINUTES * 60_000L
        // Example: a deadline 20 minutes away gives a trigger 10 minutes in the past, so no alarm
        // is set.
        if (trigger <= System.currentTimeMillis()) return
        val key = "d:${c.id}"
        val extras = Bundle().apply {
            putString("remindType", "deadline")
            putString("alarmKey", key)
            putString("courseId", c.id)
            putString("title", c.title)
            putLong("deadline", c.deadline)
            putString("kind", c.kind)
        }
        setAlarm(ctx, trigger, key, extras)
        keys += key
    }

    private fun setAlarm(ctx: Context, triggerAt: Long, key: String, extras: Bundle) {
        val intent = Intent(ctx, RemindReceiver::class.java).apply { putExtras(extras) }
        val pi = pendingIntent(ctx, key, intent)
        val am = alarmManager(ctx)
        // Checked once per alarm; the flag is only raised here, and reschedule resets it before
        // the loop.
        val exact = exactAlarmsAllowed(ctx)
        if (!exact) markExactDegraded(ctx, true)
        try {
            if (exact) {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi)
            } else if (exact) {
                am.setExact(AlarmManager.RTC_WAKEUP, triggerAt, pi)
            } else {
                // 无精确闹钟权限 -> 降级为非精确调度（setAndAllowWhileIdle）
                Log.w("HDUer", "exact alarm not allowed, use setAndAllowWhileIdle for $key")
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi)
            }
        } catch (e: SecurityException) {
            // Android 12+ 可能抛 SecurityException：降级为非精确调度（setAndAllowWhileIdle）
            Log.w("HDUer", "setExact blocked, fall back to inexact", e)
            markExactDegraded(ctx, true)
            // The fallback swallows a second failure, leaving this alarm unset without telling the
            // caller.
            runCatching { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi) }
        } catch (e: Exception) {
            Log.w("HDUer", "setExact failed, fall back to inexact", e)
            markExactDegraded(ctx, true)
            runCatching { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi) }
        }
    }

    private fun pendingIntent(ctx: Context, key: String, intent: Intent): PendingIntent {
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with this request
        // code, and FLAG_IMMUTABLE stops receivers from changing them.
        return PendingIntent.getBroadcast(ctx, key.hashCode(), intent, flags)
    }
}

/*
 * Handles a reminder alarm broadcast by checking it against the stored snapshot and today's mute
 * set, then posting a high-priority, ongoing reminder notification with open, mute and dismiss
 * actions. onReceive hands the work to a background thread through goAsync, while a second thread
 * finishes the pending result if the work is still running after 10 seconds. doReceive reads the
 * extras and looks the course up in TtStore.loadSnapshot. It skips muted, missing, stale or
 * changed-deadline reminders, and it starts RemindScheduler.reschedule on a separate thread both
 * in those skip cases and before notifying. The notification id and the PendingIntent request
 * codes come from the tag's hashCode, so each tag maps to one notification slot.
 */
package com.fenvilin.imfull

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs

/**
 * 课前 / 日程 / 截止提醒接收器
 * 流程：静今日判 → 取数据 → 判太旧 → DDL 校验 → 重排下一次 → 发通知
 *
 * 用 goAsync 在后台线程处理，try/finally 保证处理结束后一定 finish；
 * 另起看门狗线程，10 秒后仍未完成则强制 finish。
 */
class RemindReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // The PendingResult keeps the broadcast open after onReceive returns, until finish is
        // called.
        val pending = goAsync()
        // Shared by the worker and watchdog threads, so the worker's completion is visible to the
        // watchdog.
        val done = AtomicBoolean(false)
        Thread {
            try {
                // The application context is passed so the background work does not hold the
                // receiver's own context.
                doReceive(context.applicationContext, intent)
            } catch (e: Exception) {
                Log.w("HDUer", "RemindReceiver onReceive failed", e)
            } finally {
                // Whichever of worker and watchdog comes first finishes; a second finish throws.
                if (!done.getAndSet(true)) pending.finish()
            }
        }.start()
        // 兜底看门狗：若 doReceive 超 10 秒还没 finish，强制收掉。
        Thread {
            // If interrupted, the watchdog returns without finishing the result.
            try { Thread.sleep(10_000) } catch (_: InterruptedException) { return@Thread }
            if (!done.getAndSet(true)) pending.finish()
        }.start()
    }

    private fun doReceive(context: Context, intent: Intent) {
        try {
            // 1) 今日已静音则跳过
            val courseId = intent.getStringExtra("courseId") ?: ""
            // An empty courseId never counts as muted, so reminders without an id always go on to
            // the snapshot lookup.
            if (isMutedToday(context, courseId)) return

            // 2) 找源数据：snapshot 内找 + 读 extras
            val remindType = intent.getStringExtra("remindType") ?: ""
            val snapshot = TtStore.loadSnapshot(context)
            // The course is null when there is no snapshot or no course has this id; that case is
            // handled like a deleted course.
            val course = snapshot?.courses?.firstOrNull { it.id == courseId }

            // 课程已删除 → 跳过；非 DDL 提醒且课程已过期 → 跳过。
            // DDL 提醒不做 staleClass 判断，靠下面的 deadline 跨分钟校验兜底。
            if (course == null) {
                Log.w("HDUer", "RemindReceiver skip stale/deleted reminder: courseId=$courseId, type=$remindType")
                // Rescheduling runs on its own thread so this path returns at once.
                Thread { RemindScheduler.reschedule(context) }.start()
                return
            }
            if (remindType != "deadline" && staleClass(course)) {
                Log.w("HDUer", "RemindReceiver skip stale/deleted reminder: courseId=$courseId, type=$remindType")
                Thread { RemindScheduler.reschedule(context) }.start()
                return
            }

            // Only deadline reminders whose stored course still has a positive deadline are
            // checked; a missing deadline extra (0) passes.
            if (remindType == "deadline" && course.deadline > 0L) {
                // For example, if the snapshot deadline differs from the alarm's value by 90,000
                // ms, which exceeds DEADLINE_FRESHNESS_MS, the reminder is dropped because it
                // belongs to an old deadline.
                val receivedDeadline = intent.getLongExtra("deadline", 0L)
                // deadline 跨分钟校验
                if (receivedDeadline > 0L && abs(course.deadline - receivedDeadline) > DEADLINE_FRESHNESS_MS) {
                    Log.w("HDUer", "RemindReceiver skip stale deadline: courseId=$courseId")
                    Thread { RemindScheduler.reschedule(context) }.start()
                    return
                }
            }

            val title = intent.getStringExtra("title").orEmpty()
            val place = intent.getStringExtra("place").orEmpty()
            val teacher = intent.getStringExtra("teacher").orEmpty()
            val startStr = intent.getStringExtra("start").orEmpty()
            val kind = intent.getStringExtra("kind") ?: "course"
            val alarmKey = intent.getStringExtra("alarmKey").orEmpty()
            val receivedDeadline = intent.getLongExtra("deadline", 0L)

            val (notifyTitle, notifyText, tag) = if (remindType == "deadline") {
                // For example, a deadline 10 min 30 s away gives 10. A deadline already passed is
                // clamped to 0 rather than shown as negative.
                val minutesLeft = ((receivedDeadline - System.currentTimeMillis()) / 60_000L).coerceAtLeast(0L)
                val fmt = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())
                Triple(
                    "截止提醒 · $title",
                    "DDL ${fmt.format(Date(receivedDeadline))}，还有 $minutesLeft 分钟",
                    "deadline:$courseId"
                )
            } else {
                // Empty fields are dropped before joining, so with only start and place the body
                // reads "start · 地点 place".
                val body = listOfNotNull(
                    startStr.takeIf { it.isNotEmpty() },
                    title.takeIf { it.isNotEmpty() },
                    place.takeIf { it.isNotEmpty() }?.let { "地点 $it" },
                    teacher.takeIf { it.isNotEmpty() }
                ).joinToString(" · ")
                // Only kind "event" gets the schedule wording; any other value, including the
                // default "course", gets the class wording.
                val tStr = if (kind == "event") "日程提醒 · 还有 15 分钟开始" else "课前提醒 · 还有 15 分钟上课"
                Triple(tStr, body, "remind:$courseId")
            }

            // The channel must exist before notify on this channel id. Rescheduling then starts
            // before the dedup check, so the next alarm is set even when this notification is
            // skipped.
            ensureChannel(context)
            // 3) 重排下一次提醒
            Thread { RemindScheduler.reschedule(context) }.start()

            // 同 tag 已在通知栏 active → 跳过（防重复）
            if (ReminderDedup.active(context, tag)) return

            // 4) 通知构造：fullScreenIntent + setOngoing + 操作按钮
            val openIntent = Intent(context, MainActivity::class.java).apply {
                putExtra("open", "tt")
                putExtra("tag", tag)
                putExtra("isReminder", true)
            }
            // Each tag has its own request code, so the intent carries this reminder's tag.
            val openPi = PendingIntent.getActivity(
                context, tag.hashCode(), openIntent,
                PendingIntent.FLAG_IMMUTABLE
            )

            // 操作按钮 1（课 / 日程卡）：今日不再提醒
            var muteAction: NotificationCompat.Action? = null
            if (courseId.isNotEmpty()) {
                val muteIntent = Intent(context, MuteTodayReceiver::class.java)
                    .setAction(MuteTodayReceiver.ACTION_MUTE_TODAY)
                    .putExtra("tag", tag)
                    .putExtra("courseId", courseId)
                    .putExtra("title", notifyTitle)
                // The request code is tag.hashCode, so each tag gets its own PendingIntent.
                // FLAG_UPDATE_CURRENT replaces the extras of an existing one with this title and
                // courseId.
                val mutePi = PendingIntent.getBroadcast(
                    context, tag.hashCode(), muteIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                muteAction = NotificationCompat.Action.Builder(
                    android.R.drawable.ic_menu_close_clear_cancel, "今日不再提醒", mutePi
                ).build()
            }

            // 操作按钮 2 — "知道了"（同时作为 deleteIntent）
            val dismissIntent = Intent(context, ReminderDismissReceiver::class.java)
                .putExtra(ReminderDismissReceiver.EXTRA_TAG, tag)
                .putExtra(ReminderDismissReceiver.EXTRA_ALARM_KEY, alarmKey)
            // The ":dismiss" suffix gives a request code separate from the mute intent of the same
            // tag.
            val dismissPi = PendingIntent.getBroadcast(
                context,
                (tag + ":dismiss").hashCode(),
                dismissIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            val builder = NotificationCompat.Builder(context, CH_REMINDERS)
                .setSmallIcon(android.R.drawable.ic_dialog_email)
                .setContentTitle(notifyTitle)
                .setContentText(notifyText)
                .setStyle(NotificationCompat.BigTextStyle().bigText(notifyText))
                .setContentIntent(openPi)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            // fullScreenIntent + ongoing + autoCancel=false
            runCatching { builder.setFullScreenIntent(openPi, true) }
            // An ongoing notification cannot be swiped away by the user, so dismissPi is also set
            // as the delete intent to fire when it is cleared by other means.
            builder.setOngoing(true)
                .setAutoCancel(false)
                .setDeleteIntent(dismissPi)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_REMINDER)

            muteAction?.let { builder.addAction(it) }
            // The same dismissPi backs both this button and the delete intent, so both paths send
            // identical extras.
            builder.addAction(android.R.drawable.ic_menu_info_details, "知道了", dismissPi)

            val notification = builder.build()

            // Using tag.hashCode as the id makes a later reminder with the same tag replace this
            // one instead of stacking.
            NotificationManagerCompat.from(context).notify(tag.hashCode(), notification)
        } catch (e: Exception) {
            Log.w("HDUer", "RemindReceiver doReceive failed", e)
        }
    }

    /** 课程不在今天，或已过开课时间 30 分钟以上，视为过期 */
    private fun staleClass(c: Course): Boolean {
        val nowCal = Calendar.getInstance()
        // Maps Calendar's Sunday-first week to 1..7 with Monday as 1. For example, MONDAY (2)
        // becomes 1, and SUNDAY becomes 7.
        val todayWeekday = if (nowCal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) 7 else nowCal.get(Calendar.DAY_OF_WEEK) - 1
        if (c.day != todayWeekday) return true
        val parts = c.start.trim().split(':')
        // A start time not in H:M form cannot be judged, so it is treated as not stale.
        if (parts.size != 2) return false
        val sh = parts[0].toIntOrNull() ?: return false
        val sm = parts[1].toIntOrNull() ?: return false
        val startMin = sh * 60 + sm
        if (startMin < 0) return false
        val nowMin = nowCal.get(Calendar.HOUR_OF_DAY) * 60 + nowCal.get(Calendar.MINUTE)
        // For example, start "08:05" gives 485, so the class counts as stale from 08:36 (516
        // minutes) onward.
        return nowMin > startMin + 30
    }

    private fun ensureChannel(ctx: Context) {
        val mgr = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Created only when absent, so later edits to these settings do not reach an existing
        // channel with this id.
        if (mgr.getNotificationChannel(CH_REMINDERS) == null) {
            val ch = NotificationChannel(CH_REMINDERS, "日程提醒 v2", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "课前 / 日程 / 截止提醒通知（v2）：锁屏显示标题正文，默认音 + 振动，全屏 Intent"
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), null)
                // The pattern waits 0 ms, then vibrates 200 ms, pauses 200 ms and vibrates 200 ms
                // again.
                vibrationPattern = longArrayOf(0, 200, 200, 200)
                enableVibration(true)
                enableLights(true)
                setShowBadge(true)
            }
            mgr.createNotificationChannel(ch)
        }
    }

    companion object {
        /** 跨分钟校验阈值：60 秒内算同一个分钟 */
        private const val DEADLINE_FRESHNESS_MS = 60_000L

        // ===== 静今日账本 =====
        private const val SP_NAME = "im_full"
        /**
         * Entries in this set have the form "courseId:yyyyMMdd", so a mute only matches on the day
         * it was recorded.
         */
        private const val SP_MUTE_SET = "mute_today"

        private const val CH_REMINDERS = "im_full_reminders_v2"
    }

    private fun todayStamp(): String {
        // Formatted in the device's default time zone, so the mute day follows local midnight.
        val fmt = SimpleDateFormat("yyyyMMdd", Locale.getDefault())
        return fmt.format(Date())
    }

    private fun isMutedToday(ctx: Context, courseId: String): Boolean {
        if (courseId.isEmpty()) return false
        val sp = ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
        // A missing set is read as empty, so nothing counts as muted.
        val set = sp.getStringSet(SP_MUTE_SET, emptySet()) ?: emptySet()
        return set.contains("$courseId:${todayStamp()}")
    }

}

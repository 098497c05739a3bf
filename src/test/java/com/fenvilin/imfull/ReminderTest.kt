package com.fenvilin.imfull

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.provider.CalendarContract
import com.fenvilin.imfull.stub.CalendarStandIn
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** Reminders (alarms, the reminder and its actions, mute today) and calendar sync. */
@RunWith(RobolectricTestRunner::class)
class ReminderTest {

    private lateinit var calendar: CalendarStandIn
    private val am get() = appCtx.getSystemService(AlarmManager::class.java)
    private val nm get() = shadowOf(appCtx.getSystemService(NotificationManager::class.java))

    @Before fun setUp() {
        freshBackend()
        calendar = Robolectric.setupContentProvider(CalendarStandIn::class.java, CalendarContract.AUTHORITY)
        shadowOf(RuntimeEnvironmentApp).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
    }

    private val RuntimeEnvironmentApp get() = org.robolectric.RuntimeEnvironment.getApplication()
    private fun hhmm(minutesFromNow: Int) = SimpleDateFormat("HH:mm", Locale.ROOT).format(Date(System.currentTimeMillis() + minutesFromNow * 60_000L))
    /**
     * Mon=1..Sun=7 from Calendar's Sun=1..Sat=7; e.g. Wednesday 4 gives (4+5)%7+1 = 3.
     */
    private fun today() = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1
    private fun events() = calendar.tables["events"].orEmpty().values.toList()

    /**
     * Broadcasts a copy, so extras added by a caller never change the intent kept in alarms.
     */
    private fun fire(i: Intent) = appCtx.sendBroadcast(Intent(i))

    /**
     * A reminder notification's id is the hashCode of its tag such as "remind:c1", so it can be
     * found without its tag.
     */
    private fun reminder(tag: String): Notification? = nm.getNotification(tag.hashCode())

    @Test fun alarmsRemindersActionsAndCalendar() {
        val token = signIn("21050071", "尤一")
        val cls = Course("c1", today(), hhmm(20), hhmm(60), "数据结构", "8教 301", "周老师", "", false)
        val ddl = Course("e1", 0, "", "", "课程设计", "", "", "", false, "event", System.currentTimeMillis() + 2 * 86_400_000L)
        // today() % 7 + 1 is tomorrow in the same numbering, wrapping Sunday 7 to Monday 1.
        val other = Course("c2", today() % 7 + 1, "08:00", "09:35", "明天的课", "", "", "", false)
        TtStore.saveSnapshot(appCtx, listOf(cls, ddl, other), emptyList(), emptyMap())
        RemindScheduler.reschedule(appCtx)
        // Keys are "c:courseId:day" for a class slot and "d:eventId" for a deadline, one alarm
        // each.
        assertEquals(setOf("c:c1:${today()}", "d:e1", "c:c2:${other.day}"),
            shadowOf(am).scheduledAlarms.map { shadowOf(it.operation).savedIntent.getStringExtra("alarmKey") }.toSet())
        val classTrigger = shadowOf(am).scheduledAlarms.first { shadowOf(it.operation).savedIntent.getStringExtra("alarmKey") == "c:c1:${today()}" }
        // The class starts 20 minutes from now and the alarm fires about 5 minutes from now, i.e.
        // 15 minutes before; 70 seconds allows for minute rounding of hhmm.
        assertTrue(Math.abs(classTrigger.triggerAtTime - (System.currentTimeMillis() + 5 * 60_000L)) < 70_000L)
        val alarms = shadowOf(am).scheduledAlarms.map { shadowOf(it.operation).savedIntent }.associateBy { it.getStringExtra("alarmKey") }

        // calendar: one weekly event per course slot, one for the deadline, each with a reminder
        waitUntil { events().size == 3 && calendar.tables["reminders"].orEmpty().size == 3 }
        assertEquals(1, calendar.tables["calendars"]!!.size)
        val weekly = events().first { it[CalendarContract.Events.TITLE] == "数据结构" }
        // The weekly rule's BYDAY is today's Mon=1..Sun=7 number used as an index, e.g. 3 gives
        // "WE".
        assertEquals("FREQ=WEEKLY;BYDAY=" + listOf("MO", "TU", "WE", "TH", "FR", "SA", "SU")[today() - 1], weekly[CalendarContract.Events.RRULE])
        // A repeating event carries a DURATION in seconds in place of DTEND.
        assertNull(weekly[CalendarContract.Events.DTEND])
        assertTrue(weekly[CalendarContract.Events.DURATION].toString().matches(Regex("P[0-9]+S")))
        // The deadline is the only event without a repeat rule.
        assertEquals("截止提醒 · 课程设计", events().first { it[CalendarContract.Events.RRULE] == null }[CalendarContract.Events.TITLE])

        // the class alarm fires: a reminder with its two actions
        val fired = alarms.getValue("c:c1:${today()}")
        fire(fired)
        waitUntil { reminder("remind:c1") != null }
        val n = reminder("remind:c1")!!
        // The 15 minutes follow from the class starting 20 minutes from now and the alarm firing
        // about 5 minutes from now.
        assertEquals("课前提醒 · 还有 15 分钟上课", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(listOf("今日不再提醒", "知道了"), n.actions.map { it.title.toString() })
        // while it shows, the same reminder counts as active and is not posted again
        assertTrue(ReminderDedup.active(appCtx, "remind:c1"))
        assertFalse(ReminderDedup.active(appCtx, "remind:c2"))

        // "知道了" clears it and its alarm key
        n.actions[1].actionIntent.send()
        waitUntil { reminder("remind:c1") == null }
        assertFalse(ReminderDedup.active(appCtx, "remind:c1"))

        // stale (not today), deleted and changed-deadline alarms are dropped
        fire(alarms.getValue("c:c2:${other.day}"))
        fire(Intent(fired).putExtra("courseId", "gone").putExtra("alarmKey", "c:gone:1"))
        fire(Intent(alarms.getValue("d:e1")).putExtra("deadline", ddl.deadline + 120_000L))
        // Gives the broadcasts time to be handled before checking that nothing was posted.
        Thread.sleep(500); waitUntil { true }
        assertNull(reminder("remind:c2")); assertNull(reminder("remind:gone")); assertNull(reminder("deadline:e1"))
        // The untouched deadline alarm still works.
        fire(alarms.getValue("d:e1"))
        waitUntil { reminder("deadline:e1") != null }
        assertEquals("截止提醒 · 课程设计", reminder("deadline:e1")!!.extras.getString(Notification.EXTRA_TITLE))

        // "今日不再提醒": cancelled, kept locally and on the stand-in, later alarms skipped
        val sc = ImApi.ttAdd(token, JSONObject().put("title", "数据结构").put("day", today()).put("start", hhmm(10)).put("end", hhmm(40)))
            .json!!.getJSONObject("course").getString("id")
        val quiet = ImApi.ttAdd(token, JSONObject().put("title", "体育").put("day", today()).put("start", hhmm(10)).put("end", hhmm(40)))
            .json!!.getJSONObject("course").getString("id")
        TtStore.saveSnapshot(appCtx, listOf(cls.copy(id = sc)), emptyList(), emptyMap())
        fire(Intent(fired).putExtra("courseId", sc))
        waitUntil { reminder("remind:$sc") != null }
        reminder("remind:$sc")!!.actions[0].actionIntent.send()
        waitUntil { reminder("remind:$sc") == null }
        val stamp = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date())
        // Muting is written as "sc:yyyyMMdd" for today in the local store.
        waitUntil { appCtx.getSharedPreferences("im_full", 0).getStringSet("mute_today", emptySet())!!.contains("$sc:$stamp") }
        fire(Intent(fired).putExtra("courseId", sc))
        Thread.sleep(300); waitUntil { true }
        assertNull(reminder("remind:$sc"))
        val frames = ArrayList<SseReader.Frame>()
        val stop = listenAs(token, frames)
        waitUntil { synchronized(frames) { frames.any { it.event == "class-remind" } } }
        // Waits after the first class-remind so a reminder for the muted course would also be
        // seen.
        Thread.sleep(1500)
        val reminded = synchronized(frames) { frames.filter { it.event == "class-remind" }.map { JSONObject(it.data).getString("id") } }
        assertEquals(listOf(quiet), reminded)
        stop.set(true)

        // sign-out style clearing removes the alarms and the calendar events, also in a new process
        CalendarReminder::class.java.getDeclaredField("calendarIdCache").apply { isAccessible = true }.set(CalendarReminder, null)
        RemindScheduler.cancelAll(appCtx)
        CalendarReminder.clear(appCtx)
        waitUntil { events().isEmpty() }
        assertTrue(shadowOf(am).scheduledAlarms.isEmpty())
    }
}

/*
 * Mirrors a timetable snapshot into a local calendar that the app owns. Each valid course becomes
 * a weekly repeating event and each upcoming deadline becomes a single event, both with an alert
 * reminder. sync and clear do their work on a new thread and hold one lock, so only one pass at a
 * time touches the provider and the stored map. A JSON map in SharedPreferences links keys such as
 * c:<id>:<day> and d:<id> to event ids. Every sync rebuilds that map: it inserts fresh events,
 * deletes the events they replace, and removes events whose keys are gone.
 */
package com.fenvilin.imfull

import android.Manifest
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.CalendarContract
import android.util.Log
import org.json.JSONObject
import java.util.Calendar
import java.util.TimeZone
import kotlin.concurrent.thread

object CalendarReminder {
    private const val SP = "im_full_calendar"
    private const val KEY_MAP = "event_map"
    /**
     * The calendar is looked up by this account name and type pair, and created with the same
     * pair.
     */
    private const val ACCOUNT_NAME = "com.fenvilin.wall.reminders"
    private const val ACCOUNT_TYPE = "LOCAL"

    /**
     * Lead times, in minutes, written to each event's reminder row.
     */
    const val CLASS_REMIND_MINUTES = 15
    const val DEADLINE_REMIND_MINUTES = 30

    /**
     * Shared by sync and clear, so their background threads never interleave provider writes or
     * reads and writes of the map.
     */
    private val lock = Any()
    /**
     * Set by ensureCalendar on worker threads. deleteEvent also reads it to limit deletes to this
     * calendar.
     */
    @Volatile private var calendarIdCache: Long? = null

    /**
     * Both calendar permissions are required. Without them, sync and clear return at once and
     * start no thread.
     */
    fun hasPermission(ctx: Context): Boolean =
        ctx.checkSelfPermission(Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED &&
                ctx.checkSelfPermission(Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED

    /**
     * Returns immediately. The work runs on a new thread and failures are only logged, so the
     * caller gets no result.
     */
    fun sync(ctx: Context, snap: TtStore.Snapshot) {
        if (!hasPermission(ctx)) return
        thread {
            synchronized(lock) {
                runCatching { syncBlocking(ctx, snap) }.onFailure {
                    Log.w("HDUer", "CalendarReminder.sync failed", it)
                }
            }
        }
    }

    /**
     * Deletes only the events recorded in the stored map, then stores an empty map.
     */
    fun clear(ctx: Context) {
        if (!hasPermission(ctx)) return
        thread {
            synchronized(lock) {
                runCatching {
                    val resolver = ctx.contentResolver
                    val map = readMap(ctx)
                    // deleteEvent matches the cached calendar id, which a new process has not
                    // looked up yet.
                    ensureCalendar(resolver)
                    map.values.forEach { deleteEvent(resolver, it) }
                    writeMap(ctx, emptyMap())
                }.onFailure { Log.w("HDUer", "CalendarReminder.clear failed", it) }
            }
        }
    }

    /**
     * If the calendar can't be found or created, this returns before the map is read or written,
     * so the stored ids stay as they were.
     */
    private fun syncBlocking(ctx: Context, snap: TtStore.Snapshot) {
        val resolver = ctx.contentResolver
        val calendarId = ensureCalendar(resolver) ?: return
        val oldMap = readMap(ctx)
        val newMap = HashMap<String, Long>()

        // One course can yield a class event, a deadline event, both or neither, each under its
        // own key.
        snap.courses.forEach { c ->
            classEventKey(c)?.let { key ->
                val startMillis = nextClassStart(c) ?: return@let
                val endMillis = classEnd(c, startMillis)
                val fallbackEnd = endFallbackNote(c)
                val id = upsertEvent(
                    resolver = resolver,
                    calendarId = calendarId,
                    oldEventId = oldMap[key],
                    key = key,
                    title = c.title.ifEmpty { "未命名课程" },
                    location = c.place,
                    description = buildClassDescription(c, key, fallbackEnd),
                    startMillis = startMillis,
                    endMillis = endMillis,
                    rrule = weeklyRrule(c.day),
                    reminderMinutes = CLASS_REMIND_MINUTES
                )
                // A failed insert with no earlier event leaves the key out of newMap, so nothing
                // is tracked for it.
                if (id > 0) newMap[key] = id
            }

            val dKey = "d:${c.id}"
            if (validDeadline(c)) {
                val start = c.deadline
                // A deadline event runs for 30 minutes, starting at the deadline itself.
                val end = start + 30 * 60 * 1000L
                val id = upsertEvent(
                    resolver = resolver,
                    calendarId = calendarId,
                    oldEventId = oldMap[dKey],
                    key = dKey,
                    title = "截止提醒 · ${c.title.ifEmpty { "未命名事项" }}",
                    location = "",
                    description = buildDeadlineDescription(c, dKey),
                    startMillis = start,
                    endMillis = end,
                    rrule = null,
                    reminderMinutes = DEADLINE_REMIND_MINUTES
                )
                if (id > 0) newMap[dKey] = id
            }
        }

        // Keys stored last time but not produced now have their events deleted. This covers a
        // removed course, a course moved to another day (new key), and a deadline that is now too
        // close.
        oldMap.forEach { (key, oldId) ->
            if (!newMap.containsKey(key)) {
                deleteEvent(resolver, oldId)
            }
        }
        // The stored map is replaced as a whole, so it reflects only the events this pass kept or
        // created.
        writeMap(ctx, newMap)
    }

    private fun upsertEvent(
        resolver: ContentResolver,
        calendarId: Long,
        oldEventId: Long?,
        key: String,
        title: String,
        location: String,
        description: String,
        startMillis: Long,
        endMillis: Long,
        rrule: String?,
        reminderMinutes: Int
    ): Long {
        // The new event is inserted first, and the old one is deleted only after that insert
        // succeeds, so a failed insert leaves the previous event in place.
        val newId = insertEvent(
            resolver = resolver,
            calendarId = calendarId,
            key = key,
            title = title,
            location = location,
            description = description,
            startMillis = startMillis,
            endMillis = endMillis,
            rrule = rrule,
            reminderMinutes = reminderMinutes
        )
        if (newId > 0) {
            if (oldEventId != null && oldEventId != newId) deleteEvent(resolver, oldEventId)
            return newId
        }
        // On failure the old id is returned so syncBlocking keeps tracking it; -1 is returned when
        // there was no old id.
        return oldEventId ?: -1L
    }

    /**
     * The event id is parsed from the last segment of the returned URI. A missing URI or a
     * non-numeric segment gives -1, and then no reminder row is added.
     */
    private fun insertEvent(
        resolver: ContentResolver,
        calendarId: Long,
        key: String,
        title: String,
        location: String,
        description: String,
        startMillis: Long,
        endMillis: Long,
        rrule: String?,
        reminderMinutes: Int
    ): Long {
        val values = ContentValues().apply {
            put(CalendarContract.Events.CALENDAR_ID, calendarId)
            put(CalendarContract.Events.TITLE, title)
            put(CalendarContract.Events.DESCRIPTION, description)
            if (location.isNotEmpty()) put(CalendarContract.Events.EVENT_LOCATION, location)
            put(CalendarContract.Events.DTSTART, startMillis)
            // A recurring event takes a DURATION in place of DTEND, as the provider requires.
            if (rrule == null) put(CalendarContract.Events.DTEND, endMillis)
            // Start and end are epoch millis, tagged with the device's current default time zone.
            put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().id)
            put(CalendarContract.Events.HAS_ALARM, 1)
            // SYNC_DATA1 holds the local key, which ties the provider row to its entry in the
            // stored map.
            put(CalendarContract.Events.SYNC_DATA1, key)
            // Only class events get a weekly recurrence; deadline events pass null and occur once.
            if (rrule != null) {
                put(CalendarContract.Events.RRULE, rrule)
                put(CalendarContract.Events.DURATION, "P${(endMillis - startMillis) / 1000}S")
            }
        }
        // SYNC_DATA1 is writable only by a sync adapter, so the insert is made as one.
        val uri = resolver.insert(asSyncAdapter(CalendarContract.Events.CONTENT_URI), values) ?: return -1L
        val eventId = uri.lastPathSegment?.toLongOrNull() ?: return -1L
        insertReminder(resolver, eventId, reminderMinutes)
        return eventId
    }

    private fun insertReminder(resolver: ContentResolver, eventId: Long, minutes: Int) {
        val values = ContentValues().apply {
            put(CalendarContract.Reminders.EVENT_ID, eventId)
            put(CalendarContract.Reminders.MINUTES, minutes)
            put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT)
        }
        // A failed reminder insert is swallowed. The event is still returned as created, but it
        // has no alert.
        runCatching {
            resolver.insert(CalendarContract.Reminders.CONTENT_URI, values)
        }
    }

    private fun deleteEvent(resolver: ContentResolver, eventId: Long) {
        // Ids that are zero or negative are skipped; readMap never stores them anyway.
        if (eventId <= 0L) return
        runCatching {
            // The delete must match both the event id and the cached calendar id, so it cannot
            // remove rows from other calendars.
            val calendarIdText = calendarIdCache?.toString() ?: "-1"
            resolver.delete(
                CalendarContract.Events.CONTENT_URI,
                "${CalendarContract.Events._ID} = ? AND ${CalendarContract.Events.CALENDAR_ID} = ?",
                arrayOf(eventId.toString(), calendarIdText)
            )
        }
    }

    private fun ensureCalendar(resolver: ContentResolver): Long? {
        // Once an id is cached, it is reused without asking the provider again.
        calendarIdCache?.let { return it }
        val query = resolver.query(
            CalendarContract.Calendars.CONTENT_URI,
            arrayOf(CalendarContract.Calendars._ID),
            "${CalendarContract.Calendars.ACCOUNT_NAME} = ? AND ${CalendarContract.Calendars.ACCOUNT_TYPE} = ?",
            arrayOf(ACCOUNT_NAME, ACCOUNT_TYPE),
            null
        )
        // If several calendars share the account pair, the first matching row is used.
        query?.use {
            if (it.moveToFirst()) {
                val id = it.getLong(0)
                calendarIdCache = id
                return id
            }
        }

        // No matching calendar exists, so a local, visible calendar with owner access is inserted.
        val values = ContentValues().apply {
            put(CalendarContract.Calendars.ACCOUNT_NAME, ACCOUNT_NAME)
            put(CalendarContract.Calendars.ACCOUNT_TYPE, ACCOUNT_TYPE)
            put(CalendarContract.Calendars.OWNER_ACCOUNT, ACCOUNT_NAME)
            put(CalendarContract.Calendars.NAME, "hdu-wall-reminders")
            put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "HDU 课表提醒")
            put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER)
            put(CalendarContract.Calendars.VISIBLE, 1)
            put(CalendarContract.Calendars.SYNC_EVENTS, 1)
        }
        // A failed insert yields null. Caching null means the next call queries and tries again.
        // The provider accepts new calendars only from a sync adapter of their account.
        val uri = runCatching {
            resolver.insert(asSyncAdapter(CalendarContract.Calendars.CONTENT_URI), values)
        }.getOrNull()
        val id = uri?.lastPathSegment?.toLongOrNull()
        calendarIdCache = id
        return id
    }

    private fun asSyncAdapter(uri: Uri): Uri = uri.buildUpon()
        .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
        .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, ACCOUNT_NAME)
        .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, ACCOUNT_TYPE)
        .build()

    /**
     * A key is produced only when day is 1..7 and start parses as hours:minutes. Because the key
     * includes the day, moving a course to another day creates a new event. Example: course id 12
     * on day 3 gives c:12:3.
     */
    private fun classEventKey(c: Course): String? {
        if (c.day !in 1..7) return null
        parseHm(c.start) ?: return null
        return "c:${c.id}:${c.day}"
    }

    private fun validDeadline(c: Course): Boolean {
        // A deadline of zero or less means there is none. The deadline must also be more than 30
        // minutes away, so its 30-minute alert is still in the future.
        if (c.deadline <= 0L) return false
        return c.deadline - DEADLINE_REMIND_MINUTES * 60 * 1000L > System.currentTimeMillis()
    }

    private fun nextClassStart(c: Course): Long? {
        val (h, min) = parseHm(c.start) ?: return null
        val cal = Calendar.getInstance()
        cal.set(Calendar.HOUR_OF_DAY, h)
        cal.set(Calendar.MINUTE, min)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        // day 1..7 = 周一..周日, 换算到 Calendar.DAY_OF_WEEK (取模后周日对齐为 1)
        val targetWeekday = c.day + 1
        // Example: day 1 (Monday) gives target 2. On a Wednesday (4), (2 - 4 + 7) % 7 = 5, so the
        // date moves five days ahead.
        val delta = (targetWeekday - cal.get(Calendar.DAY_OF_WEEK) + 7) % 7
        cal.add(Calendar.DAY_OF_YEAR, delta)
        // If the target day is today and the start time has already passed or equals now, the date
        // moves to next week, so the first occurrence is always in the future.
        if (cal.timeInMillis <= System.currentTimeMillis()) cal.add(Calendar.DAY_OF_YEAR, 7)
        return cal.timeInMillis
    }

    /**
     * The end time is placed on the same date as the start. If it does not come after the start
     * (for example a 10:00 start with a 09:00 end), or if end does not parse, the event lasts one
     * hour.
     */
    private fun classEnd(c: Course, start: Long): Long {
        val hm = parseHm(c.end)
        if (hm != null) {
            val end = Calendar.getInstance()
            end.timeInMillis = start
            end.set(Calendar.HOUR_OF_DAY, hm.first)
            end.set(Calendar.MINUTE, hm.second)
            end.set(Calendar.SECOND, 0)
            end.set(Calendar.MILLISECOND, 0)
            if (end.timeInMillis > start) return end.timeInMillis
        }
        return start + 60 * 60 * 1000L
    }

    /**
     * True only when end fails to parse; this controls the fallback note in the description.
     */
    private fun endFallbackNote(c: Course): Boolean = parseHm(c.end) == null

    /**
     * Needs at least two colon-separated integer fields, and extra fields are ignored. Example:
     * 08:05 gives (8, 5), 8:5:30 gives (8, 5), and 24:00 is rejected.
     */
    private fun parseHm(value: String): Pair<Int, Int>? {
        val parts = value.split(":")
        if (parts.size < 2) return null
        val h = parts[0].toIntOrNull() ?: return null
        val m = parts[1].toIntOrNull() ?: return null
        if (h !in 0..23 || m !in 0..59) return null
        return h to m
    }

    /**
     * Maps day 1..7 to the iCalendar BYDAY codes MO..SU. Any other day gives no rule.
     */
    private fun weeklyRrule(day: Int): String? {
        val code = when (day) {
            1 -> "MO"
            2 -> "TU"
            3 -> "WE"
            4 -> "TH"
            5 -> "FR"
            6 -> "SA"
            7 -> "SU"
            else -> null
        } ?: return null
        return "FREQ=WEEKLY;BYDAY=$code"
    }

    /**
     * The lines are joined with newlines. When endFallback is false, filterNotNull drops the
     * fallback note.
     */
    private fun buildClassDescription(c: Course, key: String, endFallback: Boolean): String =
        listOf(
            "节次：${c.period.ifEmpty { "未填" }}",
            "时间：${c.start}${if (c.end.isNotEmpty()) " - ${c.end}" else ""}",
            "地点：${c.place.ifEmpty { "未填" }}",
            "教师：${c.teacher.ifEmpty { "未填" }}",
            "类型：${c.kind}",
            "本地映射：$key",
            if (endFallback) "结束时间缺省，日历事件按开始后 1 小时兜底。" else null
        ).filterNotNull().joinToString("\n")

    /**
     * The deadline line shows the raw epoch millisecond value, not a formatted date.
     */
    private fun buildDeadlineDescription(c: Course, key: String): String =
        listOf(
            "截止事项：${c.title.ifEmpty { "未命名事项" }}",
            "截止时间：${c.deadline}",
            "地点：${c.place.ifEmpty { "未填" }}",
            "教师：${c.teacher.ifEmpty { "未填" }}",
            "类型：${c.kind}",
            "本地映射：$key"
        ).joinToString("\n")

    /**
     * Corrupt JSON or any read error yields an empty map. Entries whose value is missing or not
     * positive are dropped.
     */
    private fun readMap(ctx: Context): Map<String, Long> = try {
        val raw = ctx.getSharedPreferences(SP, Context.MODE_PRIVATE).getString(KEY_MAP, null)
            ?: return emptyMap()
        val obj = JSONObject(raw)
        val out = HashMap<String, Long>()
        val keys = obj.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            val v = obj.optLong(k, -1L)
            if (v > 0L) out[k] = v
        }
        out
    } catch (_: Exception) {
        emptyMap()
    }

    /**
     * apply commits the write in the background, but later reads in the same process see the new
     * map at once.
     */
    private fun writeMap(ctx: Context, map: Map<String, Long>) {
        val obj = JSONObject()
        map.forEach { (k, v) -> obj.put(k, v) }
        ctx.getSharedPreferences(SP, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_MAP, obj.toString())
            .apply()
    }
}

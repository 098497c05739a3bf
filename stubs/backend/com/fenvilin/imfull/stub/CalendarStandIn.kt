/*
 * Stand-in for the phone's calendar provider (com.android.calendar), which Robolectric lacks:
 * in-memory tables of calendars, events and reminders with insert, query and delete (the app
 * updates nothing),
 * selections of the form "a = ? AND b = ?". Like the phone's provider it takes new calendars and
 * sync columns only from a sync adapter (caller_is_syncadapter=true), and an event needs DTEND,
 * or a DURATION with no DTEND when it recurs (RRULE without a prefix). Tests register it with
 * Robolectric.setupContentProvider(CalendarStandIn::class.java, "com.android.calendar").
 */
package com.fenvilin.imfull.stub

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.CalendarContract

class CalendarStandIn : ContentProvider() {
    /** Rows of each table by id; each row keeps its own _id. */
    val tables = HashMap<String, LinkedHashMap<Long, HashMap<String, Any?>>>()
    private var nextId = 1L

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null

    private fun table(uri: Uri) = tables.getOrPut(uri.pathSegments.first()) { LinkedHashMap() }

    private fun matches(row: Map<String, Any?>, selection: String?, args: Array<out String>?): Boolean {
        if (selection.isNullOrBlank()) return true
        return selection.split(Regex("\\s+AND\\s+", RegexOption.IGNORE_CASE)).withIndex().all { (i, cond) ->
            row[cond.substringBefore('=').trim()]?.toString() == args?.getOrNull(i)
        }
    }

    @Synchronized
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val keys = values?.keySet().orEmpty()
        val t = uri.pathSegments.first()
        if (!uri.getBooleanQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, false) &&
            (t == "calendars" || keys.any { it.startsWith("sync_data") })) {
            throw IllegalArgumentException("Only sync adapters may write using $uri")
        }
        if (t == "events") {
            val rrule = values?.getAsString(CalendarContract.Events.RRULE)
            require(rrule == null || rrule.startsWith("FREQ=")) { "Invalid recurrence rule: $rrule" }
            require(if (rrule == null) CalendarContract.Events.DTEND in keys
                else CalendarContract.Events.DURATION in keys && CalendarContract.Events.DTEND !in keys) { "DTEND or DURATION" }
        }
        val id = nextId++
        val row = HashMap<String, Any?>()
        values?.keySet()?.forEach { row[it] = values.get(it) }
        row["_id"] = id
        table(uri)[id] = row
        return ContentUris.withAppendedId(uri, id)
    }

    @Synchronized
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        val rows = table(uri).values.filter { matches(it, selection, args) }
        val cols = projection ?: rows.flatMap { it.keys }.distinct().toTypedArray()
        return MatrixCursor(cols).apply { rows.forEach { r -> addRow(cols.map { r[it] }) } }
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    @Synchronized
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int {
        val t = table(uri)
        val ids = t.values.filter { matches(it, selection, args) }.map { it["_id"] as Long }
        ids.forEach { t.remove(it) }
        return ids.size
    }
}

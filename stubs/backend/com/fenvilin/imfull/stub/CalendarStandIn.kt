/*
 * Stand-in for the phone's calendar provider (com.android.calendar), which Robolectric lacks:
 * in-memory tables of calendars, events and reminders with insert, query and delete (the app
 * updates nothing),
 * selections of the form "a = ? AND b = ?". Tests register it with
 * Robolectric.setupContentProvider(CalendarStandIn::class.java, "com.android.calendar").
 */
package com.fenvilin.imfull.stub

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri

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

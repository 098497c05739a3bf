/*
 * Holds one timetable entry, which is either a course or a calendar event, and builds it from a
 * JSONObject. fromJson fills missing fields with defaults and returns an all-empty Course when
 * given null.
 */
package com.fenvilin.imfull

import org.json.JSONObject

// 课表项
data class Course(val id: String, val day: Int, val start: String, val end: String,
                  val title: String, val place: String, val teacher: String,
                  val period: String, val muted: Boolean,
                  val kind: String = "course",   // course=课程 | event=日历事件
                  val deadline: Long = 0,         // 事件 截止时间
                  val createdAt: Long = 0,        // 添加时间
                  val source: String = "") {
    companion object {
        /**
         * Any kind other than "event", including a missing kind, becomes "course". deadline and
         * createdAt default to 0.
         */
        fun fromJson(o: JSONObject?): Course = o?.let {
            Course(it.optString("id"), it.optInt("day", 0), it.optString("start"),
                it.optString("end"), it.optString("title"), it.optString("place"),
                it.optString("teacher"), it.optString("period"),
                it.optBoolean("muted", false),
                // 未知 kind 一律按 course
                if (it.optString("kind", "course") == "event") "event" else "course",
                it.optLong("deadline", 0),
                it.optLong("createdAt", 0),
                it.optString("source"))
        } ?: Course("", 0, "", "", "", "", "", "", false)
    }
}

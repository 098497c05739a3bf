/*
 * Backend stand-in, timetable part: each user's courses and events, the muted flag, timetable
 * images (kept with the chat files), mute-today, and the reminder frames: a course starting
 * within 15 minutes today gets one "class-remind", an event within 30 minutes of its deadline one
 * "deadline-remind" while the user is online, unless muted, muted today, or already sent.
 */
package com.fenvilin.imfull.stub

import android.util.Base64
import com.fenvilin.imfull.stub.Backend.fail
import com.fenvilin.imfull.stub.Backend.ok
import com.fenvilin.imfull.stub.Backend.route
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

object Timetable {
    private val courses = ConcurrentHashMap<String, CopyOnWriteArrayList<JSONObject>>()
    private val images = ConcurrentHashMap<String, CopyOnWriteArrayList<JSONObject>>()
    /** "sid:courseId:yyyyMMdd" entries: muted today, or already reminded today. */
    private val mutedToday = ConcurrentHashMap.newKeySet<String>()
    private val reminded = ConcurrentHashMap.newKeySet<String>()
    private val HHMM = Regex("([01]?\\d|2[0-3]):[0-5]\\d")

    private fun mine(u: Backend.User) = courses.getOrPut(u.sid) { CopyOnWriteArrayList() }
    private fun today() = SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(Date())
    private fun minutes(hhmm: String) = hhmm.split(":").let { it[0].toInt() * 60 + it[1].toInt() }

    fun install() {
        Backend.onReset { courses.clear(); images.clear(); mutedToday.clear(); reminded.clear() }
        route("GET /im/tt") { r ->
            ok(JSONObject().put("courses", JSONArray(mine(r.user!!)))
                .put("images", JSONArray(images[r.user.sid].orEmpty())))
        }
        route("POST /im/tt/add") { r ->
            val j = r.json
            val title = j.optString("title").trim()
            val event = j.optString("kind") == "event"
            when {
                title.isEmpty() -> return@route fail(400, "请填写名称")
                event && j.optLong("deadline") <= 0 -> return@route fail(400, "请填写截止时间")
                !event && j.optInt("day") !in 1..7 -> return@route fail(400, "星期应为 1-7")
                !event && !(j.optString("start").matches(HHMM) && j.optString("end").matches(HHMM)) ->
                    return@route fail(400, "时间格式应为 HH:MM")
                !event && minutes(j.optString("start")) >= minutes(j.optString("end")) -> return@route fail(400, "下课时间应晚于上课时间")
            }
            val c = JSONObject().put("id", "c" + UUID.randomUUID().toString().take(8)).put("kind", if (event) "event" else "course")
                .put("title", title).put("day", if (event) 0 else j.optInt("day")).put("start", j.optString("start"))
                .put("end", j.optString("end")).put("place", j.optString("place")).put("teacher", j.optString("teacher"))
                .put("deadline", if (event) j.optLong("deadline") else 0).put("muted", false)
                .put("createdAt", System.currentTimeMillis()).put("source", "manual")
            mine(r.user!!).add(c)
            ok(JSONObject().put("course", c))
        }
        route("POST /im/tt/update") { r ->
            val c = mine(r.user!!).firstOrNull { it.optString("id") == r.json.optString("id") } ?: return@route fail(404, "课程不存在")
            c.put("muted", r.json.optBoolean("muted"))
            ok(JSONObject().put("course", c))
        }
        route("POST /im/tt/delete") { r ->
            if (mine(r.user!!).removeIf { it.optString("id") == r.json.optString("id") }) ok() else fail(404, "课程不存在")
        }
        route("POST /im/tt/clear") { r ->
            mine(r.user!!).clear(); images.remove(r.user.sid); ok()
        }
        route("POST /im/tt/image") { r ->
            val dataUrl = r.json.optString("dataUrl")
            val bytes = runCatching { Base64.decode(dataUrl.substringAfter("base64,"), Base64.DEFAULT) }.getOrNull()
            if (!dataUrl.startsWith("data:image/") || bytes == null || bytes.isEmpty()) return@route fail(400, "图片格式不正确")
            val img = JSONObject().put("id", "i" + UUID.randomUUID().toString().take(8))
                .put("file", Chat.store(bytes, "jpg", "image/jpeg")).put("mime", "image/jpeg")
                .put("createdAt", System.currentTimeMillis())
            images.getOrPut(r.user!!.sid) { CopyOnWriteArrayList() }.add(img)
            ok(JSONObject().put("image", img))
        }
        route("POST /im/tt/mute-today") { r ->
            val id = r.json.optString("courseId")
            if (id.isEmpty()) return@route fail(400, "缺少课程")
            mutedToday.add("${r.user!!.sid}:$id:${today()}")
            ok()
        }
        Thread({ while (true) { runCatching { remind() }; Thread.sleep(1000) } }, "tt-remind").apply { isDaemon = true }.start()
    }

    /** One pass of the reminder clock over every user's courses. */
    private fun remind() {
        val now = Calendar.getInstance()
        val dow = (now.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1
        val nowMin = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
        val date = today()
        val online = Backend.onlineSids()
        for ((sid, list) in courses.filterKeys { it in online }) for (c in list) {
            val id = c.optString("id")
            val key = "$sid:$id:$date"
            if (c.optBoolean("muted") || key in mutedToday || key in reminded) continue
            if (c.optString("kind") == "event") {
                val remain = (c.optLong("deadline") - System.currentTimeMillis()) / 60_000
                if (remain !in 0..30) continue
                reminded.add(key)
                Backend.push(setOf(sid), "deadline-remind", JSONObject().put("id", id).put("title", c.optString("title"))
                    .put("remainMin", remain).put("deadlineText",
                        SimpleDateFormat("MM-dd HH:mm", Locale.ROOT).format(Date(c.optLong("deadline")))))
            } else {
                val left = minutes(c.optString("start")) - nowMin
                if (c.optInt("day") != dow || left !in 0..15) continue
                reminded.add(key)
                Backend.push(setOf(sid), "class-remind", JSONObject().put("id", id).put("kind", "course").put("minutes", left)
                    .put("start", c.optString("start")).put("title", c.optString("title"))
                    .put("place", c.optString("place")).put("teacher", c.optString("teacher")))
            }
        }
    }
}

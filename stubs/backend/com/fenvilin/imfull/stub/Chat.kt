/*
 * Backend stand-in, chat part: messages of the global group, of each pair of users and of each
 * room, and the files they carry. Every sent message is fanned out as a frame to each recipient's
 * streams, sender included; an anonymous sender's name and id are hidden from everyone but
 * themself.
 */
package com.fenvilin.imfull.stub

import com.fenvilin.imfull.stub.Backend.fail
import com.fenvilin.imfull.stub.Backend.ok
import com.fenvilin.imfull.stub.Backend.route
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

object Chat {
    /** Stored messages; each keeps its canonical conversation under "key". */
    private val messages = CopyOnWriteArrayList<JSONObject>()
    private class StoredFile(val bytes: ByteArray, val mime: String)
    private val files = ConcurrentHashMap<String, StoredFile>()

    fun install() {
        Backend.onReset { messages.clear(); files.clear() }
        route("GET /im/messages") { r ->
            val target = resolve(r.q("conv"), r.user!!) ?: return@route fail(404, "会话不存在")
            if (target.members != null && r.user.sid !in target.members) return@route fail(403, "你不在该房间")
            val list = messages.filter { it.getString("key") == target.key }.map { view(it, r.user.sid) }
            ok(JSONObject().put("messages", JSONArray(list)))
        }
        route("POST /im/send") { r ->
            val me = r.user!!
            val j = r.json
            val target = resolve(j.optString("conv"), me) ?: return@route fail(404, "会话不存在")
            if (target.members != null && me.sid !in target.members) return@route fail(403, "你不在该房间")
            val msgType = j.optString("msgType")
            if (msgType.isEmpty() && j.optString("text").isBlank()) return@route fail(400, "消息为空")
            if (msgType.isNotEmpty() && !files.containsKey(j.optString("attFile"))) return@route fail(400, "附件不存在")
            val m = JSONObject().put("id", "m" + UUID.randomUUID().toString().take(12)).put("key", target.key)
                .put("kind", target.kind).put("from", JSONObject().put("name", me.name).put("sid", me.sid))
                .put("text", j.optString("text")).put("ts", System.currentTimeMillis())
                .put("msgType", msgType).put("attFile", j.optString("attFile")).put("attName", j.optString("attName"))
                .put("attSize", j.optLong("attSize")).put("attDuration", j.optInt("attDuration"))
                .put("anonName", j.optString("anonName"))
            target.peer?.let { m.put("to", it.sid).put("toName", it.name) }
            target.roomId?.let { m.put("roomId", it).put("roomName", target.title) }
            messages.add(m)
            val recipients = when (target.kind) {
                "group" -> Backend.users.keys
                "p2p" -> setOf(me.sid, target.peer!!.sid)
                else -> target.members!!
            }
            for (sid in recipients) Backend.push(setOf(sid), if (target.kind == "room") "room" else "message", view(m, sid))
            ok(JSONObject().put("message", view(m, me.sid)))
        }
        route("POST /im/upload") { r ->
            if (r.bytes.isEmpty()) return@route fail(400, "文件为空")
            val id = store(r.bytes, r.q("name").substringAfterLast('.', "bin").lowercase().take(5),
                r.ex.requestHeaders.getFirst("Content-Type") ?: "application/octet-stream")
            ok(JSONObject().put("file", id).put("size", r.bytes.size))
        }
        route("GET /im/file") { r ->
            val f = files[r.q("file")] ?: return@route fail(404, "文件不存在")
            Backend.Reply(200, bytes = f.bytes, type = f.mime)
        }
    }

    /** Keeps a file and returns the name it is fetched by. */
    fun store(bytes: ByteArray, ext: String, mime: String): String {
        val id = "f" + UUID.randomUUID().toString().replace("-", "").take(16) + "." + ext
        files[id] = StoredFile(bytes, mime)
        return id
    }

    private class Target(val key: String, val kind: String, val title: String, val peer: Backend.User? = null,
                         val roomId: String? = null, val members: Set<String>? = null)

    /** "group", "p2p:<sid>" (seen from me) or "room:<id>" to its canonical conversation. */
    private fun resolve(conv: String, me: Backend.User): Target? = when {
        conv == "group" -> Target("group", "group", "全校大群")
        conv.startsWith("p2p:") -> Backend.users[conv.removePrefix("p2p:")]?.takeIf { it.sid != me.sid }?.let {
            Target("p2p:" + listOf(me.sid, it.sid).sorted().joinToString(":"), "p2p", it.name, peer = it)
        }
        conv.startsWith("room:") -> Rooms.rooms[conv.removePrefix("room:")]?.let {
            Target("room:" + it.id, "room", it.name, roomId = it.id, members = it.members.toSet())
        }
        else -> null
    }

    /** The message as viewer sees it: an anonymous sender shows only the chosen name to others. */
    private fun view(m: JSONObject, viewer: String): JSONObject {
        val v = JSONObject(m.toString())
        v.remove("key")
        val anon = v.optString("anonName")
        v.remove("anonName")
        if (anon.isNotEmpty()) {
            v.put("anon", true)
            if (m.getJSONObject("from").getString("sid") != viewer) v.put("from", JSONObject().put("name", anon).put("sid", ""))
        }
        return v
    }
}

/*
 * Backend stand-in, rooms and people part: circles (join at once) and groups (apply, the host
 * approves), with the host's kick and invite and a member's leave; the users online now (those
 * with an open event stream); and random match, which pairs two waiting users and sends both a
 * "matched" frame.
 */
package com.fenvilin.imfull.stub

import com.fenvilin.imfull.stub.Backend.fail
import com.fenvilin.imfull.stub.Backend.ok
import com.fenvilin.imfull.stub.Backend.route
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object Rooms {
    class Room(val id: String, val name: String, val type: String, val desc: String, val host: String) {
        val members = mutableListOf(host)
        val applicants = LinkedHashMap<String, Long>()
    }

    val rooms = ConcurrentHashMap<String, Room>()
    private val waiting = LinkedHashSet<String>()

    private fun profile(sid: String) = JSONObject().put("sid", sid).put("name", Backend.users[sid]?.name.orEmpty())

    private fun view(r: Room, me: String) = JSONObject().put("id", r.id).put("name", r.name).put("type", r.type)
        .put("desc", r.desc).put("hostName", Backend.users[r.host]?.name.orEmpty()).put("iAmHost", r.host == me)
        .put("aiIn", false).put("memberCount", r.members.size)
        .put("members", JSONArray(r.members.map { profile(it) }))
        .put("myStatus", when (me) { in r.members -> "member"; in r.applicants -> "applied"; else -> "none" })
        .put("applicantCount", r.applicants.size)
        .put("applicants", JSONArray(if (r.host == me) r.applicants.map { (sid, ts) -> profile(sid).put("ts", ts) } else emptyList()))

    /** Runs block on the named room when me is its host. */
    private fun asHost(r: Backend.Req, block: (Room, String) -> Backend.Reply): Backend.Reply {
        val room = rooms[r.json.optString("roomId")] ?: return fail(404, "房间不存在")
        if (room.host != r.user!!.sid) return fail(403, "只有房主可以管理")
        return synchronized(room) { block(room, r.json.optString("sid")) }
    }

    fun install() {
        Backend.onReset { rooms.clear(); synchronized(waiting) { waiting.clear() } }
        route("GET /im/rooms") { r ->
            ok(JSONObject().put("rooms", JSONArray(rooms.values.sortedBy { it.name }.map { view(it, r.user!!.sid) })))
        }
        route("POST /im/rooms/create") { r ->
            val name = r.json.optString("name").trim()
            val type = r.json.optString("type")
            if (name.isEmpty()) return@route fail(400, "请填写房间名")
            if (type != "circle" && type != "group") return@route fail(400, "类型应为圈子或群组")
            val room = Room("r" + UUID.randomUUID().toString().take(8), name, type, r.json.optString("desc").trim(), r.user!!.sid)
            rooms[room.id] = room
            ok(JSONObject().put("room", view(room, r.user.sid)))
        }
        route("POST /im/rooms/join") { r ->
            val room = rooms[r.json.optString("roomId")] ?: return@route fail(404, "房间不存在")
            val me = r.user!!.sid
            synchronized(room) {
                when {
                    me in room.members -> {}
                    room.type == "circle" -> room.members.add(me)
                    else -> room.applicants[me] = System.currentTimeMillis()
                }
            }
            ok(JSONObject().put("room", view(room, me)))
        }
        route("POST /im/rooms/approve") { r ->
            asHost(r) { room, sid ->
                if (room.applicants.remove(sid) == null) return@asHost fail(404, "没有这条申请")
                room.members.add(sid); ok()
            }
        }
        route("POST /im/rooms/kick") { r ->
            asHost(r) { room, sid ->
                if (sid == room.host || !room.members.remove(sid)) fail(400, "不能移出该成员") else ok()
            }
        }
        route("POST /im/rooms/invite") { r ->
            asHost(r) { room, sid ->
                when {
                    !Backend.users.containsKey(sid) -> fail(404, "没有这个学号的同学")
                    sid in room.members -> fail(400, "已经是成员")
                    else -> { room.applicants.remove(sid); room.members.add(sid); ok() }
                }
            }
        }
        route("POST /im/rooms/leave") { r ->
            val room = rooms[r.json.optString("roomId")] ?: return@route fail(404, "房间不存在")
            val me = r.user!!.sid
            when {
                room.host == me -> fail(400, "房主不能退出")
                synchronized(room) { room.members.remove(me) } -> ok()
                else -> fail(400, "你不在该房间")
            }
        }
        route("GET /im/online") { r ->
            val list = Backend.onlineSids().filter { it != r.user!!.sid }.sorted().map { profile(it) }
            ok(JSONObject().put("users", JSONArray(list)))
        }
        route("POST /im/match/start") { r ->
            val me = r.user!!
            val peer = synchronized(waiting) {
                waiting.firstOrNull { it != me.sid }?.also { waiting.remove(it) } ?: null.also { waiting.add(me.sid) }
            } ?: return@route ok(JSONObject().put("matched", false))
            val id = "match-" + UUID.randomUUID().toString().take(8)
            Backend.push(setOf(me.sid), "matched", JSONObject().put("id", id).put("peer", profile(peer)))
            Backend.push(setOf(peer), "matched", JSONObject().put("id", id).put("peer", profile(me.sid)))
            ok(JSONObject().put("matched", true).put("peer", profile(peer)))
        }
        route("POST /im/match/cancel") { r ->
            synchronized(waiting) { waiting.remove(r.user!!.sid) }
            ok()
        }
    }
}

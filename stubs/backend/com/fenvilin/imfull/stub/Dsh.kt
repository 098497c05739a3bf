/*
 * Backend stand-in, desktop-assistant part: desktop instances owned per user (an admin asking with
 * admin=1 sees all, anyone else gets 403 for another user's instance), their sessions and
 * commands. A command on an online instance runs at once: its context gets one step per clause of
 * the text and a closing line; on an offline instance it is queued and runs when the instance
 * comes online. Repeating the last text on the same commandId is deduplicated. Every status
 * change sends the owner a "dsh" frame. Desktops announce themselves through connect().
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

object Dsh {
    class Instance(val id: String, val owner: String, val label: String, val version: String, val caps: List<String>) {
        @Volatile var online = false
    }
    private class Command(val id: String, val instanceId: String, val sessionId: String, val firstText: String) {
        var status = "queued"
        var progress = 0
        var ts = System.currentTimeMillis()
        val context = CopyOnWriteArrayList<JSONObject>()
        val pending = CopyOnWriteArrayList<String>()
    }

    private val instances = ConcurrentHashMap<String, Instance>()
    private val commands = CopyOnWriteArrayList<Command>()

    /** A desktop of owner comes online (or goes offline); queued commands then run. */
    fun connect(owner: String, id: String, label: String, online: Boolean, version: String = "1.0", caps: List<String> = listOf("shell")) {
        val ins = instances.getOrPut(id) { Instance(id, owner, label, version, caps) }
        ins.online = online
        if (online) commands.filter { it.instanceId == id && it.pending.isNotEmpty() }.forEach { run(it) }
    }

    /** The instance named in the request, checked against the user; null with the error reply. */
    private fun instance(r: Backend.Req, id: String): Pair<Instance?, Backend.Reply?> {
        val ins = instances[id] ?: return null to fail(404, "实例不存在")
        val u = r.user!!
        if (ins.owner != u.sid && !(u.admin && r.q("admin") == "1")) return null to fail(403, "实例归属他人")
        return ins to null
    }

    private fun add(c: Command, role: String, text: String) =
        c.context.add(JSONObject().put("seq", c.context.size + 1).put("role", role).put("text", text).put("ts", System.currentTimeMillis()))

    private fun run(c: Command) {
        val ins = instances[c.instanceId] ?: return
        if (!ins.online) return
        while (c.pending.isNotEmpty()) {
            val text = c.pending.removeAt(0)
            val steps = text.split(Regex("[，,；;]|然后")).map { it.trim() }.filter { it.isNotEmpty() }
            steps.forEachIndexed { i, s -> add(c, "tool", "步骤 ${i + 1}/${steps.size}：$s ✓") }
            add(c, "assistant", "已在 ${ins.label} 完成 ${steps.size} 步")
        }
        c.status = "done"; c.progress = 100; c.ts = System.currentTimeMillis()
        notifyOwner(ins, c)
    }

    private fun notifyOwner(ins: Instance, c: Command) = Backend.push(setOf(ins.owner), "dsh",
        JSONObject().put("instanceId", ins.id).put("commandId", c.id).put("status", c.status))

    private fun instanceJson(i: Instance) = JSONObject().put("instanceId", i.id).put("instanceLabel", i.label)
        .put("online", i.online).put("busy", commands.any { it.instanceId == i.id && it.status == "running" })
        .put("version", i.version).put("caps", JSONArray(i.caps)).put("owner", i.owner)

    fun install() {
        Backend.onReset { instances.clear(); commands.clear() }
        route("GET /dsh/instances") { r ->
            val u = r.user!!
            val all = u.admin && r.q("admin") == "1"
            ok(JSONObject().put("instances", JSONArray(instances.values.filter { all || it.owner == u.sid }
                .sortedBy { it.id }.map { instanceJson(it) })))
        }
        route("GET /dsh/sessions") { r ->
            val (ins, err) = instance(r, r.q("instanceId")); if (ins == null) return@route err!!
            val list = commands.filter { it.instanceId == ins.id }.groupBy { it.sessionId }.map { (sid, cs) ->
                val last = cs.maxByOrNull { it.ts }!!
                JSONObject().put("sessionId", sid).put("title", cs.first().firstText.take(20))
                    .put("lastMessage", last.context.lastOrNull()?.optString("text").orEmpty()).put("lastTs", last.ts)
                    .put("status", last.status).put("progress", last.progress).put("online", ins.online)
                    .put("commandCount", cs.size).put("lastCommandId", last.id)
            }.sortedByDescending { it.getLong("lastTs") }
            ok(JSONObject().put("sessions", JSONArray(list)))
        }
        route("GET /dsh/history") { r ->
            val (ins, err) = instance(r, r.q("instanceId")); if (ins == null) return@route err!!
            val sid = r.q("sessionId")
            val list = commands.filter { it.instanceId == ins.id && (sid.isEmpty() || it.sessionId == sid) }
                .sortedByDescending { it.ts }.map {
                    JSONObject().put("commandId", it.id).put("sessionId", it.sessionId).put("status", it.status).put("ts", it.ts)
                }
            ok(JSONObject().put("commands", JSONArray(list)))
        }
        route("GET /dsh/context") { r ->
            val (ins, err) = instance(r, r.q("instanceId")); if (ins == null) return@route err!!
            val c = commands.firstOrNull { it.id == r.q("commandId") && it.instanceId == ins.id } ?: return@route fail(404, "命令不存在")
            // newest first: the client replays it by seq
            ok(JSONObject().put("commandId", c.id).put("status", c.status).put("progress", c.progress)
                .put("context", JSONArray(c.context.reversed())))
        }
        route("POST /dsh/command") { r ->
            val j = r.json
            val (ins, err) = instance(r, j.optString("instanceId")); if (ins == null) return@route err!!
            val text = listOf(j.optString("text").takeIf { !j.isNull("text") }, j.optString("ref").takeIf { !j.isNull("ref") })
                .filterNotNull().filter { it.isNotEmpty() }.joinToString(" ")
            if (text.isEmpty()) return@route fail(400, "指令为空")
            val prev = commands.firstOrNull { it.id == j.optString("commandId") && it.instanceId == ins.id }
            val lastUser = prev?.context?.lastOrNull { it.optString("role") == "user" }?.optString("text")
            if (prev != null && lastUser == text) {
                return@route ok(JSONObject().put("commandId", prev.id).put("dedup", true).put("status", prev.status))
            }
            val c = prev ?: Command("cmd-" + UUID.randomUUID().toString().take(8), ins.id,
                j.optString("sessionId").takeIf { !j.isNull("sessionId") && it.isNotEmpty() } ?: ("s" + UUID.randomUUID().toString().take(8)), text)
                .also { commands.add(it) }
            add(c, "user", text)
            c.pending.add(text)
            c.status = "queued"; c.progress = 0; c.ts = System.currentTimeMillis()
            notifyOwner(ins, c)
            val queued = !ins.online
            run(c)
            ok(JSONObject().put("commandId", c.id).put("queued", queued).put("dedup", false).put("status", c.status))
        }
    }
}

/*
 * Backend stand-in, accounts part: the devices that register a push token with their session,
 * and the admin's view of every account: students who signed in, the canteen and company
 * accounts this stand-in holds (some archived), and the devices; rename, delete, ban / unban or
 * disable / enable, kick a device's session and promote a student.
 */
package com.fenvilin.imfull.stub

import com.fenvilin.imfull.stub.Backend.fail
import com.fenvilin.imfull.stub.Backend.ok
import com.fenvilin.imfull.stub.Backend.route
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

object Admin {
    class Device(val id: String, var name: String, val sid: String, val pushToken: String, val session: String) {
        var banned = false
    }
    private class Org(val id: String, val category: String, var name: String, val archived: Boolean) {
        var flag = false
    }

    val devices = ConcurrentHashMap<String, Device>()
    private val orgs = ConcurrentHashMap<String, Org>()

    private fun seed() {
        listOf(Org("c1", "cant", "一食堂 · 3 号窗口", false), Org("c2", "cant", "二食堂 · 面馆", true),
            Org("p1", "comp", "西湖数据科技", false), Org("p2", "comp", "钱塘实习中介", true))
            .forEach { orgs[it.id] = it }
    }

    private fun row(id: String, category: String, title: String, sub: String, archived: Boolean, flag: Boolean) =
        JSONObject().put("id", id).put("category", category).put("title", title).put("sub", sub)
            .put("archived", archived).put("flag", flag)

    fun install() {
        seed()
        Backend.onReset { devices.clear(); orgs.clear(); seed() }
        route("POST /im/push/register") { r ->
            val id = r.json.optString("deviceId")
            if (id.isEmpty() || r.json.optString("pushToken").isEmpty()) return@route fail(400, "缺少设备或推送标识")
            val token = r.ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")
            devices[id] = Device(id, r.json.optString("deviceName"), r.user!!.sid, r.json.optString("pushToken"), token)
            ok()
        }
        route("POST /im/push/unregister") { r ->
            val push = r.json.optString("pushToken")
            ok(JSONObject().put("removed", devices.values.removeIf { it.sid == r.user!!.sid && it.pushToken == push }))
        }
        route("GET /admin/accounts") { r ->
            if (!r.user!!.admin) return@route fail(403, "需要管理员权限")
            val rows = Backend.users.values.sortedBy { it.sid }.map {
                row(it.sid, "stu", it.name, "学号 ${it.sid}" + if (it.admin) " · 管理员" else "", false, it.banned)
            } + orgs.values.sortedBy { it.id }.map {
                row(it.id, it.category, it.name, if (it.archived) "已归档" else "在用", it.archived, it.flag)
            } + devices.values.sortedBy { it.id }.map {
                row(it.id, "dev", it.name, "${Backend.users[it.sid]?.name.orEmpty()} · ${it.sid}", false, it.banned)
            }
            ok(JSONObject().put("accounts", JSONArray(rows)))
        }
        route("POST /admin/accounts/rename") { r -> manage(r) { t ->
            val name = r.json.optString("name").trim()
            if (name.isEmpty()) return@manage fail(400, "名称为空")
            when (t) { is Backend.User -> t.name = name; is Org -> t.name = name; is Device -> t.name = name }
            ok()
        } }
        route("POST /admin/accounts/delete") { r -> manage(r) {
            when (it) {
                is Backend.User -> { Backend.endSessions(it.sid); Backend.users.remove(it.sid) }
                is Org -> orgs.remove(it.id)
                is Device -> devices.remove(it.id)
            }
            ok()
        } }
        route("POST /admin/accounts/toggle") { r -> manage(r) {
            val now = when (it) {
                is Backend.User -> { it.banned = !it.banned; if (it.banned) Backend.endSessions(it.sid); it.banned }
                is Org -> { it.flag = !it.flag; it.flag }
                is Device -> { it.banned = !it.banned; it.banned }
                else -> false
            }
            ok(JSONObject().put("flag", now))
        } }
        route("POST /admin/accounts/kick") { r -> manage(r) {
            val d = it as? Device ?: return@manage fail(400, "只能踢设备下线")
            Backend.endSession(d.session)
            ok()
        } }
        route("POST /admin/accounts/promote") { r -> manage(r) {
            val u = it as? Backend.User ?: return@manage fail(400, "只能提升学生")
            u.admin = true
            ok()
        } }
    }

    /** Finds the account named by category and id, for an admin only. */
    private fun manage(r: Backend.Req, block: (Any) -> Backend.Reply): Backend.Reply {
        if (!r.user!!.admin) return fail(403, "需要管理员权限")
        val id = r.json.optString("id")
        val target: Any = when (r.json.optString("category")) {
            "stu" -> Backend.users[id]
            "cant", "comp" -> orgs[id]?.takeIf { it.category == r.json.optString("category") }
            "dev" -> devices[id]
            else -> null
        } ?: return fail(404, "账号不存在")
        return synchronized(target) { block(target) }
    }
}

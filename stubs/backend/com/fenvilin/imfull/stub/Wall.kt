/*
 * Backend stand-in, campus-wall part: posts newest first, likes per user, replies (the post's
 * author gets a "wall-reply" frame), and edit / delete for the author or an admin.
 */
package com.fenvilin.imfull.stub

import com.fenvilin.imfull.stub.Backend.fail
import com.fenvilin.imfull.stub.Backend.ok
import com.fenvilin.imfull.stub.Backend.route
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

object Wall {
    private class Reply(val id: String, val name: String, val text: String)
    private class Post(val id: String, val author: String, val name: String, var text: String, val ts: Long) {
        val likes = HashSet<String>()
        val replies = CopyOnWriteArrayList<Reply>()
    }

    private val posts = CopyOnWriteArrayList<Post>()

    private fun mayManage(p: Post, u: Backend.User) = u.admin || p.author == u.sid

    private fun view(p: Post, u: Backend.User) = JSONObject().put("id", p.id).put("name", p.name).put("text", p.text)
        .put("ts", p.ts).put("likes", p.likes.size).put("liked", u.sid in p.likes).put("admin", mayManage(p, u))
        .put("replies", JSONArray(p.replies.map { JSONObject().put("name", it.name).put("text", it.text) }))

    /** Runs block on the named post, with the request's text. */
    private fun onPost(r: Backend.Req, block: (Post, String) -> Backend.Reply): Backend.Reply {
        val p = posts.firstOrNull { it.id == r.json.optString("postId") } ?: return fail(404, "帖子不存在")
        return synchronized(p) { block(p, r.json.optString("text").trim()) }
    }

    fun install() {
        Backend.onReset { posts.clear() }
        route("GET /im/wall") { r ->
            ok(JSONObject().put("posts", JSONArray(posts.sortedByDescending { it.ts }.map { view(it, r.user!!) })))
        }
        route("POST /im/wall/post") { r ->
            val text = r.json.optString("text").trim()
            if (text.isEmpty()) return@route fail(400, "内容为空")
            val p = Post("w" + UUID.randomUUID().toString().take(8), r.user!!.sid, r.user.name, text, System.currentTimeMillis())
            posts.add(p)
            ok(JSONObject().put("post", view(p, r.user)))
        }
        route("POST /im/wall/like") { r ->
            onPost(r) { p, _ ->
                if (!p.likes.add(r.user!!.sid)) p.likes.remove(r.user.sid)
                ok(JSONObject().put("post", view(p, r.user)))
            }
        }
        route("POST /im/wall/reply") { r ->
            onPost(r) { p, text ->
                if (text.isEmpty()) return@onPost fail(400, "回复为空")
                val reply = Reply("wr" + UUID.randomUUID().toString().take(8), r.user!!.name, text)
                p.replies.add(reply)
                if (p.author != r.user.sid) Backend.push(setOf(p.author), "wall-reply", JSONObject().put("id", reply.id)
                    .put("postId", p.id).put("reply", JSONObject().put("name", reply.name).put("text", reply.text)))
                ok(JSONObject().put("post", view(p, r.user)))
            }
        }
        route("POST /im/wall/edit") { r ->
            onPost(r) { p, text ->
                when {
                    !mayManage(p, r.user!!) -> fail(403, "只能编辑自己的帖子")
                    text.isEmpty() -> fail(400, "内容为空")
                    else -> { p.text = text; ok(JSONObject().put("post", view(p, r.user))) }
                }
            }
        }
        route("POST /im/wall/delete") { r ->
            onPost(r) { p, _ -> if (!mayManage(p, r.user!!)) fail(403, "只能删除自己的帖子") else { posts.remove(p); ok() } }
        }
    }
}

/*
 * Binds a list of wall posts into RecyclerView rows, each showing the author, a formatted time,
 * the body, a like count, a reply count and the replies inline. Every button hands its row's post
 * to a WallHost callback. The adapter never changes items, so edits to posts and the matching
 * refresh calls must come from outside it.
 */
package com.fenvilin.imfull

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class WallAdapter(
    val items: List<WallPost>,
    val host: WallHost
) : RecyclerView.Adapter<WallAdapter.VH>() {

    /**
     * Row actions are passed out through these callbacks, each with the post shown in that row.
     */
    interface WallHost {
        fun onLike(post: WallPost)
        fun onReply(post: WallPost)
        fun onEdit(post: WallPost)
        fun onDelete(post: WallPost)
    }

    /**
     * A single formatter is shared by every bind and uses the default locale and time zone. p.ts
     * is passed to Date(Long), so it is read as epoch milliseconds; for example, a post at 14:05
     * on 3 March prints as 03-03 14:05.
     */
    private val timeFmt = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val name: TextView = v.findViewById(R.id.wallName)
        val time: TextView = v.findViewById(R.id.wallTime)
        val body: TextView = v.findViewById(R.id.wallBody)
        val like: TextView = v.findViewById(R.id.likeBtn)
        val reply: TextView = v.findViewById(R.id.replyBtn)
        val edit: TextView = v.findViewById(R.id.editBtn)
        val del: TextView = v.findViewById(R.id.delBtn)
        val repliesBox: LinearLayout = v.findViewById(R.id.repliesBox)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_wall, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(h: VH, pos: Int) {
        val p = items[pos]
        h.name.text = p.name
        h.time.text = timeFmt.format(Date(p.ts))
        h.body.text = p.text
        // The count follows a fixed prefix. The colour below is set on every bind, blue when the
        // post is liked and the sub colour otherwise, so a reused row never keeps the previous
        // post's state.
        h.like.text = "\uD83D\uDC4D ${p.likes}"
        h.like.setTextColor(
            h.itemView.context.getColor(if (p.liked) R.color.blue else R.color.sub)
        )
        h.reply.text = "回复 ${p.replies.size}"

        // Listeners are replaced on every bind and capture this row's p, so a click always reports
        // the post now on screen.
        h.like.setOnClickListener { host.onLike(p) }
        h.reply.setOnClickListener { host.onReply(p) }
        // Edit and delete appear only for posts with admin set. Their listeners are still
        // attached, but a GONE view takes no clicks.
        h.edit.visibility = if (p.admin) View.VISIBLE else View.GONE
        h.del.visibility = if (p.admin) View.VISIBLE else View.GONE
        h.edit.setOnClickListener { host.onEdit(p) }
        h.del.setOnClickListener { host.onDelete(p) }

        // 渲染回复列表
        h.repliesBox.removeAllViews()
        // Rows are reused, so the box is emptied first, or an earlier post's replies would remain.
        // Each bind builds one plain TextView per reply, with 13sp text and 6px of vertical
        // padding.
        for (r in p.replies) {
            val tv = TextView(h.itemView.context)
            tv.text = "${r.name}：${r.text}"
            tv.setTextColor(h.itemView.context.getColor(R.color.sub))
            tv.textSize = 13f
            tv.setPadding(0, 6, 0, 6)
            h.repliesBox.addView(tv)
        }
    }

    override fun getItemCount(): Int = items.size
}

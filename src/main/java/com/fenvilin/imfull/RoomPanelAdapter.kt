/*
 * Turns a list of sections into one flat list of header rows and room rows for a RecyclerView, and
 * skips sections that have no rooms. Each room row gets a subtitle and an action button based on
 * the room's type and the user's membership status. submit rebuilds the flat list and redraws
 * every row. View type 0 or 1 from getItemViewType picks the layout in onCreateViewHolder and the
 * holder cast in onBindViewHolder, so these three must stay in step. Taps and long presses are
 * passed to the three constructor callbacks.
 */
package com.fenvilin.imfull

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

/**
 * 圈子 / 群组分区面板适配器：每个分区输出一个标题行和若干房间行，空分区不显示。
 * 点击语义（打开 / 加入申请）由宿主回调决定，长按交给宿主的管理回调。
 */
class RoomPanelAdapter(
    private val onOpen: (RoomInfo) -> Unit,
    private val onAction: (RoomInfo) -> Unit,
    private val onManage: (RoomInfo) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Flat row model. Because the type is sealed, the `when` expressions over it can stay
     * exhaustive without an else branch.
     */
    sealed class Item {
        data class Header(val title: String) : Item()

        data class Room(val room: RoomInfo) : Item()
    }

    data class Section(val title: String, val rooms: List<RoomInfo>)

    /**
     * Adapter positions index straight into this list, and only submit replaces its contents.
     */
    private val items = mutableListOf<Item>()


    /**
     * Example: sections A with 2 rooms, B with 0 rooms and C with 1 room give Header A, Room,
     * Room, Header C, Room, which is five items, and B gets no header.
     */
    fun submit(sections: List<Section>) {
        items.clear()
        sections.forEach { section ->
            if (section.rooms.isNotEmpty()) {
                items.add(Item.Header(section.title))
                section.rooms.forEach { items.add(Item.Room(it)) }
            }
        }
        /**
         * A full refresh, because no per-item diff is computed.
         */
        notifyDataSetChanged()
    }

    /**
     * 0 means a header and 1 means a room, and onCreateViewHolder branches on exactly these
     * values.
     */
    override fun getItemViewType(position: Int): Int =
        when (items[position]) {
            is Item.Header -> 0
            is Item.Room -> 1
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Any view type other than 0 is inflated as a room row.
        return if (viewType == 0) {
            HeaderVH(inflater.inflate(R.layout.item_room_header, parent, false))
        } else {
            RoomVH(inflater.inflate(R.layout.item_room_row, parent, false))
        }
    }

    override fun getItemCount(): Int = items.size

    /**
     * The casts hold only while getItemViewType and onCreateViewHolder agree on the type codes.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val item = items[position]) {
            is Item.Header -> (holder as HeaderVH).title.text = item.title
            is Item.Room -> bindRoom(holder as RoomVH, item.room)
        }
    }

    class HeaderVH(v: View) : RecyclerView.ViewHolder(v) {
        val title: TextView = v.findViewById(R.id.roomHeaderTitle)
    }

    class RoomVH(v: View) : RecyclerView.ViewHolder(v) {
        val title: TextView = v.findViewById(R.id.roomTitle)
        val sub: TextView = v.findViewById(R.id.roomSub)
        val action: Button = v.findViewById(R.id.roomAction)
    }

    private fun bindRoom(holder: RoomVH, r: RoomInfo) {
        holder.title.text = r.name
        // Any type value other than "circle" is labelled as a group.
        val typeText = if (r.type == "circle") "圈子" else "群组"
        val statusText = when (r.myStatus) {
            "member" -> "已加入"
            "applied" -> "已申请"
            else -> "未加入"
        }
        // 副标题：类型 · 描述（为空时省略）· 人数 · 本人状态
        holder.sub.text = listOfNotNull(
            typeText,
            r.desc.takeIf { it.isNotEmpty() },
            "${r.memberCount} 人",
            statusText
        ).joinToString(" · ")

        // Holders are recycled, so every branch sets the text, enabled state, alpha and listener.
        // A branch that left one of these out would keep the value from the room that was bound
        // before.
        when (r.myStatus) {
            "member" -> {
                holder.action.text = "进入"
                holder.action.isEnabled = true
                holder.action.alpha = 1f
                holder.action.setOnClickListener { onOpen(r) }
            }
            "applied" -> {
                holder.action.text = "已申请"
                holder.action.isEnabled = false
                holder.action.alpha = 0.4f
                // Removes the listener so a recycled button cannot fire for an earlier room.
                holder.action.setOnClickListener(null)
            }
            else -> {
                holder.action.text = if (r.type == "circle") "加入" else "申请加入"
                holder.action.isEnabled = true
                holder.action.alpha = 1f
                holder.action.setOnClickListener { onAction(r) }
            }
        }
        // 点击整行：已加入则打开，否则走加入 / 申请；长按交给宿主的管理入口。
        holder.itemView.setOnClickListener {
            // Makes the same choice as the button. In the "applied" state, though, a row tap still
            // calls onAction while the button itself is disabled.
            if (r.myStatus == "member") onOpen(r) else onAction(r)
        }
        holder.itemView.setOnLongClickListener {
            onManage(r)
            // Returning true consumes the long press, so no click follows it.
            true
        }
    }
}

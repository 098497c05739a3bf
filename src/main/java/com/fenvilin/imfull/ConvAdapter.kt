/*
 * Shows a list of Conv items as RecyclerView rows inflated from item_conv. VH looks up the title,
 * preview and badge views once per row. onBindViewHolder fills them for each position and wires
 * click and long-click to hand that row's Conv to the caller.
 */
package com.fenvilin.imfull

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

// IM 会话列表适配器
class ConvAdapter(val items: List<Conv>,
                  val onClick: (Conv) -> Unit,
                  val onLongClick: ((Conv) -> Unit)? = null)
    : RecyclerView.Adapter<ConvAdapter.VH>() {

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val title: TextView = v.findViewById(R.id.convTitle)
        val sub: TextView = v.findViewById(R.id.convSub)
        val badge: TextView = v.findViewById(R.id.convBadge)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_conv, parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val c = items[position]
        holder.title.text = c.title
        // The preview uses lastText when it is present and falls back to sub only when lastText is
        // empty.
        holder.sub.text = if (c.lastText.isNotEmpty()) c.lastText else c.sub
        // The badge caps at 99+, so 150 unread shows 99+, while zero or fewer unread hides the
        // badge.
        if (c.unread > 0) { holder.badge.visibility = View.VISIBLE; holder.badge.text = if (c.unread > 99) "99+" else c.unread.toString() }
        else holder.badge.visibility = View.GONE
        holder.itemView.setOnClickListener { onClick(c) }
        // A long-click always reports itself handled, even when onLongClick is null.
        holder.itemView.setOnLongClickListener { onLongClick?.invoke(c); true }
    }
}

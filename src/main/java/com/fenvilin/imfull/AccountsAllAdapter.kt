/*
 * Shows a list of AdminRow records in a RecyclerView and, for each row, exposes only the action
 * buttons that suit its category, archived and flag values. Every tap is handed back, with its
 * row, to one of six callbacks, so the adapter itself never changes rows or the list.
 * onBindViewHolder first hides all four buttons and clears the long-press. The category branch
 * then shows, relabels and wires the buttons it needs, because the same four views serve different
 * actions in different categories.
 */
package com.fenvilin.imfull

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

/**
 * rows is read by position and never modified here, so whoever changes the list it passed in must
 * also call the adapter's notify methods.
 */
class AccountsAllAdapter(
    val rows: List<AdminRow>,
    val onEdit: (AdminRow) -> Unit,
    val onDelete: (AdminRow) -> Unit,
    val onToggle: (AdminRow) -> Unit,
    val onKick: (AdminRow) -> Unit,
    val onRdp: (AdminRow) -> Unit,
    val onPromote: (AdminRow) -> Unit
) : RecyclerView.Adapter<AccountsAllAdapter.VH>() {
    /**
     * Holds the row layout's two text views and four buttons, looked up once per inflated view so
     * that binding does not search the view tree again.
     */
    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val title: TextView = v.findViewById(R.id.adminTitle)
        val sub: TextView = v.findViewById(R.id.adminSub)
        val send: Button = v.findViewById(R.id.btnSend)
        val rdp: Button = v.findViewById(R.id.btnRdp)
        val ban: Button = v.findViewById(R.id.btnBan)
        val unban: Button = v.findViewById(R.id.btnUnban)
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        // Inflates with attachToRoot false because the RecyclerView attaches the row view itself.
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_admin_row, parent, false)
        return VH(v)
    }
    override fun getItemCount() = rows.size
    override fun onBindViewHolder(holder: VH, position: Int) {
        val r = rows[position]
        holder.title.text = r.title
        holder.sub.text = r.sub
        // Holders are recycled, so every button is hidden first; otherwise a button shown for an
        // earlier row of another category would stay visible. A category outside the four cases
        // ends with all buttons hidden and only the two texts set.
        holder.send.visibility = View.GONE
        holder.rdp.visibility = View.GONE
        holder.ban.visibility = View.GONE
        holder.unban.visibility = View.GONE
        // Only "stu" rows set a long-press, so clearing it here stops a recycled holder from
        // promoting a row of another category.
        holder.itemView.setOnLongClickListener(null)
        // Example: a "cant" row with archived false and flag true shows only the unban button,
        // labelled "解封", which calls onToggle.
        when (r.category) {
            "stu" -> {
                holder.send.visibility = View.VISIBLE
                holder.send.text = "编辑"
                holder.send.setOnClickListener { onEdit(r) }
                // flag true offers the unban label and false offers the ban label, but both call
                // the same onToggle, so which way to switch is decided from the row, not from the
                // button pressed.
                if (r.flag) {
                    holder.unban.visibility = View.VISIBLE
                    holder.unban.text = "解封"
                    holder.unban.setOnClickListener { onToggle(r) }
                } else {
                    holder.ban.visibility = View.VISIBLE
                    holder.ban.text = "封禁"
                    holder.ban.setOnClickListener { onToggle(r) }
                }
                // In this category the rdp button carries delete rather than a remote action.
                holder.rdp.visibility = View.VISIBLE
                holder.rdp.text = "删除"
                holder.rdp.setOnClickListener { onDelete(r) }
                // Returning true consumes the long-press, so no ordinary click follows it.
                holder.itemView.setOnLongClickListener {
                    onPromote(r)
                    true
                }
            }
            "cant" -> {
                // Edit and delete appear only for archived rows, while ban or unban appears in
                // either case.
                if (r.archived) {
                    holder.send.visibility = View.VISIBLE
                    holder.send.text = "编辑"
                    holder.send.setOnClickListener { onEdit(r) }
                    holder.rdp.visibility = View.VISIBLE
                    holder.rdp.text = "删除"
                    holder.rdp.setOnClickListener { onDelete(r) }
                }
                if (r.flag) {
                    holder.unban.visibility = View.VISIBLE
                    holder.unban.text = "解封"
                    holder.unban.setOnClickListener { onToggle(r) }
                } else {
                    holder.ban.visibility = View.VISIBLE
                    holder.ban.text = "封禁"
                    holder.ban.setOnClickListener { onToggle(r) }
                }
            }
            "comp" -> {
                if (r.archived) {
                    holder.send.visibility = View.VISIBLE
                    holder.send.text = "编辑"
                    holder.send.setOnClickListener { onEdit(r) }
                    holder.rdp.visibility = View.VISIBLE
                    holder.rdp.text = "删除"
                    holder.rdp.setOnClickListener { onDelete(r) }
                    if (r.flag) {
                        holder.unban.visibility = View.VISIBLE
                        holder.unban.text = "解封"
                        holder.unban.setOnClickListener { onToggle(r) }
                    } else {
                        holder.ban.visibility = View.VISIBLE
                        holder.ban.text = "封禁"
                        holder.ban.setOnClickListener { onToggle(r) }
                    }
                } else {
                    if (r.flag) {
                        holder.unban.visibility = View.VISIBLE
                        holder.unban.text = "启用"
                        holder.unban.setOnClickListener { onToggle(r) }
                    } else {
                        holder.ban.visibility = View.VISIBLE
                        holder.ban.text = "停用"
                        holder.ban.setOnClickListener { onToggle(r) }
                    }
                }
            }
            "dev" -> {
                // Device rows reuse rdp for the remote action and send for kicking, through onRdp
                // and onKick.
                holder.rdp.visibility = View.VISIBLE
                holder.rdp.text = "远程"
                holder.rdp.setOnClickListener { onRdp(r) }
                holder.send.visibility = View.VISIBLE
                holder.send.text = "踢下线"
                holder.send.setOnClickListener { onKick(r) }
                if (r.flag) {
                    holder.unban.visibility = View.VISIBLE
                    holder.unban.text = "解封"
                    holder.unban.setOnClickListener { onToggle(r) }
                } else {
                    holder.ban.visibility = View.VISIBLE
                    holder.ban.text = "封禁"
                    holder.ban.setOnClickListener { onToggle(r) }
                }
            }
        }
    }
}

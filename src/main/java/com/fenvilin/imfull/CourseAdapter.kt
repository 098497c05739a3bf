/*
 * Shows Course items as RecyclerView rows inflated from item_tt, each with a title and a detail
 * line. onBindViewHolder builds the detail line from the companion's day name, the period, the
 * time range, the place and the teacher, dropping empty parts. It also passes the row's Course to
 * the click and long-click callbacks.
 */
package com.fenvilin.imfull

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class CourseAdapter(val items: List<Course>,
                    val onClick: (Course) -> Unit,
                    val onLongClick: (Course) -> Unit) : RecyclerView.Adapter<CourseAdapter.VH>() {
    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val title: TextView = v.findViewById(R.id.ttTitle); val sub: TextView = v.findViewById(R.id.ttSub)
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_tt, parent, false))
    override fun getItemCount() = items.size
    companion object {
        /**
         * Index 0 is blank so that day 1..7 maps straight to 周一..周日.
         */
        private val DAY_NAMES = arrayOf("", "周一","周二","周三","周四","周五","周六","周日")

        /** 把星期数字转为"周一..周日"名称，越界返回空串 */
        fun dayName(day: Int): String =
            if (day in 1..7) DAY_NAMES[day] else ""
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val c = items[position]
        // Muted entries get a bell-off prefix before the title.
        holder.title.text = (if (c.muted) "🔕 " else "") + c.title
        val parts = mutableListOf<String>()
        if (c.day in 1..7) parts += dayName(c.day)
        if (c.period.isNotEmpty()) parts += c.period
        // Only non-empty ends are joined, so start 08:00 with an empty end gives 08:00, and both
        // ends give 08:00-10:00.
        val time = listOfNotNull(c.start.ifEmpty { null }, c.end.ifEmpty { null }).joinToString("-")
        if (time.isNotEmpty()) parts += time
        if (c.place.isNotEmpty()) parts += c.place
        if (c.teacher.isNotEmpty()) parts += c.teacher
        holder.sub.text = parts.joinToString(" · ")
        holder.itemView.setOnClickListener { onClick(c) }
        holder.itemView.setOnLongClickListener { onLongClick(c); true }
    }
}

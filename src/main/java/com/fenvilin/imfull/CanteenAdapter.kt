/*
 * Shows canteen window dishes in a RecyclerView, each row with a window label, a formatted update
 * time and an image fetched over HTTP. Binding sets the text at once, tags the image view with its
 * position, then starts a background thread that downloads and decodes the image. The bitmap is
 * posted back to the view only if the tag still matches.
 */
package com.fenvilin.imfull

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread

class CanteenAdapter(
    val items: List<CanteenDish>,
) : RecyclerView.Adapter<CanteenAdapter.VH>() {

    private val timeFmt = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val head: TextView = v.findViewById(R.id.canteenHead)
        val time: TextView = v.findViewById(R.id.canteenTime)
        val image: ImageView = v.findViewById(R.id.canteenImage)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_canteen, parent, false)
        return VH(v)
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val dish = items[position]
        holder.head.text = "${dish.window} 号窗口"
        // An updatedAt of zero or less, such as the 0 that fromJson uses for a missing value,
        // leaves the time blank.
        holder.time.text = if (dish.updatedAt > 0) timeFmt.format(Date(dish.updatedAt)) else ""
        // Recycled views are rebound to new positions, so this tag records the current one for
        // loadImage to check before it applies a late bitmap.
        holder.image.tag = position
        // A recycled row drops the previous dish's picture; a dish without a file shows none.
        holder.image.setImageDrawable(null)
        loadImage(holder, dish.file, position)
    }

    private fun loadImage(holder: VH, path: String, position: Int) {
        // An empty path starts no download.
        if (path.isEmpty()) return
        thread {
            var bmp: Bitmap? = null
            try {
                val url = URL(ImApi.canteenFileUrl(path))
                val conn = url.openConnection() as HttpURLConnection
                conn.connectTimeout = 10000
                conn.readTimeout = 10000
                val buf = conn.inputStream.use { it.readBytes() }
                conn.disconnect()
                bmp = BitmapFactory.decodeByteArray(buf, 0, buf.size)
            } catch (_: Exception) {}
            // post runs the update on the view's UI thread, since the bitmap is produced off it.
            holder.image.post {
                // Only apply if the holder still shows the same position
                if (holder.image.tag == position && bmp != null) {
                    holder.image.setImageBitmap(bmp)
                }
            }
        }
    }
}

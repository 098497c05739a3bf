/*
 * Renders a chat message list in a RecyclerView, showing each Msg as a text bubble, a remotely
 * loaded image or a tappable voice label. Your own messages are aligned to the end and others'
 * messages to the start. Images download on a background thread and are applied only if the view
 * still carries the same URL tag. Voice playback runs one message at a time: playVoice resets the
 * shared player, cache file and download thread, downloads the audio into the cache directory,
 * then prepares a MediaPlayer on the main thread. The fields playingId and failedId hold a
 * per-message key that voiceLabel compares against, so every state change ends in
 * notifyDataSetChanged to redraw the labels.
 */
package com.fenvilin.imfull

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread

class MsgAdapter(
    val items: List<Msg>,
    val me: String,
    val token: String = ""
) : RecyclerView.Adapter<MsgAdapter.VH>() {

    /**
     * Key of the voice message now downloading or playing; a background result is dropped when
     * this no longer matches its key, so the newest tap wins.
     */
    private var playingId: String? = null
    /**
     * Key of the last voice message that failed; voiceLabel shows the retry label for it until
     * another play starts or a playback completes.
     */
    private var failedId: String? = null
    private var player: MediaPlayer? = null
    /**
     * Downloaded audio for the current playback, deleted on completion, on error or when the next
     * play starts.
     */
    private var cacheFile: File? = null
    /**
     * Thread downloading the current voice file; it is interrupted when another play starts so its
     * result is discarded.
     */
    private var downloadThread: Thread? = null

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val row: LinearLayout = v.findViewById(R.id.msgRow)
        val name: TextView = v.findViewById(R.id.nameText)
        val bubbleRow: LinearLayout = v.findViewById(R.id.bubbleRow)
        val bubble: TextView = v.findViewById(R.id.bubbleText)
        val image: ImageView = v.findViewById(R.id.bubbleImage)
        val voice: TextView = v.findViewById(R.id.bubbleVoice)
        val time: TextView = v.findViewById(R.id.timeText)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_msg, parent, false))

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val msg = items[position]
        val mine = msg.mine
        val ctx = holder.itemView.context

        // Views are recycled, so every bind hides all three content views and clears the image
        // before showing the one for this message type; without this a reused row could show an
        // earlier message's picture.
        holder.bubble.visibility = View.GONE
        holder.image.visibility = View.GONE
        holder.voice.visibility = View.GONE
        holder.image.setImageDrawable(null)
        // An earlier message's download still pending must not land on this one.
        holder.image.tag = null

        // All three views get the same background so whichever one is visible carries the sender's
        // bubble style.
        val bubbleRes = if (mine) R.drawable.bubble_me else R.drawable.bubble_other
        holder.bubble.setBackgroundResource(bubbleRes)
        holder.image.setBackgroundResource(bubbleRes)
        holder.voice.setBackgroundResource(bubbleRes)

        // msg.ts is read as epoch milliseconds and shown as 24-hour hour and minute in the default
        // locale.
        holder.time.text = timeFmt.format(Date(msg.ts))
        holder.bubbleRow.gravity = if (mine) Gravity.END else Gravity.START
        holder.row.gravity = if (mine) Gravity.END else Gravity.START

        // "audio" and "voice" share the voice branch; any other type, including an empty one,
        // falls back to a text bubble.
        when (msg.msgType) {
            "audio", "voice" -> {
                holder.voice.visibility = View.VISIBLE
                holder.voice.text = voiceLabel(msg)
                holder.voice.setOnClickListener {
                    // Without an attachment name or a token no URL can be built, so the message is
                    // marked failed under the key scheme voiceLabel uses (the id, or "voice-" plus
                    // the attachment name when the id is empty) and redrawn with the retry label.
                    if (msg.attFile.isEmpty() || token.isEmpty()) {
                        failedId = if (msg.id.isEmpty()) "voice-${msg.attFile}" else msg.id
                        Toast.makeText(ctx, "语音附件缺失，无法播放", Toast.LENGTH_SHORT).show()
                        notifyDataSetChanged()
                        return@setOnClickListener
                    }
                    playVoice(ctx, msg, ImApi.fileUrl(token, msg.attFile))
                }
            }
            "image" -> {
                holder.image.visibility = View.VISIBLE
                // The URL is built only when both attachment and token are present; otherwise the
                // image view stays visible but empty.
                val imgUrl = if (msg.attFile.isNotEmpty() && token.isNotEmpty()) {
                    ImApi.fileUrl(token, msg.attFile)
                } else null
                if (imgUrl != null) loadImage(holder, imgUrl)
                holder.image.setOnClickListener {
                    if (msg.attFile.isEmpty() || token.isEmpty()) {
                        Toast.makeText(ctx, "图片附件缺失，无法预览", Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }
                    // The preview receives the token and attachment name rather than the bitmap
                    // already fetched for the row.
                    ImagePreviewBus.launch(ctx, "im", null, token, msg.attFile)
                }
            }
            else -> {
                holder.bubble.visibility = View.VISIBLE
                holder.bubble.text = msg.text
            }
        }

        // The sender's name is shown only on other people's messages.
        if (!mine) {
            holder.name.visibility = View.VISIBLE
            holder.name.text = msg.from.name
        } else {
            holder.name.visibility = View.GONE
        }
    }

    private val timeFmt = SimpleDateFormat("HH:mm", Locale.getDefault())
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Posts block to the main looper, so download threads can change adapter state and call
     * notifyDataSetChanged on the UI thread.
     */
    private inline fun ui(crossinline block: () -> Unit) { mainHandler.post { block() } }

    private fun loadImage(holder: VH, url: String) {
        // The tag records the URL this holder last requested; a later bind overwrites it, so a
        // stale download's bitmap fails the check inside post and is discarded.
        holder.image.tag = url
        thread {
            val bmp = fetchBitmap(url)
            if (bmp != null) {
                holder.image.post {
                    if (holder.image.tag == url) holder.image.setImageBitmap(bmp)
                }
            }
        }
    }

    /**
     * Returns null on any failure, whether connecting, reading, or bytes that BitmapFactory cannot
     * decode, and the caller then leaves the image empty.
     */
    private fun fetchBitmap(url: String): Bitmap? {
        return try {
            val conn = URL(url).openConnection() as HttpURLConnection
            // Timeouts are in milliseconds: 8 s to connect and 15 s per read.
            conn.connectTimeout = 8000
            conn.readTimeout = 15000
            conn.requestMethod = "GET"
            val bytes = conn.inputStream.use { it.readBytes() }
            conn.disconnect()
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Playing outranks failed, and failed outranks the duration label. For example, attDuration 12
     * with neither state gives the voice label followed by 12″, while 0 or less omits the number.
     */
    private fun voiceLabel(m: Msg): String {
        val key = if (m.id.isEmpty()) "voice-${m.attFile}" else m.id
        return when {
            key == playingId -> "🎵 播放中…"
            key == failedId -> "⚠️ 播放失败，点击重试"
            m.attDuration > 0 -> "🎤 语音 ${m.attDuration}″"
            else -> "🎤 语音"
        }
    }

    /**
     * Also clears playingId, so any queued callback whose key check no longer matches drops its
     * work.
     */
    private fun releasePlayer() {
        try { player?.release() } catch (_: Exception) {}
        player = null
        playingId = null
    }

    private fun deleteCache() {
        try { cacheFile?.delete() } catch (_: Exception) {}
        cacheFile = null
    }

    private fun playVoice(ctx: Context, msg: Msg, url: String) {
        val key = if (msg.id.isEmpty()) "voice-${msg.attFile}" else msg.id
        // Before downloading, this stops current playback, clears the old failure, interrupts the
        // previous download and deletes its file, then marks this key as playing and redraws so
        // the label changes at once.
        releasePlayer()
        failedId = null
        downloadThread?.interrupt()
        deleteCache()
        playingId = key
        notifyDataSetChanged()

        downloadThread = thread {
            var bytes: ByteArray? = null
            var err: String? = null
            try {
                val conn = URL(url).openConnection() as HttpURLConnection
                conn.connectTimeout = 8000
                conn.readTimeout = 15000
                conn.requestMethod = "GET"
                val code = conn.responseCode
                // Only status 200 reads the body; any other status becomes error text such as
                // "HTTP 404" for the toast.
                if (code == 200) bytes = conn.inputStream.use { it.readBytes() }
                else err = "HTTP $code"
                conn.disconnect()
            } catch (e: Exception) {
                err = e.javaClass.simpleName
            }

            // Thread.interrupted also clears the flag; a download superseded by a newer tap exits
            // here without touching shared state.
            if (Thread.interrupted()) return@thread

            if (bytes == null) {
                ui {
                    // Playback may have been replaced while downloading; only the still-current
                    // key may record the failure.
                    if (playingId != key) return@ui
                    playingId = null
                    failedId = key
                    Toast.makeText(ctx, "语音下载失败：${err ?: "网络或登录已过期"}", Toast.LENGTH_SHORT).show()
                    notifyDataSetChanged()
                }
                return@thread
            }

            // The extension is taken after the last dot, lowercased, and kept only if it is 1 to 5
            // letters or digits. For example, "a.M4A" gives "m4a", while "clip" or "x.we!rd" gives
            // "bin".
            val ext = msg.attFile.substringAfterLast('.', "")
                .lowercase().let { if (it.matches(Regex("[a-z0-9]{1,5}"))) it else "bin" }
            // The key is part of the file name, so different messages never write the same cache
            // file.
            val f = File(ctx.cacheDir, "voice_$key.$ext")
            try {
                f.writeBytes(bytes)
            } catch (e: Exception) {
                ui {
                    if (playingId != key) return@ui
                    playingId = null
                    failedId = key
                    Toast.makeText(ctx, "语音临时文件写入失败", Toast.LENGTH_SHORT).show()
                    notifyDataSetChanged()
                }
                return@thread
            }
            ui {
                // The MediaPlayer is built on the main thread after the key check; prepareAsync
                // returns at once and the prepared listener starts playback. A superseded file is
                // deleted here, and only the current one becomes cacheFile.
                if (playingId != key) { f.delete(); return@ui }
                cacheFile = f
                try {
                    val mp = MediaPlayer()
                    mp.setDataSource(f.absolutePath)
                    mp.setOnPreparedListener { it.start() }
                    // On completion the player and file are released, and failedId is cleared in a
                    // posted redraw so the label returns to its idle text.
                    mp.setOnCompletionListener {
                        releasePlayer(); deleteCache()
                        ui { failedId = null; notifyDataSetChanged() }
                    }
                    mp.setOnErrorListener { _, _, _ ->
                        releasePlayer(); deleteCache()
                        failedId = key
                        ui {
                            Toast.makeText(ctx, "语音播放失败：格式或网络异常，点击重试", Toast.LENGTH_SHORT).show()
                            notifyDataSetChanged()
                        }
                        // Returning true marks the error as handled, so MediaPlayer does not also
                        // call the completion listener.
                        true
                    }
                    mp.prepareAsync()
                    // The player is stored so that releasePlayer, called from a later tap, can
                    // release this instance.
                    player = mp
                } catch (e: Exception) {
                    // Failures in setDataSource or prepareAsync are cleaned up the same way as a
                    // playback error.
                    releasePlayer(); deleteCache()
                    failedId = key
                    ui {
                        Toast.makeText(ctx, "语音播放失败：${e.javaClass.simpleName}", Toast.LENGTH_SHORT).show()
                        notifyDataSetChanged()
                    }
                }
            }
        }
    }
}

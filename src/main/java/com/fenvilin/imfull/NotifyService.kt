/*
 * Keeps one server-sent-events stream open on a background thread and turns each incoming frame
 * into an Android notification. onStartCommand starts the read loop, which reads the token, picks
 * an entry URL and passes frames to handleFrame. handleFrame parses the JSON for each event type,
 * drops duplicates and muted items, and calls notify, which builds the pending intents and hands
 * off to compose for the builder that matches the API level. The loop, the network callback and
 * onDestroy share stop, connRef and backoffIndex: disconnecting the connection held in connRef
 * unblocks the reader so the loop can retry or exit.
 */
package com.fenvilin.imfull

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.RingtoneManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import java.net.HttpURLConnection
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Random
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * 后台 SSE 常驻前台服务：接收 IM / 提醒事件并发出通知。
 *
 * - 消息渠道锁屏隐藏正文；提醒渠道 IMPORTANCE_HIGH + lockscreenVisibility=PUBLIC + 默认音 + 振动 + 响灯；
 * - 提醒通知显式 setCategory(CATEGORY_REMINDER)，附“今日不再提醒”操作；
 * - 提醒通知携带 fullScreenIntent；
 * - Bundle extras 包含 "android.requestPromotedOngoing" = true；
 * - API 36 及以上走原生 Notification.Builder（含 shortCriticalText），以下走 NotificationCompat。
 */
class NotifyService : Service() {

    companion object {
        const val CHANNEL_ID = "im_full_messages_v2"
        const val CHANNEL_MESSAGES = CHANNEL_ID  // alias
        const val CHANNEL_REMINDERS = "im_full_reminders_v2"
        const val NOTIF_ID_FOREGROUND = 1001
        const val ACTION_STOP = "com.fenvilin.imfull.STOP"
        const val ACTION_START = "com.fenvilin.imfull.START"
        const val ACTION_CLEAR_UNREAD = "com.fenvilin.imfull.CLEAR_UNREAD"
        const val KEY_EXT_OPEN = "ext"
        /**
         * Reconnect delays in milliseconds, indexed by backoffIndex and capped at the last entry,
         * so the fourth and every later consecutive wait uses 30000 ms plus jitter.
         */
        private val BACKOFF_SEQUENCE = longArrayOf(3000L, 8000L, 15000L, 30000L)
        /**
         * 600000 ms dedup window: eventDedup purges keys older than this, so the same event
         * arriving after ten minutes is shown again.
         */
        private const val EVENT_DEDUP_TTL_MS = 10 * 60_000L

        // v1 旧渠道 id
        const val LEGACY_CHANNEL_ID_MESSAGES = "im_full_messages"
        const val LEGACY_CHANNEL_ID_REMINDERS = "im_full_reminders"

        /**
         * Preferences file that isMutedToday reads the mute set from.
         */
        private const val SP_NAME = "im_full"
        /** SharedPreferences key：stringSet，元素形如 "courseId:yyyyMMdd"，跨天自动失效（靠日期后缀判定）。 */
        private const val SP_MUTE_SET = "mute_today"
    }

    /**
     * Written by the read-loop thread in handleFrame and by the clear-unread receiver, and read
     * when the foreground notification is rebuilt; atomic so that an increment and a clear on
     * different threads lose neither.
     */
    private val unread = AtomicInteger(0)
    /**
     * Set only in onDestroy; the loop checks it and also passes it to SseReader.listen, so reading
     * and retrying both stop.
     */
    private val stop = AtomicBoolean(false)
    /** 当前 SSE 连接，关闭时可主动断开阻塞 readLine */
    private val connRef = AtomicReference<HttpURLConnection?>(null)
    /**
     * Position in BACKOFF_SEQUENCE: each sleep advances it, and a newly opened connection or any
     * received event resets it to 0.
     */
    private val backoffIndex = AtomicInteger(0)
    /**
     * Kept so onDestroy can unregister the callback on the same manager; stays null if lookup or
     * registration failed.
     */
    private var connectivityManager: ConnectivityManager? = null
    /** 前台服务启动被拒时降级兜底，不崩进程 */
    @Volatile
    private var foregroundDegraded = false
    /** 事件本地去重：同一 SSE 事件重复到达时只展示一次。 */
    private val seenEventKeys = ConcurrentHashMap<String, Long>()
    /** The read loop's thread, started by onStartCommand. */
    private var readThread: Thread? = null

    override fun onBind(intent: Intent?): IBinder? = null

    /** 收到清空未读广播时归零并刷新常驻通知。 */
    private val clearUnreadReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent?.action == ACTION_CLEAR_UNREAD) {
                unread.set(0)
                // Reposts the ongoing notification at once so the unread text disappears.
                refreshForeground()
            }
        }
    }

    /** 网络可用性监听：新网络可用即断开阻塞 SSE，触发立即重连。 */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // Disconnects the current stream so the blocked read returns; the loop then rotates to
            // the next entry and waits one backoff step, normally about 3 s because the index was
            // reset when the connection opened.
            forceReconnect()
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Channels must exist before enterForegroundSafe posts the foreground notification on
        // CHANNEL_MESSAGES.
        createChannels()
        val filter = IntentFilter(ACTION_CLEAR_UNREAD)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // API 33+ 显式声明 RECEIVER_NOT_EXPORTED：仅接收应用内广播
            registerReceiver(clearUnreadReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(clearUnreadReceiver, filter)
        }
        // 网络可用回调驱动立即重连
        registerNetworkCallback()
        // Runs inside onCreate so the service is in the foreground before any start command is
        // handled.
        enterForegroundSafe()
    }

    /** 进入前台服务；失败时标记降级并记日志，不崩进程 */
    private fun enterForegroundSafe() {
        try {
            startForeground(NOTIF_ID_FOREGROUND, buildForegroundNotification())
        } catch (e: Exception) {
            // This flag makes onStartCommand return START_NOT_STICKY, so the system does not
            // restart a service that could not go foreground.
            foregroundDegraded = true
            Log.e(
                "HDUer",
                "NotifyService startForeground failed; notification foreground degraded",
                e
            )
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            // Returns before any read thread is spawned; stopSelf leads to onDestroy, which stops
            // existing loops.
            stopSelf(); return START_NOT_STICKY
        }
        if (foregroundDegraded) {
            // 前台降级：仅当前进程尽力接收，NOT_STICKY 不重启
            Log.w("HDUer", "NotifyService foreground degraded; current process best-effort only, non-sticky")
        }

        // One read thread at a time: a start command while it runs adds none; once it has ended
        // (for example without a token) the next start command spawns a new one.
        if (readThread?.isAlive != true) readThread = thread {
            // 多入口轮询：每次连接断开后切换到下一个入口
            var entryIndex = 0
            while (!stop.get()) {
                try {
                    val tk = Store.token(this)
                    // No token ends the loop and the thread; nothing retries until another start
                    // command arrives.
                    if (tk.isEmpty()) break
                    // The entry list is rebuilt each iteration with the current token URL-encoded
                    // into the query, so a changed token is picked up on the next connect.
                    val entries = ImApi.eventUrls(
                        "/im/events?token=${URLEncoder.encode(tk, "UTF-8")}"
                    )
                    val url = entries[entryIndex]
                    // When listen returns, the stream counts as finished; the loop rotates to the
                    // next entry, and onOpen publishes the connection so forceReconnect can cut
                    // it.
                    SseReader.listen(
                        url = url,
                        onFrame = { ev ->
                            // 收到事件说明连接通畅，重置退避
                            resetBackoff()
                            runCatching { handleFrame(ev.event, ev.data) }
                        },
                        stop = stop,
                        onConnect = { conn ->
                            connRef.set(conn)
                            resetBackoff()
                        }
                    )
                    // Cleared so a later forceReconnect does not disconnect a stream that has
                    // already ended.
                    connRef.set(null)
                    if (!stop.get()) {
                        // Round-robin over the entries: with three entries the index goes 0, 1, 2,
                        // 0.
                        entryIndex = (entryIndex + 1) % entries.size
                        sleepBackoff()
                    }
                } catch (_: InterruptedException) {
                    // Restores the interrupt flag and leaves the loop for good.
                    Thread.currentThread().interrupt()
                    break
                } catch (e: Exception) {
                    Log.e("HDUer", "notify sse error", e)
                    // Other failures retry the same entry after a backoff, because entryIndex is
                    // advanced only on a normal return.
                    sleepBackoff()
                }
            }
        }
        // 前台降级时 NOT_STICKY，不被系统复活
        return if (foregroundDegraded) START_NOT_STICKY else START_STICKY
    }

    override fun onDestroy() {
        // stop is set before the disconnect, so when listen returns the loop skips the sleep and
        // exits.
        stop.set(true)
        forceReconnect()
        // unregisterNetworkCallback throws if the callback was never registered, which happens
        // when registration failed.
        runCatching { connectivityManager?.unregisterNetworkCallback(networkCallback) }
        runCatching { unregisterReceiver(clearUnreadReceiver) }
        super.onDestroy()
    }

    // ---------- 通知渠道 ----------

    private fun createChannels() {
        val nm = getSystemService(NotificationManager::class.java)
        val ch = NotificationChannel(
            CHANNEL_ID, "同学 IM 消息 v2",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "私聊 / 群聊 / 房间 / 匹配 / 墙回复通知（v2）：锁屏隐藏正文"
            lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        }
        // Called on every onCreate; for an existing id the system keeps the user's settings and
        // only the name and description update.
        nm.createNotificationChannel(ch)

        // 提醒渠道仅在不存在时创建
        if (nm.getNotificationChannel(CHANNEL_REMINDERS) == null) {
            val reminder = NotificationChannel(
                CHANNEL_REMINDERS, "日程提醒 v2",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "课前 / 日程 / 截止提醒通知（v2）：锁屏显示标题正文，默认音 + 振动，全屏 Intent"
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                setSound(
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                    null
                )
                // Starts at once, vibrates 200 ms, pauses 200 ms, vibrates 200 ms.
                vibrationPattern = longArrayOf(0, 200, 200, 200)
                enableVibration(true)
                enableLights(true)
                setShowBadge(true)
            }
            nm.createNotificationChannel(reminder)
        }

    }

    // ---------- 通知构建 ----------

    /**
     * 给 [b] 追加 "android.requestPromotedOngoing" 标志。
     * 仅在 [Build.VERSION_CODES.BAKLAVA] 或更高版本下生效。
     */
    private fun promoted(b: NotificationCompat.Builder): NotificationCompat.Builder {
        // Adds the promoted-ongoing extra to compat builders only on BAKLAVA and above.
        if (Build.VERSION.SDK_INT >= 36) {
            val ext = Bundle()
            ext.putBoolean("android.requestPromotedOngoing", true)
            b.addExtras(ext)
        }
        return b
    }

    /** 常驻通知：显示未读数 + 点击打开主界面。 */
    private fun buildForegroundNotification(): Notification {
        // Opens MainActivity without an "open" extra.
        val openIntent = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        val title = "杭电墙 · 在线"
        // With unread = 3 the text becomes "3 条未读 · 正在接收消息" and sub becomes "3 条未读", which compose
        // passes on as short critical text.
        val n = unread.get()
        val text = if (n > 0) "${n} 条未读 · 正在接收消息" else "正在后台接收新消息"
        val sub = if (n > 0) "${n} 条未读" else null
        // The tag is not used as an id here: the foreground notification is always posted under
        // NOTIF_ID_FOREGROUND.
        return compose(
            title = title,
            body = text,
            tag = "foreground",
            open = null,
            courseId = null,
            isReminder = false,
            shortCritical = sub,
            ongoing = true,
            contentIntent = openIntent,
            mutePi = null,
            channelId = CHANNEL_MESSAGES,
            visibility = Notification.VISIBILITY_PRIVATE
        )
    }

    private fun refreshForeground() {
        try {
            // Posting under the same id that startForeground used replaces the ongoing
            // notification in place.
            NotificationManagerCompat.from(this)
                .notify(NOTIF_ID_FOREGROUND, buildForegroundNotification())
        } catch (e: Exception) {
            Log.w("HDUer", "refreshForeground failed", e)
        }
    }

    private fun handleFrame(event: String, data: String) {
        val me = Store.me(this)
        when (event) {
            "message", "room" -> {
                val j = JSONObject(data)
                // Frames with remind=true produce no notification and do not raise unread.
                if (j.optBoolean("remind")) return
                val from = j.optJSONObject("from")?.optString("name") ?: ""
                // Own messages are skipped only when the local name is known; with an empty name
                // every message notifies.
                if (me.isNotEmpty() && from == me) return
                // kind defaults to the event name, so a "room" frame without kind notifies as a
                // room message; a "message" frame without kind matches no branch but still counts
                // as unread.
                val kind = j.optString("kind", event)
                val text = j.optString("text")
                // The p2p and group tags are keyed by sender, so a newer message from the same
                // sender replaces the earlier notification (same tag, same hashCode id).
                when (kind) {
                    "p2p" -> notify("私聊 · $from", text, "p2p:$from")
                    "room" -> notify("房间 · $from", text, "room:${j.optString("roomId")}")
                    "group" -> notify("群聊 · $from", text, "group:$from")
                }
                // Counts every message frame that passed the filters, including kinds that showed
                // no notification.
                unread.incrementAndGet()
                refreshForeground()
            }
            "matched" -> {
                val j = JSONObject(data)
                // Repeats of the same matched event within the dedup window are dropped before
                // anything is shown.
                if (eventDedup(stableEventKey("matched", j))) return
                val name = j.optJSONObject("peer")?.optString("name").orEmpty()
                notify(
                    title = "匹配成功",
                    body = if (name.isEmpty()) "已为你匹配到一位同学" else "已与 $name 配对，可直接私聊",
                    tag = "matched"
                )
            }
            "wall-reply" -> {
                val j = JSONObject(data)
                if (eventDedup(stableEventKey("wall-reply", j))) return
                val r = j.optJSONObject("reply")
                val name = r?.optString("name").orEmpty()
                val rt = r?.optString("text").orEmpty()
                // The tag is per post, so a new reply to the same post replaces the previous reply
                // notification.
                notify(
                    title = "校园墙新回复",
                    body = "$name：$rt",
                    tag = "wall:" + j.optString("postId")
                )
            }
            "class-remind" -> {
                val j = JSONObject(data)
                if (eventDedup(stableEventKey("class-remind", j))) return // 本地去重
                val cid = j.optString("id")
                // The mute check runs after dedup, so a muted reminder still records its key in
                // seenEventKeys.
                if (isMutedToday(cid)) return
                val kind = j.optString("kind", "course")
                // Example: minutes = 15 gives "还有 15 分钟" in the title and "还有 15 分" as short text;
                // a missing or negative value gives "即将" and no short text.
                val minutes = if (j.optInt("minutes", -1) >= 0) j.optInt("minutes", -1) else -1
                val timeLabel = if (minutes >= 0) "还有 $minutes 分钟" else "即将"
                val title = if (kind == "event") "日程提醒 · $timeLabel 开始" else "课前提醒 · $timeLabel 上课"
                // The body joins only the non-empty fields with " · ", for example start, title
                // and "地点 A1" when teacher is empty.
                notify(
                    title = title,
                    body = listOf(
                        j.optString("start").takeIf { it.isNotEmpty() },
                        j.optString("title").takeIf { it.isNotEmpty() },
                        j.optString("place").takeIf { it.isNotEmpty() }?.let { "地点 $it" },
                        j.optString("teacher").takeIf { it.isNotEmpty() }
                    ).filterNotNull().joinToString(" · "),
                    tag = "remind:$cid",
                    open = "tt",
                    courseId = cid,
                    isReminder = true,
                    shortCritical = if (minutes >= 0) "还有 $minutes 分" else null
                )
            }
            "deadline-remind" -> {
                val j = JSONObject(data)
                if (eventDedup(stableEventKey("deadline-remind", j))) return // 本地去重
                val did = j.optString("id")
                if (isMutedToday(did)) return
                val title = "截止提醒 · " + j.optString("title")
                // A missing remainMin leaves the remaining time out of the body and the short text.
                val remainMin = j.optInt("remainMin", -1)
                val body = "DDL " + j.optString("deadlineText") +
                    if (remainMin >= 0) "，还有 $remainMin 分钟" else ""
                notify(
                    title = title, body = body,
                    tag = "deadline:$did", open = "tt",
                    courseId = did, isReminder = true,
                    shortCritical = if (remainMin >= 0) "还有 $remainMin 分" else null
                )
            }

            "ext-message" -> {
                val j = JSONObject(data)
                val msg = ExtMsg.fromJson(j.optJSONObject("msg"))
                // Quiet messages return before dedup, so they never register a key.
                if (msg.quiet) return // quiet 消息不弹通知
                if (eventDedup(stableEventKey("ext-message", j, msg))) return // 重复事件只展示一次
                val t = channelLabel(msg.channel)
                val body = if (msg.title.isNotEmpty()) msg.title else msg.text
                // Without an id the title becomes the tag, so ext messages with the same title
                // share one notification id.
                val tag = "ext:" + msg.id.ifEmpty { msg.title }
                notify("外部消息 · $t", body, tag, KEY_EXT_OPEN)
            }
        }
    }

    /** 发送单条通知；提醒类先由 ReminderDedup.active() 判定，已在提醒中则跳过。 */
    private fun notify(title: String, body: String, tag: String, open: String? = null,
                       courseId: String? = null, isReminder: Boolean = false, shortCritical: String? = null) {
        // A reminder is skipped when ReminderDedup.active returns true for its tag.
        if (isReminder && ReminderDedup.active(this, tag)) return
        // Each tag has its own request code, so a later notification does not rewrite the
        // extras of an earlier one's intent.
        val openIntent = PendingIntent.getActivity(
            this, tag.hashCode(),
            Intent(this, MainActivity::class.java).apply {
                if (open != null) putExtra("open", open)
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // The mute action exists only for reminders with a non-empty id; using the tag hash as
        // request code gives each reminder its own broadcast PendingIntent with its own extras.
        val mutePi = if (isReminder && courseId != null && courseId.isNotEmpty()) {
            val muteIntent = Intent(this, MuteTodayReceiver::class.java)
                .setAction(MuteTodayReceiver.ACTION_MUTE_TODAY)
                .putExtra("tag", tag)
                .putExtra("courseId", courseId)
                .putExtra("title", title)
            PendingIntent.getBroadcast(
                this, tag.hashCode(), muteIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        } else null
        val eventNotif = compose(
            title = title,
            body = body,
            tag = tag,
            open = open,
            courseId = courseId,
            isReminder = isReminder,
            shortCritical = shortCritical,
            ongoing = false,
            contentIntent = openIntent,
            mutePi = mutePi,
            channelId = if (isReminder) CHANNEL_REMINDERS else CHANNEL_MESSAGES,
            visibility = if (isReminder) Notification.VISIBILITY_PUBLIC else Notification.VISIBILITY_PRIVATE,
            fullScreenIntent = if (isReminder) {
                // The request code is the hash of "fsi:" plus the tag, so each reminder gets a
                // full-screen intent separate from its content intent, which uses the tag's hash.
                PendingIntent.getActivity(
                    this,
                    "fsi:$tag".hashCode(),
                    Intent(this, MainActivity::class.java).apply {
                        if (open != null) putExtra("open", open)
                        putExtra("tag", tag)
                        putExtra("isReminder", true)
                    },
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
            } else null
        )
        try {
            // The id is tag.hashCode(): equal tags replace each other, and different tags whose
            // hashes collide also replace each other.
            NotificationManagerCompat.from(this).notify(tag.hashCode(), eventNotif)
        } catch (e: Exception) {
            // A failure to post is only printed, and the event is not retried.
            e.printStackTrace()
        }
    }

    /**
     * 单点通知 builder：API 36+ 走原生 android.app.Notification.Builder，
     * <36 走 NotificationCompat.Builder。所有调用分支注意不要在 compat 中调用 API 36 方法。
     */
    private fun compose(
        title: String,
        body: String,
        tag: String,
        open: String?,
        courseId: String?,
        isReminder: Boolean,
        shortCritical: String?,
        ongoing: Boolean,
        contentIntent: PendingIntent,
        mutePi: PendingIntent?,
        channelId: String,
        visibility: Int,
        fullScreenIntent: PendingIntent? = null
    ): Notification {
        // The framework builder path is used on API 36 and above; only this path can set short
        // critical text.
        if (Build.VERSION.SDK_INT >= 36) {
            val builder = Notification.Builder(this, channelId)
                .setSmallIcon(android.R.drawable.ic_dialog_email)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(Notification.BigTextStyle().bigText(body))
                .setContentIntent(contentIntent)
                .setVisibility(visibility)
                .setOngoing(ongoing)
                .setAutoCancel(!ongoing)
                .setPriority(Notification.PRIORITY_HIGH)

            // 以下 API 可能不可用，失败只记日志，不影响普通通知发送。
            if (fullScreenIntent != null) {
                // Wrapped so an unavailable method is logged and the notification is still built
                // and posted.
                runCatching {
                    builder.setFullScreenIntent(fullScreenIntent, true)
                }.onFailure { e ->
                    Log.w("HDUer", "framework setFullScreenIntent unavailable", e)
                }
            }
            // Only the ongoing foreground notification asks to be promoted through the builder
            // method, and only on API 37 and above.
            if (ongoing && Build.VERSION.SDK_INT >= 37) {
                runCatching {
                    builder.javaClass.getMethod("setRequestPromotedOngoing", Boolean::class.javaPrimitiveType).invoke(builder, true)
                }.onFailure { e ->
                    Log.w("HDUer", "setRequestPromotedOngoing unavailable", e)
                }
            }
            // Unlike the builder call above, this extra is added to every notification on this
            // path, ongoing or not.
            val promoExtras = Bundle().apply {
                putBoolean("android.requestPromotedOngoing", true)
            }
            builder.addExtras(promoExtras)
            if (isReminder) {
                builder.setCategory(Notification.CATEGORY_REMINDER)
                // false so reposting a reminder under the same id sounds and vibrates again.
                builder.setOnlyAlertOnce(false)
                if (mutePi != null) {
                    builder.addAction(
                        android.R.drawable.ic_menu_close_clear_cancel,
                        "今日不再提醒", mutePi
                    )
                }
            }
            // Short critical text comes only from the foreground unread count or a reminder's
            // remaining minutes.
            if (!shortCritical.isNullOrEmpty()) {
                runCatching {
                    builder.javaClass.getMethod("setShortCriticalText", String::class.java).invoke(builder, shortCritical)
                }.onFailure { e ->
                    Log.w("HDUer", "setShortCriticalText unavailable", e)
                }
            }
            return builder.build()
        }

        // The compat path sets the same base fields but has no short critical text.
        val b = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(android.R.drawable.ic_dialog_email)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(contentIntent)
            .setVisibility(visibility)
            .setOngoing(ongoing)
            .setAutoCancel(!ongoing)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
        if (fullScreenIntent != null) {
            runCatching {
                b.setFullScreenIntent(fullScreenIntent, true)
            }.onFailure { e ->
                Log.w("HDUer", "compat setFullScreenIntent unavailable", e)
            }
        }
        if (isReminder) {
            b.setCategory(NotificationCompat.CATEGORY_REMINDER)
            b.setOnlyAlertOnce(false)
            if (mutePi != null) {
                b.addAction(
                    android.R.drawable.ic_menu_close_clear_cancel,
                    "今日不再提醒", mutePi
                )
            }
        }
        return promoted(b).build()
    }

    /**
     * Local date in yyyyMMdd, matching the suffix of the "id:yyyyMMdd" entries in the mute set.
     */
    private fun todayStamp(): String =
        SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date())

    private fun isMutedToday(courseId: String?): Boolean {
        if (courseId.isNullOrEmpty()) return false
        val set = getSharedPreferences(SP_NAME, MODE_PRIVATE)
            .getStringSet(SP_MUTE_SET, emptySet()) ?: emptySet()
        // Only entries stamped with today's date match, so a mute from yesterday no longer blocks
        // anything.
        return set.contains("$courseId:${todayStamp()}")
    }

    // ---------- 本地通知去重与稳定事件键 ----------

    /** true = 本地已见过（重复，丢弃展示）；false = 首见（展示并登记）。 */
    private fun eventDedup(key: String): Boolean {
        val now = System.currentTimeMillis()
        synchronized(seenEventKeys) {
            // Expired keys are purged under the lock on every call, so the map holds only keys
            // seen in the last ten minutes.
            seenEventKeys.entries.removeIf { now - it.value > EVENT_DEDUP_TTL_MS }
            val previous = seenEventKeys[key]
            if (previous != null && now - previous <= EVENT_DEDUP_TTL_MS) return true
            // First sighting: record the time and report it as new; a repeat within the window
            // then returns true.
            seenEventKeys[key] = now
            return false
        }
    }

    /** 稳定事件键：优先 msg / json 的 id；否则由发送方、ts 与文本哈希拼出。 */
    private fun stableEventKey(event: String, json: JSONObject, msg: ExtMsg? = null): String {
        // The msg id comes first, then the JSON id: a matched event with id "7" gets the key
        // "matched:7".
        val stableId = msg?.id?.takeIf { it.isNotEmpty() }
            ?: json.optString("id").takeIf { it.isNotEmpty() }
        if (stableId != null) return "$event:$stableId"
        // Actor is the first non-empty value of from.name, peer.id, peer.name or channel, and
        // empty if none is set.
        val actor = listOf(
            json.optJSONObject("from")?.optString("name"),
            json.optJSONObject("peer")?.optString("id"),
            json.optJSONObject("peer")?.optString("name"),
            json.optString("channel")
        ).firstOrNull { !it.isNullOrEmpty() }.orEmpty()
        val ts = json.optLong("ts", 0L)
        val text = json.optString("text").ifEmpty { json.optString("title") }
        // Key format is event:actor:ts:hash, where the hash is taken of text or title; if both are
        // empty it is the hash of the string form of the whole JSON's hash.
        return "$event:$actor:$ts:${text.ifEmpty { json.toString().hashCode().toString() }.hashCode()}"
    }

    /**
     * Unknown channel values get the generic label.
     */
    private fun channelLabel(ch: String) = when (ch) {
        "wechat" -> "微信"
        "dingtalk" -> "钉钉"
        "chaoxing" -> "学习通"
        else -> "其他"
    }

    // ---------- 传输弹性：退避 / 网络回调 / 断开即重连 ----------

    /** 重置退避序列（收到事件、连接建立时调用）。 */
    private fun resetBackoff() {
        backoffIndex.set(0)
    }

    /** 取下一个退避时长（3s/8s/15s/30s 封顶，加 0~1000ms 随机抖动）。 */
    private fun nextBackoffMs(): Long {
        // getAndIncrement means the first wait uses index 0: about 3000–3999 ms, then 8000–8999,
        // 15000–15999, then 30000–30999 from then on.
        val idx = backoffIndex.getAndIncrement()
        val base = BACKOFF_SEQUENCE[idx.coerceAtMost(BACKOFF_SEQUENCE.lastIndex)]
        // Jitter is 0 to 999 ms from a fresh Random on each call.
        return base + Random().nextInt(1000)
    }

    private fun sleepBackoff() {
        try {
            // An interrupted sleep ends early and re-sets the interrupt flag; the loop itself
            // exits only through stop or an InterruptedException that reaches it.
            Thread.sleep(nextBackoffMs())
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
        }
    }

    /** 注册 NetworkCallback，网络可用即断开阻塞 SSE 让重试立即重连。 */
    private fun registerNetworkCallback() {
        try {
            // The safe cast leaves the manager null when the service is missing, and registration
            // is then skipped.
            connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            val request = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()
            connectivityManager?.registerNetworkCallback(request, networkCallback)
        } catch (e: Exception) {
            // Only the exception's class name is logged; the service keeps running without
            // network-driven reconnects.
            Log.w("HDUer", "NotifyService registerNetworkCallback failed: ${e.javaClass.simpleName}")
        }
    }

    /** 断开 SSE 阻塞 readLine，让阻塞重试立即重连。 */
    private fun forceReconnect() {
        // getAndSet(null) lets only one caller disconnect a given connection, and does nothing
        // when no stream is open.
        val conn = connRef.getAndSet(null) ?: return
        runCatching { conn.disconnect() }
    }
}

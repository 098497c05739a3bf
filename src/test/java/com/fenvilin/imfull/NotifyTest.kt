/*
 * Runs NotifyService under Robolectric and pushes frames into its stream through the stub backend,
 * then checks what reaches the NotificationManager: titles, texts, channels, actions and the
 * unread count shown in the foreground notification. Setup logs in one account only through the
 * API as a sender and signs in the other, so the service streams for "21050061". The single test
 * moves in order through message kinds, clearing unread, match, wall and external messages,
 * reminders and mutes, a dropped stream and its reconnect, and finally stop. Later stages depend
 * on state from earlier ones, so the order of steps must be kept.
 */
package com.fenvilin.imfull

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import com.fenvilin.imfull.stub.Backend
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** NotifyService: each frame kind to its notification, the skips, the unread count, stop. */
@RunWith(RobolectricTestRunner::class)
class NotifyTest {

    private lateinit var tokenA: String
    private lateinit var tokenB: String
    /**
     * A getter, so each use reads the shadow of the current NotificationManager.
     */
    private val nm get() = shadowOf(appCtx.getSystemService(NotificationManager::class.java))

    @Before fun setUp() {
        freshBackend()
        // The sender only needs a token; signIn below makes "朱一" the account the service listens
        // as.
        tokenB = ImApi.login("21050062", "秦二").json!!.getString("token")
        tokenA = signIn("21050061", "朱一")
    }

    private fun titles() = nm.allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE).orEmpty() }
    /**
     * Reads the text of the foreground notification by its fixed id, or null while none is posted.
     */
    private fun foregroundText() = nm.getNotification(NotifyService.NOTIF_ID_FOREGROUND)?.extras?.getString(Notification.EXTRA_TEXT)

    /**
     * Wall-clock time shifted by whole minutes, formatted as HH:mm in Locale.ROOT so digits do not
     * depend on the device locale.
     */
    private fun hhmm(minutesFromNow: Int) = SimpleDateFormat("HH:mm", Locale.ROOT).format(Date(System.currentTimeMillis() + minutesFromNow * 60_000L))
    /**
     * Maps Calendar's Sunday=1..Saturday=7 onto Monday=1..Sunday=7: Monday gives (2+5)%7+1 = 1 and
     * Sunday gives (1+5)%7+1 = 7.
     */
    private fun today() = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1

    @Test fun framesBecomeNotificationsWithSkipsAndUnread() {
        val controller = Robolectric.buildService(NotifyService::class.java,
            Intent(appCtx, NotifyService::class.java).setAction(NotifyService.ACTION_START)).create().startCommand(0, 1)
        val svc = controller.get()
        controller.startCommand(0, 2)                               // a second start, as a sticky restart: still one stream
        // The service's stream counts as connected once the stub lists this student number as
        // online.
        waitUntil { "21050061" in Backend.onlineSids() }
        assertEquals("正在后台接收新消息", shadowOf(svc).lastForegroundNotification.extras.getString(Notification.EXTRA_TEXT))

        ImApi.sendMessage(tokenB, "p2p:21050061", "在吗", null)
        ImApi.sendMessage(tokenB, "group", "开会了", null)
        // A message the user sent themself must not raise a notification titled "群聊 · 朱一" or add
        // to unread.
        ImApi.sendMessage(tokenA, "group", "我自己发的", null)
        val room = ImApi.createRoom(tokenB, "羽毛球", "circle", "").json!!.getJSONObject("room").getString("id")
        ImApi.joinRoom(tokenA, room)
        ImApi.sendMessage(tokenB, "room:$room", "周五打球", null)
        // A group message flagged remind=true from "系统"; the unread count below stays at 3, so
        // this frame does not add to unread.
        Backend.push(setOf("21050061"), "message", JSONObject().put("kind", "group").put("remind", true)
            .put("from", JSONObject().put("name", "系统")).put("text", "提醒消息"))
        waitUntil { titles().containsAll(listOf("私聊 · 秦二", "群聊 · 秦二", "房间 · 秦二")) }
        // Three incoming messages from "秦二" (private, group and room) make the unread count 3.
        waitUntil { foregroundText() == "3 条未读 · 正在接收消息" }
        // Waits a little longer and checks again, so a late frame raising the count past 3 would
        // be caught.
        Thread.sleep(300); waitUntil { true }
        assertEquals("3 条未读 · 正在接收消息", foregroundText())
        assertFalse(titles().contains("群聊 · 朱一"))

        // The broadcast is scoped to this package, as the main screen sends it, and resets the
        // foreground text.
        appCtx.sendBroadcast(Intent(NotifyService.ACTION_CLEAR_UNREAD).setPackage(appCtx.packageName))
        waitUntil { foregroundText() == "正在后台接收新消息" }

        // matched, wall-reply, ext-message (quiet skipped, repeats shown once)
        ImApi.matchStart(tokenB); ImApi.matchStart(tokenA)
        val post = ImApi.wallPost(tokenA, "有人一起自习吗").json!!.getJSONObject("post").getString("id")
        ImApi.wallReply(tokenB, post, "我来")
        val ext = JSONObject().put("msg", JSONObject().put("id", "x9").put("channel", "dingtalk").put("title", "审批通过").put("text", ""))
        Backend.push(setOf("21050061"), "ext-message", ext)
        Backend.push(setOf("21050061"), "ext-message", ext)
        Backend.push(setOf("21050061"), "ext-message", JSONObject().put("msg", JSONObject().put("id", "x10").put("quiet", true).put("title", "静默")))
        waitUntil { titles().containsAll(listOf("匹配成功", "校园墙新回复", "外部消息 · 钉钉")) }
        val wall = nm.allNotifications.first { it.extras.getString(Notification.EXTRA_TITLE) == "校园墙新回复" }
        // The wall reply's text joins the replier's name and the reply with a full-width colon.
        assertEquals("秦二：我来", wall.extras.getString(Notification.EXTRA_TEXT))

        // class and deadline reminders from the stand-in's courses; one muted today is skipped
        val course = ImApi.ttAdd(tokenA, JSONObject().put("title", "线性代数").put("day", today()).put("start", hhmm(10))
            .put("end", hhmm(11)).put("place", "7教 105")).json!!.getJSONObject("course").getString("id")
        ImApi.ttAdd(tokenA, JSONObject().put("kind", "event").put("title", "实验报告").put("deadline", System.currentTimeMillis() + 20 * 60_000L))
        waitUntil { titles().any { it.startsWith("课前提醒 · 还有") } && titles().contains("截止提醒 · 实验报告") }
        val remind = nm.allNotifications.first { it.extras.getString(Notification.EXTRA_TITLE)!!.startsWith("课前提醒") }
        assertEquals(listOf("今日不再提醒"), remind.actions.map { it.title.toString() })
        assertTrue(remind.extras.getString(Notification.EXTRA_TEXT)!!.contains("线性代数 · 地点 7教 105"))
        assertEquals(NotifyService.CHANNEL_REMINDERS, remind.channelId)

        // Mutes are stored as "courseId:yyyyMMdd" in the "im_full" preferences, here for today's
        // date in the default locale.
        appCtx.getSharedPreferences("im_full", 0).edit()
            .putStringSet("mute_today", setOf("c-muted:" + SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date()))).commit()
        val before = nm.allNotifications.size
        // The muted course is skipped, and the real course was already reminded above, so neither
        // push may add a notification.
        Backend.push(setOf("21050061"), "class-remind", JSONObject().put("id", "c-muted").put("minutes", 5).put("title", "体育"))
        Backend.push(setOf("21050061"), "class-remind", JSONObject().put("id", course).put("minutes", 9).put("title", "线性代数"))
        // Gives the frames time to arrive before checking that nothing was added.
        Thread.sleep(500)
        waitUntil { true }
        assertEquals(before, nm.allNotifications.size)

        // the stream ends: the service connects again
        Backend.closeStreams("21050061")
        waitUntil { "21050061" !in Backend.onlineSids() }
        // Allows up to 12 seconds for the service to notice the closed stream and connect again.
        waitUntil(12_000) { "21050061" in Backend.onlineSids() }
        ImApi.sendMessage(tokenB, "p2p:21050061", "重连后", null)
        waitUntil { nm.allNotifications.any { it.extras.getString(Notification.EXTRA_TEXT) == "重连后" } }
        // each notification keeps its own intent: after the reminders the external message still opens its conversation
        val extNote = nm.allNotifications.first { it.extras.getString(Notification.EXTRA_TITLE) == "外部消息 · 钉钉" }
        assertEquals(NotifyService.KEY_EXT_OPEN, shadowOf(extNote.contentIntent).savedIntent.getStringExtra("open"))

        // Sending ACTION_STOP straight to onStartCommand makes the service stop itself.
        svc.onStartCommand(Intent(NotifyService.ACTION_STOP), 0, 3)
        assertTrue(shadowOf(svc).isStoppedBySelf)
        controller.destroy()
    }
}

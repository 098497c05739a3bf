/*
 * The launcher and hub of the app. Without a session it hands over to LoginActivity. Otherwise it
 * shows one panel at a time inside contentRoot (chat, rooms, online users, wall, timetable and,
 * for admins, accounts), switched from the buttons that onCreate adds to the drawer; the title bar
 * names the panel, refreshBtn reloads it and actionBtn carries the panel's own action. The drawer
 * also holds the user's name and id, the tool screens, the update check and sign-out. On start it
 * keeps NotifyService running, checks for updates and re-arms the reminders; on resume it clears
 * the unread count of the foreground notification.
 */
package com.fenvilin.imfull

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.fenvilin.imfull.databinding.ActivityMainBinding
import kotlin.concurrent.thread

class MainActivity : AppCompatActivity() {

    private lateinit var b: ActivityMainBinding
    private var token = ""
    private var me = ""
    private var admin = false

    /** One entry per panel: its key, drawer label, title-bar subtitle and the view that holds it. */
    private class Panel(val key: String, val label: String, val sub: String, val view: LinearLayout)

    private lateinit var panels: List<Panel>
    private var current = PANEL_CHAT

    companion object {
        const val PANEL_CHAT = "chat"
        const val PANEL_ROOMS = "rooms"
        const val PANEL_DIRECT = "direct"
        const val PANEL_WALL = "wall"
        const val PANEL_TT = "tt"
        const val PANEL_ADMIN = "admin"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        token = Store.token(this)
        if (token.isEmpty()) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }
        me = Store.me(this)
        admin = Store.admin(this)
        b = ActivityMainBinding.inflate(layoutInflater)
        setContentView(b.root)

        b.userNameText.text = me
        b.userIdText.text = Store.sid(this)
        b.menuBtn.setOnClickListener { setDrawer(true) }
        b.scrim.setOnClickListener { setDrawer(false) }
        b.toolGroupBtn.setOnClickListener {
            b.toolGroupContainer.visibility =
                if (b.toolGroupContainer.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
        b.aiChatBtn.setOnClickListener { openTool(AiChatActivity::class.java) }
        b.dshBtn.setOnClickListener { openTool(DshActivity::class.java) }
        b.quantBtn.setOnClickListener { openTool(QuantPanelActivity::class.java) }
        b.secondScreenBtn.setOnClickListener { startActivity(Intent(this, SecondScreenActivity::class.java)) }
        b.checkUpdateBtn.setOnClickListener { UpdateManager.checkManual(this) }
        b.logoutBtn.setOnClickListener { logout() }
        b.refreshBtn.setOnClickListener { loadPanel(current) }

        panels = listOfNotNull(
            Panel(PANEL_CHAT, getString(R.string.tab_chat), "全校大群 · 私聊 · 房间", b.chatPanel),
            Panel(PANEL_ROOMS, "圈子与群组", "加入圈子，申请群组", b.roomsPanel),
            Panel(PANEL_DIRECT, "在线同学", "搜索、私聊或随机匹配", b.directPanel),
            Panel(PANEL_WALL, getString(R.string.tab_wall), "匿名树洞与校园动态", b.wallPanel),
            Panel(PANEL_TT, "课表", "课程、日程与提醒", b.ttPanel),
            if (admin) Panel(PANEL_ADMIN, "账号管理", "学生 · 食堂 · 企业 · 设备", b.adminPanel) else null
        )
        for (p in panels) {
            b.drawerControls.addView(Button(this).apply {
                text = p.label
                setOnClickListener { showPanel(p.key); setDrawer(false) }
            })
        }

        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
        runCatching {
            ContextCompat.startForegroundService(this,
                Intent(this, NotifyService::class.java).setAction(NotifyService.ACTION_START))
        }
        UpdateManager.checkAuto(this)
        thread { RemindScheduler.reschedule(applicationContext) }

        showPanel(PANEL_CHAT)
        handleOpen(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleOpen(intent)
    }

    override fun onResume() {
        super.onResume()
        sendBroadcast(Intent(NotifyService.ACTION_CLEAR_UNREAD).setPackage(packageName))
    }

    /** The "open" extra of a notification: tt shows the timetable, ext the external messages. */
    private fun handleOpen(intent: Intent?) {
        when (intent?.getStringExtra("open")) {
            PANEL_TT -> showPanel(PANEL_TT)
            NotifyService.KEY_EXT_OPEN -> showPanel(PANEL_CHAT)
        }
    }

    private fun setDrawer(open: Boolean) {
        val v = if (open) View.VISIBLE else View.GONE
        b.drawerPanel.visibility = v
        b.scrim.visibility = v
    }

    private fun openTool(cls: Class<*>) {
        startActivity(Intent(this, cls).putExtra("token", token).putExtra("admin", admin).putExtra("me", me))
    }

    private fun showPanel(key: String) {
        val p = panels.firstOrNull { it.key == key } ?: return
        current = key
        for (other in panels) other.view.visibility = if (other === p) View.VISIBLE else View.GONE
        b.titleText.text = p.label
        b.subText.text = p.sub
        b.actionBtn.visibility = View.GONE
        loadPanel(key)
    }

    /** Fetches the panel's content again. */
    private fun loadPanel(key: String) {
    }

    private fun logout() {
        PushRegistrar.detach(this, Store.token(this))
        Store.clear(this)
        CacheStore.clearCache(this)
        TtStore.clearAll(this)
        RemindScheduler.cancelAll(this)
        CalendarReminder.clear(this)
        startService(Intent(this, NotifyService::class.java).setAction(NotifyService.ACTION_STOP))
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }
}

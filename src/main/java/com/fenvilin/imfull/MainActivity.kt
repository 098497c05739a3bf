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
import android.graphics.BitmapFactory
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.fenvilin.imfull.databinding.ActivityMainBinding
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import kotlin.math.max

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
        private const val KEY_GROUP = "group"
        private const val KEY_EXT = "ext"
        private const val SAMPLE_RATE = 16000
    }

    // 聊天
    private val convs = ArrayList<Conv>()
    private val messages = HashMap<String, MutableList<Msg>>()
    private val shownMsgs = ArrayList<Msg>()
    private lateinit var convAdapter: ConvAdapter
    private lateinit var msgAdapter: MsgAdapter
    /** Key of the conversation shown in msgList, null while the list shows. */
    private var openKey: String? = null
    private val streamStop = AtomicBoolean(false)
    private lateinit var ptt: PttOverlay
    @Volatile private var recording = false
    private var recThread: Thread? = null
    private val pcm = ArrayList<Short>()
    private var pttAction = PttOverlay.ACTION_DEFAULT

    // 房间 / 在线
    private lateinit var roomAdapter: RoomPanelAdapter
    private val online = ArrayList<Profile>()
    private val onlineShown = ArrayList<Conv>()
    private lateinit var onlineAdapter: ConvAdapter
    private var matching = false

    // 校园墙 / 账号管理
    private val posts = ArrayList<WallPost>()
    private lateinit var wallAdapter: WallAdapter
    private val adminRows = ArrayList<AdminRow>()

    // 课表
    private val courses = ArrayList<Course>()
    private lateinit var courseAdapter: CourseAdapter
    private val calendarPerm = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        thread { RemindScheduler.reschedule(applicationContext) }
    }
    private val pickTtImage = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) cropTtImage(uri)
    }
    private val cropTt = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        val dataUrl = res.data?.getStringExtra("dataUrl")
        if (res.resultCode == RESULT_OK && !dataUrl.isNullOrEmpty()) {
            TtStore.saveDraft(this, dataUrl, "gallery")
            uploadTtDraft()
        }
    }

    private val pickChatImage = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) sendImage(uri)
    }
    private val audioPerm = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) toast("未授予录音权限")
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
            Panel(PANEL_WALL, getString(R.string.tab_wall), "校园动态，点赞与回复", b.wallPanel),
            Panel(PANEL_TT, "课表", "课程、日程与提醒", b.ttPanel),
            if (admin) Panel(PANEL_ADMIN, "账号管理", "学生 · 食堂 · 企业 · 设备", b.adminPanel) else null
        )
        for (p in panels) {
            b.drawerControls.addView(Button(this).apply {
                text = p.label
                setOnClickListener { showPanel(p.key); setDrawer(false) }
            })
        }
        setupChat()
        setupRooms()
        setupWall()
        setupAdmin()
        setupTt()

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
        startStream()
    }

    override fun onDestroy() {
        streamStop.set(true)
        recording = false
        if (::ptt.isInitialized) ptt.release()
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (openKey != null) closeConv() else super.onBackPressed()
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
            NotifyService.KEY_EXT_OPEN -> { showPanel(PANEL_CHAT); openConv(extConv().key) }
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
        if (openKey != null) closeConv()
        b.titleText.text = p.label
        b.subText.text = p.sub
        b.actionBtn.visibility = if (key == PANEL_ROOMS || key == PANEL_DIRECT) View.VISIBLE else View.GONE
        b.actionBtn.text = when (key) {
            PANEL_ROOMS -> getString(R.string.new_room)
            else -> getString(if (matching) R.string.match_cancel else R.string.match_start)
        }
        b.actionBtn.setOnClickListener { if (current == PANEL_ROOMS) createRoomDialog() else toggleMatch() }
        if (key == PANEL_TT && !CalendarReminder.hasPermission(this)) {
            calendarPerm.launch(arrayOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR))
        }
        loadPanel(key)
    }

    /** Fetches the panel's content again. */
    private fun loadPanel(key: String) {
        when (key) {
            PANEL_CHAT -> loadHistory(openKey ?: KEY_GROUP)
            PANEL_ROOMS -> loadRooms()
            PANEL_DIRECT -> loadOnline()
            PANEL_WALL -> loadWall()
            PANEL_ADMIN -> loadAdmin()
            PANEL_TT -> { uploadTtDraft(); loadTt() }
        }
    }

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

    /** Runs call on a worker thread and hands its result to done on the main thread. */
    private fun api(call: () -> ImApi.ApiResult, done: (ImApi.ApiResult) -> Unit) {
        thread { val r = call(); runOnUiThread { if (!isDestroyed) done(r) } }
    }

    /** A change on the server: a failure toasts (as does success when okText is given), then the panel reloads. */
    private fun act(reload: () -> Unit, okText: String? = null, call: () -> ImApi.ApiResult) {
        api(call) { r -> (if (r.code == 200) okText else r.error ?: "网络异常")?.let { toast(it) }; reload() }
    }

    private fun objects(arr: JSONArray?): List<JSONObject> =
        (0 until (arr?.length() ?: 0)).mapNotNull { arr!!.optJSONObject(it) }

    // ========== 聊天面板 ==========

    private fun setupChat() {
        val snap = CacheStore.load(this)
        convs.addAll(snap.convs)
        snap.messages.forEach { (k, v) -> messages[k] = v.toMutableList() }
        conv(KEY_GROUP, "group", getString(R.string.global_group))
        convAdapter = ConvAdapter(convs, { openConv(it.key) })
        b.convList.layoutManager = LinearLayoutManager(this)
        b.convList.adapter = convAdapter
        msgAdapter = MsgAdapter(shownMsgs, me, token)
        b.msgList.layoutManager = LinearLayoutManager(this)
        b.msgList.adapter = msgAdapter
        ptt = PttOverlay(this, true)
        b.sendBtn.setOnClickListener { sendText() }
        b.imgBtn.setOnClickListener { pickChatImage.launch("image/*") }
        b.micBtn.setOnTouchListener { _, ev -> onMicTouch(ev) }
        refreshConvs()
    }

    /** The conversation under key, added to the list when it is new. */
    private fun conv(key: String, type: String, title: String, peerName: String? = null, roomId: String? = null): Conv =
        convs.firstOrNull { it.key == key }
            ?: Conv(key, type, title, "", "", 0L, 0, peerName, roomId).also { convs.add(it) }

    private fun extConv() = conv(KEY_EXT, KEY_EXT, "外部消息")

    /** Global group first, then the most recent; saved to the cache on every change. */
    private fun refreshConvs() {
        convs.sortWith(compareBy<Conv> { it.key != KEY_GROUP }.thenByDescending { it.ts })
        convAdapter.notifyDataSetChanged()
        CacheStore.save(this, convs, messages)
    }

    private fun openConv(key: String) {
        val c = convs.firstOrNull { it.key == key } ?: return
        openKey = key
        c.unread = 0
        b.convList.visibility = View.GONE
        b.msgList.visibility = View.VISIBLE
        b.inputBar.visibility = if (c.type == KEY_EXT) View.GONE else View.VISIBLE
        b.titleText.text = c.title
        b.subText.text = when (c.type) { "p2p" -> "私聊"; "room" -> "房间"; "group" -> "群聊"; else -> "外部消息" }
        renderMsgs()
        refreshConvs()
        if (c.type != KEY_EXT) loadHistory(key)
    }

    private fun closeConv() {
        openKey = null
        b.convList.visibility = View.VISIBLE
        b.msgList.visibility = View.GONE
        b.inputBar.visibility = View.GONE
        panels.firstOrNull { it.key == current }?.let { b.titleText.text = it.label; b.subText.text = it.sub }
    }

    private fun renderMsgs() {
        shownMsgs.clear()
        openKey?.let { shownMsgs.addAll(messages[it].orEmpty()) }
        msgAdapter.notifyDataSetChanged()
        if (shownMsgs.isNotEmpty()) b.msgList.scrollToPosition(shownMsgs.size - 1)
    }

    /** Adds the messages not held yet (matched by id), in time order; returns how many were new. */
    private fun addMsgs(key: String, list: List<Msg>): Int {
        val cur = messages.getOrPut(key) { ArrayList() }
        val fresh = list.filter { m -> m.id.isEmpty() || cur.none { it.id == m.id } }
        cur.addAll(fresh)
        cur.sortWith(MsgTsComparator())
        return fresh.size
    }

    private fun msgOf(j: JSONObject): Msg {
        val from = Profile.fromJson(j.optJSONObject("from"))
        return Msg(j.optString("id"), j.optString("kind", "group"), from, j.optString("to").ifEmpty { null },
            j.optString("text"), j.optLong("ts"), j.optString("roomId").ifEmpty { null }, false, j.optBoolean("ai"),
            from.sid.isNotEmpty() && from.sid == Store.sid(this), j.optString("msgType"), j.optString("attName"),
            j.optLong("attSize"), j.optString("attFile"), j.optInt("attDuration"))
    }

    private fun preview(m: Msg) = when (m.msgType) {
        "image" -> "[图片]"
        "audio", "voice" -> "[语音]"
        else -> m.text
    }

    private fun loadHistory(key: String) {
        api({ ImApi.messages(token, key) }) { r ->
            if (r.code != 200) return@api
            val list = objects(r.json?.optJSONArray("messages")).map { msgOf(it) }
            addMsgs(key, list)
            convs.firstOrNull { it.key == key }?.let { c ->
                list.maxByOrNull { it.ts }?.let { last -> if (last.ts >= c.ts) { c.ts = last.ts; c.lastText = preview(last) } }
            }
            if (openKey == key) renderMsgs()
            refreshConvs()
        }
    }

    /** A message frame or a send answer: lands in its conversation, unread unless shown or mine. */
    private fun receive(j: JSONObject) {
        val m = msgOf(j)
        val c = when (m.kind) {
            "p2p" -> {
                val sid = if (m.mine) m.to.orEmpty() else m.from.sid
                val name = if (m.mine) j.optString("toName") else m.from.name
                conv("p2p:$sid", "p2p", name, peerName = name)
            }
            "room" -> conv("room:${m.roomId}", "room", j.optString("roomName"), roomId = m.roomId)
            else -> conv(KEY_GROUP, "group", getString(R.string.global_group))
        }
        if (addMsgs(c.key, listOf(m)) == 0) return
        if (m.ts >= c.ts) { c.ts = m.ts; c.lastText = preview(m) }
        if (openKey == c.key) renderMsgs() else if (!m.mine) c.unread++
        refreshConvs()
    }

    private fun receiveExt(x: ExtMsg) {
        val c = extConv()
        val now = System.currentTimeMillis()
        val text = listOf(x.title, x.text).filter { it.isNotEmpty() }.joinToString("\n")
        if (addMsgs(KEY_EXT, listOf(Msg(x.id, KEY_EXT, Profile(x.channel, null, null, null), null, text, now,
                null, false, false, false))) == 0) return
        c.ts = now
        c.lastText = text
        if (openKey == KEY_EXT) renderMsgs() else c.unread++
        refreshConvs()
    }

    /** The in-app event stream: reconnects until the screen is destroyed. */
    private fun startStream() {
        thread(isDaemon = true) {
            val urls = ImApi.eventUrls("/im/events?token=${URLEncoder.encode(token, "UTF-8")}")
            while (!streamStop.get()) {
                SseReader.listenFallback(urls, { f -> runOnUiThread { if (!isDestroyed) onFrame(f) } }, streamStop)
                if (!streamStop.get()) runCatching { Thread.sleep(3000) }
            }
        }
    }

    private fun onFrame(f: SseReader.Frame) {
        val j = runCatching { JSONObject(f.data) }.getOrNull() ?: return
        when (f.event) {
            "message", "room" -> receive(j)
            "matched" -> {
                matching = false
                if (current == PANEL_DIRECT) b.actionBtn.text = getString(R.string.match_start)
                openP2p(Profile.fromJson(j.optJSONObject("peer")))
            }
            "ext-message" -> receiveExt(ExtMsg.fromJson(j.optJSONObject("msg")))
            "dsh" -> DshBus.emit()
        }
    }

    private fun openP2p(p: Profile) {
        if (p.sid.isEmpty()) return
        showPanel(PANEL_CHAT)
        openConv(conv("p2p:${p.sid}", "p2p", p.name, peerName = p.name).key)
    }

    private fun sendText() {
        val key = openKey ?: return
        val text = b.inputText.text.toString().trim()
        if (text.isEmpty()) return
        b.inputText.setText("")
        val anon = anonName()
        thread { deliver(key, text, anon) }
    }

    private fun anonName(): String? = if (b.anonCheck.isChecked) getString(R.string.anonymous) else null

    /** Sends on the calling worker thread; the answer lands like a frame, a failure toasts. */
    private fun deliver(key: String, text: String, anon: String?, msgType: String = "", file: String = "",
                        name: String = "", size: Long = 0, duration: Int = 0) {
        val r = ImApi.sendMessage(token, key, text, anon, msgType, file, name, size, duration)
        runOnUiThread {
            val m = r.json?.optJSONObject("message")
            if (r.code == 200 && m != null) receive(m) else toast("发送失败：${r.error ?: "网络异常"}")
        }
    }

    private fun sendImage(uri: Uri) {
        val key = openKey ?: return
        val anon = anonName()
        thread {
            val bytes = runCatching { contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
            if (bytes == null) { runOnUiThread { toast("图片读取失败") }; return@thread }
            val name = uri.lastPathSegment?.substringAfterLast('/') ?: "image.jpg"
            val up = ImApi.upload(token, bytes, name, contentResolver.getType(uri) ?: "image/jpeg")
            val file = up.json?.optString("file").orEmpty()
            if (file.isEmpty()) { runOnUiThread { toast("图片上传失败：${up.error ?: "网络异常"}") }; return@thread }
            deliver(key, "", anon, "image", file, name, bytes.size.toLong())
        }
    }

    // 按住说话：16 kHz 单声道 PCM；松开默认发语音，上滑可转文字或撤销
    private fun onMicTouch(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    startRecord(ev.rawY)
                } else audioPerm.launch(Manifest.permission.RECORD_AUDIO)
            }
            MotionEvent.ACTION_MOVE -> if (recording) pttAction = ptt.move(ev.rawY)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (recording) {
                finishRecord(if (ev.actionMasked == MotionEvent.ACTION_CANCEL) PttOverlay.ACTION_CANCEL else pttAction)
            }
        }
        return true
    }

    private fun startRecord(downY: Float) {
        if (openKey == null || recording) return
        recording = true
        pttAction = PttOverlay.ACTION_DEFAULT
        synchronized(pcm) { pcm.clear() }
        ptt.show(downY)
        recThread = thread {
            val minBuf = max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 6400)
            val rec = runCatching {
                AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBuf)
            }.getOrNull()
            if (rec == null || rec.state != AudioRecord.STATE_INITIALIZED) {
                rec?.release()
                runOnUiThread { recording = false; ptt.hide(); toast("麦克风不可用") }
                return@thread
            }
            try {
                rec.startRecording()
                val chunk = ShortArray(3200)
                while (recording) {
                    val n = rec.read(chunk, 0, chunk.size)
                    if (n > 0) synchronized(pcm) { for (i in 0 until n) pcm.add(chunk[i]) }
                }
            } finally {
                runCatching { rec.stop() }
                rec.release()
            }
        }
    }

    private fun finishRecord(action: String) {
        recording = false
        ptt.hide()
        val key = openKey ?: return
        val anon = anonName()
        val worker = recThread
        thread {
            worker?.join()
            val samples = synchronized(pcm) { pcm.toShortArray() }
            if (action == PttOverlay.ACTION_CANCEL) return@thread
            if (samples.size < SAMPLE_RATE / 2) { runOnUiThread { toast("录音太短，请再说一次") }; return@thread }
            val wav = AiAudio.encodeWav(samples)
            if (action == PttOverlay.ACTION_TEXT) {
                val r = AiApi.asr(wav)
                if (r.ok) deliver(key, r.text, anon) else runOnUiThread { toast(r.error ?: "识别失败") }
                return@thread
            }
            val up = ImApi.upload(token, wav, "voice.wav", "audio/wav")
            val file = up.json?.optString("file").orEmpty()
            if (file.isEmpty()) { runOnUiThread { toast("语音上传失败：${up.error ?: "网络异常"}") }; return@thread }
            deliver(key, "", anon, "voice", file, "voice.wav", wav.size.toLong(), max(1, samples.size / SAMPLE_RATE))
        }
    }

    // ========== 房间面板 ==========

    private fun setupRooms() {
        roomAdapter = RoomPanelAdapter(onOpen = { openRoom(it) }, onAction = { joinRoom(it) }, onManage = { manageRoom(it) })
        b.roomsList.layoutManager = LinearLayoutManager(this)
        b.roomsList.adapter = roomAdapter
        onlineAdapter = ConvAdapter(onlineShown, { c -> online.firstOrNull { "p2p:${it.sid}" == c.key }?.let { openP2p(it) } })
        b.directList.layoutManager = LinearLayoutManager(this)
        b.directList.adapter = onlineAdapter
        b.directSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) { filterOnline() }
        })
    }

    private fun loadRooms() {
        api({ ImApi.rooms(token) }) { r ->
            if (r.code != 200) { toast(r.error ?: "网络异常"); return@api }
            val rooms = objects(r.json?.optJSONArray("rooms")).map { RoomInfo.fromJson(it) }
            val others = rooms.filter { it.myStatus != "member" }
            roomAdapter.submit(listOf(
                RoomPanelAdapter.Section("我的房间", rooms.filter { it.myStatus == "member" }),
                RoomPanelAdapter.Section("圈子", others.filter { it.type == "circle" }),
                RoomPanelAdapter.Section("群组", others.filter { it.type != "circle" })
            ))
            if (current == PANEL_ROOMS) b.subText.text = if (rooms.isEmpty()) getString(R.string.empty_room) else "共 ${rooms.size} 个房间"
        }
    }

    private fun openRoom(r: RoomInfo) {
        showPanel(PANEL_CHAT)
        openConv(conv("room:${r.id}", "room", r.name, roomId = r.id).key)
    }

    private fun joinRoom(r: RoomInfo) {
        api({ ImApi.joinRoom(token, r.id) }) { res ->
            if (res.code != 200) { toast(res.error ?: "网络异常"); return@api }
            toast(if (r.type == "circle") "已加入 ${r.name}" else "已提交申请，等待房主通过")
            loadRooms()
        }
    }

    /** Long press: the host approves, kicks and invites; a member leaves. */
    private fun manageRoom(r: RoomInfo) {
        if (r.iAmHost) {
            val mySid = Store.sid(this)
            val actions = ArrayList<Pair<String, () -> ImApi.ApiResult>>()
            r.applicants.forEach { a -> actions.add("通过 ${a.name}（${a.sid}）" to { ImApi.approveApplicant(token, r.id, a.sid) }) }
            r.members.filter { it.sid != mySid }.forEach { m ->
                actions.add("${getString(R.string.kick)} ${m.name}" to { ImApi.kickMember(token, r.id, m.sid) })
            }
            AlertDialog.Builder(this).setTitle(r.name)
                .setItems((actions.map { it.first } + getString(R.string.invite)).toTypedArray()) { _, i ->
                    if (i < actions.size) act(::loadRooms, "已完成", actions[i].second) else inviteDialog(r)
                }
                .setNegativeButton("关闭", null).show()
        } else if (r.myStatus == "member") {
            AlertDialog.Builder(this).setTitle(r.name).setMessage("退出这个房间？")
                .setPositiveButton("退出") { _, _ -> act(::loadRooms, "已完成") { ImApi.leaveRoom(token, r.id) } }
                .setNegativeButton("取消", null).show()
        }
    }

    private fun inviteDialog(r: RoomInfo) {
        val input = EditText(this).apply { hint = getString(R.string.sid_hint) }
        AlertDialog.Builder(this).setTitle("${getString(R.string.invite)}到 ${r.name}").setView(input)
            .setPositiveButton(R.string.invite) { _, _ ->
                val sid = input.text.toString().trim()
                if (sid.isNotEmpty()) act(::loadRooms, "已完成") { ImApi.inviteMember(token, r.id, sid) }
            }
            .setNegativeButton("取消", null).show()
    }

    private fun createRoomDialog() {
        val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(48, 16, 48, 0) }
        val name = EditText(this).apply { hint = "房间名" }
        val type = RadioGroup(this).apply { orientation = RadioGroup.HORIZONTAL }
        val circle = RadioButton(this).apply { text = "圈子（直接加入）"; id = View.generateViewId() }
        val group = RadioButton(this).apply { text = "群组（需房主通过）"; id = View.generateViewId() }
        type.addView(circle); type.addView(group); type.check(circle.id)
        val desc = EditText(this).apply { hint = "简介" }
        box.addView(name); box.addView(type); box.addView(desc)
        AlertDialog.Builder(this).setTitle(R.string.new_room).setView(box)
            .setPositiveButton("创建") { _, _ ->
                val t = if (type.checkedRadioButtonId == group.id) "group" else "circle"
                act(::loadRooms, "已完成") { ImApi.createRoom(token, name.text.toString().trim(), t, desc.text.toString().trim()) }
            }
            .setNegativeButton("取消", null).show()
    }

    // ========== 在线同学 / 随机匹配 ==========

    private fun loadOnline() {
        api({ ImApi.online(token) }) { r ->
            if (r.code != 200) { toast(r.error ?: "网络异常"); return@api }
            online.clear()
            online.addAll(r.json?.optJSONArray("users")?.toProfileList().orEmpty())
            filterOnline()
        }
    }

    private fun filterOnline() {
        val q = b.directSearch.text.toString().trim()
        onlineShown.clear()
        online.filter { q.isEmpty() || it.name.contains(q, true) || it.sid.contains(q) }
            .forEach { onlineShown.add(Conv("p2p:${it.sid}", "p2p", it.name, "学号 ${it.sid}", "", 0L, 0, it.name, null)) }
        onlineAdapter.notifyDataSetChanged()
        if (current == PANEL_DIRECT && !matching) {
            b.subText.text = if (online.isEmpty()) getString(R.string.empty_online) else "${online.size} 位同学在线"
        }
    }

    private fun toggleMatch() {
        if (matching) {
            matching = false
            b.actionBtn.text = getString(R.string.match_start)
            b.subText.text = panels.first { it.key == PANEL_DIRECT }.sub
            api({ ImApi.matchCancel(token) }) {}
            return
        }
        matching = true
        b.actionBtn.text = getString(R.string.match_cancel)
        b.subText.text = getString(R.string.match_waiting)
        api({ ImApi.matchStart(token) }) { r -> if (r.code != 200) { matching = false; toast(r.error ?: "网络异常") } }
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

    // ========== 校园墙 ==========

    private fun setupWall() {
        wallAdapter = WallAdapter(posts, object : WallAdapter.WallHost {
            override fun onLike(post: WallPost) = act(::loadWall) { ImApi.wallLike(token, post.id) }
            override fun onReply(post: WallPost) = textDialog(getString(R.string.wall_reply), "", getString(R.string.reply_hint)) {
                act(::loadWall) { ImApi.wallReply(token, post.id, it) }
            }
            override fun onEdit(post: WallPost) = textDialog("编辑", post.text, "") {
                act(::loadWall) { ImApi.wallEdit(token, post.id, it) }
            }
            override fun onDelete(post: WallPost) = confirm("删除这条帖子？") { act(::loadWall) { ImApi.wallDelete(token, post.id) } }
        })
        b.wallList.layoutManager = LinearLayoutManager(this)
        b.wallList.adapter = wallAdapter
        b.wallPostBtn.setOnClickListener {
            val text = b.wallInput.text.toString().trim()
            if (text.isEmpty()) return@setOnClickListener
            b.wallInput.setText("")
            act(::loadWall) { ImApi.wallPost(token, text) }
        }
    }

    private fun loadWall() {
        api({ ImApi.wall(token) }) { r ->
            if (r.code != 200) { toast(r.error ?: "网络异常"); return@api }
            posts.clear()
            objects(r.json?.optJSONArray("posts")).forEach { p ->
                posts.add(WallPost(p.optString("id"), p.optString("name"), p.optString("text"), p.optLong("ts"),
                    p.optInt("likes"), p.optBoolean("liked"), p.optBoolean("admin"),
                    objects(p.optJSONArray("replies")).map { WallPost.Reply(it.optString("name"), it.optString("text")) }))
            }
            wallAdapter.notifyDataSetChanged()
        }
    }

    /** A one-line input dialog; ok gets the trimmed text when it is not empty. */
    private fun textDialog(title: String, text: String, hint: String, ok: (String) -> Unit) {
        val input = EditText(this).apply { setText(text); this.hint = hint }
        AlertDialog.Builder(this).setTitle(title).setView(input)
            .setPositiveButton("确定") { _, _ -> input.text.toString().trim().takeIf { it.isNotEmpty() }?.let(ok) }
            .setNegativeButton("取消", null).show()
    }

    private fun confirm(message: String, ok: () -> Unit) {
        AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton("确定") { _, _ -> ok() }
            .setNegativeButton("取消", null).show()
    }

    // ========== 账号管理（超管） ==========

    private fun setupAdmin() {
        b.adminList.layoutManager = LinearLayoutManager(this)
        b.adminList.adapter = AccountsAllAdapter(adminRows,
            onEdit = { row -> textDialog("重命名", row.title, "") { name -> act(::loadAdmin, "已完成") { ImApi.adminRename(token, row.category, row.id, name) } } },
            onDelete = { row -> confirm("删除 ${row.title}？") { act(::loadAdmin, "已完成") { ImApi.adminDelete(token, row.category, row.id) } } },
            onToggle = { row -> act(::loadAdmin, "已完成") { ImApi.adminToggle(token, row.category, row.id) } },
            onKick = { row -> act(::loadAdmin, "已完成") { ImApi.adminKick(token, row.id) } },
            onRdp = { toast("远程桌面不在此版本中") },
            onPromote = { row -> confirm("将 ${row.title} 设为管理员？") { act(::loadAdmin, "已完成") { ImApi.adminPromote(token, row.id) } } })
    }

    private fun loadAdmin() {
        api({ ImApi.adminAccounts(token) }) { r ->
            if (r.code != 200) { toast(r.error ?: "网络异常"); return@api }
            adminRows.clear()
            objects(r.json?.optJSONArray("accounts")).forEach {
                adminRows.add(AdminRow(it.optString("id"), it.optString("category"), it.optString("title"),
                    it.optString("sub"), it.optBoolean("archived"), it.optBoolean("flag")))
            }
            b.adminList.adapter?.notifyDataSetChanged()
        }
    }

    // ========== 课表 ==========

    private fun setupTt() {
        courseAdapter = CourseAdapter(courses,
            onClick = { c -> act(::loadTt) { ImApi.ttSetMuted(token, c.id, !c.muted) } },
            onLongClick = { c -> confirm("删除 ${c.title}？") { act(::loadTt) { ImApi.ttDelete(token, c.id) } } })
        b.ttList.layoutManager = LinearLayoutManager(this)
        b.ttList.adapter = courseAdapter
        b.ttAddBtn.setOnClickListener { addCourseDialog() }
        b.ttImageBtn.setOnClickListener { pickTtImage.launch("image/*") }
        b.ttClearBtn.setOnClickListener {
            confirm("清空全部课程、日程与课表图？") {
                api({ ImApi.ttClear(token) }) { r ->
                    if (r.code != 200) { toast(r.error ?: "网络异常"); return@api }
                    TtStore.clearAll(this)
                    RemindScheduler.cancelAll(this)
                    CalendarReminder.clear(this)
                    loadTt()
                }
            }
        }
    }

    /** Loads from the server and keeps the snapshot; offline, shows the snapshot kept last time. */
    private fun loadTt() {
        api({ ImApi.timetable(token) }) { r ->
            val snap = if (r.code == 200) {
                val list = objects(r.json?.optJSONArray("courses")).map { Course.fromJson(it) }
                val imgs = objects(r.json?.optJSONArray("images")).map { TtImage.fromJson(it) }
                val local = imgs.mapNotNull { i -> TtStore.localImageFile(this, i.file)?.let { i.file to it.name } }.toMap()
                TtStore.saveSnapshot(this, list, imgs, local)
                thread { RemindScheduler.reschedule(applicationContext) }
                TtStore.Snapshot(System.currentTimeMillis(), list, imgs, local)
            } else TtStore.loadSnapshot(this)
            courses.clear()
            snap?.courses?.let { courses.addAll(it) }
            courseAdapter.notifyDataSetChanged()
            renderTtImages(snap?.images.orEmpty())
            if (current == PANEL_TT) {
                b.subText.text = when {
                    r.code == 200 -> "${courses.size} 项课程与日程"
                    snap != null -> "离线：显示上次保存的课表"
                    else -> r.error ?: "网络异常"
                }
            }
        }
    }

    private fun renderTtImages(images: List<TtImage>) {
        b.ttImageStripList.removeAllViews()
        b.ttImageStrip.visibility = if (images.isEmpty()) View.GONE else View.VISIBLE
        val size = (72 * resources.displayMetrics.density).toInt()
        for (img in images) {
            val iv = ImageView(this).apply {
                layoutParams = LinearLayout.LayoutParams(size, size).apply { marginEnd = size / 8 }
                scaleType = ImageView.ScaleType.CENTER_CROP
                contentDescription = "课表图"
                setOnClickListener { ImagePreviewBus.launch(this@MainActivity, "tt", null, token, img.file) }
            }
            b.ttImageStripList.addView(iv)
            val local = TtStore.localImageFile(this, img.file)
            if (local != null) {
                iv.setImageBitmap(BitmapFactory.decodeFile(local.path))
                continue
            }
            thread {
                val bytes = runCatching { URL(ImApi.fileUrl(token, img.file)).readBytes() }.getOrNull()
                    ?: return@thread
                TtStore.cacheImage(this, img.file, bytes)
                runOnUiThread { iv.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.size)) }
            }
        }
    }

    private fun cropTtImage(uri: Uri) {
        thread {
            val src = File(cacheDir, "tt_source")
            val ok = runCatching {
                contentResolver.openInputStream(uri)!!.use { input -> src.outputStream().use { input.copyTo(it) } }
            }.isSuccess
            runOnUiThread {
                if (!ok) { toast("图片读取失败"); return@runOnUiThread }
                cropTt.launch(Intent(this, ImageCropActivity::class.java).putExtra("sourcePath", src.path))
            }
        }
    }

    /** Uploads the kept draft, if any, and drops it once the server has it. */
    private fun uploadTtDraft() {
        val draft = TtStore.loadDraft(this) ?: return
        api({ ImApi.ttUploadImage(token, draft.dataUrl) }) { r ->
            if (r.code == 200) { TtStore.clearDraft(this); loadTt() }
            else toast("课表图上传失败，下次打开课表时重试")
        }
    }

    private fun addCourseDialog() {
        val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(48, 16, 48, 0) }
        val kind = RadioGroup(this).apply { orientation = RadioGroup.HORIZONTAL }
        val course = RadioButton(this).apply { text = "课程"; id = View.generateViewId() }
        val event = RadioButton(this).apply { text = "日程（截止时间）"; id = View.generateViewId() }
        kind.addView(course); kind.addView(event); kind.check(course.id)
        fun field(hint: String) = EditText(this).apply { this.hint = hint }.also { box.addView(it) }
        box.addView(kind)
        val title = field("名称")
        val day = field("星期（1-7）")
        val start = field("开始 HH:MM")
        val end = field("结束 HH:MM")
        val place = field("地点")
        val teacher = field("教师")
        val deadline = field("截止 yyyy-MM-dd HH:mm")
        AlertDialog.Builder(this).setTitle("添加课程或日程").setView(box)
            .setPositiveButton("添加") { _, _ ->
                val isEvent = kind.checkedRadioButtonId == event.id
                val due = runCatching {
                    SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).parse(deadline.text.toString().trim())!!.time
                }.getOrDefault(0L)
                val j = JSONObject().put("kind", if (isEvent) "event" else "course")
                    .put("title", title.text.toString().trim()).put("day", day.text.toString().trim().toIntOrNull() ?: 0)
                    .put("start", start.text.toString().trim()).put("end", end.text.toString().trim())
                    .put("place", place.text.toString().trim()).put("teacher", teacher.text.toString().trim())
                    .put("deadline", if (isEvent) due else 0L)
                act(::loadTt) { ImApi.ttAdd(token, j) }
            }
            .setNegativeButton("取消", null).show()
    }
}

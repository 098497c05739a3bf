/*
 * Lists the desktop-assistant instances visible to the signed-in user, the sessions of a chosen
 * instance, the command history of a chosen session and the step-by-step context of one command,
 * and sends new prompt commands. Every load calls ImApi on a background Thread and applies the
 * result through runOnUiThread. Each stage starts the next: reloadInstances picks an instance and
 * calls reloadSessions, which calls reloadHistory when a session is selected, which calls
 * loadContext for the selected command. The selected instance, session and command ids are shared
 * state, kept across reloads while the server still lists them and cleared otherwise; the bus
 * listener, onResume and the refresh button all restart the chain from the top.
 */
package com.fenvilin.imfull

import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * 桌面助手（dsh）下发页：可见实例的在线状态/版本/能力；会话与命令历史；
 * 按 commandId 的逐条上下文回放；dsh 指令下发；选择附件后记录 name+size 引用；
 * DshBus 事件到达后刷新实例列表。
 */
class DshActivity : AppCompatActivity() {

    /**
     * Passed unchanged, together with isAdmin, to every ImApi call; both come from the launching
     * intent's extras.
     */
    private lateinit var token: String
    private var isAdmin = false
    private var me: String = ""

    private lateinit var statusText: TextView
    private lateinit var instanceList: LinearLayout
    private lateinit var historyList: LinearLayout
    private lateinit var contextText: TextView
    private lateinit var inputEdit: EditText
    private lateinit var refText: TextView

    /**
     * Replaced wholesale on each successful instance load; renderInstances and the selection check
     * read only this list.
     */
    private var instances: List<JSONObject> = emptyList()

    // 实例维度的会话/历史/上下文串
    private var selectedInstanceId: String? = null
    private var selectedSessionId: String? = null   // null = 新会话（首条指令将归入新会话）
    private var selectedCommandId: String? = null   // 当前正在回放上下文的命令串
    /**
     * Sessions of selectedInstanceId and commands of selectedSessionId, each replaced by the
     * latest 200 response for that level.
     */
    private var sessions: List<JSONObject> = emptyList()
    private var commands: List<JSONObject> = emptyList()

    // 新建对话时生成的本地 sessionId；未选中既有对话时随指令携带
    private var activeSessionId: String? = null

    /**
     * Holds "name（size）" from the file picker; while non-null, sendCommand accepts an empty text
     * box.
     */
    private var pendingRefLabel: String? = null

    /**
     * Month-day hour:minute in the device locale, used only by formatTs.
     */
    private val tsFmt = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())

    /**
     * Kept in a field so the exact same function object can be passed to removeListener in
     * onDestroy; runOnUiThread makes the reload start from the UI thread whichever thread invokes
     * it.
     */
    private val busListener: () -> Unit = {
        runOnUiThread { reloadInstances() }
    }

    // 点击按钮 → GetContent 选文件 → 记录 name+size 作为引用标签展示
    private val pickDshFile = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        if (uri == null) return@registerForActivityResult
        // Example: a file named report.pdf of 2,500,000 bytes gives 2500000/1024 = 2441, then
        // 2441/1024 = 2, so the label is "report.pdf（2 MB）".
        val name = queryDisplayName(uri)
        val size = querySize(uri)
        pendingRefLabel = "$name（${formatSize(size)}）"
        refText.text = pendingRefLabel
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dsh)
        // Needs dshRoot, so it must run after setContentView.
        applySystemBarInsets()

        // A missing extra falls back to an empty token and a non-admin request.
        token = intent.getStringExtra("token") ?: ""
        isAdmin = intent.getBooleanExtra("admin", false)
        me = intent.getStringExtra("me") ?: ""

        statusText = findViewById(R.id.statusText)
        instanceList = findViewById(R.id.instanceList)
        historyList = findViewById(R.id.historyList)
        contextText = findViewById(R.id.contextText)
        inputEdit = findViewById(R.id.inputEdit)
        refText = findViewById(R.id.refText)

        findViewById<Button>(R.id.backBtn).setOnClickListener { finish() }
        findViewById<Button>(R.id.sendBtn).setOnClickListener { sendCommand() }
        findViewById<Button>(R.id.pickBtn).setOnClickListener {
            pickDshFile.launch("*/*")
        }
        findViewById<Button>(R.id.newSessionBtn).setOnClickListener { newConversation() }
        findViewById<Button>(R.id.refreshBtn).setOnClickListener { reloadInstances() }

        // Registered before the first load and paired with removeListener in onDestroy.
        DshBus.addListener(busListener)
        reloadInstances()
    }

    override fun onResume() {
        super.onResume()
        // onResume also runs right after onCreate, so a fresh start requests the instance list
        // twice.
        reloadInstances()
    }

    override fun onDestroy() {
        DshBus.removeListener(busListener)
        super.onDestroy()
    }

    private fun applySystemBarInsets() {
        // Lets content draw behind the system bars; the listener below pads the root instead.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val root = findViewById<View>(R.id.dshRoot)
        // The layout padding is captured once, so every insets pass adds bar sizes to this base
        // instead of stacking: base top 16 with a 24 status bar stays 40 on each pass.
        val padTop = root.paddingTop
        val padBottom = root.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(v.paddingLeft, padTop + bars.top, v.paddingRight, padBottom + bars.bottom)
            insets
        }
        ViewCompat.requestApplyInsets(root)
    }

    /**
     * 401, 403 and 404 get specific messages and return before the generic non-200 branch; any
     * failure leaves the previous lists on screen.
     */
    private fun reloadInstances() {
        Thread {
            val r = ImApi.dshInstances(token, isAdmin)
            runOnUiThread {
                when (r.code) {
                    401 -> { statusText.text = "登录已失效，请重新登录后再使用桌面助手。"; return@runOnUiThread }
                    403 -> { statusText.text = "无权限查看桌面助手实例（403）。归属隔离：仅可见本人归属实例，管理员旁路除外。"; return@runOnUiThread }
                    404 -> { statusText.text = "桌面助手服务未开通（404）：后端 dsh 路由需随 8090 重启发布后生效。"; return@runOnUiThread }
                }
                if (r.code != 200) {
                    statusText.text = "桌面助手服务暂不可用（code=${r.code}，${r.error ?: "网络异常"}）。后端发布重启后可重试。"
                    return@runOnUiThread
                }
                // A missing "instances" array counts as empty.
                instances = parseObjArray(r.json?.optJSONArray("instances"))
                if (instances.isEmpty()) {
                    statusText.text = "暂无可见的桌面助手实例。\n说明：实例需桌面助手在线并绑定到你的账号；后端 dsh 契约发布重启 8090 后，在线实例会显示在这里。"
                    // With selectedInstanceId null, reloadSessions, reloadHistory, loadContext and
                    // sendCommand all stop early.
                    instanceList.removeAllViews(); historyList.removeAllViews(); contextText.text = ""
                    selectedInstanceId = null; selectedSessionId = null; selectedCommandId = null
                    return@runOnUiThread
                }
                val onlineCnt = instances.count { onlineOf(it) }
                statusText.text = "共 ${instances.size} 个可见实例，在线 ${onlineCnt} 个。选择实例与既有对话继续，或新建对话。"
                // 默认选中当前实例（若仍存在）；否则选第一个
                val keep = selectedInstanceId
                // Keeps the selection while the server still lists it, otherwise falls back to the
                // first entry: selected "b" with instances [a, c] becomes "a".
                if (keep.isNullOrEmpty() || instances.none { it.optString("instanceId") == keep }) {
                    selectedInstanceId = instances.first().optString("instanceId")
                }
                // Rendering first shows the ▶ marker at once; reloadSessions then loads the
                // sessions for that instance.
                renderInstances()
                reloadSessions()
            }
        }.start()
    }

    /**
     * Rebuilds every button from instances. Offline takes precedence over busy in the status word,
     * and the label falls back to the instance id when empty.
     */
    private fun renderInstances() {
        instanceList.removeAllViews()
        instances.forEach { ins ->
            val iid = ins.optString("instanceId")
            val label = ins.optString("instanceLabel").ifEmpty { iid }
            val online = onlineOf(ins)
            val busy = ins.optBoolean("busy", false)
            val status = when {
                !online -> "离线"
                busy -> "忙碌"
                else -> "在线"
            }
            val version = ins.optString("version")
            val caps = joinCaps(ins.optJSONArray("caps"))
            val btn = Button(this).apply {
                text = buildString {
                    if (iid == selectedInstanceId) append("▶ ")
                    append(label).append("（").append(status).append("）")
                    // A version "1.2" is shown as " · v1.2"; an empty version adds nothing.
                    if (version.isNotEmpty()) append(" · v").append(version)
                    if (caps.isNotEmpty()) append("\n能力：").append(caps)
                }
                setOnClickListener {
                    // Session and command ids belong to the previous instance, so they are cleared
                    // before the new instance's sessions load.
                    selectedInstanceId = iid
                    selectedSessionId = null
                    selectedCommandId = null
                    renderInstances()
                    reloadSessions()
                }
            }
            instanceList.addView(btn)
        }
    }

    /**
     * The 403, 404 and other failure branches clear the history list and the context text, so
     * nothing from an earlier instance stays visible.
     */
    private fun reloadSessions() {
        val iid = selectedInstanceId ?: return
        Thread {
            val r = ImApi.dshSessions(token, isAdmin, iid)
            runOnUiThread {
                // Another instance was chosen while this request ran: its answer is stale.
                if (iid != selectedInstanceId) return@runOnUiThread
                when (r.code) {
                    403 -> { historyList.removeAllViews(); contextText.text = ""
                        statusText.text = "对话列表不可见（403）：该实例归属他人，上下文与历史不跨归属泄露。"; return@runOnUiThread }
                    404 -> { historyList.removeAllViews(); contextText.text = ""
                        statusText.text = "实例不存在或已下线（404）。"; return@runOnUiThread }
                }
                if (r.code != 200) {
                    historyList.removeAllViews(); contextText.text = ""
                    statusText.text = "对话列表拉取失败（code=${r.code}，${r.error ?: "网络异常"}）。可稍后重试。"; return@runOnUiThread
                }
                sessions = parseObjArray(r.json?.optJSONArray("sessions"))
                // 选中态保持：若原 session 已不存在则置空
                val kept = selectedSessionId
                // A selected session the server no longer lists is dropped together with its
                // command; a null selection is left alone.
                if (kept != null && sessions.none { it.optString("sessionId") == kept }) {
                    selectedSessionId = null
                    selectedCommandId = null
                }
                renderSessions()
                // 若有选中对话则拉取命令历史
                if (selectedSessionId != null) reloadHistory()
            }
        }.start()
    }

    /**
     * With no sessions, the hint is shown only when an instance is selected; otherwise contextText
     * is blanked.
     */
    private fun renderSessions() {
        historyList.removeAllViews()
        if (sessions.isEmpty()) {
            contextText.text = if (selectedInstanceId.isNullOrEmpty()) ""
                else "暂无历史对话。点击下方“新建对话”开始与桌面助手交流。"
            return
        }
        sessions.forEach { s ->
            val sid = s.optString("sessionId")
            val title = s.optString("title").ifEmpty { "未命名对话" }
            val last = s.optString("lastMessage")
            val lastTs = s.optLong("lastTs", 0L)
            val status = s.optString("status")
            val progress = s.optInt("progress", -1)
            val online = onlineOf(s)
            val cnt = s.optInt("commandCount", 0)
            // Progress shows only within 0..100: the default -1 and values such as 150 add
            // nothing, while 45 adds " · 45%".
            val pct = if (progress in 0..100) " · ${progress}%" else ""
            val btn = Button(this).apply {
                text = buildString {
                    if (sid == selectedSessionId) append("▶ ")
                    // Offline sessions show "离线" in place of their reported status.
                    append(title).append("（").append(if (online) status else "离线").append(pct).append("）\n")
                    append(if (last.isEmpty()) "（无消息预览）" else last)
                    append(" · ").append(formatTs(lastTs)).append(" · ").append(cnt).append(" 条")
                }
                setOnClickListener {
                    selectedSessionId = sid
                    // Jumps to the session's latest command; an empty lastCommandId becomes null,
                    // so reloadHistory falls back to the first listed command.
                    selectedCommandId = s.optString("lastCommandId").ifEmpty { null }
                    renderSessions()
                    reloadHistory()
                }
            }
            historyList.addView(btn)
        }
    }

    /** 新建对话：清空当前会话选中态，生成本地 sessionId（s<随机>），首条指令将归入该新会话。 */
    private fun newConversation() {
        // "s" + 去掉横线的 UUID 前 16 位，首条指令携带
        activeSessionId = "s" + UUID.randomUUID().toString().replace("-", "").take(16)
        // With selectedSessionId null, sendCommand sends activeSessionId, a 17-character id: "s"
        // plus the first 16 hex digits of the dashless UUID.
        selectedSessionId = null
        selectedCommandId = null
        contextText.text = "已开始新对话：发送的第一条指令将归入新会话。"
        statusText.text = "新对话已就绪。选择既有实例后输入指令即可；如需回到历史对话，刷新列表后点选。"
        // Re-rendering removes the ▶ marker from the previously selected session.
        renderSessions()
        inputEdit.requestFocus()
    }

    /** 拉取当前 session 的命令历史；若当前选中命令不在列表中则回放第一条的上下文。 */
    private fun reloadHistory() {
        val iid = selectedInstanceId ?: return
        Thread {
            // A null selectedSessionId is passed through as-is.
            val r = ImApi.dshHistory(token, isAdmin, iid, selectedSessionId)
            runOnUiThread {
                if (iid != selectedInstanceId) return@runOnUiThread
                when (r.code) {
                    403 -> { contextText.text = ""; statusText.text = "命令历史不可见（403）：该实例归属他人，上下文与历史不跨归属泄露。"; return@runOnUiThread }
                    404 -> { contextText.text = "实例不存在或已下线（404）。"; return@runOnUiThread }
                }
                if (r.code != 200) {
                    contextText.text = "历史拉取失败（code=${r.code}，${r.error ?: "网络异常"}）。"; return@runOnUiThread
                }
                commands = parseObjArray(r.json?.optJSONArray("commands"))
                // Example: selected "c9" absent from [c1, c2] gives c1; an empty list with no
                // selection loads no context and leaves contextText unchanged.
                val cur = selectedCommandId
                val hit = cur != null && commands.any { it.optString("commandId") == cur }
                if (!hit) commands.firstOrNull()?.optString("commandId")?.let { selectedCommandId = it }
                selectedCommandId?.let { loadContext(it) }
            }
        }.start()
    }

    /** 基于同 commandId 的逐条上下文回放（本地按 seq 升序）。 */
    private fun loadContext(commandId: String) {
        val iid = selectedInstanceId ?: return
        Thread {
            val r = ImApi.dshContext(token, isAdmin, iid, commandId)
            runOnUiThread {
                // Unlike the other loaders, every non-200 status or a missing body gives the same
                // short message.
                if (r.code != 200 || r.json == null) {
                    contextText.text = "上下文不可见（code=${r.code}）。"; return@runOnUiThread
                }
                val body = r.json
                // Entries without seq sort as 0, ahead of numbered ones, but are displayed as #-1;
                // seqs 3, 1, 2 are shown as 1, 2, 3.
                val ctx = parseObjArray(body.optJSONArray("context")).sortedBy { it.optInt("seq", 0) }
                val progress = body.optInt("progress", -1)
                val lines = ArrayList<String>()
                lines.add("命令 " + body.optString("commandId") + " · 状态 " + body.optString("status") +
                    " · 进度 " + (if (progress >= 0) "$progress%" else "-"))
                ctx.forEach { c ->
                    val role = c.optString("role")
                    val text = c.optString("text")
                    val seq = c.optInt("seq", -1)
                    lines.add("[" + role + "#" + seq + "] " + text)
                }
                contextText.text = lines.joinToString("\n")
            }
        }.start()
    }

    /** 下发 payloadText；携带当前选中 sessionId 与 commandId；实例离线时回包标记 queued。 */
    private fun sendCommand() {
        val iid = selectedInstanceId
        // Reads the selection at tap time; the thread below uses these captured values, not later
        // changes.
        if (iid.isNullOrEmpty()) { Toast.makeText(this, "请先选择一个可见实例", Toast.LENGTH_SHORT).show(); return }
        val text = inputEdit.text.toString().trim()
        // Passes when an attachment label exists even if the text is empty; the text argument is
        // then null and the label goes as the reference.
        val ref = pendingRefLabel
        if (text.isEmpty() && ref == null) {
            Toast.makeText(this, "请输入指令，或先选择附件", Toast.LENGTH_SHORT).show(); return
        }
        // Every command is sent with the fixed type "prompt".
        val type = "prompt"
        // 未选中既有对话时使用新建对话生成的 sessionId
        val sid = selectedSessionId ?: activeSessionId
        // 仅在选中既有对话时携带 commandId
        val cid = if (selectedSessionId != null) selectedCommandId else null
        Thread {
            val r = ImApi.dshCommand(token, isAdmin, iid, type,
                if (text.isNotEmpty()) text else null,
                ref, sid, cid, null)
            runOnUiThread {
                when {
                    // Success needs both a 200 and ok=true; a 200 without ok=true falls to the
                    // generic message showing code=200.
                    r.code == 200 && r.json?.optBoolean("ok") == true -> {
                        val j = r.json
                        val newCid = j.optString("commandId")
                        val queued = j.optBoolean("queued", false)
                        val dedup = j.optBoolean("dedup", false)
                        val status = j.optString("status")
                        val sb = StringBuilder("指令已受理：").append(newCid)
                        if (queued) sb.append("（实例离线，已进入待发队列）")
                        if (dedup) sb.append("（同 commandId 去重，未重复下发）")
                        if (status.isNotEmpty()) sb.append(" · ").append(status)
                        statusText.text = sb.toString()
                        // The input is cleared only on success, so rejected text can be resent
                        // unchanged.
                        inputEdit.setText("")
                        // The attachment went with this command.
                        pendingRefLabel = null; refText.text = ""
                        // 下发后刷新会话/历史，使新指令出现在列表与上下文串中
                        reloadSessions()
                    }
                    r.code == 403 -> statusText.text = "下发被拒绝（403）：实例归属他人或当前角色无权下发。"
                    r.code == 404 -> statusText.text = "下发失败（404）：实例不存在或已下线。"
                    else -> statusText.text = "下发失败（code=${r.code}，${r.error ?: "网络异常"}）。"
                }
            }
        }.start()
    }

    /** 查询 Uri 显示名（用于 name+size 引用展示）。 */
    private fun queryDisplayName(uri: Uri): String {
        return try {
            contentResolver.query(uri, null, null, null, null)?.use { c ->
                val idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (idx >= 0 && c.moveToFirst()) c.getString(idx) else null
            } ?: uri.lastPathSegment ?: "文件"
        } catch (_: Exception) {
            uri.lastPathSegment ?: "文件"
        }
    }

    /**
     * Returns -1 whenever the size column is missing, the cursor is empty or the query fails;
     * formatSize turns that into "大小未知".
     */
    private fun querySize(uri: Uri): Long {
        return try {
            contentResolver.query(uri, null, null, null, null)?.use { c ->
                val idx = c.getColumnIndex(OpenableColumns.SIZE)
                if (idx >= 0 && c.moveToFirst()) c.getLong(idx) else -1L
            } ?: -1L
        } catch (_: Exception) {
            -1L
        }
    }

    /**
     * Integer division truncates: 1023 gives "1023 B", 1536 gives "1 KB", 3,000,000 gives "2 MB".
     */
    private fun formatSize(bytes: Long): String {
        if (bytes < 0) return "大小未知"
        if (bytes < 1024) return "$bytes B"
        if (bytes < 1024 * 1024) return "${bytes / 1024} KB"
        return "${bytes / 1024 / 1024} MB"
    }

    /**
     * Entries that are not JSON objects are skipped, so the result can be shorter than arr.
     */
    private fun parseObjArray(arr: JSONArray?): List<JSONObject> {
        if (arr == null) return emptyList()
        val out = ArrayList<JSONObject>()
        for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { out.add(it) }
        return out
    }

    /**
     * Empty entries are dropped: ["a", "", "b"] becomes "a, b".
     */
    private fun joinCaps(arr: JSONArray?): String {
        if (arr == null) return ""
        val out = ArrayList<String>()
        for (i in 0 until arr.length()) { val s = arr.optString(i); if (s.isNotEmpty()) out.add(s) }
        return out.joinToString(", ")
    }

    /** 兼容 online 布尔/数字/字符串；无该字段或类型无法识别时按 status 是否为 online 判断。 */
    private fun onlineOf(o: JSONObject): Boolean {
        // A string is decided immediately: "false" returns false without consulting status, and
        // only "online" is compared case-insensitively. Other value types, such as JSON null, fall
        // through to the status check.
        if (o.has("online")) {
            val v = o.opt("online")
            when (v) {
                is Boolean -> return v
                is Number -> return v.toInt() != 0
                is String -> return v == "true" || v == "1" || v.equals("online", true)
            }
        }
        return o.optString("status").equals("online", true)
    }

    /**
     * Zero or negative timestamps, and any formatting exception, print "-".
     */
    private fun formatTs(ms: Long): String {
        if (ms <= 0) return "-"
        return try { tsFmt.format(Date(ms)) } catch (_: Exception) { "-" }
    }
}

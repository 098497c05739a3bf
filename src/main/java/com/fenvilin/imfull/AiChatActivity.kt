package com.fenvilin.imfull

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue

import kotlin.concurrent.thread
import kotlin.math.max
import kotlin.math.roundToInt

import org.json.JSONArray
import org.json.JSONObject

/**
 * AI 页面：问答（含识图、按住说话）与同传（连续聆听 → 识别 → 翻译）两种模式。
 */
class AiChatActivity : AppCompatActivity() {

    companion object {
        private const val MAX_B64_CHARS = 1000000
        private const val MAX_IMAGES = 4
        private const val STREAM_FLUSH_MS = 100L
        private const val VL_HISTORY_ROUNDS = 8
        private const val VL_JPEG_QUALITY = 78
        private const val VL_MAX_EDGE = 1024
    }

    // === 控件 ===
    private lateinit var qaList: RecyclerView
    private lateinit var stList: RecyclerView
    private lateinit var qaPanel: LinearLayout
    private lateinit var stPanel: LinearLayout
    private lateinit var modeQaBtn: Button
    private lateinit var modeStBtn: Button
    private lateinit var aiInput: EditText
    private lateinit var aiSendBtn: Button
    private lateinit var imgBtn: Button
    private lateinit var micBtn: Button
    // 按住说话的上划取消遮罩
    internal lateinit var pttOverlay: PttOverlay
    private lateinit var chipRow: LinearLayout
    private lateinit var stStatus: TextView
    private lateinit var stToggleBtn: Button
    private lateinit var stMeta: TextView
    // 被截断回复的续写入口
    private lateinit var qaContinueRow: LinearLayout
    private lateinit var qaContinueHint: TextView
    private lateinit var qaContinueBtn: Button

    private val qaMsgs = ArrayList<QaMsg>()
    private val stMsgs = ArrayList<StMsg>()
    private lateinit var qaAdapter: QaAdapter
    private lateinit var stAdapter: StAdapter

    // === 问答状态 ===
    private var mode = "qa"
    private var sending = false
    private var streamRid: String? = null
    private val pendingImages = ArrayList<String>()      // 待发送图（多图 dataUrl），发送后清空
    private var aiCameraUri: Uri? = null
    private val streamListener: (AiStreamHub.State) -> Unit = { s -> applyStreamState(s) }
    // 续写用：上一轮发送时用的 model
    private var lastModel = AiApi.MODEL_CHAT
    // 已由 finishTurn 落地的 rid；同 rid 且 done=true 的状态直接跳过，避免重复落地
    private var lastAppliedDoneRid: String? = null
    private val textLock = Any()
    // 流式中只更新 text，主线程按 STREAM_FLUSH_MS 节拍合并刷新一次
    private val streamHandler = Handler(Looper.getMainLooper())
    private var pendingMsg: QaMsg? = null
    private var pendingIdx = -1
    private var lastStreamFlush = 0L
    private val streamFlushRunnable = Runnable { flushStreamFrame() }

    // === 同传状态 ===
    @Volatile private var stRunning = false
    private var stRecorder: AudioRecord? = null
    private var stThread: Thread? = null
    private var asrThread: Thread? = null
    private var transThread: Thread? = null
    private val asrQueue = LinkedBlockingQueue<ShortArray>()
    private val transQueue = LinkedBlockingQueue<Triple<StMsg, String, String>>()  // (字幕行, 原文, 方向)

    // === 问答语音说话 ===
    // 按住录音 → ASR 整段转写 → 复用 onSend() 发送。
    private var qaRecorder: AudioRecord? = null
    private val qaPcm = ArrayList<Short>()
    private var qaRecording = false

    private var qaWake: PowerManager.WakeLock? = null
    private var stWake: PowerManager.WakeLock? = null

    // 按住说话（push-to-talk）状态
    private var pttRunnable: Runnable? = null
    private var pttAction = "default"
    private var pttDownY = 0f
    internal val pttHandler = Handler(Looper.getMainLooper())
    internal val pttMaxSec = 60
    private var recorderInitOk: Boolean = false
    // 录音诊断：最近一次 read 的样本数与音量
    private var lastReadSamples: Int = 0
    private var lastRms: Double = 0.0

    // === 图片/摄像头选择器：多图（GetMultipleContents，上限 4 张）===
    private val pickImageLauncher = registerForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        if (uris.isNotEmpty()) {
            handlePickedImages(uris)
        }
    }

    private val aiPickerLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode != RESULT_OK) return@registerForActivityResult
        val data = result.data
        val clip = data?.data
        if (clip != null) {
            handlePickedImages(listOf(clip))
            return@registerForActivityResult
        }
        aiCameraUri?.let { handlePickedImages(listOf(it)) }
    }

    private val aiCameraPermLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) openAiPicker(true)
        else {
            Toast.makeText(this, "未授予相机权限，仅可从相册选择", Toast.LENGTH_SHORT).show()
            pickImageLauncher.launch("image/*")
        }
    }

    // === 录音权限（同传 + 问答语音说话共用）===
    private val audioPermLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) {
            Toast.makeText(this, "未授予录音权限", Toast.LENGTH_SHORT).show()
        } else if (mode == "st") {
            startSt()
        } else {
            startQaRecord()
            // 权限弹窗期间按键已松开：立即取消这次录音
            if (!micTouchDown) finishQaRecord("cancel")
        }
    }

    // === 生命周期 ===

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        installCrashHandler()
        setContentView(R.layout.activity_ai_chat)
        applyTopInset()

        qaList = findViewById(R.id.qaList)
        stList = findViewById(R.id.stList)
        qaPanel = findViewById(R.id.qaPanel)
        stPanel = findViewById(R.id.stPanel)
        modeQaBtn = findViewById(R.id.modeQaBtn)
        modeStBtn = findViewById(R.id.modeStBtn)
        aiInput = findViewById(R.id.aiInput)
        aiSendBtn = findViewById(R.id.aiSendBtn)
        imgBtn = findViewById(R.id.imgBtn)
        micBtn = findViewById(R.id.micBtn)
        pttOverlay = PttOverlay(this, true)
        chipRow = findViewById(R.id.chipRow)
        stStatus = findViewById(R.id.stStatus)
        stToggleBtn = findViewById(R.id.stToggleBtn)
        stMeta = findViewById(R.id.stMeta)
        qaContinueRow = findViewById(R.id.qaContinueRow)
        qaContinueHint = findViewById(R.id.qaContinueHint)
        qaContinueBtn = findViewById(R.id.qaContinueBtn)

        qaList.layoutManager = LinearLayoutManager(this)
        stList.layoutManager = LinearLayoutManager(this)
        qaAdapter = QaAdapter()
        stAdapter = StAdapter()
        qaList.adapter = qaAdapter
        stList.adapter = stAdapter

        findViewById<Button>(R.id.backBtn).setOnClickListener { finish() }
        modeQaBtn.setOnClickListener { switchMode("qa") }
        modeStBtn.setOnClickListener { switchMode("st") }
        findViewById<Button>(R.id.aiClearBtn).setOnClickListener { onClear() }
        imgBtn.setOnClickListener { onPickAiImage() }
        // 按住说话 + 上划取消：处理 DOWN/MOVE/UP/CANCEL
        micBtn.setOnTouchListener { _, ev -> onMicTouch(ev) }
        aiSendBtn.setOnClickListener { onSend() }
        stToggleBtn.setOnClickListener { onStToggle() }
        qaContinueBtn.setOnClickListener { onContinue() }

        loadHistory()
    }

    override fun onResume() {
        super.onResume()
        AiStreamHub.addListener(streamListener)
        AiStreamHub.restoreFromDisk(this)
        AiStreamHub.state?.let { applyStreamState(it) }
    }

    // 进程级未捕获异常：写 crash 文件后交回原默认处理器；onDestroy 时恢复原默认处理器
    private var crashDefaultHandler: Thread.UncaughtExceptionHandler? = null
    private var crashHandler: Thread.UncaughtExceptionHandler? = null

    private fun installCrashHandler() {
        if (crashDefaultHandler != null) return
        crashDefaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        crashHandler = Thread.UncaughtExceptionHandler { t, e ->
            try {
                Log.e("HDUer", "FATAL-AI", e)
                val f = File(filesDir, "crash-" + SimpleDateFormat("yyyyMMdd-HHmmss", Locale.CHINA).format(Date()) + ".txt")
                f.writeText("thread=${t.name}\n${Log.getStackTraceString(e)}")
            } catch (_: Throwable) { }
            crashDefaultHandler?.uncaughtException(t, e)
        }
        Thread.setDefaultUncaughtExceptionHandler(crashHandler)
    }

    override fun onDestroy() {
        super.onDestroy()
        AiStreamHub.removeListener(streamListener)
        stRunning = false
        qaRecording = false
        runCatching { stThread?.interrupt() }
        runCatching { asrThread?.interrupt() }
        runCatching { transThread?.interrupt() }
        runCatching { qaRecorder?.release() }
        runCatching { stRecorder?.release() }
        stopPttTimer()
        streamHandler.removeCallbacks(streamFlushRunnable)
        pttOverlay.release()
        if (Thread.getDefaultUncaughtExceptionHandler() === crashHandler) Thread.setDefaultUncaughtExceptionHandler(crashDefaultHandler)
        // Wake 锁兜底释放
        releaseQaWake()
        releaseStWake()
    }

    private fun applyTopInset() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.aiRoot)) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(v.paddingLeft, bars.top, v.paddingRight, bars.bottom)
            insets
        }
    }

    // === 模式切换 / 清空 ===

    private fun switchMode(next: String) {
        if (mode == next) return
        mode = next
        val qa = next == "qa"
        qaPanel.visibility = if (qa) View.VISIBLE else View.GONE
        stPanel.visibility = if (qa) View.GONE else View.VISIBLE
        modeQaBtn.setBackgroundResource(if (qa) R.drawable.bubble_me else R.color.card2)
        modeStBtn.setBackgroundResource(if (qa) R.color.card2 else R.drawable.bubble_me)
    }

    private fun onClear() {
        if (mode == "qa") {
            qaMsgs.clear(); pendingImages.clear(); renderChips()
            aiInput.setText("")
            saveHistory()
            qaAdapter.notifyDataSetChanged()
            Toast.makeText(this, "问答历史已清空", Toast.LENGTH_SHORT).show()
        } else {
            stMsgs.clear()
            stAdapter.notifyDataSetChanged()
            stMeta.text = ""
            stStatus.text = if (stRunning) "● 聆听中" else "未开始"
            Toast.makeText(this, "同传字幕已清空", Toast.LENGTH_SHORT).show()
        }
    }

    // === 问答：图片选择（多图，上限 4 张，逐张压缩 dataUrl）===

    private fun onPickAiImage() {
        val hasCameraPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) ==
            android.content.pm.PackageManager.PERMISSION_GRANTED
        val cameraIntent = aiCameraIntent()
        val hasCameraApp = cameraIntent?.resolveActivity(packageManager) != null
        when {
            hasCameraPermission && hasCameraApp -> openAiPicker(true)
            !hasCameraPermission && hasCameraApp -> aiCameraPermLauncher.launch(android.Manifest.permission.CAMERA)
            else -> {
                if (!hasCameraApp) Toast.makeText(this, "未检测到相机应用，仅可从相册选择", Toast.LENGTH_SHORT).show()
                pickImageLauncher.launch("image/*")
            }
        }
    }

    private fun aiCameraIntent(): Intent? {
        return try {
            val dir = File(filesDir, "camera").apply { if (!exists()) mkdirs() }
            val file = File(dir, "ai_capture.jpg")
            val uri = FileProvider.getUriForFile(this, "${packageName}.fileprovider", file)
            aiCameraUri = uri
            Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                putExtra(MediaStore.EXTRA_OUTPUT, uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        } catch (_: Exception) {
            null
        }
    }

    private fun openAiPicker(includeCamera: Boolean) {
        val galleryIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = "image/*"
            addCategory(Intent.CATEGORY_OPENABLE)
        }
        if (!includeCamera) {
            pickImageLauncher.launch("image/*")
            return
        }
        val cameraIntent = aiCameraIntent()
        if (cameraIntent == null || cameraIntent.resolveActivity(packageManager) == null) {
            aiCameraUri = null
            Toast.makeText(this, "无法打开相机，仅可从相册选择", Toast.LENGTH_SHORT).show()
            pickImageLauncher.launch("image/*")
            return
        }
        val chooser = Intent.createChooser(cameraIntent, "选择图片来源").apply {
            putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(galleryIntent))
        }
        aiPickerLauncher.launch(chooser)
    }

    // 多图入队：逐张压缩为 1024 px dataUrl；逐张过守卫（总 base64 ≤ MAX_B64_CHARS）
    private fun handlePickedImages(uris: List<Uri>) {
        for (uri in uris) {
            if (pendingImages.size >= MAX_IMAGES) {
                Toast.makeText(this, "单次最多发送 $MAX_IMAGES 张图片，请拆分后重试", Toast.LENGTH_SHORT).show()
                break
            }
            val dataUrl = uriToCompressedDataUrl(uri, VL_MAX_EDGE, VL_JPEG_QUALITY)
            if (dataUrl == null) {
                Toast.makeText(this, "图片读取失败", Toast.LENGTH_SHORT).show()
                continue
            }
            if (dataUrl.length > MAX_B64_CHARS) {
                Toast.makeText(this, "单张图片体积过大，请压缩后重试", Toast.LENGTH_SHORT).show()
                continue
            }
            val total = pendingImages.sumOf { it.length } + dataUrl.length
            if (total > MAX_B64_CHARS) {
                Toast.makeText(this, "图片总体积超出上限，请压缩或减少图片后重试", Toast.LENGTH_SHORT).show()
                continue
            }
            pendingImages.add(dataUrl)
        }
        renderChips()
    }

    private fun renderChips() {
        chipRow.removeAllViews()
        if (pendingImages.isEmpty()) { chipRow.visibility = View.GONE; return }
        chipRow.visibility = View.VISIBLE
        pendingImages.forEachIndexed { i, dataUrl ->
            val cell = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                lp.marginEnd = dp(8)
                layoutParams = lp
            }
            val thumb = ImageView(this).apply {
                layoutParams = LinearLayout.LayoutParams(dp(48), dp(48))
                scaleType = ImageView.ScaleType.CENTER_CROP
                decodeDataUrl(dataUrl)?.let { setImageBitmap(it) }
                contentDescription = "已选图片 ${i + 1}"
                setOnClickListener { ImagePreviewBus.launch(this@AiChatActivity, "data", dataUrl) }
            }
            val del = TextView(this).apply {
                text = "\u2715"
                setTextColor(ContextCompat.getColor(this@AiChatActivity, R.color.sub))
                textSize = 12f
                setPadding(dp(8), dp(4), dp(8), dp(4))
                setOnClickListener {
                    if (i in pendingImages.indices) { pendingImages.removeAt(i); renderChips() }
                }
            }
            cell.addView(thumb)
            cell.addView(del)
            chipRow.addView(cell)
        }
    }

    private fun clearChip() {
        pendingImages.clear()
        renderChips()
    }

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    // 图片压缩为 JPEG data URL（默认 1280 长边 / Q85）。
    // 缩放后的宽高下限为 1，避免极窄长图缩成 0 宽。
    private fun uriToCompressedDataUrl(uri: Uri, maxEdge: Int = 1280, quality: Int = 85): String? {
        return try {
            val stream = contentResolver.openInputStream(uri) ?: return null
            val bmp = stream.use { BitmapFactory.decodeStream(it) } ?: return null
            val scale = minOf(1f, maxEdge.toFloat() / max(bmp.width, max(bmp.height, 1)))
            val scaledW = max(1, (bmp.width * scale).roundToInt())
            val scaledH = max(1, (bmp.height * scale).roundToInt())
            val out = if (scale < 1f) Bitmap.createScaledBitmap(bmp, scaledW, scaledH, true) else bmp
            val bos = ByteArrayOutputStream()
            out.compress(Bitmap.CompressFormat.JPEG, quality, bos)
            "data:image/jpeg;base64," + Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP)
        } catch (_: Exception) {
            null
        }
    }

    private fun decodeDataUrl(dataUrl: String): Bitmap? {
        return try {
            val b64 = dataUrl.substringAfter("base64,")
            val bytes = Base64.decode(b64, Base64.NO_WRAP)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } catch (_: Exception) { null }
    }

    private fun newPartialWake(tag: String): PowerManager.WakeLock? = try {
        getSystemService(PowerManager::class.java)?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag)
            ?.apply { setReferenceCounted(false) }
    } catch (e: Exception) {
        Log.e("HDUer", "wake init fail: $tag", e)
        null
    }

    // === 问答 wake 生命周期 ===

    private fun acquireQaWake() {
        try {
            if (qaWake == null) qaWake = newPartialWake("HDUer:ai-chat")
            if (qaWake?.isHeld != true) qaWake?.acquire(10 * 60 * 1000L)
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } catch (e: Exception) {
            Log.e("HDUer", "qa wake acquire fail", e)
        }
    }

    private fun releaseQaWake() {
        try {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } catch (_: Exception) {}
        try { if (qaWake?.isHeld == true) qaWake?.release() } catch (_: Exception) {}
    }

    // === 同传 wake 生命周期 ===

    private fun acquireStWake() {
        try {
            if (stWake == null) stWake = newPartialWake("HDUer:ai-st")
            // 上限 60 分钟
            if (stWake?.isHeld != true) stWake?.acquire(60 * 60 * 1000L)
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } catch (e: Exception) {
            Log.e("HDUer", "st wake acquire fail", e)
        }
    }

    private fun releaseStWake() {
        try {
            if (stWake?.isHeld == true) stWake?.release()
        } catch (_: Exception) {}
        // 问答 wake 仍持锁时不清常亮标志
        if (qaWake?.isHeld != true) {
            try { window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) } catch (_: Exception) {}
        }
    }

    // === 问答：发送 → 渲染气泡 + 交给前台服务流式请求 ===

    private fun onSend() {
        if (sending) return
        val text = aiInput.text.toString().trim()
        val imgs = pendingImages.toList()
        if (text.isEmpty() && imgs.isEmpty()) {
            Toast.makeText(this, "请输入内容或选择图片", Toast.LENGTH_SHORT).show()
            return
        }
        // 先用已有历史组装上下文，当前提问只由 currentUserJson 追加一次
        val messagesArr = modelMessages(text, imgs)
        qaMsgs.add(QaMsg("me", text, imgs))
        val aiMsg = QaMsg("ai", "")
        qaMsgs.add(aiMsg)
        val aiIdx = qaMsgs.size - 1
        aiInput.setText("")
        clearChip()
        qaAdapter.notifyItemInserted(aiIdx - 1)
        qaAdapter.notifyItemInserted(aiIdx)
        scrollQaToBottom()

        // 有图走视觉模型（maxTokens 1024），无图走文本模型（maxTokens 2048）
        val isVisual = imgs.isNotEmpty()
        val model = if (isVisual) AiApi.MODEL_VL else AiApi.MODEL_CHAT
        val maxTokens = if (isVisual) AiApi.MAX_TOKENS_VL else AiApi.MAX_TOKENS_TEXT
        val rid = UUID.randomUUID().toString()
        aiMsg.rid = rid
        lastModel = model
        streamRid = rid

        sending = true
        aiSendBtn.isEnabled = false
        hideContinueRow()
        saveHistory()

        val body = JSONObject()
            .put("model", model)
            .put("temperature", 0.7)
            .put("maxTokens", maxTokens)
            .put("isVisual", isVisual)
            .put("messages", messagesArr)

        AiStreamService.start(this, body.toString(), rid, text)
        Log.d("HDUer", "ai stream dispatch rid=$rid model=$model maxTokens=$maxTokens chars=${text.length}")
    }

    // 续写：从最后一条 AI 回复（去掉警告尾注）继续生成
    private fun onContinue() {
        if (sending) return
        val lastAiIdx = qaMsgs.indexOfLast { it.role == "ai" }
        if (lastAiIdx < 0) return
        val msgLive = qaMsgs[lastAiIdx]
        val firstPartWarn = msgLive.text.indexOf("\n\n\u26A0 ")
        val firstPart = if (firstPartWarn < 0) msgLive.text else msgLive.text.substring(0, firstPartWarn)
        val firstContent = firstPart.trimEnd()
        if (firstContent.isEmpty()) {
            Toast.makeText(this, "没有可续写的内容", Toast.LENGTH_SHORT).show()
            return
        }

        // 这条回复之前最近的一条用户提问
        val prevMe = qaMsgs.subList(0, lastAiIdx).lastOrNull { it.role == "me" }
        val originalQuestion = prevMe?.text ?: ""

        val rid = msgLive.rid ?: UUID.randomUUID().toString().also { msgLive.rid = it }
        msgLive.text = firstContent
        msgLive.finalized = false
        streamRid = rid
        lastAppliedDoneRid = null
        sending = true
        aiSendBtn.isEnabled = false
        hideContinueRow()
        qaAdapter.notifyItemChanged(lastAiIdx)

        saveHistory()

        AiStreamService.continueFrom(this, firstContent, rid, originalQuestion, lastModel, AiApi.MAX_TOKENS_TEXT)
        Log.d("HDUer", "ai stream continue rid=$rid prefixChars=${firstContent.length}")
    }

    // 收到流式状态后更新气泡；本地没有该 rid 时补一对问答气泡
    private fun applyStreamState(hub: AiStreamHub.State) {
        if (hub.done && hub.rid.isNotEmpty() && hub.rid == lastAppliedDoneRid) return
        var idx = -1
        if (hub.rid.isNotEmpty()) {
            idx = qaMsgs.indexOfLast { it.rid == hub.rid }
        }

        if (idx < 0) {
            if (hub.text.isEmpty()) return
            qaMsgs.add(QaMsg("me", hub.userText, emptyList(), true))
            val placeholder = QaMsg("ai", hub.text, emptyList(), hub.done, hub.rid)
            qaMsgs.add(placeholder)
            qaAdapter.notifyItemRangeInserted(qaMsgs.size - 2, 2)
            idx = qaMsgs.size - 1
        }

        val msg = qaMsgs[idx]
        synchronized(textLock) { msg.text = hub.text }
        if (!hub.done) {
            sending = true
            aiSendBtn.isEnabled = false
            streamRid = hub.rid
            scheduleStreamFlush(msg, idx)
            return
        }
        finishTurn(idx, msg, hub)
    }

    private fun finishTurn(idx: Int, msg: QaMsg, hub: AiStreamHub.State) {
        streamHandler.removeCallbacks(streamFlushRunnable)
        sending = false
        aiSendBtn.isEnabled = true
        streamRid = null
        lastAppliedDoneRid = hub.rid
        synchronized(textLock) { msg.text = hub.text.ifEmpty { "（无回复）" } }
        msg.finalized = true

        // 失败或因长度截断：追加警告尾注并显示续写行
        val cut = !hub.ok || hub.finish == "length"
        if (cut) {
            val reason = hub.error ?: if (hub.finish == "length") "回复超出单次长度上限" else "网络失败"
            if (!msg.text.contains("\u26A0 ")) {
                msg.text = msg.text + "\n\n\u26A0 " + reason + "（上方内容已保留）"
            }
            showContinueRow(reason)
        } else {
            hideContinueRow()
        }

        qaAdapter.notifyItemChanged(idx)
        scrollQaToBottom()
        saveHistory()
        AiStreamHub.clearDisk(this)
        Log.d("HDUer", "ai stream finish rid=${hub.rid} chars=${msg.text.length} ok=${hub.ok} finish=${hub.finish ?: "-"} continue=$cut")
    }

    private fun showContinueRow(reason: String) {
        qaContinueHint.text = "回复未写完（$reason），可继续生成"
        qaContinueRow.visibility = View.VISIBLE
    }

    private fun hideContinueRow() {
        qaContinueRow.visibility = View.GONE
    }

    // === 问答：流式气泡增量渲染 ===

    // 距上次刷新满 STREAM_FLUSH_MS 立即刷，否则延后到节拍点
    private fun scheduleStreamFlush(msg: QaMsg, idx: Int) {
        pendingMsg = msg
        pendingIdx = idx
        streamHandler.removeCallbacks(streamFlushRunnable)
        val now = System.currentTimeMillis()
        val delay = STREAM_FLUSH_MS - (now - lastStreamFlush)
        if (delay <= 0) {
            lastStreamFlush = now
            streamHandler.post(streamFlushRunnable)
        } else {
            streamHandler.postDelayed(streamFlushRunnable, delay)
        }
    }

    private fun flushStreamFrame() {
        val msg = pendingMsg ?: return
        val idx = pendingIdx
        if (idx < 0 || idx >= qaMsgs.size || qaMsgs[idx] !== msg) return
        // finalized=false 时气泡走 sanitizeStreamQa
        msg.finalized = false
        qaAdapter.notifyItemChanged(idx)
        scrollQaToBottom()
    }

    // 组装发给模型的上下文；带图时只保留最近 VL_HISTORY_ROUNDS 轮提问起的历史
    private fun modelMessages(currentText: String, currentImages: List<String>): JSONArray {
        val arr = JSONArray()
        val firstMeIdx = if (currentImages.isNotEmpty()) {
            val meIdx = qaMsgs.indices.filter { qaMsgs[it].role == "me" }
            if (meIdx.size > VL_HISTORY_ROUNDS) meIdx[meIdx.size - VL_HISTORY_ROUNDS] else 0
        } else {
            0
        }
        for (i in firstMeIdx until qaMsgs.size) {
            val m = qaMsgs[i]
            if (m.role == "me") {
                arr.put(JSONObject()
                    .put("role", "user")
                    .put("content", "/no_think ${m.text}"))
            } else if (m.text.isNotEmpty()) {
                arr.put(JSONObject().put("role", "assistant").put("content", m.text))
            }
        }
        arr.put(currentUserJson(currentText, currentImages))
        return arr
    }

    private fun currentUserJson(text: String, images: List<String>): JSONObject {
        val obj = JSONObject().put("role", "user")
        if (images.isNotEmpty()) {
            val arr = JSONArray()
            arr.put(JSONObject().put("type", "text").put("text", "/no_think $text"))
            for (url in images) {
                arr.put(JSONObject()
                    .put("type", "image_url")
                    .put("image_url", JSONObject().put("url", url)))
            }
            obj.put("content", arr)
        } else {
            obj.put("content", "/no_think $text")
        }
        return obj
    }

    private fun scrollQaToBottom() {
        if (qaMsgs.isEmpty()) return
        val last = qaMsgs.size - 1
        (qaList.layoutManager as? LinearLayoutManager)?.let { lm ->
            qaList.post {
                lm.scrollToPositionWithOffset(last, 0)
                qaList.post { lm.scrollToPositionWithOffset(last, 0) }
            }
        }
    }

    // === 问答语音说话：按住录音，上划取消 ===
    private var micTouchDown = false

    private fun onMicTouch(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                pttDownY = ev.rawY
                onMicDown()
            }
            MotionEvent.ACTION_MOVE -> {
                pttAction = pttOverlay.move(ev.rawY)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // 系统取消触摸时按上划取消处理
                if (ev.actionMasked == MotionEvent.ACTION_CANCEL) pttAction = "cancel"
                onMicUp()
            }
        }
        return true
    }

    private fun onMicDown() {
        if (qaRecording) return
        if (stRunning) {
            Toast.makeText(this, "同传聆听中，请先停止", Toast.LENGTH_SHORT).show()
            return
        }
        micTouchDown = true
        pttAction = "default"  // 每次按下重置 action
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) ==
            android.content.pm.PackageManager.PERMISSION_GRANTED) {
            startQaRecord()
        } else {
            audioPermLauncher.launch(android.Manifest.permission.RECORD_AUDIO)
        }
    }

    private fun onMicUp() {
        micTouchDown = false
        if (qaRecording) finishQaRecord(pttAction)
        else resetMicButton()
    }

    private fun resetMicButton() {
        micBtn.text = "🎤"
        micBtn.setBackgroundResource(R.color.card2)
        micBtn.setTextColor(ContextCompat.getColor(this, R.color.text))
    }

    private fun startQaRecord() {
        val minBuf = max(AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 6400)
        qaPcm.clear()
        qaRecording = true
        micBtn.text = "●"
        micBtn.setBackgroundResource(R.color.blue)
        micBtn.setTextColor(ContextCompat.getColor(this, R.color.white))
        thread {
            val rec = try {
                AudioRecord(MediaRecorder.AudioSource.MIC, 16000,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBuf)
            } catch (_: Exception) { null }
            qaRecorder = rec
            if (rec == null || rec.state != AudioRecord.STATE_INITIALIZED) {
                recorderInitOk = false
                runOnUiThread {
                    qaRecording = false
                    resetMicButton()
                    Toast.makeText(this, "麦克风不可用", Toast.LENGTH_SHORT).show()
                }
                return@thread
            }
            recorderInitOk = true
            runOnUiThread {
                // 录音线程就绪前已松手：finishQaRecord 已收起浮层，不再弹出
                if (qaRecording) {
                    pttOverlay.show(pttDownY)
                    startPttTimer()
                }
            }
            try {
                rec.startRecording()
                val chunk = ShortArray(3200)
                while (qaRecording) {
                    val read = rec.read(chunk, 0, chunk.size)
                    if (read > 0) {
                        lastReadSamples = read
                        lastRms = AiAudio.rms(chunk, read)
                        synchronized(qaPcm) { qaPcm.addAll(chunk.take(read)) }
                    }
                }
            } catch (e: Exception) { Log.e("HDUer", "qa record", e) }
            finally {
                runCatching { rec.stop() }
                runCatching { rec.release() }
                qaRecorder = null
            }
        }
    }

    internal fun finishQaRecord(action: String) {
        stopPttTimer()
        qaRecording = false
        pttOverlay.hide()
        resetMicButton()
        val pcm = synchronized(qaPcm) { qaPcm.toShortArray() }
        // 上划取消：直接丢弃 PCM，不走 ASR
        if (action == "cancel") {
            synchronized(qaPcm) { qaPcm.clear() }
            return
        }
        thread {
            // 不足 0.5s（16kHz）视为录音太短
            if (pcm.size < 16000 * 0.5) {
                runOnUiThread { Toast.makeText(this, "录音太短，请再说一次", Toast.LENGTH_SHORT).show() }
                return@thread
            }
            val wav = AiAudio.encodeWav(pcm)
            val res = AiApi.asr(wav)
            Log.d("HDUer", "qa asr: bytes=${wav.size} ok=${res.ok} engine=${res.engine} via=${res.via} ms=${res.ms} chars=${res.text.length} err=${res.error}")
            runOnUiThread {
                if (res.ok && res.text.isNotEmpty()) {
                    val prior = aiInput.text.toString().trim()
                    val merged = if (prior.isEmpty()) res.text else "$prior ${res.text}"
                    aiInput.setText(merged)
                    aiInput.setSelection(merged.length)
                    onSend()
                } else {
                    val err = res.error ?: "识别失败，请再说一次"
                    Toast.makeText(this, err, Toast.LENGTH_SHORT).show()
                    if (aiInput.text.isBlank()) {
                        aiInput.hint = "没听清，请再说一次或直接输入"
                    }
                }
            }
        }
    }

    // 按住说话计时：超过 pttMaxSec 自动结束录音
    private fun startPttTimer() {
        stopPttTimer()
        val startTime = System.currentTimeMillis()
        val rb = object : Runnable {
            override fun run() {
                if (!qaRecording) return
                if ((System.currentTimeMillis() - startTime) / 1000 >= pttMaxSec) {
                    finishQaRecord(pttAction)
                    return
                }
                pttHandler.postDelayed(this, 1000L)
            }
        }
        pttRunnable = rb
        pttHandler.post(rb)
    }

    private fun stopPttTimer() {
        pttRunnable?.let { pttHandler.removeCallbacks(it) }
        pttRunnable = null
    }

    // === 同传：连续聆听（静音 1.6s 或满 15s 切段）===

    private fun onStToggle() {
        if (stRunning) { stopSt(); return }
        if (qaRecording) {
            Toast.makeText(this, "按住说话中，请松手后再开始同传", Toast.LENGTH_SHORT).show()
            return
        }
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) ==
            android.content.pm.PackageManager.PERMISSION_GRANTED) {
            startSt()
        } else {
            audioPermLauncher.launch(android.Manifest.permission.RECORD_AUDIO)
        }
    }

    private fun startSt() {
        val minBuf = max(AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 6400)
        stRunning = true
        stToggleBtn.text = "停止聆听"
        stStatus.text = "● 聆听中"
        acquireStWake()
        // 流水线：录音 → asrQueue → 识别 → transQueue → 翻译
        asrThread = thread { asrWorker() }
        transThread = thread { transWorker() }
        stThread = thread {
            val rec = try {
                AudioRecord(MediaRecorder.AudioSource.MIC, 16000,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBuf)
            } catch (_: Exception) { null }
            stRecorder = rec
            if (rec == null || rec.state != AudioRecord.STATE_INITIALIZED) {
                recorderInitOk = false
                stRunning = false
                runOnUiThread {
                    stToggleBtn.text = "开始聆听"
                    setStatus("麦克风不可用")
                    Toast.makeText(this, "麦克风不可用", Toast.LENGTH_SHORT).show()
                    releaseStWake()
                }
                return@thread
            }
            recorderInitOk = true
            try {
                rec.startRecording()
                val chunk = ShortArray(3200)          // 200ms/次
                val buf = ArrayList<Short>()
                var lastVoiceTime = 0L
                var voiceActive = false
                var pending: Segment? = null
                var voiceStart = 0L
                while (stRunning) {
                    val read = rec.read(chunk, 0, chunk.size)
                    if (read <= 0) {
                        lastReadSamples = read
                        continue
                    }
                    lastReadSamples = read
                    val rms = AiAudio.rms(chunk, read)
                    lastRms = rms
                    val now = System.currentTimeMillis()
                    if (rms >= 0.04) {
                        if (!voiceActive) {
                            buf.clear()
                            voiceStart = now
                            voiceActive = true
                        }
                        for (k in 0 until read) buf.add(chunk[k])
                        lastVoiceTime = now
                    } else if (voiceActive) {
                        for (k in 0 until read) buf.add(chunk[k])
                        // 静音满 1.6s 结束一段
                        if (now - lastVoiceTime >= 1600L) {
                            pending = mergeOrFlush(pending, Segment(buf.toShortArray(), now - voiceStart, voiceStart, now))
                            buf.clear()
                            voiceActive = false
                        }
                    }
                    // 静音超过合并窗口（800ms）仍无新语音：不再等下一段，立即送出
                    if (!voiceActive && pending != null && now - pending.endMs > 800L) {
                        enqueueSegment(pending)
                        pending = null
                    }
                    if (voiceActive) {
                        // 连续说话满 15s 强制切段
                        val dur = now - voiceStart
                        if (dur >= 15000L) {
                            pending = mergeOrFlush(pending, Segment(buf.toShortArray(), dur, voiceStart, now))
                            buf.clear()
                            voiceActive = false
                        }
                    }
                }
                pending?.let { enqueueSegment(it) }
            } catch (e: Exception) { Log.e("HDUer", "st record", e) }
            finally {
                runCatching { rec.stop() }
                runCatching { rec.release() }
                stRecorder = null
            }
        }
    }

    private fun stopSt() {
        stRunning = false
        stToggleBtn.text = "开始聆听"
        stStatus.text = "已停止"
        releaseStWake()
        stThread?.interrupt()
        asrThread?.interrupt()
        transThread?.interrupt()
        asrQueue.clear()
        transQueue.clear()
    }

    // 与上一段间隔 ≤800ms 且上一段不足 1.5s 时合并，否则先送出上一段
    private fun mergeOrFlush(pending: Segment?, seg: Segment): Segment {
        if (pending != null && seg.startMs - pending.endMs <= 800L && pending.durMs < 1500L) {
            return Segment(pending.pcm + seg.pcm, pending.durMs + seg.durMs, pending.startMs, seg.endMs)
        }
        if (pending != null) enqueueSegment(pending)
        return seg
    }

    // 不足 0.5s 的段丢弃
    private fun enqueueSegment(seg: Segment) {
        if (seg.durMs < 500L) return
        asrQueue.offer(seg.pcm)
    }

    private fun asrWorker() {
        while (stRunning || asrQueue.isNotEmpty()) {
            val pcm = try {
                asrQueue.take()
            } catch (_: Exception) {
                return
            }
            if (!stRunning && asrQueue.isEmpty()) break
            setStatusOnUi("识别中…")
            val wav = AiAudio.encodeWav(pcm)
            val res = AiApi.asr(wav, false)
            if (res.ok && res.text.isNotEmpty()) {
                val dir = detectTranslateDir(res.text)
                val row = StMsg(res.text, "", "via=${res.via} engine=${res.engine} ${res.ms}ms", dir)
                runOnUiThread {
                    stMsgs.add(row)
                    stAdapter.notifyItemInserted(stMsgs.size - 1)
                    scrollStToBottom()
                }
                transQueue.offer(Triple(row, res.text, dir))
            } else {
                runOnUiThread {
                    Toast.makeText(this, res.error ?: "识别失败", Toast.LENGTH_SHORT).show()
                }
            }
            setStatusOnUi(if (stRunning) "● 聆听中" else "已停止")
        }
    }

    private fun transWorker() {
        while (stRunning || transQueue.isNotEmpty()) {
            val job = try {
                transQueue.take()
            } catch (_: Exception) {
                return
            }
            if (!stRunning && transQueue.isEmpty()) break
            setStatusOnUi("翻译中…")
            val res = AiApi.translate(job.second, job.third)
            runOnUiThread {
                synchronized(stMsgs) {
                    // 字幕已清空时该行不在列表中，译文丢弃
                    val i = stMsgs.indexOfFirst { it === job.first }
                    if (i >= 0) {
                        stMsgs[i].trans = if (res.ok) res.text else "\u26A0 " + (res.error ?: "翻译失败")
                        stAdapter.notifyItemChanged(i)
                    }
                }
                scrollStToBottom()
                setStatus(if (stRunning) "● 聆听中" else "已停止")
            }
        }
    }

    private fun setStatus(s: String) {
        stStatus.text = s
    }

    private fun setStatusOnUi(s: String) {
        runOnUiThread { stStatus.text = s }
    }

    private fun scrollStToBottom() {
        if (stMsgs.isNotEmpty()) {
            stList.scrollToPosition(stMsgs.size - 1)
        }
    }

    // 含汉字，或只有全角标点而无字母时按中译英，否则英译中
    private fun detectTranslateDir(text: String): String {
        var cjk = 0
        var fullWidth = 0
        var letters = 0
        for (c in text) {
            if ('\u4e00' <= c && c < '\ua000') {
                cjk++
            } else if (('\u3000' <= c && c < '\u3040') || ('\uff00' <= c && c < '\ufff0')) {
                fullWidth++
            } else if (Character.isLetter(c)) {
                letters++
            }
        }
        return if (cjk > 0 || (cjk == 0 && fullWidth > 0 && letters == 0)) AiApi.DIR_ZH2EN else AiApi.DIR_EN2ZH
    }

    // 把模型输出的 Markdown / LaTeX 转成纯文本
    private fun sanitizeQaMarkdown(raw: String): String {
        if (raw.isEmpty()) return raw
        var s = Regex("```[A-Za-z0-9]*").replace(raw, "").replace("`", "")
        s = Regex("(?m)^[ \\t]*([-*_])\\1{2,}[ \\t]*\\r?$").replace(s, "")
        s = Regex("(?m)^\\s{0,3}#{1,6}\\s+").replace(s, "")
            .replace("**", "").replace("__", "").replace("$$", "")
        s = Regex("\\$").replace(s, "")
            .replace("\\(", "").replace("\\)", "").replace("\\[", "").replace("\\]", "")
        val frac = Regex("\\\\frac\\s*\\{([^{}]*)\\}\\s*\\{([^{}]*)\\}")
        val sqrtBrace = Regex("\\\\sqrt\\s*\\{([^{}]*)\\}")
        val sqrtBare = Regex("\\\\sqrt\\s+([A-Za-z0-9.]+)")
        // 多轮处理嵌套的根号与分数
        repeat(3) {
            val withSqrt = sqrtBrace.replace(s) { "\u221a(" + it.groupValues[1].trim() + ")" }
            val withBare = sqrtBare.replace(withSqrt) { "\u221a" + it.groupValues[1] }
            s = frac.replace(withBare) { "(" + it.groupValues[1].trim() + ")/(" + it.groupValues[2].trim() + ")" }
        }
        val symbols = linkedMapOf(
            "\\Rightarrow" to "\u21d2", "\\Leftarrow" to "\u21d0", "\\Leftrightarrow" to "\u21d4",
            "\\leftrightarrow" to "\u2194", "\\mapsto" to "\u21a6", "\\uparrow" to "\u2191",
            "\\downarrow" to "\u2193", "\\nearrow" to "\u2197", "\\searrow" to "\u2198",
            "\\rightarrow" to "\u2192", "\\leftarrow" to "\u2190", "\\to" to "\u2192",
            "\\leq" to "\u2264", "\\geq" to "\u2265", "\\neq" to "\u2260", "\\approx" to "\u2248",
            "\\pm" to "\u00b1", "\\cdot" to "\u00b7", "\\times" to "\u00d7", "\\div" to "\u00f7",
            "\\infty" to "\u221e", "\\partial" to "\u2202", "\\int" to "\u222b", "\\sum" to "\u2211",
            "\\prod" to "\u220f", "\\in" to "\u2208", "\\cup" to "\u222a", "\\cap" to "\u2229",
            "\\ldots" to "\u2026", "\\dots" to "\u2026", "\\angle" to "\u2220", "\\degree" to "\u00b0",
            "\\circ" to "\u00b0", "\\pi" to "\u03c0", "\\alpha" to "\u03b1", "\\beta" to "\u03b2",
            "\\gamma" to "\u03b3", "\\delta" to "\u03b4", "\\epsilon" to "\u03b5", "\\theta" to "\u03b8",
            "\\lambda" to "\u03bb", "\\mu" to "\u03bc", "\\sigma" to "\u03c3", "\\phi" to "\u03c6",
            "\\omega" to "\u03c9", "\\rho" to "\u03c1", "\\tau" to "\u03c4", "\\eta" to "\u03b7",
            "\\kappa" to "\u03ba", "\\chi" to "\u03c7", "\\psi" to "\u03c8", "\\nu" to "\u03bd",
            "\\xi" to "\u03be", "\\zeta" to "\u03b6", "\\Delta" to "\u0394", "\\Gamma" to "\u0393",
            "\\Theta" to "\u0398", "\\Lambda" to "\u039b", "\\Sigma" to "\u03a3", "\\Phi" to "\u03a6",
            "\\Omega" to "\u03a9", "\\log" to "log", "\\ln" to "ln", "\\sin" to "sin",
            "\\cos" to "cos", "\\tan" to "tan", "\\lim" to "lim", "\\max" to "max", "\\min" to "min",
        )
        for ((k, v) in symbols) {
            s = s.replace(k, v)
        }
        s = Regex("\\\\text\\s*\\{([^{}]*)\\}").replace(s) { it.groupValues[1] }
            .replace("\\ ", " ").replace("\\,", " ").replace("\\;", " ").replace("\\!", "")
        s = Regex("\\\\(qquad|quad|left|right|big|Big|Bigg|Biggg|displaystyle|text|mathrm|operatorname)").replace(s, "")
        s = Regex("\\\\[a-zA-Z]+").replace(s, "")
        s = Regex("\\^\\{([^{}]*)\\}").replace(s) { it.groupValues[1] }
        s = Regex("_\\{([^{}]*)\\}").replace(s) { it.groupValues[1] }
        s = Regex("\\^([A-Za-z0-9.+\\-]+)").replace(s) { it.groupValues[1] }
        s = Regex("_([A-Za-z0-9.+\\-]+)").replace(s) { it.groupValues[1] }
            .replace("{", "").replace("}", "").replace("*", "").replace("_", "")
        s = Regex("(?m)[ \\t]+$").replace(s, "")
        s = Regex("[ \\t]{2,}").replace(s, " ")
        return Regex("\n{3,}").replace(s, "\n\n").trim()
    }

    // 流式中只做轻量清理
    private fun sanitizeStreamQa(raw: String): String {
        if (raw.isEmpty()) return raw
        val s = Regex("```[A-Za-z0-9]*").replace(raw, "").replace("`", "")
        return Regex("\n{3,}").replace(s, "\n\n").trim()
    }

    // === 问答历史（filesDir/ai_chat.json）===

    private fun loadHistory() {
        try {
            val file = File(filesDir, "ai_chat.json")
            if (!file.exists()) return
            val arr = JSONObject(file.readText()).optJSONArray("messages") ?: return
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val msg = QaMsg(o.optString("role"), o.optString("text"), imagesFromJson(o))
                msg.finalized = true
                msg.rid = o.optString("rid").ifEmpty { null }
                qaMsgs.add(msg)
            }
            trimHistory()
            qaAdapter.notifyDataSetChanged()
        } catch (e: Exception) {
            Log.e("HDUer", "ai history load", e)
        }
    }

    // 兼容旧格式的单图字段 "image"
    private fun imagesFromJson(o: JSONObject): List<String> {
        val list = ArrayList<String>()
        val arr = o.optJSONArray("images")
        if (arr != null) {
            for (i in 0 until arr.length()) {
                val s = arr.optString(i)
                if (s.isNotEmpty()) list.add(s)
            }
        }
        if (list.isEmpty()) {
            o.optString("image").takeIf { it.isNotEmpty() }?.let { list.add(it) }
        }
        return list
    }

    private fun saveHistory() {
        try {
            trimHistory()
            val arr = JSONArray()
            for (m in qaMsgs) {
                val o = JSONObject().put("role", m.role).put("text", m.text)
                m.rid?.let { o.put("rid", it) }
                if (m.images.isNotEmpty()) {
                    val imgs = JSONArray()
                    for (s in m.images) imgs.put(s)
                    o.put("images", imgs)
                }
                arr.put(o)
            }
            File(filesDir, "ai_chat.json").writeText(JSONObject().put("messages", arr).toString())
        } catch (e: Exception) {
            Log.e("HDUer", "ai history save", e)
        }
    }

    // 只保留最近 20 轮提问起的消息
    private fun trimHistory() {
        val meIdx = qaMsgs.indices.filter { qaMsgs[it].role == "me" }
        if (meIdx.size > 20) {
            val cut = meIdx[meIdx.size - 20]
            repeat(cut) { qaMsgs.removeAt(0) }
            qaAdapter.notifyItemRangeRemoved(0, cut)
        }
    }

    private fun bindImages(scroll: View, row: LinearLayout, images: List<String>) {
        row.removeAllViews()
        if (images.isEmpty()) {
            scroll.visibility = View.GONE
            return
        }
        scroll.visibility = View.VISIBLE
        for (url in images) {
            val iv = ImageView(this)
            val size = dp(96)
            val lp = LinearLayout.LayoutParams(size, size)
            lp.marginEnd = dp(6)
            lp.bottomMargin = dp(6)
            iv.layoutParams = lp
            iv.scaleType = ImageView.ScaleType.CENTER_CROP
            decodeDataUrl(url)?.let { iv.setImageBitmap(it) }
            iv.setOnClickListener { ImagePreviewBus.launch(this, "data", url) }
            row.addView(iv)
        }
    }

    // === 列表 ===

    inner class QaAdapter : RecyclerView.Adapter<QaVh>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): QaVh {
            val v = layoutInflater.inflate(R.layout.item_ai_qa, parent, false)
            return QaVh(v)
        }

        override fun getItemCount(): Int = qaMsgs.size

        override fun onBindViewHolder(holder: QaVh, position: Int) {
            val m = qaMsgs[position]
            val me = m.role == "me"
            holder.row.gravity = if (me) Gravity.END else Gravity.START
            holder.wrap.setBackgroundResource(if (me) R.drawable.bubble_me else R.drawable.bubble_other)
            val shown = if (me) m.text else if (m.finalized) sanitizeQaMarkdown(m.text) else sanitizeStreamQa(m.text)
            holder.bubble.text = shown
            holder.bubble.visibility = if (m.text.isEmpty()) View.GONE else View.VISIBLE
            bindImages(holder.imageScroll, holder.imageRow, m.images)
        }
    }

    data class QaMsg(
        val role: String,
        var text: String,
        val images: List<String> = emptyList(),
        var finalized: Boolean = false,
        var rid: String? = null,
    )

    class QaVh(v: View) : RecyclerView.ViewHolder(v) {
        val row: LinearLayout = v.findViewById(R.id.qaRow)
        val wrap: LinearLayout = v.findViewById(R.id.qaBubbleWrap)
        val bubble: TextView = v.findViewById(R.id.qaBubble)
        val imageScroll: View = v.findViewById(R.id.qaImageScroll)
        val imageRow: LinearLayout = v.findViewById(R.id.qaImageRow)
    }

    private data class Segment(val pcm: ShortArray, val durMs: Long, val startMs: Long, val endMs: Long)

    inner class StAdapter : RecyclerView.Adapter<StVh>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StVh {
            val v = layoutInflater.inflate(R.layout.item_ai_st, parent, false)
            return StVh(v)
        }

        override fun getItemCount(): Int = stMsgs.size

        override fun onBindViewHolder(holder: StVh, position: Int) {
            val m = stMsgs[position]
            holder.dir.text = when (m.dir) {
                AiApi.DIR_ZH2EN -> "中→英"
                AiApi.DIR_EN2ZH -> "英→中"
                else -> ""
            }
            holder.dir.visibility = if (holder.dir.text.isEmpty()) View.GONE else View.VISIBLE
            holder.origin.text = m.origin
            holder.trans.text = m.trans.ifEmpty { "…" }
            holder.origin.contentDescription = m.meta
        }
    }

    data class StMsg(
        var origin: String,
        var trans: String,
        var meta: String = "",
        var dir: String = "",
    )

    class StVh(v: View) : RecyclerView.ViewHolder(v) {
        val dir: TextView = v.findViewById(R.id.stDir)
        val origin: TextView = v.findViewById(R.id.stOrigin)
        val trans: TextView = v.findViewById(R.id.stTrans)
    }
}

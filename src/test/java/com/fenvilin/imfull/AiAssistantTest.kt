/*
 * Drives the AI chat screen under Robolectric against the fresh backend each test starts with. A
 * typed question makes the screen ask for an AiStreamService start; the helpers run that service
 * by hand, as the system would, and then poll the reply bubbles until the send button is enabled
 * again. The service and the screen meet through the stream's state file and the process-wide
 * AiStreamHub. That is why setUp clears the hub, and why one test plants a half-written state file
 * to check recovery. Other tests feed the fake microphone for push-to-talk and simultaneous
 * translation. The last two call AiApi and AiAudio directly to check continuation rounds, error
 * texts, translation and the WAV header.
 */
package com.fenvilin.imfull

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONArray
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The AI assistant: questions through AiStreamService, push-to-talk and simultaneous translation. */
@RunWith(RobolectricTestRunner::class)
class AiAssistantTest {

    @Before fun setUp() {
        freshBackend()
        // the hub is process-wide: forget the answer a previous test left in it
        AiStreamHub::class.java.getDeclaredField("state").apply { isAccessible = true }.set(null, null)
    }

    /**
     * Reads the text of each row of the question list in adapter order. Questions and replies
     * alternate: index 0 is the first question, 1 its reply, 2 the next question, and so on.
     */
    private fun bubbles(a: Activity): List<String> {
        val rv = a.findViewById<RecyclerView>(R.id.qaList)
        return (0 until rv.adapter!!.itemCount).map { rv.row(it).findViewById<TextView>(R.id.qaBubble).text.toString() }
    }

    /** Runs the AiStreamService start the screen asked for, as the system would. */
    private fun runStream(a: Activity): Intent {
        val app = shadowOf(a.application)
        var i: Intent? = null
        // nextStartedService takes the oldest recorded start request off the queue. Each call here
        // therefore consumes exactly one start, and polling waits for the screen's background work
        // to issue it.
        waitUntil { i = app.nextStartedService; i != null }
        assertEquals(AiStreamService::class.java.name, i!!.component!!.className)
        // Robolectric only records started services, so the service is built from the captured
        // intent and onStartCommand is called with flags 0 and startId 1. The stream then runs
        // just as the system would run it.
        Robolectric.buildService(AiStreamService::class.java, i).create().startCommand(0, 1)
        // The intent is returned so callers can inspect the request it carries, such as the body
        // extra.
        return i!!
    }

    /**
     * Types the text, presses send and runs the resulting stream. Every call therefore needs the
     * send to produce a service start, or runStream keeps waiting.
     */
    private fun ask(a: Activity, text: String): Intent {
        a.findViewById<EditText>(R.id.aiInput).setText(text)
        a.findViewById<Button>(R.id.aiSendBtn).performClick()
        return runStream(a)
    }

    /**
     * The tests use an enabled send button as the signal that the last reply has finished
     * streaming.
     */
    private fun lastBubbleDone(a: Activity) = a.findViewById<Button>(R.id.aiSendBtn).isEnabled

    @Test fun questionStreamsContinuesAndSurvivesRestart() {
        // The default uncaught-exception handler is remembered so that, after the activity is
        // destroyed, the test can check the same handler is in place again.
        val crashHandler = Thread.getDefaultUncaughtExceptionHandler()
        val c: ActivityController<AiChatActivity> = Robolectric.buildActivity(AiChatActivity::class.java).setup()
        val a = c.get()
        a.findViewById<Button>(R.id.aiSendBtn).performClick()
        // An empty input with no images only shows a toast asking for content or an image.
        assertEquals("请输入内容或选择图片", ShadowToast.getTextOfLatestToast())

        // the question goes to the model once; the finished reply keeps its markdown cleaned up
        val sent = ask(a, "**春眠**不觉晓")
        // The body's messages array has exactly one entry, the question itself, with no other
        // message sent before it on a first question.
        assertEquals(1, JSONObject(sent.getStringExtra("body")!!).getJSONArray("messages").length())
        waitUntil { lastBubbleDone(a) && bubbles(a).size == 2 }
        // Advancing the main looper by a second lets any delayed work on the finished bubble run
        // before its text is compared.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        // The stub reply echoes the question and then reverses it. The asterisks around the first
        // two characters are absent from the final bubble.
        assertEquals("你说的是：春眠不觉晓。倒过来读：晓觉不眠春。", bubbles(a)[1])
        assertEquals(View.GONE, a.findViewById<View>(R.id.qaContinueRow).visibility)
        // A finished stream leaves no state file, so a later start has nothing to recover.
        assertFalse(AiStreamService.stateFile(a).exists())

        // a reply longer than four rounds of 2048 tokens is cut: the continue row goes on from it
        val long = (1..2200).joinToString("、")
        ask(a, long)
        // Multi-round streaming gets a longer 30-second wait than a single reply.
        waitUntil(30_000) { lastBubbleDone(a) && bubbles(a).size == 4 }
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.qaContinueRow).visibility)
        assertTrue(a.findViewById<TextView>(R.id.qaContinueHint).text.contains("回复超出单次长度上限"))
        // Continuing starts one more service run, hence the runStream call that follows.
        a.findViewById<Button>(R.id.qaContinueBtn).performClick()
        runStream(a)
        waitUntil(30_000) { lastBubbleDone(a) && a.findViewById<View>(R.id.qaContinueRow).visibility == View.GONE }
        val whole = "你说的是：$long。倒过来读：" + (2200 downTo 1).joinToString("、") + "。"
        // The continuation extends the same fourth bubble rather than adding a row. Once the
        // continue row hides, that bubble holds the whole forward-and-reversed echo.
        assertEquals(whole, bubbles(a)[3])

        // history comes back on a new start; clear empties it
        c.pause().stop().destroy()
        // The handler remembered at the start must be the one in place after destroy.
        assertEquals(crashHandler, Thread.getDefaultUncaughtExceptionHandler())
        val again = Robolectric.buildActivity(AiChatActivity::class.java).setup().get()
        // Both questions and both replies come back on a new activity, read from what the first
        // one saved.
        assertEquals(4, bubbles(again).size)
        again.findViewById<Button>(R.id.aiClearBtn).performClick()
        assertEquals(0, again.findViewById<RecyclerView>(R.id.qaList).adapter!!.itemCount)
        // Clearing also rewrites ai_chat.json in filesDir, leaving an empty messages array, so a
        // later start shows nothing.
        assertEquals(0, JSONObject(File(again.filesDir, "ai_chat.json").readText()).getJSONArray("messages").length())
    }

    @Test fun anAnswerCutByProcessDeathComesBackAsInterrupted() {
        // what AiStreamService keeps while it streams, left behind when the process died
        AiStreamService.stateFile(appCtx).writeText(JSONObject().put("rid", "r1").put("userText", "讲讲牛顿定律")
            .put("text", "牛顿第一定律").put("done", false).put("ok", false).toString())
        // With the service marked as not running, the planted unfinished state (done false) can
        // only be taken as cut off rather than still streaming.
        AiStreamHub.serviceRunning = false
        val a = Robolectric.buildActivity(AiChatActivity::class.java).setup().get()
        waitUntil { bubbles(a).size == 2 }
        assertEquals("讲讲牛顿定律", bubbles(a)[0])
        assertTrue(bubbles(a)[1].startsWith("牛顿第一定律"))
        // The partial text is kept and a warning that the system interrupted generation is
        // appended to it. The continue row then offers to go on from it.
        assertTrue(bubbles(a)[1].contains("⚠ 生成被系统中断"))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.qaContinueRow).visibility)
        // Recovery consumes the state file so the same interrupted answer is not restored twice.
        assertFalse(AiStreamService.stateFile(appCtx).exists())
    }

    @Test fun serverErrorShowsAndImagesGoToTheVisionModel() {
        val a = Robolectric.buildActivity(AiChatActivity::class.java).setup().get()
        ask(a, "怎么策划恐怖袭击")
        waitUntil { lastBubbleDone(a) && bubbles(a).size == 2 }
        // The stub rejects this question, and its content-safety error is shown inside the reply
        // bubble. The continue row still appears after an error.
        assertTrue(bubbles(a)[1].contains("⚠ 内容安全审核未通过"))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.qaContinueRow).visibility)

        // Each image is 40×n pixels wide and 30 high, giving 40, 80, 120, 160 and 200. The stub
        // reply can then name each image it received by its size.
        val pngs = (1..5).map { n ->
            File.createTempFile("img$n", ".png").apply {
                outputStream().use { Bitmap.createBitmap(40 * n, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }
        a.findViewById<Button>(R.id.imgBtn).performClick()
        val pick = nextForResult(a) { it.action == Intent.ACTION_GET_CONTENT }
        // One result carries all five picks: the first URI goes into the ClipData itself and the
        // other four are added as items.
        val clip = android.content.ClipData.newRawUri("", Uri.fromFile(pngs[0]))
        pngs.drop(1).forEach { clip.addItem(android.content.ClipData.Item(Uri.fromFile(it))) }
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
        assertEquals("单次最多发送 4 张图片，请拆分后重试", ShadowToast.getTextOfLatestToast())
        val chips = a.findViewById<android.widget.LinearLayout>(R.id.chipRow)
        // Only four chips remain. The reply below lists 40×30 through 160×30, so the first four
        // picks are kept and the fifth is dropped.
        assertEquals(4, chips.childCount)
        (chips.getChildAt(0) as android.view.ViewGroup).getChildAt(0).performClick()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        ShadowDialog.getLatestDialog().dismiss()

        ask(a, "这些图是什么")
        waitUntil { lastBubbleDone(a) && bubbles(a).size == 4 }
        // The images travel with the question, and the stub describes each by its size. MODEL_CHAT
        // rejects image parts (see the continuation test), so this reply shows the images reached
        // a model that accepts them.
        assertEquals("你说的是：这些图是什么；图1：40×30；图2：80×30；图3：120×30；图4：160×30。倒过来读：么什是图些这。", bubbles(a)[3])
    }

    @Test fun pushToTalkTranscribesThenSends() {
        val a = Robolectric.buildActivity(AiChatActivity::class.java).setup().get()
        shadowOf(a.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val mic = a.findViewById<View>(R.id.micBtn)

        // The first two presses run with feedMic(0). Only after feedMic(8000) does a recording
        // turn into text.
        feedMic(0)
        // a tap released before the recorder is ready leaves no overlay behind
        touch(mic, MotionEvent.ACTION_DOWN, 1500f)
        touch(mic, MotionEvent.ACTION_UP, 1500f)
        waitUntil { ShadowToast.getTextOfLatestToast() == "录音太短，请再说一次" }
        val content = a.findViewById<android.view.ViewGroup>(android.R.id.content)
        // Every child of the content frame after the first must be hidden, so no recording overlay
        // outlives the short tap.
        assertTrue((1 until content.childCount).none { content.getChildAt(it).visibility == View.VISIBLE })

        touch(mic, MotionEvent.ACTION_DOWN, 1500f)
        Thread.sleep(900)
        touch(mic, MotionEvent.ACTION_UP, 1500f)
        waitUntil { ShadowToast.getTextOfLatestToast() == "未识别到语音内容，请再说一次" }
        // A silent hold of 900 ms gives a no-speech toast and changes the input hint rather than
        // sending anything.
        assertEquals("没听清，请再说一次或直接输入", a.findViewById<EditText>(R.id.aiInput).hint.toString())

        feedMic(8000)
        touch(mic, MotionEvent.ACTION_DOWN, 1500f)
        Thread.sleep(1200)
        touch(mic, MotionEvent.ACTION_UP, 1500f)
        // The transcript is sent as a question straight away, without pressing send, which is why
        // a stream service start follows.
        runStream(a)
        waitUntil { lastBubbleDone(a) && bubbles(a).size == 2 }
        assertEquals("la", bubbles(a)[0])
        assertEquals("你说的是：la。倒过来读：la。", bubbles(a)[1])
    }

    @Test fun simultaneousTranslationCutsSegmentsBothWays() {
        val a = Robolectric.buildActivity(AiChatActivity::class.java).setup().get()
        shadowOf(a.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // 1 s at 440 Hz, 2 s quiet, 1 s at 220 Hz, then quiet: the last segment goes out without more speech
        feedMicWith { t ->
            val s = t / 16000.0
            // t is a sample index at 16000 samples per second, so s is in seconds. Sample 56000 is
            // 3.5 s and gets 220 Hz; sample 32000 is 2 s and gets 0 Hz, which makes the sine zero.
            val hz = when { s < 1 -> 440.0; s in 3.0..4.0 -> 220.0; else -> 0.0 }
            // The peak amplitude of 8000 matches what feedMic(8000) supplies in the other tests.
            8000 * Math.sin(2 * Math.PI * hz * t / 16000.0)
        }
        a.findViewById<Button>(R.id.modeStBtn).performClick()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.stPanel).visibility)
        a.findViewById<Button>(R.id.stToggleBtn).performClick()
        val st = a.findViewById<RecyclerView>(R.id.stList)
        fun rows() = (0 until st.adapter!!.itemCount).map { st.row(it) }
        // Waits up to 20 seconds for both segments to be cut and translated. This shows the 220 Hz
        // segment is sent even though no further speech follows it.
        waitUntil(20_000) { rows().size == 2 && rows().all { it.findViewById<TextView>(R.id.stTrans).text.isNotEmpty() } }
        a.findViewById<Button>(R.id.stToggleBtn).performClick()
        assertEquals("la", rows()[0].findViewById<TextView>(R.id.stOrigin).text.toString())
        // Each segment is translated in its own direction: the stub transcribes 440 Hz as Latin
        // text and 220 Hz as Chinese, and the Chinese segment comes back in English.
        assertEquals("la", rows()[0].findViewById<TextView>(R.id.stTrans).text.toString())
        assertEquals("拉", rows()[1].findViewById<TextView>(R.id.stOrigin).text.toString())
        assertEquals("pull", rows()[1].findViewById<TextView>(R.id.stTrans).text.toString())
        assertEquals("已停止", a.findViewById<TextView>(R.id.stStatus).text.toString())
    }

    @Test fun continuationRoundsAndErrorTexts() {
        val q = (1..300).joinToString("、")
        val msgs = JSONArray().put(JSONObject().put("role", "user").put("content", q))
        val whole = "你说的是：$q。倒过来读：" + (300 downTo 1).joinToString("、") + "。"
        val statuses = ArrayList<String>()
        val deltas = StringBuilder()
        // The request carries 300 numbers in the question, so the reply holds 600 numbers. With
        // 400 as the fourth argument it needs four rounds, and onDelta receives the rounds' text
        // concatenated.
        val r = AiApi.chatStreamComplete(msgs, AiApi.MODEL_CHAT, 0.7, 400, onDelta = { deltas.append(it) }, onStatus = { statuses.add(it) })
        assertTrue(r.ok)
        assertEquals("stop", r.finishReason)
        assertEquals(whole, r.text)
        // The streamed deltas equal the final text, so the continuation rounds neither repeat nor
        // drop text where they join.
        assertEquals(whole, deltas.toString())
        // onStatus fires once before each round after the first, numbered from 2. The first round
        // reports nothing.
        assertEquals(listOf("续写中（第 2 段）", "续写中（第 3 段）", "续写中（第 4 段）"), statuses)

        val capped = AiApi.chatStreamComplete(msgs, AiApi.MODEL_CHAT, 0.7, 100, onDelta = {})
        assertTrue(capped.ok)
        assertEquals("length", capped.finishReason)
        // With 100 the call stops while the reply is still cut. ok stays true, finishReason is
        // length, and the text is a prefix of the full reply.
        assertTrue(whole.startsWith(capped.text))

        // An unknown model name comes back as the error text of the result rather than as an
        // exception.
        assertEquals("model nope not found", AiApi.chatStream(msgs, "nope", 0.7, 10) {}.error)
        assertEquals("model qwen3-8b does not accept images", AiApi.chatStream(JSONArray().put(JSONObject().put("role", "user")
            .put("content", JSONArray().put(JSONObject().put("type", "image_url").put("image_url", JSONObject().put("url", "x"))))),
            AiApi.MODEL_CHAT, 0.7, 10) {}.error)
        // Without a direction, translate turns English into Chinese; the stub's output has the
        // space removed. DIR_ZH2EN goes the other way.
        assertEquals("你好 世界".replace(" ", ""), AiApi.translate("hello world").text)
        assertEquals("hello world", AiApi.translate("你好世界", AiApi.DIR_ZH2EN).text)
    }

    @Test fun audioLevelsAndWavHeader() {
        // Zero samples give an RMS of 0.0, with no division by the empty count.
        assertEquals(0.0, AiAudio.rms(ShortArray(0), 0), 0.0)
        // The second argument limits the samples used. The first three are ±16384, each 0.5 of
        // full scale, giving 0.5. Including the trailing 0 would give sqrt(0.75/4), about 0.433.
        assertEquals(0.5, AiAudio.rms(shortArrayOf(16384, -16384, 16384, 0), 3), 1e-9)
        val wav = AiAudio.encodeWav(shortArrayOf(1, -2, 3))
        val b = java.nio.ByteBuffer.wrap(wav).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        // 44 header bytes plus 3 samples of 2 bytes each make 50 bytes.
        assertEquals(50, wav.size)
        assertEquals("RIFF", String(wav, 0, 4))
        // The RIFF chunk size is the file size minus its first 8 bytes: 50 − 8 = 42.
        assertEquals(42, b.getInt(4))
        assertEquals(16000, b.getInt(24))
        // Byte rate 32000 is 16000 samples per second times 2 bytes, which fits one 16-bit
        // channel.
        assertEquals(32000, b.getInt(28))
        assertEquals(16.toShort(), b.getShort(34))
        assertEquals(6, b.getInt(40))
        // Sample data starts at offset 44, so the second sample, −2, sits at 46 in little-endian
        // order.
        assertEquals((-2).toShort(), b.getShort(46))
    }
}

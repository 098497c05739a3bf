/*
 * Runs the main screen's chat panel under Robolectric against a fresh backend. A second user,
 * signed in through ImApi without a screen, acts as the other side. Tests open a conversation from
 * the list and send text, images, voice, anonymous and spoken messages through the panel. They
 * then compare what the backend returns to the second user with what the panel's adapters hold.
 * Incoming messages arrive from ImApi sends or Backend.push while the screen is open. A restart
 * checks which conversations the cached list keeps.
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
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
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
import java.io.File
import java.net.URL

/** The chat panel of the main screen. */
@RunWith(RobolectricTestRunner::class)
class ChatPanelTest {

    /**
     * Session token of the second user, used to send and read messages as that user without any
     * activity.
     */
    private lateinit var tokenB: String

    @Before fun setUp() {
        freshBackend()
        tokenB = ImApi.login("21050012", "钱二").json!!.getString("token")
    }

    /**
     * Waits until the backend lists the sid as online, so the screen's live connection is up
     * before messages are pushed at it.
     */
    private fun startMain(sid: String) = Robolectric.buildActivity(MainActivity::class.java).setup().also { c ->
        waitUntil { sid in Backend.onlineSids() }
    }

    private fun items(a: Activity, id: Int) = a.findViewById<RecyclerView>(id)

    private fun convTitles(a: Activity): List<String> {
        val list = items(a, R.id.convList)
        return (0 until list.adapter!!.itemCount).map { list.row(it).findViewById<TextView>(R.id.convTitle).text.toString() }
    }

    /**
     * Reads MsgAdapter's items directly, so assertions see message fields such as mine, msgType
     * and attFile.
     */
    private fun msgs(a: Activity) = (items(a, R.id.msgList).adapter as MsgAdapter).items

    @Test fun twoUsersExchangeTextImageAndVoice() {
        signIn("21050011", "孙一")
        val main = startMain("21050011").get()
        // A fresh account sees only the global group.
        assertEquals(listOf(main.getString(R.string.global_group)), convTitles(main))
        items(main, R.id.convList).row(0).performClick()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.inputBar).visibility)

        main.findViewById<Button>(R.id.sendBtn).performClick()          // empty: nothing is sent
        main.findViewById<EditText>(R.id.inputText).setText("大家好")
        main.findViewById<Button>(R.id.sendBtn).performClick()
        // The sent text shows only after the send completes, marked as the sender's own.
        waitUntil { msgs(main).size == 1 }
        assertTrue(msgs(main)[0].mine)

        // image: picked, uploaded, sent, shown through ImApi.fileUrl
        val png = File.createTempFile("pic", ".png").apply {
            outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        main.findViewById<Button>(R.id.imgBtn).performClick()
        val pick = nextForResult(main) { it.action == Intent.ACTION_GET_CONTENT }
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        waitUntil { msgs(main).size == 2 }
        val image = msgs(main)[1]
        assertEquals("image", image.msgType)
        // Downloading the stored file through fileUrl gives back the PNG's exact bytes, so the
        // image is uploaded unchanged.
        assertTrue(URL(ImApi.fileUrl(Store.token(appCtx), image.attFile)).readBytes().contentEquals(png.readBytes()))

        // voice: hold the mic for about a second, release without sliding
        shadowOf(main.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        feedMic(8000)
        val mic = main.findViewById<View>(R.id.micBtn)
        touch(mic, MotionEvent.ACTION_DOWN, 1500f)
        Thread.sleep(1300)
        touch(mic, MotionEvent.ACTION_UP, 1500f)
        waitUntil { msgs(main).size == 3 }
        val voice = msgs(main)[2]
        assertEquals("voice", voice.msgType)
        // A hold of about 1.3 seconds must record a duration of at least 1.
        assertTrue(voice.attDuration >= 1)
        val wav = URL(ImApi.fileUrl(Store.token(appCtx), voice.attFile)).readBytes()
        // The voice file stored on the backend begins with a RIFF header, so it is uploaded as
        // WAV.
        assertEquals("RIFF", String(wav, 0, 4))

        // the other user sees all three in the global group, none as theirs
        val seen = ImApi.messages(tokenB, "group").json!!.getJSONArray("messages")
        // Three messages in send order: text, image, voice.
        assertEquals(3, seen.length())
        assertEquals("大家好", seen.getJSONObject(0).getString("text"))
        assertEquals("孙一", seen.getJSONObject(0).getJSONObject("from").getString("name"))

        // Switching the stored session to the second user and clearing the cache makes the next
        // screen load everything from the backend.
        Store.save(appCtx, tokenB, "21050012", "钱二")
        CacheStore.clearCache(appCtx)
        val other = startMain("21050012").get()
        // The group row's subtitle shows a voice marker, since the last message is voice.
        waitUntil { convTitles(other).isNotEmpty() && items(other, R.id.convList).row(0).findViewById<TextView>(R.id.convSub).text == "[语音]" }
        items(other, R.id.convList).row(0).performClick()
        waitUntil { msgs(other).size == 3 }
        // Text messages carry an empty msgType.
        assertEquals(listOf("", "image", "voice"), msgs(other).map { it.msgType })
        assertFalse(msgs(other).any { it.mine })
    }

    @Test fun framesLandInTheirConversationsAndSurviveRestart() {
        signIn("21050011", "孙一")
        val controller = startMain("21050011")
        val main = controller.get()
        // From the first user's side, a direct message appears under the key p2p plus the other
        // user's sid.
        ImApi.sendMessage(tokenB, "p2p:21050011", "在吗", null)
        ImApi.sendMessage(tokenB, "p2p:21050011", "有事找你", null)
        waitUntil { convTitles(main).contains("钱二") }
        val p2p = main.findViewById<RecyclerView>(R.id.convList).adapter as ConvAdapter
        val conv = p2p.items.first { it.key == "p2p:21050012" }
        // Two unopened messages count as 2 unread, and the row shows the newest text.
        assertEquals(2, conv.unread)
        assertEquals("有事找你", conv.lastText)

        // an open conversation takes new frames without unread; my own sends never count
        items(main, R.id.convList).row(p2p.items.indexOf(conv)).performClick()
        // Opening the conversation resets unread to zero at once.
        assertEquals(0, conv.unread)
        ImApi.sendMessage(tokenB, "p2p:21050011", "第三条", null)
        main.findViewById<EditText>(R.id.inputText).setText("来了")
        main.findViewById<Button>(R.id.sendBtn).performClick()
        waitUntil { msgs(main).size == 4 }
        assertEquals(0, conv.unread)
        // The other user's three messages come first, then the user's own reply.
        assertEquals(listOf(false, false, false, true), msgs(main).map { it.mine })

        // ext-message frames go to the ext conversation, which open=ext shows
        Backend.push(setOf("21050011"), "ext-message",
            JSONObject().put("msg", JSONObject().put("id", "x1").put("channel", "wechat").put("title", "班群").put("text", "明天停课")))
        // The activity already exists, so the open=ext extra arrives through newIntent and
        // switches the panel in place.
        controller.newIntent(Intent(main, MainActivity::class.java).putExtra("open", "ext"))
        waitUntil { msgs(main).size == 1 }
        // An ext message is shown as its title and text joined by a newline.
        assertEquals("班群\n明天停课", msgs(main)[0].text)
        // The ext conversation hides the input bar, so nothing can be sent from it.
        assertEquals(View.GONE, main.findViewById<View>(R.id.inputBar).visibility)

        controller.pause().stop().destroy()
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val cached = (again.findViewById<RecyclerView>(R.id.convList).adapter as ConvAdapter).items
        assertTrue(cached.any { it.key == "p2p:21050012" && it.lastText == "来了" })
        // After a restart the cached list keeps the direct conversation with its last text, but
        // not the ext conversation.
        assertFalse(cached.any { it.key == "ext" })
    }

    @Test fun anonymousSendHidesSenderFromOthersOnly() {
        signIn("21050011", "孙一")
        val main = startMain("21050011").get()
        items(main, R.id.convList).row(0).performClick()
        main.findViewById<CheckBox>(R.id.anonCheck).isChecked = true
        main.findViewById<EditText>(R.id.inputText).setText("悄悄话")
        main.findViewById<Button>(R.id.sendBtn).performClick()
        waitUntil { msgs(main).size == 1 }
        // The sender still sees the anonymous message as their own.
        assertTrue(msgs(main)[0].mine)
        val seen = ImApi.messages(tokenB, "group").json!!.getJSONArray("messages").getJSONObject(0).getJSONObject("from")
        assertEquals(main.getString(R.string.anonymous), seen.getString("name"))
        // Other users see the anonymous name and an empty sid instead of the sender.
        assertEquals("", seen.getString("sid"))
    }

    @Test fun slidingUpCancelsOrSendsTheTranscript() {
        signIn("21050011", "孙一")
        val main = startMain("21050011").get()
        items(main, R.id.convList).row(0).performClick()
        shadowOf(main.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        feedMic(8000)
        val mic = main.findViewById<View>(R.id.micBtn)
        // SWIPE_THRESHOLD_DP is converted to pixels with the screen density, so the slides below
        // are measured against it.
        val threshold = PttOverlay.SWIPE_THRESHOLD_DP * main.resources.displayMetrics.density
        touch(mic, MotionEvent.ACTION_DOWN, 1500f)
        Thread.sleep(800)
        // A slide of 1.2 thresholds up before release cancels the recording: nothing is sent.
        touch(mic, MotionEvent.ACTION_MOVE, 1500f - threshold * 1.2f)
        touch(mic, MotionEvent.ACTION_UP, 1500f - threshold * 1.2f)
        Thread.sleep(500)
        // The extra sleep gives a late send time to appear before the test asserts that none did.
        waitUntil { true }
        assertEquals(0, msgs(main).size)

        touch(mic, MotionEvent.ACTION_DOWN, 1500f)
        Thread.sleep(1000)
        // A slide of twice the threshold sends the transcript instead of the audio. The result is
        // a text message, with an empty msgType, that also reaches the backend.
        touch(mic, MotionEvent.ACTION_MOVE, 1500f - threshold * 2f)
        touch(mic, MotionEvent.ACTION_UP, 1500f - threshold * 2f)
        waitUntil { msgs(main).size == 1 }
        assertEquals("la", msgs(main)[0].text)
        assertEquals("", msgs(main)[0].msgType)
        assertEquals(1, ImApi.messages(tokenB, "group").json!!.getJSONArray("messages").length())
    }
}

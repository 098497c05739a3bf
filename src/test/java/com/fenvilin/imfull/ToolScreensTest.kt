/*
 * Builds three standalone screens with Robolectric and checks what they show. These are
 * DebugLlmActivity's streamed output for a model path, QuantPanelActivity's WebView loading and
 * host fallback, and SecondScreenActivity's buttons driving SecondScreenBus. Each test starts its
 * own activity from an intent, and WebView errors are fed straight into the page's WebViewClient.
 */
package com.fenvilin.imfull

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** On-device model test, quant panel, second screen. */
@RunWith(RobolectricTestRunner::class)
class ToolScreensTest {

    /**
     * The screen's content is a ScrollView wrapping a single TextView, which holds the whole log.
     */
    private fun llmScreen(model: File): TextView {
        val a = Robolectric.buildActivity(DebugLlmActivity::class.java,
            Intent(appCtx, DebugLlmActivity::class.java).putExtra("modelPath", model.path)).setup().get()
        return (a.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as android.widget.ScrollView)
            .getChildAt(0) as TextView
    }

    @Test fun debugLlmStreamsTokensFromPromptThenDone() {
        // The file starts with the four bytes GGUF followed by 16 zero bytes, which the screen
        // accepts as a model.
        val model = File.createTempFile("model", ".gguf").apply { writeBytes("GGUF".toByteArray() + ByteArray(16)) }
        val tv = llmScreen(model)
        waitUntil { tv.text.contains("=== DONE ===") }
        val lines = tv.text.lines()
        assertTrue(lines.contains("model loaded, set system prompt"))
        // Tokens arrive one per line between the generating line and the line before DONE, and the
        // joined text is printed again after DONE.
        assertEquals(listOf("The", " law", " of", " current"),
            lines.subList(lines.indexOf("generating: The law of current") + 1, lines.indexOf("=== DONE ===") - 1))
        assertTrue(tv.text.endsWith("=== DONE ===\nThe law of current\n"))
    }

    @Test fun debugLlmShowsErrorForMissingOrForeignModel() {
        // A file without the GGUF start fails with IllegalArgumentException, and a path that does
        // not exist fails with FileNotFoundException; neither run reaches DONE.
        val notGguf = File.createTempFile("model", ".bin").apply { writeText("not a model") }
        val tv = llmScreen(notGguf)
        waitUntil { tv.text.contains("ERROR") }
        assertTrue(tv.text.contains("ERROR: IllegalArgumentException"))
        assertTrue(!tv.text.contains("DONE"))
        val missing = llmScreen(File(notGguf.parentFile, "absent.gguf"))
        waitUntil { missing.text.contains("ERROR") }
        assertTrue(missing.text.contains("ERROR: FileNotFoundException"))
    }

    /**
     * Calls the client's onReceivedError for the last loaded URL; mainFrame decides whether the
     * error concerns the page itself or a sub-resource.
     */
    private fun mainFrameError(web: WebView, mainFrame: Boolean) {
        val req = object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse(shadowOf(web).lastLoadedUrl)
            override fun isForMainFrame() = mainFrame
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders(): Map<String, String> = emptyMap()
        }
        val err = object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription(): CharSequence = "net::ERR_NAME_NOT_RESOLVED"
        }
        shadowOf(web).webViewClient.onReceivedError(web, req, err)
    }

    /**
     * The token holds an ampersand, so it must be encoded as one query value, and admin true
     * becomes admin=1. An error on a sub-resource changes nothing. The first main-frame error
     * moves to another host with the same query, and a second one loads nothing more and shows a
     * toast.
     */
    @Test fun quantPanelLoadsWithTokenThenFallsBackOnce() {
        val a = Robolectric.buildActivity(QuantPanelActivity::class.java,
            Intent(appCtx, QuantPanelActivity::class.java).putExtra("token", "t&1").putExtra("admin", true)).setup().get()
        val web = a.findViewById<WebView>(R.id.quantWeb)
        val first = Uri.parse(shadowOf(web).lastLoadedUrl)
        assertEquals("t&1", first.getQueryParameter("token"))
        assertEquals("1", first.getQueryParameter("admin"))

        mainFrameError(web, mainFrame = false)
        assertEquals(first.toString(), shadowOf(web).lastLoadedUrl)
        mainFrameError(web, mainFrame = true)
        val backup = Uri.parse(shadowOf(web).lastLoadedUrl)
        assertTrue(backup.host != first.host)
        assertEquals(first.query, backup.query)
        mainFrameError(web, mainFrame = true)
        assertEquals(backup.toString(), shadowOf(web).lastLoadedUrl)
        assertEquals("量化面板加载失败，请检查网络后重试", ShadowToast.getTextOfLatestToast())
    }

    @Test fun secondScreenButtonsDriveStateAndFrames() {
        val a = Robolectric.buildActivity(SecondScreenActivity::class.java).setup().get()
        val status = a.findViewById<TextView>(R.id.statusText)
        val frame = a.findViewById<TextView>(R.id.frameText)
        // SecondScreenBus keeps its frame counter across tests, so the expected numbers are taken
        // relative to its value at this point.
        val seq = SecondScreenBus.snapshot.frameSeq
        a.findViewById<Button>(R.id.btnPairing).performClick()
        assertTrue(status.text.startsWith("状态：配对中"))
        a.findViewById<Button>(R.id.btnFrame).performClick()
        a.findViewById<Button>(R.id.btnFrame).performClick()
        assertTrue(frame.text.startsWith("合成占位帧 #${seq + 2}"))
        assertTrue(frame.text.endsWith("state=pairing"))
        // The denied state changes the status line but leaves the last frame text as it was.
        a.findViewById<Button>(R.id.btnDenied).performClick()
        assertTrue(status.text.startsWith("状态：归属拒绝"))
        assertTrue(frame.text.startsWith("合成占位帧 #${seq + 2}"))
    }
}

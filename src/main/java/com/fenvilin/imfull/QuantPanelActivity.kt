/*
 * Shows the panel page in a WebView and passes the session token and admin flag from the launching
 * intent as query parameters. onCreate builds a primary URL and a backup URL with identical query
 * strings, sets up the WebView and loads the primary. The client's error callback switches to the
 * backup once, then shows a toast on each further main-frame error. The window draws edge to edge,
 * so the root view pads itself by the system bar insets. Back steps through WebView history before
 * closing, and the WebView is destroyed with the activity.
 */
package com.fenvilin.imfull

import android.annotation.SuppressLint
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

/**
 * "量化面板"原生页：用 WebView 加载面板页面，原生只负责
 * 把 token 和 admin 标志注入到 URL 查询串里；主地址加载失败时回退到备用地址。
 */
class QuantPanelActivity : AppCompatActivity() {

    private lateinit var web: WebView
    /**
     * This is set on the first main-frame error, so the backup URL is tried at most once per
     * activity instance.
     */
    private var fallbackAttempted = false
    private lateinit var hkUrl: String

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_quant_panel)
        applySystemBarInsets()

        // Missing extras give an empty token and admin "0". Both parameters are still added, e.g.
        // token=&admin=0.
        val token = intent.getStringExtra("token") ?: ""
        val isAdmin = intent.getBooleanExtra("admin", false)
        val adminFlag = if (isAdmin) "1" else "0"
        // appendQueryParameter percent-encodes values, so characters such as & or = in the token
        // cannot split the query.
        val url = Uri.Builder().scheme("https").authority("panel.example")
            .path("/quant-panel.html")
            .appendQueryParameter("token", token)
            .appendQueryParameter("admin", adminFlag)
            .build().toString()
        hkUrl = Uri.Builder().scheme("https").authority("backup.panel.example")
            .path("/quant-panel.html")
            .appendQueryParameter("token", token)
            .appendQueryParameter("admin", adminFlag)
            .build().toString()

        web = findViewById(R.id.quantWeb)
        findViewById<Button>(R.id.quantBackBtn).setOnClickListener { finish() }

        val s = web.settings
        s.javaScriptEnabled = true
        s.domStorageEnabled = true
        s.databaseEnabled = true
        s.loadWithOverviewMode = true
        s.useWideViewPort = true
        s.setSupportZoom(true)
        s.builtInZoomControls = false
        s.displayZoomControls = false
        s.cacheMode = WebSettings.LOAD_DEFAULT
        s.allowFileAccess = false
        s.allowContentAccess = false

        web.webViewClient = object : WebViewClient() {
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Failed subresources such as images or scripts are ignored; only a failed page
                // load triggers the fallback or the toast.
                if (!request.isForMainFrame) return
                if (!fallbackAttempted) {
                    fallbackAttempted = true
                    view.loadUrl(hkUrl)
                } else {
                    // Once the fallback has been tried, every later main-frame error shows this
                    // toast, including errors on pages reached after the backup loaded.
                    Toast.makeText(this@QuantPanelActivity, "量化面板加载失败，请检查网络后重试", Toast.LENGTH_LONG).show()
                }
            }
        }
        web.loadUrl(url)
    }

    private fun applySystemBarInsets() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val root = findViewById<View>(R.id.quantRoot)
        // Base padding is read once so each inset dispatch adds bar sizes to the layout's own
        // padding instead of stacking. E.g. a base top of 8 px plus a 72 px status bar gives 80
        // px, and a second dispatch still gives 80.
        val basePaddingTop = root.paddingTop
        val basePaddingBottom = root.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(
                v.paddingLeft,
                basePaddingTop + bars.top,
                v.paddingRight,
                basePaddingBottom + bars.bottom
            )
            // Insets are passed on unchanged, so child views can react to them too.
            insets
        }
        // Asks for an inset dispatch now, so padding is applied before the next layout change
        // would trigger one.
        ViewCompat.requestApplyInsets(root)
    }

    override fun onBackPressed() {
        if (web.canGoBack()) web.goBack() else super.onBackPressed()
    }

    override fun onDestroy() {
        // The WebView is freed here and is not used after this point.
        web.destroy()
        super.onDestroy()
    }
}

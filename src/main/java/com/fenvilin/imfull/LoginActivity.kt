/*
 * Sign-in with student id and name. The server checks the pair and answers a session token and
 * the admin flag; the session is saved in Store, the push token attached to it, and the main
 * screen opened. A refused sign-in shows the server's reason under the button.
 */
package com.fenvilin.imfull

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.fenvilin.imfull.databinding.ActivityLoginBinding
import kotlin.concurrent.thread

class LoginActivity : AppCompatActivity() {

    private lateinit var b: ActivityLoginBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(b.root)
        b.loginBtn.setOnClickListener { login() }
    }

    private fun login() {
        val sid = b.sidInput.text.toString().trim()
        val name = b.nameInput.text.toString().trim()
        if (sid.isEmpty() || name.isEmpty()) { showError("请输入学号和姓名"); return }
        b.loginBtn.isEnabled = false
        b.errorText.visibility = View.GONE
        thread {
            val r = ImApi.login(sid, name)
            runOnUiThread {
                b.loginBtn.isEnabled = true
                val token = r.json?.optString("token").orEmpty()
                if (r.code != 200 || token.isEmpty()) {
                    showError(r.error ?: "登录失败，请稍后重试")
                    return@runOnUiThread
                }
                Store.save(this, token, sid, r.json?.optString("name")?.ifEmpty { null } ?: name,
                    r.json?.optBoolean("isAdmin") == true)
                PushRegistrar.attach(this, token)
                startActivity(Intent(this, MainActivity::class.java))
                finish()
            }
        }
    }

    private fun showError(text: String) {
        b.errorText.text = text
        b.errorText.visibility = View.VISIBLE
    }
}

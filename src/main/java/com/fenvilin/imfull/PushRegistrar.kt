/*
 * Keeps the latest push token in private preferences and links it to the login session on the
 * backend. onTokenAvailable caches a new token and attaches it at once when a session exists;
 * attach is also called after login and detach at logout. Each backend call runs on its own new
 * thread with failures only logged, so callers never block or see errors.
 */
package com.fenvilin.imfull

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

/**
 * 推送注册：缓存推送 token，并在已登录时向后端注册 / 注销。
 */
object PushRegistrar {
    private const val SP_NAME = "im_full"
    private const val K_PUSH_TOKEN = "push_token"

    private fun sp(ctx: Context): SharedPreferences = ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)

    fun currentToken(ctx: Context): String = sp(ctx).getString(K_PUSH_TOKEN, "") ?: ""

    /** 收到 / 刷新推送 token 时调用，缓存并向后端 attach */
    fun onTokenAvailable(ctx: Context, pushToken: String?) {
        // A null or empty token is dropped without replacing the cached one.
        if (pushToken.isNullOrEmpty()) return
        sp(ctx).edit().putString(K_PUSH_TOKEN, pushToken).apply()
        // 如果已经登录，立刻 attach
        val sess = Store.token(ctx)
        if (sess.isNotEmpty()) attach(ctx, sess)
    }

    /** 登录成功后补注册 */
    fun attach(ctx: Context, sessionToken: String) {
        val push = currentToken(ctx)
        // Both tokens must be non-empty; otherwise nothing is sent.
        if (sessionToken.isEmpty()) return
        if (push.isEmpty()) return
        // Every call starts a separate thread, so back-to-back calls each send their own
        // registration.
        Thread {
            runCatching {
                ImApi.registerPushToken(
                    sessionToken,
                    push,
                    Store.deviceId(ctx),
                    Store.deviceName(ctx)
                )
            }.onFailure { Log.w("HDUer", "PushRegistrar register failed: ${it.javaClass.simpleName}") }
        }.start()
    }

    /** 登出时调用 */
    fun detach(ctx: Context, sessionToken: String) {
        val push = currentToken(ctx)
        if (sessionToken.isNotEmpty() && push.isNotEmpty()) {
            Thread {
                runCatching {
                    ImApi.unregisterPushToken(sessionToken, push)
                }.onFailure { Log.w("HDUer", "PushRegistrar unregister failed: ${it.javaClass.simpleName}") }
            }.start()
        }
        // The cached push token belongs to this installation and stays, so the next login's
        // attach registers it again.
    }
}

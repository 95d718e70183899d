/*
 * Logs in on the IO dispatcher and re-enables the button. It then stores the token and email and
 * opens the main screen, or shows the error text.
 */
package com.britevel.vpn

import android.view.View
import android.widget.Button
import android.widget.TextView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainActivity.submitLogin(btn: Button, email: String, pass: String, err: TextView) {
    val r = withContext(Dispatchers.IO) {
        loginAttempt(email, pass)
    }
    btn.isEnabled = true
    btn.text = "登录"
    r.onSuccess { auth ->
        prefs.auth = auth
        prefs.email = email
        showMain()
    }
    r.onFailure {
        err.text = it.message ?: "登录失败"
        err.visibility = View.VISIBLE
    }
}

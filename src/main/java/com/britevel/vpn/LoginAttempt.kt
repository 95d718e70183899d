package com.britevel.vpn

import com.britevel.libcore.Libcore

/** 登录（不切线程；调用方在 IO 线程调用）。返回 auth token。 */
fun loginAttempt(email: String, password: String): Result<String> =
    runCatching { Libcore.login(email, password) }

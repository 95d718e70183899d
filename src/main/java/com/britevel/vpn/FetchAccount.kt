package com.britevel.vpn

import com.britevel.libcore.Libcore

/** 拉取账号刷新结果，异常包进 Result。调用方自行切到 IO 线程。 */
fun fetchAccount(auth: String): Result<com.britevel.libcore.Account> = runCatching { Libcore.refresh(auth) }

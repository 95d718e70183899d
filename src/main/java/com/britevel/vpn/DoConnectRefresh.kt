package com.britevel.vpn

/** 连接时刷新账号；失败返回 null。 */
fun doConnectRefresh(auth: String): com.britevel.libcore.Account? =
    fetchAccount(auth).getOrNull()

/*
 * Wraps the private "britevel" SharedPreferences, where each property reads on access and writes
 * asynchronously via apply(). The node list is kept as a JSON string and parsed anew on each call.
 */
package com.britevel.vpn

import android.content.Context

import org.json.JSONArray
import org.json.JSONObject

class Prefs(ctx: Context) {
    private val sp = ctx.getSharedPreferences("britevel", Context.MODE_PRIVATE)

    var auth: String
        get() = sp.getString("auth", "") ?: ""
        set(v) = sp.edit().putString("auth", v).apply()

    var email: String
        get() = sp.getString("email", "") ?: ""
        set(v) = sp.edit().putString("email", v).apply()

    var nodeName: String
        get() = sp.getString("node", "") ?: ""
        set(v) = sp.edit().putString("node", v).apply()

    var global: Boolean
        get() = sp.getBoolean("global", false)
        set(v) = sp.edit().putBoolean("global", v).apply()

    /** 最近一次账号刷新的节点清单 JSON */
    var nodesJson: String
        get() = sp.getString("nodes", "[]") ?: "[]"
        set(v) = sp.edit().putString("nodes", v).apply()

    /**
     * Malformed or non-object JSON yields an empty list instead of throwing.
     */
    fun nodes(): List<JSONObject> = runCatching {
        val arr = JSONArray(nodesJson)
        (0 until arr.length()).map { arr.getJSONObject(it) }
    }.getOrDefault(emptyList())

    fun selectedNode(): JSONObject? {
        val ns = nodes()
        // If the saved name matches no node, this falls back to the first node, and it returns
        // null only when the list is empty.
        return ns.firstOrNull { it.optString("name") == nodeName } ?: ns.firstOrNull()
    }

    fun logout() {
        // Email, node choice and global mode survive logout.
        sp.edit().remove("auth").remove("nodes").apply()
    }
}

/*
 * Builds the app's whole interface in code and switches one root FrameLayout between a login
 * screen and a main screen, choosing by whether a stored auth value exists. The main screen
 * mirrors the VPN service's shared static fields (state, lastError, expiredStop, expiredUsedUp). A
 * state broadcast and a one-second ticker keep it current between onStart and onStop. Connecting
 * runs in order: the VPN consent prompt, an account refresh on the IO dispatcher that can block
 * with an expiry dialog, then a service start with the node and mode stored in Prefs. An update
 * path downloads with progress and can resume installing after the user returns from the
 * install-permission settings page.
 */
package com.britevel.vpn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.britevel.libcore.Libcore
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Main-screen widgets are lateinit and exist only after showMain, so any code that touches them
 * must first check mainView, as renderState and checkExpiredStop do.
 */
class MainActivity : AppCompatActivity() {
    companion object {
        /**
         * openSite prepends this base to relative paths such as "/user/#/plan" before handing the
         * result to a browser intent.
         */
        const val SITE = "https://www.site.example"        // 默认站点
        const val SITE_FALLBACK = "https://backup.site.example"   // 备用站点
        /**
         * Action that stateReceiver listens for; on API 33+ it is registered as not exported, so
         * other apps cannot deliver it.
         */
        const val ACTION_STATE = "com.britevel.vpn.STATE"
        // 配色
        val INK = Color.parseColor("#0F1630")      // 标题深墨
        val INK2 = Color.parseColor("#4A5373")     // 次要文字
        val PAPER = Color.parseColor("#EEF1F8")     // 冷白背景
        val LINE = Color.parseColor("#DFE3EE")
        val BLUE = Color.parseColor("#3B5BFF")      // 主操作色
        val VIOLET = Color.parseColor("#7A4DFF")    // 渐变第二色
        val GREEN = Color.parseColor("#16A34A")
        val GREEN_SOFT = Color.parseColor("#C6F0D4")
        val DANGER = Color.parseColor("#D6324A")
    }

    /**
     * Handler on the main looper; ticker reposts itself here, so onStop must remove it or it keeps
     * running while the activity is stopped.
     */
    private val ui = Handler(Looper.getMainLooper())
    /**
     * Assigned at the top of onCreate; every other member that reads prefs runs after that.
     */
    lateinit var prefs: Prefs
    private lateinit var root: FrameLayout
    /**
     * After showLogin or showMain, exactly one of loginView and mainView is non-null. A non-null
     * mainView is the test that the main-screen views are initialised.
     */
    private var loginView: View? = null
    private var mainView: View? = null

    // 主界面控件引用
    private lateinit var planName: TextView
    private lateinit var expireText: TextView
    private lateinit var buyBtn: Button
    private lateinit var trafficBar: ProgressBar
    private lateinit var trafficText: TextView
    private lateinit var statusText: TextView
    private lateinit var speedText: TextView
    private lateinit var connectBtn: FrameLayout
    private lateinit var connectIcon: ImageView
    private lateinit var nodeSpinner: Spinner
    private lateinit var modeSmart: TextView
    private lateinit var modeGlobal: TextView
    /**
     * Last cumulative traffic counters seen by ticker. onStart sets lastUp to -1 (no baseline
     * yet), and renderState zeroes both whenever the state is not connected or connecting.
     */
    private var lastUp = 0L
    private var lastDown = 0L
    /**
     * Kept so showExpired can refuse to open a second dialog while one is still showing.
     */
    private var expireDialog: AlertDialog? = null
    /**
     * Limits the silent update check to one run per activity instance, even though showMain runs
     * again after every login.
     */
    private var updateChecked = false
    var expiringWarned = false

    // VPN 权限授权 launcher
    private val vpnPermission = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // The result code is ignored; calling prepare again and getting null is the proof that the
        // user granted VPN consent.
        if (VpnService.prepare(this) == null) doConnect() else toast("需要允许 VPN 连接才能使用")
    }
    // 通知权限
    private val notifyPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) {}

    private val stateReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) {
            // Each state broadcast redraws the button and status, then checks whether the service
            // stopped because the plan expired.
            renderState()
            checkExpiredStop()
        }
    }

    // 每秒刷新一次速度
    private val ticker = object : Runnable {
        override fun run() {
            // Counters are read only while connected, but the runnable reposts itself in every
            // state, so polling resumes on its own after a reconnect.
            if (BritevelVpnService.state == "connected") {
                // The traffic string is split on commas; a missing or non-numeric part counts as 0
                // instead of throwing.
                val parts = Libcore.traffic().split(",")
                val up = parts.getOrNull(0)?.toLongOrNull() ?: 0L
                val down = parts.getOrNull(1)?.toLongOrNull() ?: 0L
                // Speed is the change in the cumulative byte counters since the previous tick,
                // which runs once per second. Example: up moves from 4194304 to 5767168, so the
                // delta is 1572864 and it shows "1.5 MB/s". A counter that restarts lower would
                // give a negative delta, so it is clamped to 0. A baseline of -1 (set by onStart)
                // is unknown, so that tick only records the counters.
                if (lastUp >= 0) speedText.text = "↑ ${fmtBytes((up - lastUp).coerceAtLeast(0))}/s    ↓ ${fmtBytes((down - lastDown).coerceAtLeast(0))}/s"
                lastUp = up; lastDown = down
            }
            // Reschedules once per second until onStop removes the callback.
            ui.postDelayed(this, 1000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)
        window.statusBarColor = PAPER
        // Dark status-bar icons, so they stay visible on the light PAPER background set just
        // above.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        root = FrameLayout(this).apply { setBackgroundColor(PAPER) }
        setContentView(root)
        // The runtime notification permission exists only from API 33. It is requested only when
        // it is not already granted.
        if (Build.VERSION.SDK_INT >= 33 && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            notifyPermission.launch(android.Manifest.permission.POST_NOTIFICATIONS)
        }
        // An empty auth string means no session, so the login screen is shown instead of the main
        // one.
        if (prefs.auth.isEmpty()) showLogin() else showMain()
    }

    override fun onStart() {
        super.onStart()
        val filter = IntentFilter(ACTION_STATE)
        // Paired with the unregister in onStop, so broadcasts are handled only while the activity
        // is started.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(stateReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        else registerReceiver(stateReceiver, filter)
        // With no baseline, the first tick only records counters, so time spent in the background
        // never appears as one large speed spike.
        lastUp = -1
        ui.post(ticker)
        // Each return to the foreground redraws and quietly refreshes the account, but only when
        // the main screen exists.
        if (mainView != null) { renderState(); refreshAccount(true) }
        // Catches a stop caused by expiry that happened while the activity was stopped and its
        // receiver was unregistered.
        checkExpiredStop()
    }

    /**
     * runCatching absorbs the exception unregisterReceiver throws if the receiver is not currently
     * registered.
     */
    override fun onStop() { super.onStop(); runCatching { unregisterReceiver(stateReceiver) }; ui.removeCallbacks(ticker) }

    // ================= 登录界面 =================
    fun showLogin() {
        // Cleared before the views are removed, so later broadcasts and ticks no longer touch
        // main-screen widgets.
        mainView = null
        root.removeAllViews()
        val col = column().apply { setPadding(dp(28), dp(48), dp(28), dp(28)); gravity = Gravity.CENTER_HORIZONTAL }
        col.addView(logo(72))
        col.addView(text("闪电加速器", 26f, INK, bold = true).apply { gravity = Gravity.CENTER; setPadding(0, dp(14), 0, dp(4)) })
        col.addView(text("登录你的账号", 15f, INK2).apply { gravity = Gravity.CENTER; setPadding(0, 0, 0, dp(28)) })

        // Prefilled with the last email kept in prefs, so a returning user only has to type the
        // password.
        val email = input("邮箱", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS).apply { setText(prefs.email) }
        val pwd = input("密码", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        pwd.imeOptions = EditorInfo.IME_ACTION_DONE
        // Hidden until signIn's validation fails; it is also passed to submitLogin for reporting.
        val err = text("", 14f, DANGER).apply { visibility = View.GONE }
        val loginBtn = primaryButton("登录")

        col.addView(email, full(dp(52)).apply { bottomMargin = dp(12) })
        col.addView(pwd, full(dp(52)).apply { bottomMargin = dp(8) })
        col.addView(err, full(WRAP).apply { bottomMargin = dp(8) })
        col.addView(loginBtn, full(dp(52)).apply { topMargin = dp(8) })

        // 底部：注册 / 忘记密码
        val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; setPadding(0, dp(18), 0, 0) }
        row.addView(link("注册账号") { openSite("/login/#register") }, LinearLayout.LayoutParams(0, WRAP, 1f))
        row.addView(link("忘记密码") { openSite("/login/#forget") }.apply { gravity = Gravity.END }, LinearLayout.LayoutParams(0, WRAP, 1f))
        col.addView(row, full(WRAP))

        loginBtn.setOnClickListener { signIn(email, pwd, err, loginBtn) }
        // The keyboard's Done action on the password field submits exactly like the button and
        // consumes the event.
        pwd.setOnEditorActionListener { _, actionId, _ -> if (actionId == EditorInfo.IME_ACTION_DONE) { signIn(email, pwd, err, loginBtn); true } else false }

        // isFillViewport stretches the column to at least the screen height, even when its content
        // is shorter.
        val scroll = ScrollView(this).apply { isFillViewport = true; addView(col) }
        root.addView(scroll)
        loginView = scroll
    }

    /**
     * Only the email is trimmed; the password is used exactly as typed. If either is empty, an
     * inline error is shown and nothing is submitted.
     */
    private fun signIn(email: EditText, pwd: EditText, err: TextView, btn: Button) {
        val e = email.text.toString().trim(); val p = pwd.text.toString()
        if (e.isEmpty() || p.isEmpty()) { err.text = "请输入邮箱和密码"; err.visibility = View.VISIBLE; return }
        // The button is disabled before launching, so repeated taps cannot start overlapping
        // logins; it is passed to submitLogin along with err.
        btn.isEnabled = false; btn.text = "登录中…"; err.visibility = View.GONE
        lifecycleScope.launch { submitLogin(btn, e, p, err) }
    }

    // ================= 主界面（连接 + 套餐） =================
    fun showMain() {
        loginView = null
        root.removeAllViews()
        val col = column().apply { setPadding(dp(18), dp(14), dp(18), dp(18)) }

        // 顶部 品牌 + 用户
        col.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            addView(logo(30))
            addView(text("闪电加速器", 18f, INK, bold = true).apply { setPadding(dp(10), 0, 0, 0) }, LinearLayout.LayoutParams(0, WRAP, 1f))
            addView(column().apply {
                gravity = Gravity.END
                addView(text(prefs.email, 12f, INK2))
                val logout = link("退出登录") { confirmLogout() }
                logout.setTextSize(12f)
                addView(logout)
            })
        }, full(WRAP))

        // 中部：连接按钮 + 状态 + 速度
        col.addView(column().apply {
            gravity = Gravity.CENTER_HORIZONTAL; setPadding(0, dp(28), 0, dp(20))
            // These lateinit fields are assigned while the layout is built, which is why
            // renderState and the ticker must not run before showMain.
            connectBtn = FrameLayout(context)
            connectIcon = ImageView(context).apply { setImageResource(R.drawable.ic_power) }
            connectBtn.addView(connectIcon, FrameLayout.LayoutParams(dp(58), dp(58), Gravity.CENTER))
            connectBtn.setOnClickListener { onConnectClick() }
            connectBtn.contentDescription = "连接"
            addView(connectBtn, LinearLayout.LayoutParams(dp(150), dp(150)))
            statusText = text("未连接", 18f, INK, bold = true).apply { gravity = Gravity.CENTER; setPadding(0, dp(16), 0, dp(2)) }
            speedText = text("", 13f, INK2).apply { gravity = Gravity.CENTER; typeface = Typeface.MONOSPACE }
            addView(statusText); addView(speedText)
        }, full(WRAP))

        // 节点 + 模式
        col.addView(card().apply {
            addView(row("节点").apply { nodeSpinner = Spinner(context).apply { background = rounded(Color.WHITE, dp(10), LINE) }; addView(nodeSpinner, LinearLayout.LayoutParams(0, dp(46), 1f)) })
            addView(row("模式").apply {
                setPadding(0, dp(12), 0, 0)
                val seg = LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL; background = rounded(Color.parseColor("#E6EAF3"), dp(10)); setPadding(dp(3), dp(3), dp(3), dp(3))
                }
                // Each segment calls setMode, which ignores taps on the segment that is already
                // selected.
                modeSmart = segButton("智能分流") { setMode(false) }
                modeGlobal = segButton("全局代理") { setMode(true) }
                seg.addView(modeSmart, LinearLayout.LayoutParams(0, dp(40), 1f)); seg.addView(modeGlobal, LinearLayout.LayoutParams(0, dp(40), 1f))
                addView(seg, LinearLayout.LayoutParams(0, WRAP, 1f))
            })
        }, full(WRAP).apply { bottomMargin = dp(14) })

        // 套餐卡
        col.addView(card().apply {
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                planName = text("—", 17f, INK, bold = true)
                addView(planName, LinearLayout.LayoutParams(0, WRAP, 1f))
                val refresh = link("刷新") { refreshAccount(false) }
                refresh.setTextColor(INK2)
                refresh.setTextSize(13f)
                addView(refresh)
            })
            expireText = text("", 13f, INK2).apply { setPadding(0, dp(4), 0, dp(12)) }
            addView(expireText)
            trafficBar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply {
                // A max of 1000 gives per-mille resolution, matching the pct value computed in
                // renderAccount.
                max = 1000; progressDrawable = progressDrawable()
            }
            addView(trafficBar, full(dp(8)))
            trafficText = text("", 13f, INK).apply { setPadding(0, dp(8), 0, dp(14)) }
            addView(trafficText)
            buyBtn = primaryButton("购买 / 续费套餐")
            buyBtn.setOnClickListener { openSite("/user/#/plan") }
            addView(buyBtn, full(dp(50)))
        }, full(WRAP).apply { bottomMargin = dp(14) })

        // 底部信息行
        col.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setPadding(dp(4), dp(4), dp(4), 0)
            val guide = link("使用帮助") { openSite("/user/#/knowledge") }
            guide.setTextColor(INK2)
            guide.setTextSize(13f)
            addView(guide, LinearLayout.LayoutParams(0, WRAP, 1f))
            val upd = link("检查更新") { checkUpdate(true) }
            upd.setTextSize(12f)
            upd.setPadding(0, dp(6), dp(10), dp(6))
            addView(upd)
            addView(text("v" + currentVersion(), 12f, INK2))
        }, full(WRAP))

        val scroll = ScrollView(this).apply { addView(col) }
        root.addView(scroll)
        mainView = scroll

        // 渲染节点列表
        renderNodes()
        renderMode()
        renderState()
        refreshAccount(true)
        // The flag is set before the check starts, so a later showMain cannot queue a second
        // silent check.
        if (!updateChecked) { updateChecked = true; checkUpdate(false) }
    }

    // 渲染节点下拉（使用 prefs 中的缓存）
    fun renderNodes() {
        // Names come from each node's "name" field. An empty list gets one placeholder entry and
        // the spinner is disabled, so the placeholder can never be chosen as a node.
        val nodes = prefs.nodes()
        val names = nodes.map { it.optString("name") }.ifEmpty { listOf("（暂无节点，请先购买套餐）") }
        val adapter = NodeAdapter(this, names)
        // 先摘掉监听，避免重设 adapter 时误触发切换
        nodeSpinner.onItemSelectedListener = null
        nodeSpinner.adapter = adapter
        val sel = prefs.selectedNode()?.optString("name")
        val idx = nodes.indexOfFirst { it.optString("name") == sel }
        // If the stored name is not in the list, the spinner stays at position 0 and prefs is not
        // changed here.
        if (idx >= 0) nodeSpinner.setSelection(idx, false)
        nodeSpinner.isEnabled = nodes.isNotEmpty()
        // A callback for the position that is already stored is a no-op, because the handler
        // compares names before writing.
        nodeSpinner.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: android.widget.AdapterView<*>?, v: View?, pos: Int, id: Long) {
                // Reads prefs.nodes() again instead of a captured list. getOrNull returns null for
                // the placeholder position when no nodes exist.
                val n = prefs.nodes().getOrNull(pos) ?: return
                // Only a real change of name is saved, followed by a reconnect if the VPN is up,
                // so the new node takes effect.
                if (n.optString("name") != prefs.nodeName) { prefs.nodeName = n.optString("name"); reconnectIfRunning() }
            }
            override fun onNothingSelected(p: android.widget.AdapterView<*>?) {}
        }
    }

    /**
     * Highlights the segment that matches prefs.global with a white pill and bold text, and resets
     * the other one.
     */
    private fun renderMode() {
        val global = prefs.global
        listOf(modeSmart to !global, modeGlobal to global).forEach { (t, sel) ->
            t.background = if (sel) rounded(Color.WHITE, dp(8)) else null
            t.setTextColor(if (sel) INK else INK2)
            t.typeface = if (sel) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        }
    }

    /**
     * Any state other than connected or connecting, including idle and error, draws the
     * disconnected look and zeroes the traffic baselines.
     */
    private fun renderState() {
        if (mainView == null) return
        when (BritevelVpnService.state) {
            "connected" -> {
                connectBtn.background = circle(GREEN, GREEN_SOFT)
                connectIcon.setColorFilter(Color.WHITE)
                statusText.text = "已连接"; statusText.setTextColor(GREEN)
                speedText.visibility = View.VISIBLE
            }
            "connecting" -> {
                connectBtn.background = circle(Color.WHITE, BLUE)
                connectIcon.setColorFilter(BLUE)
                statusText.text = "连接中…"; statusText.setTextColor(INK)
                speedText.visibility = View.INVISIBLE
            }
            else -> {
                connectBtn.background = circle(Color.WHITE, LINE)
                connectIcon.setColorFilter(INK2)
                statusText.text = "未连接"; statusText.setTextColor(INK)
                speedText.visibility = View.INVISIBLE
                lastUp = 0; lastDown = 0
                // The error is toasted once, then state is set to idle, so later redraws do not
                // repeat the toast.
                if (BritevelVpnService.state == "error" && BritevelVpnService.lastError.isNotEmpty()) {
                    toast(BritevelVpnService.lastError)
                    BritevelVpnService.state = "idle"
                }
            }
        }
    }

    /**
     * Taps while connecting are ignored, to avoid a double start. prepare returns an intent only
     * when the user has not yet given VPN consent.
     */
    private fun onConnectClick() {
        when (BritevelVpnService.state) {
            "connected" -> BritevelVpnService.stop(this)
            "connecting" -> {}
            else -> {
                val intent = VpnService.prepare(this)
                if (intent != null) vpnPermission.launch(intent) else doConnect()
            }
        }
    }

    // 带账号前置校验的连接：先静默刷新一次套餐（拿最新节点 + 到期状态），到期直接弹窗拦截，不进 VPN
    private fun doConnect() {
        val auth = prefs.auth
        // The state is set locally before the service exists, so the button shows progress at once
        // and further taps are ignored.
        BritevelVpnService.state = "connecting"
        renderState()
        lifecycleScope.launch {
            // The account refresh runs on the IO dispatcher; a null result skips the expiry check
            // and the connection goes ahead.
            val acc = withContext(Dispatchers.IO) { doConnectRefresh(auth) }
            if (acc != null) {
                // The fresh node list is saved before renderNodes and startVpn, so both use the
                // latest nodes.
                prefs.nodesJson = acc.nodesJSON
                renderAccount(acc.hasPlan, acc.planName, acc.used, acc.total, acc.expiredAt, acc.resetDay)
                renderNodes()
                // Account.unusable blocks the connection; usedUp only picks which dialog text to
                // show.
                if (Account.unusable(acc.expiredAt, acc.used, acc.total)) {
                    BritevelVpnService.state = "idle"
                    renderState()
                    showExpired(Account.usedUp(acc.used, acc.total))
                    return@launch
                }
            }
            // 校验失败按未过期放行
            startVpn()
        }
    }

    private fun startVpn() {
        val node = prefs.selectedNode()
        // With no selected node, the state returns to idle, a toast explains why, and a non-quiet
        // refresh is started.
        if (node == null) {
            BritevelVpnService.state = "idle"; renderState()
            toast("没有可用节点，请先购买或续费套餐")
            refreshAccount(false)
            return
        }
        // The node is passed as its string form together with its name and the global-mode flag
        // read from prefs.
        BritevelVpnService.start(this, node.toString(), node.optString("name"), prefs.global)
        BritevelVpnService.state = "connecting"
        renderState()
    }

    // 套餐到期/用完弹窗
    private fun showExpired(usedUp: Boolean) {
        // Refuses to stack dialogs or show one while the activity is finishing, where showing a
        // window would fail.
        if (expireDialog?.isShowing == true || isFinishing) return
        expireDialog = AlertDialog.Builder(this)
            .setTitle(if (usedUp) "套餐流量已用完" else "套餐已到期")
            .setMessage(if (usedUp) "本月流量已经用完，请升级套餐或在流量重置后继续使用。"
                        else "套餐已到期，连接到节点也会被拒绝。续费后重新点连接即可。")
            .setNegativeButton("知道了", null)
            .setPositiveButton("去续费") { _, _ -> openSite("/user/#/plan") }
            .show()
    }

    // 服务因套餐到期/用完而停止时，刷新套餐并弹窗提示
    private fun checkExpiredStop() {
        // The flag is cleared before the dialog opens, so one expiry stop produces exactly one
        // dialog.
        if (BritevelVpnService.expiredStop && mainView != null) {
            BritevelVpnService.expiredStop = false
            refreshAccount(true)
            showExpired(BritevelVpnService.expiredUsedUp)
        }
    }

    /**
     * Selecting the current mode does nothing; otherwise the mode is stored, the segments are
     * redrawn, and the VPN reconnects if it is up.
     */
    private fun setMode(global: Boolean) {
        if (prefs.global == global) return
        prefs.global = global
        renderMode()
        reconnectIfRunning()
    }

    // 设置变更后，若已连接则重新连接让新配置生效
    private fun reconnectIfRunning() {
        // Reconnecting goes through doConnect, so the account check runs again before the new
        // settings are applied.
        if (BritevelVpnService.state == "connected") {
            doConnect()
        }
    }

    // 从服务端刷新套餐/节点
    private fun refreshAccount(quiet: Boolean) {
        val auth = prefs.auth
        // Without a session there is nothing to refresh, so no coroutine is launched.
        if (auth.isEmpty()) return
        lifecycleScope.launch { runRefreshAccount(auth, quiet) }
    }

    /**
     * expiredAt is in seconds and compared to the current time in seconds; 0 means no expiry date.
     */
    fun renderAccount(hasPlan: Boolean, name: String, used: Long, total: Long, expiredAt: Long, resetDay: Long) {
        planName.text = if (hasPlan) name.ifEmpty { "当前套餐" } else "未购买套餐"
        val now = System.currentTimeMillis() / 1000
        expireText.text = when {
            !hasPlan -> "购买套餐后即可使用"
            expiredAt == 0L -> "长期有效"
            expiredAt < now -> "已于 ${fmtDate(expiredAt)} 到期，请续费"
            else -> "到期时间 ${fmtDate(expiredAt)}（剩 ${(expiredAt - now + 86399) / 86400} 天）"
        }
        // Per-mille of traffic used: 3 GiB of 10 GiB gives 300. The value is clamped to 0..1000,
        // and total 0 gives 0 with an empty label.
        val pct = if (total > 0) (used * 1000 / total).coerceIn(0, 1000).toInt() else 0
        trafficBar.progress = pct
        trafficText.text = if (total > 0) "已用 ${fmtBytes(used)} / ${fmtBytes(total)}" +
            if (resetDay > 0) "  ·  ${resetDay} 天后重置" else "" else ""
        buyBtn.text = if (hasPlan) "续费 / 升级套餐" else "购买套餐"
    }

    /**
     * A null versionName becomes an empty string, so the label shows just "v".
     */
    @Suppress("DEPRECATION") private fun currentVersion(): String = packageManager.getPackageInfo(packageName, 0).versionName ?: ""
    @Suppress("DEPRECATION") private fun currentCode(): Int {
        val pi = packageManager.getPackageInfo(packageName, 0)
        // On API 28+ the long version code is truncated to Int; older releases use the deprecated
        // int field.
        return if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode.toInt() else pi.versionCode
    }

    // 检查更新：manual=false 为后台静默检查（有更新才弹），manual=true 为用户主动（始终给结论）
    private fun checkUpdate(manual: Boolean) {
        lifecycleScope.launch {
            // A null release means there is no newer build; only a manual check reports that to
            // the user.
            val rel = Updater.check(currentCode())
            if (rel == null) {
                if (manual) toast("已是最新版本（v${currentVersion()}）")
                return@launch
            }
            Updater.showDialog(this@MainActivity, rel, currentVersion()) { startUpdate(rel) }
        }
    }

    /**
     * The downloaded APK waits here until installing is allowed, which can be after a trip to
     * system settings.
     */
    private var pendingApk: File? = null

    // 应用内下载（显示进度）→ 有权限直接安装 / 无权限引导开权限后回来续装
    private fun startUpdate(rel: Updater.Release) {
        val bar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 1000; progressDrawable = progressDrawable()
        }
        val label = text("正在下载…", 14f, INK2).apply { setPadding(0, dp(10), 0, 0) }
        val body = column().apply { setPadding(dp(24), dp(16), dp(24), dp(4)); addView(bar, full(dp(8))); addView(label) }
        // The dialog cannot be cancelled; it is dismissed on both success and failure.
        val dlg = AlertDialog.Builder(this).setTitle("正在更新 v${rel.version}").setView(body).setCancelable(false).show()
        lifecycleScope.launch {
            runCatching {
                Updater.download(this@MainActivity, rel) { done, total ->
                    if (total > 0) bar.progress = (1000 * done / total).toInt()
                    label.text = "正在下载 ${fmtBytes(done)} / ${fmtBytes(total)}"
                }
            }.onSuccess { apk ->
                dlg.dismiss(); pendingApk = apk; installPending()
            }.onFailure { e ->
                dlg.dismiss()
                // Retry calls startUpdate again, so the download restarts from the beginning with
                // a new progress dialog.
                AlertDialog.Builder(this@MainActivity).setTitle("更新失败").setMessage(e.message ?: "下载失败，请检查网络")
                    .setPositiveButton("重试") { _, _ -> startUpdate(rel) }.setNegativeButton("取消", null).show()
            }
        }
    }

    private fun installPending() {
        val apk = pendingApk ?: return
        // Without install permission, the user is sent to settings; onResume finishes the install
        // if permission is granted there.
        if (!Updater.canInstall(this)) {
            AlertDialog.Builder(this).setTitle("需要允许安装")
                .setMessage("更新包已下载完成。请在接下来的页面打开「允许来自此来源的应用」，然后返回即可继续安装。")
                .setPositiveButton("去开启") { _, _ -> Updater.openInstallSettings(this) }
                .setNegativeButton("取消", null).show()
            return
        }
        Updater.install(this, apk)
    }

    override fun onResume() {
        super.onResume()
        // 从授权页返回时，若已允许安装则继续安装流程
        if (pendingApk != null && Updater.canInstall(this)) { val a = pendingApk; pendingApk = null; Updater.install(this, a!!) }
    }

    private fun confirmLogout() {
        AlertDialog.Builder(this)
            .setTitle("退出登录")
            .setMessage("退出后会断开加速。确定要退出吗？")
            .setNegativeButton("取消", null)
            .setPositiveButton("退出") {_,_ -> BritevelVpnService.stop(this); prefs.logout(); showLogin() }
            .show()
    }

    private fun openSite(path: String) {
        // With no activity to handle the link, a toast is shown instead of crashing.
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, android.net.Uri.parse(SITE + path))) }.onFailure { toast("无法打开浏览器") }
    }

    // ================= 工具 =================
    private val WRAP = LinearLayout.LayoutParams.WRAP_CONTENT
    /**
     * Converts dp to pixels for the current display; the fractional part is truncated by toInt.
     */
    fun dp(v: Int) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).toInt()
    private fun full(h: Int) = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, h)

    private fun column() = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()

    private fun text(s: String, size: Float, color: Int, bold: Boolean = false) =
        TextView(this).apply { text = s; textSize = size; setTextColor(color); if (bold) typeface = Typeface.DEFAULT_BOLD }

    private fun link(s: String, onClick: () -> Unit) = text(s, 14f, BLUE).apply {
        setPadding(0, dp(6), 0, dp(6)); setOnClickListener { onClick() }
    }

    private fun input(hint: String, type: Int) = EditText(this).apply {
        this.hint = hint; inputType = type; textSize = 16f; setTextColor(INK)
        setHintTextColor(Color.parseColor("#A3AAC2"))
        background = rounded(Color.WHITE, dp(12), LINE)
        setPadding(dp(16), 0, dp(16), 0)
        isSingleLine = true
    }

    private fun primaryButton(s: String) = Button(this).apply {
        text = s; textSize = 16f; setTextColor(Color.WHITE); isAllCaps = false; typeface = Typeface.DEFAULT_BOLD
        background = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(BLUE, VIOLET)).apply { cornerRadius = dp(12).toFloat() }
        stateListAnimator = null
    }

    private fun segButton(s: String, onClick: () -> Unit) = text(s, 15f, INK2).apply {
        gravity = Gravity.CENTER; setOnClickListener { onClick() }
    }

    private fun card() = column().apply {
        background = rounded(Color.WHITE, dp(16)); setPadding(dp(16), dp(16), dp(16), dp(16)); elevation = dp(1).toFloat()
    }

    private fun row(label: String) = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        addView(text(label, 15f, INK2), LinearLayout.LayoutParams(dp(48), WRAP))
    }

    /**
     * When a stroke colour is given, a 1dp border is drawn in that colour.
     */
    private fun rounded(color: Int, radius: Int, stroke: Int? = null) = GradientDrawable().apply {
        setColor(color); cornerRadius = radius.toFloat(); if (stroke != null) setStroke(dp(1), stroke)
    }

    /**
     * The 8dp ring colour, together with the fill, signals the connection state on the round
     * button.
     */
    private fun circle(fill: Int, ring: Int) = GradientDrawable().apply {
        shape = GradientDrawable.OVAL; setColor(fill); setStroke(dp(8), ring)
    }

    private fun progressDrawable(): Drawable {
        val bg = GradientDrawable().apply { setColor(Color.parseColor("#E6EAF3")); cornerRadius = dp(4).toFloat() }
        val fg = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(BLUE, VIOLET)).apply { cornerRadius = dp(4).toFloat() }
        // ProgressBar looks up these two layer ids to draw the track and the fill. The
        // ClipDrawable reveals the fill from the start edge in proportion to the progress.
        return LayerDrawable(arrayOf(bg, ClipDrawable(fg, Gravity.START, ClipDrawable.HORIZONTAL))).apply {
            setId(0, android.R.id.background); setId(1, android.R.id.progress)
        }
    }

    private fun logo(size: Int) = ImageView(this).apply {
        setImageResource(R.drawable.ic_logo)
        layoutParams = LinearLayout.LayoutParams(dp(size), dp(size))
    }

    /**
     * Divides by 1024 up to TB. 512 gives "512 B", 1572864 gives "1.5 MB", and 150000 gives 146.48
     * KB, shown as "146 KB" because values of 100 or more drop the decimal.
     */
    private fun fmtBytes(n: Long): String {
        val u = arrayOf("B", "KB", "MB", "GB", "TB"); var v = n.toDouble(); var i = 0
        while (v >= 1024 && i < u.size - 1) { v /= 1024; i++ }
        return if (i == 0) "${v.toLong()} ${u[i]}" else String.format(Locale.US, "%.1f %s", v, u[i]).let { if (v >= 100) String.format(Locale.US, "%.0f %s", v, u[i]) else it }
    }
    /**
     * The timestamp is in seconds, so it is multiplied by 1000; the date is formatted in the
     * device's default time zone.
     */
    private fun fmtDate(ts: Long) = java.text.SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(java.util.Date(ts * 1000))
}

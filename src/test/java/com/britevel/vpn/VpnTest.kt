package com.britevel.vpn

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.os.Looper
import android.widget.Spinner
import com.britevel.libcore.Libcore
import com.britevel.stubs.ShadowLibcore
import com.britevel.stubs.ShadowVpnServiceBuilder
import java.nio.ByteBuffer
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

class VpnTest : AppTest() {
    private var svc: BritevelVpnService? = null

    @Before fun consentGiven() = ShadowVpnService.setPrepareResult(null)

    private fun tapPower() { views().first { it.contentDescription == "连接" }.performClick(); settle() }

    /** Runs the service from the next intent that the app started, as the host would. */
    private fun runService(intent: Intent? = null) {
        settle { intent != null || shadowOf(app).peekNextStartedService() != null }
        val i = intent ?: shadowOf(app).nextStartedService
        val s = svc ?: Robolectric.buildService(BritevelVpnService::class.java, i).create().get().also { svc = it }
        s.onStartCommand(i, 0, 1)
    }

    private fun connect() { launchSignedIn(); settle { prefs.nodes().isNotEmpty() }; tapToConnect() }
    private fun tapToConnect() { tapPower(); runService(); settle { "已连接" in texts() && notified().startsWith("已连接") } }

    private fun config() = JSONObject(ShadowLibcore.lastConfig)
    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()
    private fun notification(): Notification? = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1)
    private fun notified() = notification()?.text() ?: ""

    @Test fun consentRefusedToasts() {
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        launchSignedIn(); tapPower()
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        settle { toast() == "需要允许 VPN 连接才能使用" }
        assertNull(shadowOf(app).peekNextStartedService())
    }

    @Test fun expiredPlanShowsDialogAndNoVpn() {
        users("expiredAt" to now - 86_400)
        launchSignedIn(); settle { texts().any { it.startsWith("已于 ") && it.endsWith(" 到期，请续费") } }
        tapPower(); settle { "套餐已到期" in dialogTexts() }
        assertEquals("idle", BritevelVpnService.state)
        assertNull(shadowOf(app).peekNextStartedService())
        dialogClick("去续费")
        assertEquals(MainActivity.SITE + "/user/#/plan", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test fun usedUpPlanShowsItsDialog() {
        users("used" to 10L, "total" to 10L)
        launchSignedIn(); tapPower(); settle { "套餐流量已用完" in dialogTexts() }
        assertNull(shadowOf(app).peekNextStartedService())
    }

    @Test fun noNodeDisablesSpinnerAndToasts() {
        users("nodes" to JSONArray())
        launchSignedIn()
        assertTrue("（暂无节点，请先购买套餐）" in texts())
        assertFalse(views().first { it is Spinner }.isEnabled)
        tapPower(); settle { ShadowToast.showedToast("没有可用节点，请先购买或续费套餐") }
        assertEquals("idle", BritevelVpnService.state)
    }

    @Test fun connectStartsCoreWithNodeTokenAndModeAndNotifies() {
        connect()
        assertEquals(listOf("香港 01", "hk.example", prefs.auth, false),
            config().let { listOf(it.getString("name"), it.getString("server"), it.getString("token"), it.getBoolean("global")) })
        assertEquals("172.19.0.1/30", ShadowVpnServiceBuilder.address)
        assertEquals("正在连接…", shadowOf(svc).lastForegroundNotification.text())
        assertEquals("已连接：香港 01", notified())
        assertEquals("断开", notification()!!.actions[0].title)
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).networkCallbacks.forEach { it.onLinkPropertiesChanged(cm.activeNetwork!!, LinkProperties().apply { interfaceName = "wlan0" }) }
        assertTrue(ShadowLibcore.defaultNetwork.startsWith("wlan0#"))
    }

    @Test fun disconnectFromButtonAndFromNotification() {
        connect()
        tapPower(); runService(); settle { "未连接" in texts() }
        assertFalse(Libcore.isRunning())
        tapToConnect()
        runService(shadowOf(notification()!!.actions[0].actionIntent).savedIntent); settle { "未连接" in texts() }
        assertFalse(Libcore.isRunning())
    }

    @Test fun refusedStartShowsErrorOnce() {
        users("nodes" to JSONArray("""[{"name":"坏节点"}]"""))
        launchSignedIn(); settle { prefs.nodes().isNotEmpty() }
        tapPower(); runService(); settle { toast() == "节点配置无效：坏节点" }
        app.sendBroadcast(Intent(MainActivity.ACTION_STATE).setPackage(app.packageName)); settle()
        assertEquals(1, ShadowToast.shownToastCount())
        assertTrue("未连接" in texts())
    }

    @Test fun planRunningOutWhileConnectedStopsAndShowsDialog() {
        connect()
        users("used" to 10L, "total" to 10L)
        // The service schedules its re-check on its worker thread, so the clock moves on until it has run.
        settle { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5)); "套餐流量已用完" in dialogTexts() }
        assertTrue("未连接" in texts())
        assertFalse(Libcore.isRunning())
    }

    @Test fun speedLineShowsPacketsMovedThroughTheTun() {
        connect()
        ShadowVpnServiceBuilder.peer.write(ByteBuffer.wrap(ByteArray(2048) { it.toByte() }))
        val back = ByteBuffer.allocate(2048)
        while (back.hasRemaining()) ShadowVpnServiceBuilder.peer.read(back)
        assertEquals(2047.toByte(), back.get(2047))
        settle { Libcore.traffic() == "2048,2048" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue("↑ 2.0 KB/s    ↓ 2.0 KB/s" in texts())
        // Traffic moved while the app was in the background is no speed on its return.
        controller.pause().stop()
        ShadowVpnServiceBuilder.peer.write(ByteBuffer.wrap(ByteArray(8192)))
        settle { Libcore.traffic() == "10240,10240" }
        controller.restart().resume(); settle()
        assertFalse(texts().any { "8.0 KB/s" in it })
    }

    @Test fun otherNodeOrModeWhileConnectedRestartsCore() {
        connect()
        val spinner = views().first { it is Spinner } as Spinner
        spinner.setSelection(1); runService(); settle { "已连接" in texts() && config().getString("name") == "日本 02" }
        assertEquals("日本 02", ShadowVpnServiceBuilder.session)
        click("全局代理"); runService(); settle { "已连接" in texts() && config().getBoolean("global") }
        spinner.setSelection(1); click("全局代理")
        assertNull(shadowOf(app).peekNextStartedService())
    }
}

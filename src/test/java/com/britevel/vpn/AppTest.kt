package com.britevel.vpn

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.britevel.libcore.Libcore
import com.britevel.stubs.ShadowLibcore
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Drives MainActivity as its host and a user would, against a users file of the core stand-in. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule val tmp = TemporaryFolder()
    lateinit var activity: MainActivity
    val app get() = RuntimeEnvironment.getApplication()
    val prefs get() = Prefs(app)
    val now get() = System.currentTimeMillis() / 1000

    @Before fun resetState() {
        BritevelVpnService.state = "idle"; BritevelVpnService.lastError = ""; BritevelVpnService.expiredStop = false
        Updater.sites = emptyList()
        users()
    }

    /** One user a@b.c / pw with a plan and two nodes; fields override the defaults. */
    fun users(vararg fields: Pair<String, Any>) {
        val u = JSONObject().put("email", "a@b.c").put("password", "pw").put("hasPlan", true).put("planName", "月付")
            .put("nodes", JSONArray("""[{"name":"香港 01","server":"hk.example","port":443},{"name":"日本 02","server":"jp.example","port":443}]"""))
        fields.forEach { (k, v) -> u.put(k, v) }
        val f = tmp.newFile()
        f.writeText(JSONArray().put(u).toString())
        System.setProperty(ShadowLibcore.USERS, f.path)
    }

    lateinit var controller: ActivityController<MainActivity>
    fun launch(): MainActivity { controller = Robolectric.buildActivity(MainActivity::class.java).setup(); activity = controller.get(); settle(); return activity }

    /** A saved session, then the launch. */
    fun launchSignedIn(): MainActivity { prefs.auth = Libcore.login("a@b.c", "pw"); prefs.email = "a@b.c"; return launch(); }

    /** Runs the main looper until cond holds (background work included), or a short while when no cond is given. */
    fun settle(cond: (() -> Boolean)? = null) {
        val end = System.currentTimeMillis() + if (cond == null) 300 else 5000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond?.invoke() == true) return
            Thread.sleep(10)
        }
        if (cond != null) fail("condition not met; screen: ${texts()}; toast: ${toast()}; state: ${BritevelVpnService.state} ${BritevelVpnService.lastError}")
    }

    fun views(v: View = activity.window.decorView): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
    fun texts(root: View = activity.window.decorView) = views(root).filter { it is TextView && it.isShown }.map { (it as TextView).text.toString() }
    fun view(text: String, root: View = activity.window.decorView) = views(root).first { it is TextView && it.text.toString() == text } as TextView
    fun click(text: String) { view(text).performClick(); settle() }
    fun type(hint: String, s: String) = (views().first { it is EditText && it.hint == hint } as EditText).setText(s)
    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
    fun dialogTexts() = dialog()?.let { texts(it.window!!.decorView) } ?: emptyList()
    fun dialogClick(text: String) { view(text, dialog()!!.window!!.decorView).performClick(); settle() }
}

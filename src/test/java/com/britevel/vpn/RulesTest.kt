package com.britevel.vpn

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules that the screens and the service rest on: plan state, stored nodes, the core's Account value. */
class RulesTest : AppTest() {
    @Test fun planExpiryAndUsedUpEdges() {
        assertTrue(Account.unusable(expiredAt = 100, used = 0, total = 0, now = 100))
        assertFalse(Account.unusable(expiredAt = 101, used = 0, total = 0, now = 100))
        assertFalse(Account.unusable(expiredAt = 0, used = 0, total = 0, now = 100))
        assertTrue(Account.unusable(expiredAt = 0, used = 10, total = 10, now = 100))
        assertFalse(Account.unusable(expiredAt = 0, used = 10, total = 0, now = 100))
        assertFalse(Account.usedUp(used = 9, total = 10))
        assertTrue(Account.expiringSoon(100 + 3 * 86_400 - 1, now = 100))
        assertFalse(Account.expiringSoon(100 + 3 * 86_400, now = 100))
        assertFalse(Account.expiringSoon(100, now = 100))
    }

    @Test fun storedNodesFallBackAndSurviveBadJson() {
        prefs.nodesJson = """[{"name":"a"},{"name":"b"}]"""
        prefs.nodeName = "b"
        assertEquals("b", prefs.selectedNode()!!.optString("name"))
        prefs.nodeName = "gone"
        assertEquals("a", prefs.selectedNode()!!.optString("name"))
        prefs.nodesJson = "{broken"
        assertEquals(emptyList<Any>(), prefs.nodes())
        assertNull(prefs.selectedNode())
    }

    @Test fun libcoreAccountValue() {
        fun account(used: Long) = com.britevel.libcore.Account().apply {
            email = "a@b.c"; hasPlan = true; planName = null; this.used = used; total = 10; expiredAt = 5; resetDay = 1; nodesJSON = "[]"
        }
        val a = account(3)
        assertEquals(a, account(3))
        assertEquals(a.hashCode(), account(3).hashCode())
        assertNotEquals(a, account(4))
        assertEquals("Account{Email:a@b.c,HasPlan:true,PlanName:null,Used:3,Total:10,ExpiredAt:5,ResetDay:1,NodesJSON:[],}", a.toString())
    }
}

// Stand-in for the native side of com.britevel.libcore.Account (the core's Go struct): a Robolectric
// shadow that keeps the fields that the Java binding reads and writes through its natives.
package com.britevel.stubs;

import com.britevel.libcore.Account;
import java.util.concurrent.atomic.AtomicInteger;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Account.class)
public class ShadowAccount {
    private static final AtomicInteger nextRefnum = new AtomicInteger(1);
    /**
     * Unset strings read as null here, whereas a fresh Go struct gives empty strings.
     */
    private String email, planName, nodesJSON;
    private boolean hasPlan;
    private long used, total, expiredAt, resetDay;

    /**
     * Only counts refnums up from 1; unlike gomobile's native constructor, it makes no Go struct
     * behind them.
     */
    @Implementation protected static int __New() { return nextRefnum.getAndIncrement(); }

    @Implementation protected String getEmail() { return email; }
    @Implementation protected void setEmail(String v) { email = v; }
    @Implementation protected boolean getHasPlan() { return hasPlan; }
    @Implementation protected void setHasPlan(boolean v) { hasPlan = v; }
    @Implementation protected String getPlanName() { return planName; }
    @Implementation protected void setPlanName(String v) { planName = v; }
    @Implementation protected long getUsed() { return used; }
    @Implementation protected void setUsed(long v) { used = v; }
    @Implementation protected long getTotal() { return total; }
    @Implementation protected void setTotal(long v) { total = v; }
    @Implementation protected long getExpiredAt() { return expiredAt; }
    @Implementation protected void setExpiredAt(long v) { expiredAt = v; }
    @Implementation protected long getResetDay() { return resetDay; }
    @Implementation protected void setResetDay(long v) { resetDay = v; }
    @Implementation protected String getNodesJSON() { return nodesJSON; }
    @Implementation protected void setNodesJSON(String v) { nodesJSON = v; }
}

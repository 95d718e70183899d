/*
 * Java handle onto an account object held on the native side of go.Seq. refnum identifies that
 * object, and each getter and setter is a native call on its field, so no values are stored in
 * Java. equals, hashCode and toString read all eight fields afresh, so their results follow the
 * native state at the moment of the call.
 */
package com.britevel.libcore;

public final class Account implements go.Seq.Proxy {
    static { Libcore.touch(); } private final int refnum;
    /**
     * Raises the native reference count for the handle before it is handed out, and returns the
     * same handle.
     */
    @Override public final int incRefnum() { go.Seq.incGoRef(refnum, this); return refnum; }
    /**
     * Wraps an existing native object by its handle instead of creating one; trackGoRef ties this
     * Java object to that handle.
     */
    Account(int refnum) { this.refnum = refnum; go.Seq.trackGoRef(refnum, this); }

    /**
     * Creates a fresh native object through __New and keeps its handle.
     */
    public Account() { this.refnum = __New(); go.Seq.trackGoRef(refnum, this); }
    private static native int __New();

    public final native String getEmail();
    public final native void setEmail(String v);

    public final native boolean getHasPlan();
    public final native void setHasPlan(boolean v);

    public final native String getPlanName();
    public final native void setPlanName(String v);

    public final native long getUsed();
    public final native void setUsed(long v);

    public final native long getTotal();
    public final native void setTotal(long v);

    public final native long getExpiredAt();
    public final native void setExpiredAt(long v);

    public final native long getResetDay();
    public final native void setResetDay(long v);

    public final native String getNodesJSON();
    public final native void setNodesJSON(String v);

    /**
     * Compares the eight fields in declaration order and returns false at the first mismatch; each
     * read is a native call.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof Account)) {
            return false;
        }
        Account that = (Account) o;
        java.lang.String this_Email = getEmail();
        java.lang.String that_Email = that.getEmail();
        // Strings compare null-safely: two nulls are equal, and null against a value is not.
        if (this_Email == null) {
            if (that_Email != null) {
                return false;
            }
        } else if (!this_Email.equals(that_Email)) {
            return false;
        }
        boolean this_HasPlan = getHasPlan();
        boolean that_HasPlan = that.getHasPlan();
        if (this_HasPlan != that_HasPlan) {
            return false;
        }
        java.lang.String this_PlanName = getPlanName();
        java.lang.String that_PlanName = that.getPlanName();
        if (this_PlanName == null) {
            if (that_PlanName != null) {
                return false;
            }
        } else if (!this_PlanName.equals(that_PlanName)) {
            return false;
        }
        long this_Used = getUsed();
        long that_Used = that.getUsed();
        if (this_Used != that_Used) {
            return false;
        }
        long this_Total = getTotal();
        long that_Total = that.getTotal();
        if (this_Total != that_Total) {
            return false;
        }
        long this_ExpiredAt = getExpiredAt();
        long that_ExpiredAt = that.getExpiredAt();
        if (this_ExpiredAt != that_ExpiredAt) {
            return false;
        }
        long this_ResetDay = getResetDay();
        long that_ResetDay = that.getResetDay();
        if (this_ResetDay != that_ResetDay) {
            return false;
        }
        java.lang.String this_NodesJSON = getNodesJSON();
        java.lang.String that_NodesJSON = that.getNodesJSON();
        if (this_NodesJSON == null) {
            if (that_NodesJSON != null) {
                return false;
            }
        } else if (!this_NodesJSON.equals(that_NodesJSON)) {
            return false;
        }
        return true;
    }
    @Override public int hashCode() {
        // Hashes the same eight fields as equals, so equal accounts hash alike; any setter call
        // can change the hash, so an account mutated while in a hash set may no longer be found
        // there.
        return java.util.Arrays.hashCode(new Object[]{
            getEmail(),
            getHasPlan(),
            getPlanName(),
            getUsed(),
            getTotal(),
            getExpiredAt(),
            getResetDay(),
            getNodesJSON(),
        });
    }
    @Override public String toString() {
        // Produces text such as Account{Email:x,HasPlan:false,...,NodesJSON:null,}, with a comma
        // left before the closing brace and null strings printed as null.
        StringBuilder b = new StringBuilder();
        b.append("Account").append("{");
        b.append("Email:").append(getEmail()).append(",");
        b.append("HasPlan:").append(getHasPlan()).append(",");
        b.append("PlanName:").append(getPlanName()).append(",");
        b.append("Used:").append(getUsed()).append(",");
        b.append("Total:").append(getTotal()).append(",");
        b.append("ExpiredAt:").append(getExpiredAt()).append(",");
        b.append("ResetDay:").append(getResetDay()).append(",");
        b.append("NodesJSON:").append(getNodesJSON()).append(",");
        b.append("}");
        return b.toString();
    }

}

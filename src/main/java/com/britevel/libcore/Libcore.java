/*
 * Static entry points into the native library. The static block runs go.Seq.touch and then _init
 * once, when the class is first initialised, and Account calls touch to trigger it. refresh
 * returns an Account proxy and start takes a VpnBridge; proxyVpnBridge wraps a bridge whose
 * implementation lives on the native side.
 */
package com.britevel.libcore;

public abstract class Libcore {
    private Libcore() {} // uninstantiable
    /**
     * Has an empty body; calling it only forces class initialisation and so the static block.
     */
    public static void touch() {}
    private static native void _init();
    static {
        go.Seq.touch();
        _init();
    }

    public static final String PanelURL = "https://www.panel.example";

    public static native boolean isRunning();

    public static native String login(String email, String password) throws Exception;

    public static native Account refresh(String token) throws Exception;

    public static native String traffic();

    public static native void updateDefaultNetwork(String name, int index);

    public static native void setLogPath(String path);

    public static native Exception getErrUnauthorized();

    public static native void setErrUnauthorized(Exception v);

    public static native void start(VpnBridge bridge, String token, boolean debug) throws Exception;

    public static native void stop();

    private static final class proxyVpnBridge implements go.Seq.Proxy, VpnBridge {
        private final int refnum;
        @Override public final int incRefnum() { go.Seq.incGoRef(refnum, this); return refnum; }
        proxyVpnBridge(int refnum) { this.refnum = refnum; go.Seq.trackGoRef(refnum, this); }

        @Override public native int openTun(String cidr, int mtu, int fd, String dns) throws Exception;
        @Override public native boolean protect(int fd);

    }
}

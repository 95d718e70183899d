// Stand-in for the native core (libcore's Go library: the panel's sign-in and the VPN engine), as a
// Robolectric shadow of com.britevel.libcore.Libcore. Accounts come from a JSON file of users, whose
// path is the system property britevel.users:
//   [{"email":"a@b.c","password":"pw","hasPlan":true,"planName":"月付","used":0,"total":10737418240,
//     "expiredAt":1900000000,"resetDay":12,"nodes":[{"name":"香港 01","server":"hk.example","port":443}]}]
// The engine reads packets from the tun that the bridge opens (counted as up) and writes each back
// (counted as down).
package com.britevel.stubs;

import com.britevel.libcore.Account;
import com.britevel.libcore.Libcore;
import com.britevel.libcore.VpnBridge;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Libcore.class)
public class ShadowLibcore {
    public static final String USERS = "britevel.users";
    private static final Map<String, String> sessions = new ConcurrentHashMap<>();
    private static Exception errUnauthorized = new Exception("登录已过期，请重新登录");
    private static final AtomicLong up = new AtomicLong(), down = new AtomicLong();
    private static volatile Thread engine;
    private static volatile String logPath;
    /** What start was last given, and the default network last handed in. */
    public static volatile String lastConfig, defaultNetwork;

    @Implementation protected static void _init() {}

    @Implementation
    protected static String login(String email, String password) throws Exception {
        JSONObject u = user(email);
        if (u == null || !u.optString("password").equals(password)) throw new Exception("邮箱或密码错误");
        String token = UUID.randomUUID().toString();
        sessions.put(token, email);
        return token;
    }

    @Implementation
    protected static Account refresh(String token) throws Exception {
        String email = sessions.get(token);
        JSONObject u = email == null ? null : user(email);
        if (u == null) throw errUnauthorized;
        Account a = new Account();
        a.setEmail(email);
        a.setHasPlan(u.optBoolean("hasPlan"));
        a.setPlanName(u.optString("planName"));
        a.setUsed(u.optLong("used"));
        a.setTotal(u.optLong("total"));
        a.setExpiredAt(u.optLong("expiredAt"));
        a.setResetDay(u.optLong("resetDay"));
        JSONArray nodes = u.optJSONArray("nodes");
        a.setNodesJSON(nodes == null ? "[]" : nodes.toString());
        return a;
    }

    /** Read anew at each call, so that a run can change a plan. */
    private static JSONObject user(String email) throws Exception {
        JSONArray users = new JSONArray(new String(Files.readAllBytes(Paths.get(System.getProperty(USERS))), StandardCharsets.UTF_8));
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).optString("email").equalsIgnoreCase(email)) return users.getJSONObject(i);
        }
        return null;
    }

    @Implementation protected static Exception getErrUnauthorized() { return errUnauthorized; }
    @Implementation protected static void setErrUnauthorized(Exception v) { errUnauthorized = v; }

    @Implementation
    protected static void start(VpnBridge bridge, String config, boolean debug) throws Exception {
        JSONObject c = new JSONObject(config);
        if (!sessions.containsKey(c.optString("token"))) throw errUnauthorized;
        if (c.optString("server").isEmpty() || c.optInt("port") <= 0) throw new Exception("节点配置无效：" + c.optString("name"));
        int fd = bridge.openTun("172.19.0.1/30", 1500, -1, "172.19.0.2");
        lastConfig = config;
        // The echo engine dials out nowhere, so a socket left unprotected (as under Robolectric) is only logged.
        if (!bridge.protect(fd)) log("protect " + fd + " refused");
        up.set(0);
        down.set(0);
        FileDescriptor tun = new FileDescriptor();
        ShadowVpnServiceBuilder.field(FileDescriptor.class, "fd").setInt(tun, fd);
        Thread t = new Thread(() -> pump(tun), "core-engine");
        t.setDaemon(true);
        engine = t;
        t.start();
        log("start " + c.optString("name") + (c.optBoolean("global") ? " global" : " smart"));
    }

    private static void pump(FileDescriptor tun) {
        byte[] buf = new byte[65536];
        // Not closed here: the descriptor is the tun's, which the bridge closes.
        InputStream in = new FileInputStream(tun);
        OutputStream out = new FileOutputStream(tun);
        try {
            int n;
            while (engine == Thread.currentThread() && (n = in.read(buf)) > 0) {
                up.addAndGet(n);
                out.write(buf, 0, n);
                down.addAndGet(n);
            }
        } catch (IOException e) {
            log("tun closed: " + e.getMessage());
        }
    }

    @Implementation protected static void stop() { if (engine != null) log("stop"); engine = null; }
    @Implementation protected static boolean isRunning() { return engine != null; }
    @Implementation protected static String traffic() { return up.get() + "," + down.get(); }
    @Implementation protected static void updateDefaultNetwork(String name, int index) { defaultNetwork = name + "#" + index; }
    @Implementation protected static void setLogPath(String path) { logPath = path; }

    private static void log(String line) {
        if (logPath == null) return;
        try (Writer w = new FileWriter(logPath, true)) {
            w.write(line + "\n");
        } catch (IOException ignored) {
            // the log is best effort, as in the core
        }
    }
}

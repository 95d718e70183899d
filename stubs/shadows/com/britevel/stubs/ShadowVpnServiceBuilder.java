// Stand-in for the tun device: a Robolectric shadow of VpnService.Builder. Robolectric's Builder
// throws NoSuchMethodError on addAddress/addRoute(String, int) and its establish() gives null; here
// establish() gives one end of a Unix socket pair, whose other end (peer) a run or a test writes
// packets into and reads them back from.
package com.britevel.stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    /** What the last established device was set up with, and the device's other end. */
    public static volatile String session, address;
    public static volatile int mtu;
    public static final List<String> routes = new ArrayList<>(), dns = new ArrayList<>();
    public static volatile SocketChannel peer;

    @RealObject private VpnService.Builder real;

    @Implementation protected VpnService.Builder setSession(String s) { session = s; return real; }
    @Implementation protected VpnService.Builder setMtu(int m) { mtu = m; return real; }
    @Implementation protected VpnService.Builder addAddress(String a, int prefix) { address = a + "/" + prefix; return real; }
    @Implementation protected VpnService.Builder addRoute(String a, int prefix) { routes.add(a + "/" + prefix); return real; }
    @Implementation protected VpnService.Builder addDnsServer(String a) { dns.add(a); return real; }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        Path p = Files.createTempDirectory("tun").resolve("sock");
        SocketChannel device, other;
        try (ServerSocketChannel srv = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
            srv.bind(UnixDomainSocketAddress.of(p));
            other = SocketChannel.open(UnixDomainSocketAddress.of(p));
            device = srv.accept();
        } finally {
            Files.deleteIfExists(p);
            Files.deleteIfExists(p.getParent());
        }
        peer = other;
        int fd = fdOf(device);
        // Under Robolectric a ParcelFileDescriptor stands on a file: /dev/null carries it, the socket is the device.
        return new ParcelFileDescriptor(ParcelFileDescriptor.open(new File("/dev/null"), ParcelFileDescriptor.MODE_READ_WRITE)) {
            @Override public int getFd() { return fd; }
            @Override public void close() throws IOException { device.close(); other.close(); super.close(); }
        };
    }

    static int fdOf(SocketChannel ch) {
        try {
            return field(FileDescriptor.class, "fd").getInt(field(ch.getClass(), "fd").get(ch));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static Field field(Class<?> c, String name) throws NoSuchFieldException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}

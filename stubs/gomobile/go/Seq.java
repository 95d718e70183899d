// Stand-in for gomobile's Java runtime (go.Seq), through which the libcore bindings hold the native
// core's Go objects by refnum. There is no Go side here: it only counts the Java references.
package go;

import java.util.HashMap;
import java.util.Map;

public final class Seq {
    private Seq() {}

    /** A Java wrapper of a Go object, known to Go by its refnum. */
    public interface Proxy {
        int incRefnum();
    }

    private static final Map<Integer, Integer> refs = new HashMap<>();

    /** Loads the runtime; nothing to load here. */
    public static void touch() {}

    public static synchronized void incGoRef(int refnum, Proxy p) { refs.merge(refnum, 1, Integer::sum); }

    public static synchronized void trackGoRef(int refnum, Proxy p) { refs.merge(refnum, 1, Integer::sum); }
}

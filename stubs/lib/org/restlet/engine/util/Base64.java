// Stand-in for Restlet's org.restlet.engine.util.Base64
// (Restlet is served by no registry): only what the ValteNor SDK calls, written from those calls.
package org.restlet.engine.util;

/** Standard Base64 (RFC 4648 alphabet, "=" padding). */
public final class Base64 {
    private Base64() {
    }

    /** With newlines, lines of 76 characters are separated by "\n". */
    public static String encode(byte[] bytes, boolean newlines) {
        java.util.Base64.Encoder encoder = newlines
                ? java.util.Base64.getMimeEncoder(76, new byte[] {'\n'})
                : java.util.Base64.getEncoder();
        return encoder.encodeToString(bytes);
    }
}

/*
 * Helpers for diagnostics: the Bluetooth Serial Port Profile UUID, a hex dump and a one-line
 * exception text made of the class name plus the message.
 */
package hu.dorlalix.keziszerszam.proba;

import java.util.Locale;

final class ProbeUtils {
    static final String SERIAL_UUID = "00001101-0000-1000-8000-00805f9b34fb";

    static String hex(byte[] d, int n) {
        StringBuilder s = new StringBuilder();
        // n is clamped to the range 0 to min(length, 64); e.g. n = 100 on a 200-byte array prints
        // 64 bytes followed by "…".
        int limit = Math.min(Math.max(n, 0), Math.min(d.length, 64));
        for (int i = 0; i < limit; i++) {
            if (i > 0) s.append(' ');
            s.append(String.format(Locale.ROOT, "%02X", d[i] & 0xff));
        }
        if (n > limit) s.append(" …");
        return s.toString();
    }

    static String error(Throwable t) {
        String message = t.getMessage();
        return t.getClass().getSimpleName() + (message == null ? "" : ": " + message);
    }
}

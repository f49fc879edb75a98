package hu.dorlalix.keziszerszam.proba;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Field encoding shared by the stored files: modified UTF-8 strings and bounded counts. */
final class WorkStore {
    static void str(DataOutputStream out, String value) throws IOException {
        out.writeUTF(value);
    }

    static String str(DataInputStream in) throws IOException {
        return in.readUTF();
    }

    /**
     * Reads a count and refuses one below 0 or above maximum, so a damaged file cannot ask for a
     * huge array.
     */
    static int count(DataInputStream in, int maximum) throws IOException {
        int value = in.readInt();
        if (value < 0 || value > maximum) throw new IOException("Hibás darabszám a fájlban.");
        return value;
    }
}

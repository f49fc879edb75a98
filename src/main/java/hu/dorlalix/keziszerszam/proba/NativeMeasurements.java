/*
 * Decodes a project memory image, given as named byte arrays, into a Project holding a location
 * tree and a list of measurement records with their parameters, limits and results. Each
 * IdDat/IdFat index pair lists active entries whose address points into a paged data file.
 * Pages.chain follows linked pages and joins their payloads, and Cursor reads little-endian fields
 * from the joined bytes. Structure nodes are decoded first, checked, and given paths; measurements
 * then take their location from the node at their parent address. Every format violation is an
 * IOException from require, and only measurement records recover from one, as placeholders.
 */
package hu.dorlalix.keziszerszam.proba;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Decoder for the native measurement memory format (version 11). */
final class NativeMeasurements {
    /**
     * Each page has 10 header bytes: next address at 0..3, a 0x82 marker at 4, previous address at
     * 5..8, and byte 9 is skipped. The remaining 246 bytes are payload.
     */
    private static final int PAGE_SIZE = 256;
    private static final int VERSION = 11;
    /**
     * Caps both prefixed string lengths and value lengths, checked before any array is allocated
     * for them.
     */
    private static final int MAX_STRING = 4 * 1024 * 1024;
    /**
     * Raw overall status codes of a measurement; 0 is the third accepted value and marks an
     * unmeasured record.
     */
    static final int STATUS_OVERALL_MF = 1;
    static final int STATUS_OVERALL_NMF = 2;

    enum Status { MF, NMF, EMPTY, UNASSESSED, UNKNOWN }

    /**
     * One parameter, limit or result entry. Only parameters set selection and flags, and only
     * results set rawValue, rawStatus and status.
     */
    static class Value {
        String id;
        int selection;
        int flags;
        String rawValue;
        String value;
        int rawStatus = -1;
        Status status;
    }

    static class Measurement {
        int parent;
        String parentId, id, baseId, type, instrument;
        long identityWord1, identityWord2;
        String date, comment, error = "";
        String path;
        boolean measured;
        int rawOverallStatus = -1;
        final List<String> instruments = new ArrayList<>();
        final List<Value> parameters = new ArrayList<>();
        final List<Value> limits = new ArrayList<>();
        final List<Value> results = new ArrayList<>();
        /**
         * Positions of each result's status byte within the joined page payload, not within the
         * file, in the same order as results.
         */
        int[] resultStatusOffsets;

        /**
         * Overall NMF wins over everything except a decode error. Example: overall 1 with one NMF
         * result gives UNKNOWN, and overall 1 with only MF or UNASSESSED results gives MF. Overall
         * 0 gives EMPTY only when every result is EMPTY or there are none.
         */
        Status summary() {
            if (!error.isEmpty()) return Status.UNKNOWN;
            boolean nmf = false, filled = false, unknown = false;
            for (Value result : results) {
                nmf |= result.status == Status.NMF;
                filled |= result.status != Status.EMPTY;
                unknown |= result.status == Status.UNKNOWN;
            }
            if (rawOverallStatus == STATUS_OVERALL_NMF) return Status.NMF;
            if (unknown) return Status.UNKNOWN;
            if (rawOverallStatus == STATUS_OVERALL_MF && !nmf) return Status.MF;
            if (rawOverallStatus == 0 && !filled) return Status.EMPTY;
            return Status.UNKNOWN;
        }
    }

    static class Node {
        int index, parent, address;
        String parentId, id, type, name, path;
    }

    static class Project {
        final List<Measurement> measurements = new ArrayList<>();
        final List<String> warnings = new ArrayList<>();
        final List<Node> tree = new ArrayList<>();
        int structures, measurementPages, decodedMeasurementPages, structurePages, decodedStructurePages;

        /**
         * Recomputes summary for every measurement on each call.
         */
        int count(Status status) {
            int total = 0;
            for (Measurement measurement : measurements) if (measurement.summary() == status) total++;
            return total;
        }
    }

    static Project decode(Map<String, byte[]> files) throws IOException {
        // The whole data.bin is read as ASCII and only has to contain the version marker
        // somewhere.
        require(new String(getFile(files, "data.bin"), StandardCharsets.US_ASCII).contains("VER:11;"), "Csak a 11-es memóriaformátum támogatott.");
        Project project = new Project();
        // Both page files are loaded before any index is read, so a missing or misaligned file
        // fails before any record.
        Pages structurePages = new Pages(files, "Tr"), measurementPages = new Pages(files, "Me");
        Map<Integer, Node> byAddress = new HashMap<>();
        int roots = 0;
        for (Id id : readIndex(files, "Tr")) {
            Cursor cursor = new Cursor(structurePages.chain(id.address));
            require(cursor.readU8() == VERSION, "Ismeretlen struktúraváltozat.");
            // The skipped words are read only to move the cursor to the parent field.
            cursor.readI32(); cursor.readI32(); cursor.readI32();
            Node node = new Node();
            node.parent = cursor.readI32(); cursor.readI32(); node.index = cursor.readI32();
            // Skips 6 bytes, then stores the numeric type as decimal text.
            cursor.readI32(); cursor.readI32(); cursor.take(6); node.type = Integer.toString(cursor.readI32());
            node.name = cursor.readCString(); node.id = id.id; node.address = id.address;
            project.tree.add(node);
            // id.index is the entry's byte offset in the index file, so the record must repeat
            // that offset.
            require(node.index == id.index, "Eltérő struktúraindex.");
            require(!byAddress.containsKey(node.address), "Átfedő struktúracím.");
            byAddress.put(node.address, node);
            // The root is the entry with id "-1", and exactly one is required.
            if ("-1".equals(node.id)) roots++;
        }
        require(roots == 1, "Hiányzó vagy ismételt belső gyökér.");
        // The root itself is not counted as a structure.
        project.structures = byAddress.size() - 1;
        // Walks each node up to the root, prepending names. Example: root → A → B gives B the path
        // "A / B", and the root gets an empty path. The seen set rejects a parent cycle instead of
        // looping forever.
        for (Node node : byAddress.values()) {
            List<String> names = new ArrayList<>(); Set<Integer> seen = new HashSet<>();
            Node current = node;
            while (!"-1".equals(current.id)) {
                require(seen.add(current.address), "Körkörös helyszínstruktúra.");
                names.add(0, current.name);
                Node parent = byAddress.get(current.parent);
                require(parent != null, "Hiányzó szülőelem.");
                current = parent;
            }
            // For non-root nodes the parent was already proven present, so a null parentId can
            // only occur on the root.
            node.path = join(names, " / "); node.parentId = byAddress.containsKey(node.parent) ? byAddress.get(node.parent).id : null;
        }
        // A failure in one measurement, including a missing location, is caught here so that it
        // yields a placeholder with its message and a warning instead of aborting the whole
        // decode.
        for (Id id : readIndex(files, "Me")) {
            try {
                Measurement measurement = measurement(measurementPages.chain(id.address), id);
                Node parent = byAddress.get(measurement.parent);
                require(parent != null, "Hiányzó mérési helyszín."); measurement.path = parent.path; measurement.parentId = parent.id;
                project.measurements.add(measurement);
            } catch (IOException e) {
                Measurement measurement = new Measurement(); measurement.id = id.id; measurement.path = "Nem értelmezhető mérési rekord"; measurement.type = "?";
                measurement.error = e.getMessage(); project.warnings.add("Egy mérési rekord nem értelmezhető: " + e.getMessage());
                project.measurements.add(measurement);
            }
        }
        // Comparing total pages with claimed pages shows how many pages no chain reached. Pages
        // touched by a failed chain still count as claimed.
        project.measurementPages = measurementPages.data.length / PAGE_SIZE; project.decodedMeasurementPages = measurementPages.claimed.size();
        project.structurePages = structurePages.data.length / PAGE_SIZE; project.decodedStructurePages = structurePages.claimed.size();
        // Placeholders always summarise as UNKNOWN, so any failed record also triggers this
        // warning.
        if (project.count(Status.UNKNOWN) > 0) project.warnings.add("Ismeretlen vagy ellentmondásos státusz is van. Ezekből nem állapítunk meg megfelelést.");
        return project;
    }

    private static Measurement measurement(byte[] data, Id expected) throws IOException {
        Cursor c = new Cursor(data);
        // The && short-circuits, so the second byte is read only when the version matches.
        require(c.readU8() == VERSION && c.readU8() == 1, "Ismeretlen mérési rekordváltozat.");
        c.readI32(); c.readI32(); Measurement m = new Measurement(); m.parent = c.readI32();
        long idx = c.readU32(); c.readI32(); c.readI32(); m.type = Long.toString(c.readU32()); require(c.readU8() == 13, "Ismeretlen mérési metaadat.");
        // Values above 2 are rejected, so the int cast cannot overflow.
        long overallStatus = c.readU32(); require(overallStatus <= 2, "Ismeretlen mérési minősítésjelző."); m.rawOverallStatus = (int) overallStatus; m.measured = overallStatus == 1L || overallStatus == 2L;
        m.comment = c.readPrefixedString(false); require(c.readU32() == 1, "Ismeretlen dátummező.");
        // An absent date value is stored as an empty string.
        m.date = c.readValue(); if (m.date == null) m.date = "";
        m.identityWord1 = c.readU32(); m.identityWord2 = c.readU32();
        require((m.identityWord1 == 1L && m.identityWord2 == 32L) || (m.identityWord1 == 1000L && m.identityWord2 == 7L), "Ismeretlen azonosítómező-változat.");
        // Both ids are trimmed at their first zero byte inside the prefixed length.
        m.id = c.readPrefixedString(true); m.baseId = c.readPrefixedString(true);
        m.instrument = c.readPrefixedString(false);
        if (!m.instrument.isEmpty()) {
            m.instruments.add(m.instrument);
        }

        long zeroW3 = c.readU32();
        long instrCount = c.readU32();

        require(zeroW3 == 0 && instrCount <= 16, "Ismeretlen műszerhivatkozás-változat.");

        // Up to 16 further instrument names follow the first one.
        for (int j = 0; j < instrCount; j++) {
            m.instruments.add(c.readPrefixedString(false));
        }
        // Example: an empty first instrument followed by "X" and "Y" yields "X".
        m.instrument = m.instruments.isEmpty() ? "" : m.instruments.get(0);

        // Checked only after the header is read, so a truncated header fails with its own message
        // first.
        require(m.id.equals(expected.id) && idx == expected.index, "Eltérő mérési azonosító vagy index.");
        // Absent parameter values have no selection or flags bytes after them and are dropped.
        for (int i = 0, n = c.readU8(); i < n; i++) { Value value = new Value(); value.id = Long.toString(c.readU32()); value.value = c.readValue(); if (value.value != null) { value.selection = c.readI32(); value.flags = c.readU8(); m.parameters.add(value); } }
        for (int i = 0, n = c.readU8(); i < n; i++) { Value value = new Value(); value.id = Long.toString(c.readU32()); value.value = c.readValue(); if (value.value != null) m.limits.add(value); }
        List<Integer> statusOffsets = new ArrayList<>();
        for (int i = 0, n = c.readU8(); i < n; i++) {
            Value value = new Value(); value.id = Long.toString(c.readU32()); value.rawValue = c.readValue();
            // The offset is taken before the status byte is read. Blank results, whether empty or
            // starting with the fixed marker string, are stored with an empty value.
            if (value.rawValue != null) { statusOffsets.add(c.pos); value.rawStatus = c.readU8(); boolean blank = value.rawValue.isEmpty() || value.rawValue.startsWith("|\u02cd\u02cd\u02cd"); value.value = blank ? "" : value.rawValue; value.status = status(value.rawStatus, blank); m.results.add(value); }
        }
        m.resultStatusOffsets = new int[statusOffsets.size()];
        for (int i = 0; i < statusOffsets.size(); i++) m.resultStatusOffsets[i] = statusOffsets.get(i);
        return m;
    }

    /**
     * Any other combination, such as raw 0 on a filled value or raw 1 on a blank one, gives
     * UNKNOWN.
     */
    static Status status(int raw, boolean blank) {
        if (raw == 0 && blank) return Status.EMPTY;
        if (raw == 1 && !blank) return Status.MF;
        if (raw == 4 && !blank) return Status.UNASSESSED;
        if (raw == 2 && !blank) return Status.NMF;
        return Status.UNKNOWN;
    }

    /**
     * Each 41-byte entry is a little-endian address followed by 37 bytes of zero-padded UTF-8 id.
     * Ids must be non-empty and unique within one index.
     */
    private static List<Id> readIndex(Map<String, byte[]> files, String prefix) throws IOException {
        byte[] dat = getFile(files, prefix + "IdDat.bin"), fat = getFile(files, prefix + "IdFat.bin");
        List<Id> result = new ArrayList<>(); Set<String> ids = new HashSet<>();
        for (int offset : activeIndexOffsets(dat, fat)) {
            Id id = new Id(); id.address = readLeInt(dat, offset); id.index = offset;
            byte[] bytes = Arrays.copyOfRange(dat, offset + 4, offset + 41);
            id.id = decodeUtf8(Arrays.copyOf(bytes, indexOfZero(bytes))); require(!id.id.isEmpty() && ids.add(id.id), "Ismételt vagy üres indexazonosító.");
            result.add(id);
        }
        return result;
    }

    static List<Integer> activeIndexOffsets(byte[] dat, byte[] fat) throws IOException {
        // Example: a 410-byte dat holds 10 entries, so fat needs at least 2 bytes.
        int entries = dat.length / 41; require(dat.length % 41 == 0 && entries <= 5000, "Nem támogatott indexhossz."); require(fat.length >= (entries + 7) / 8, "Csonka indexfoglaltsági tábla.");
        List<Integer> offsets = new ArrayList<>(); for (int i = 0; i < entries; i++) if (allocated(fat, i)) offsets.add(i * 41);
        return offsets;
    }

    private static boolean allocated(byte[] fat, int page) {
        // Bits are taken most significant first: page 0 is 0x80 of byte 0, and page 9 is 0x40 of
        // byte 1. Negative or out-of-range pages count as free.
        if (page < 0) return false; int b = page / 8; return b < fat.length && (fat[b] & (0x80 >> (page % 8))) != 0;
    }

    private static byte[] getFile(Map<String, byte[]> files, String name) throws IOException { byte[] result = files.get(name); require(result != null && result.length <= ProjectProbe.MAX_FILE, "Hiányzó vagy túl nagy projektfájl: " + name); return result; }
    /**
     * The top byte is not masked, so its sign carries into the result; this is how -2 terminators
     * are read.
     */
    private static int readLeInt(byte[] bytes, int offset) throws IOException { require(offset >= 0 && offset <= bytes.length - 4, "Csonka egészérték."); return (bytes[offset] & 255) | ((bytes[offset + 1] & 255) << 8) | ((bytes[offset + 2] & 255) << 16) | (bytes[offset + 3] << 24); }
    /**
     * Returns the full length when there is no zero byte, so unterminated text is kept whole.
     */
    private static int indexOfZero(byte[] bytes) { for (int i = 0; i < bytes.length; i++) if (bytes[i] == 0) return i; return bytes.length; }
    private static String decodeUtf8(byte[] bytes) throws IOException {
        // REPORT makes malformed bytes fail instead of being replaced.
        try { return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString(); }
        catch (CharacterCodingException e) { throw new IOException("Hibás UTF-8 szöveg."); }
    }
    private static String join(List<String> values, String separator) { StringBuilder b = new StringBuilder(); for (String value : values) { if (b.length() > 0) b.append(separator); b.append(value); } return b.toString(); }
    private static void require(boolean condition, String message) throws IOException { if (!condition) throw new IOException(message); }
    private static class Id { String id; int index, address; }
    private static class Pages {
        /**
         * claimed is shared by every chain of one file, so a page can belong to only one chain.
         */
        final byte[] data, fat; final Set<Integer> claimed = new HashSet<>();
        Pages(Map<String, byte[]> files, String prefix) throws IOException { data = getFile(files, prefix + "Dat.bin"); fat = getFile(files, prefix + "Fat.bin"); require(data.length % PAGE_SIZE == 0, "Csonka memóriaoldal."); }
        /**
         * The chain ends at address -2, and the first page's back-pointer must also be -2.
         * Example: 0 → 256 → -2 needs back-pointers -2 then 0 and yields 492 bytes. The address is
         * claimed before the free-bit and marker checks run.
         */
        byte[] chain(int address) throws IOException {
            ByteArrayOutputStream output = new ByteArrayOutputStream(); int previous = -2; while (address != -2) {
                require(address >= 0 && address % PAGE_SIZE == 0 && address <= data.length - PAGE_SIZE && claimed.add(address), "Hibás vagy körkörös oldallánc.");
                require(allocated(fat, address / PAGE_SIZE), "Szabadnak jelölt memóriaoldal."); require(data[address + 4] == (byte) 0x82 && readLeInt(data, address + 5) == previous, "Hibás oldaljelölés vagy visszamutató.");
                output.write(data, address + 10, 246); previous = address; address = readLeInt(data, address);
            } return output.toByteArray();
        }
    }
    private static class Cursor {
        /**
         * pos is the single read position; each read advances it and fails with an IOException
         * rather than running past the end.
         */
        final byte[] data; int pos; Cursor(byte[] source) { data = source; }
        byte[] take(int length) throws IOException { require(length >= 0 && length <= data.length - pos, "Csonka mérési rekord."); byte[] result = Arrays.copyOfRange(data, pos, pos + length); pos += length; return result; }
        int readU8() throws IOException { require(pos < data.length, "Csonka érték."); return data[pos++] & 255; }
        /**
         * take checks the bounds before readLeInt reads from the saved start.
         */
        int readI32() throws IOException { int start = pos; take(4); return readLeInt(data, start); }
        long readU32() throws IOException { return readI32() & 0xffff_ffffL; }
        int readLength() throws IOException { long length = readU32(); require(length <= MAX_STRING, "Túl hosszú értékszöveg."); return (int) length; }
        String readPrefixedString(boolean nullTerminated) throws IOException { byte[] bytes = take(readLength()); return decodeUtf8(nullTerminated ? Arrays.copyOf(bytes, indexOfZero(bytes)) : bytes); }
        /**
         * Consumes the terminating zero, so the next read starts after it.
         */
        String readCString() throws IOException { int start = pos; while (pos < data.length && data[pos] != 0) pos++; require(pos < data.length, "Lezáratlan név."); byte[] bytes = Arrays.copyOfRange(data, start, pos); pos++; return decodeUtf8(bytes); }
        /**
         * Tag 0 means absent and returns null. Otherwise the length includes a trailing zero that
         * is checked and stripped. Example: 01 03 'a' 'b' 00 gives "ab". A length of 0 is
         * rejected, so bytes is never empty here.
         */
        String readValue() throws IOException {
            int tag = readU8(); if (tag == 0) return null; require(tag == 1, "Nem támogatott értékformátum."); long length = 0; boolean terminated = false;
            // Length is a 7-bit varint of at most five bytes
            for (int shift = 0; shift < 35; shift += 7) { int b = readU8(); length |= ((long) (b & 127)) << shift; if ((b & 128) == 0) { terminated = true; break; } }
            require(terminated && length > 0 && length <= MAX_STRING, "Hibás szöveghossz."); byte[] bytes = take((int) length); require(bytes[bytes.length - 1] == 0, "Lezáratlan érték."); return decodeUtf8(Arrays.copyOf(bytes, bytes.length - 1));
        }
    }
}

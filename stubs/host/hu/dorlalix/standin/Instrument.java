/*
 * Stand-in for the measuring instrument: a device on the Bluetooth socket of a bonded device under
 * Robolectric. It speaks the device side of the protocol that InstrumentInfoProbe and ProjectProbe
 * drive (plain MWH reply, IPP frames with CRC, SYN/SYN-ACK/ACK, sequence numbers, menu, project
 * list, prepare, directory, open/size/close, buffer size, hex reads) and serves projects encoded
 * into the native version-11 memory files.
 *
 * Description, one entry a line ('#' starts a comment):
 *   instrument <serial> <type>
 *   <project> | <object path, levels joined by " / "> | <MID, e.g. 7 or 4> | <date as the
 *   instrument writes it> | <overall status 0/1/2> | <results: id=value:status, joined by "; ">
 * A result status is 0 empty, 1 MF, 2 NMF, 4 not assessed; an empty value is written blank.
 */
package hu.dorlalix.standin;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

public final class Instrument {
    static final String ROOT = ".\\__MOS__\\PROJECTS\\";
    static final String[] FILES = {"AttDat.bin", "AttFat.bin", "data.bin", "headerData.bin",
            "MeDat.bin", "MeFat.bin", "MeIdDat.bin", "MeIdFat.bin", "PaDat.bin", "PaFat.bin",
            "TrDat.bin", "TrFat.bin", "TrIdDat.bin", "TrIdFat.bin", "instruments.xml"};
    static final byte[] SYN = ascii("~CpG--NA{SYN}^"), SYN_ACK = ascii("~CGp/\\NA{SYN-ACK}^"),
            CONTROL_ACK = ascii("~CpG\\/NA{ACK}^");

    final String serial, type;
    /** Project name to its fifteen native files. */
    final Map<String, Map<String, byte[]>> projects = new LinkedHashMap<>();
    private final BluetoothDevice device;
    private volatile ClosableSocket socket;
    private volatile boolean stopped;
    private volatile boolean ready;

    public Instrument(BluetoothDevice device, String description) {
        this.device = device;
        String[] header = header(description);
        serial = header[1];
        type = header[2];
        projects.putAll(projects(description));
        attach();
    }

    /** The "instrument" line split into the word, the serial and the type. */
    static String[] header(String description) {
        for (String line : description.split("\\R"))
            if (line.startsWith("instrument ")) return line.trim().split("\\s+", 3);
        throw new IllegalArgumentException("No instrument line");
    }

    /** Each project of a description, encoded into its native files. */
    public static Map<String, Map<String, byte[]>> projects(String description) {
        String type = header(description)[2];
        Map<String, List<String[]>> lines = new LinkedHashMap<>();
        for (String raw : description.split("\\R")) {
            String line = raw.replaceFirst("#.*", "").trim();
            if (line.isEmpty() || line.startsWith("instrument ")) continue;
            String[] fields = line.split("\\s*\\|\\s*", -1);
            if (fields.length != 6) throw new IllegalArgumentException("Bad measurement line: " + line);
            lines.computeIfAbsent(fields[0], key -> new ArrayList<>()).add(fields);
        }
        Map<String, Map<String, byte[]>> projects = new LinkedHashMap<>();
        for (Map.Entry<String, List<String[]>> project : lines.entrySet())
            projects.put(project.getKey(), encode(type, project.getValue()));
        return projects;
    }

    /** Enables the adapter, bonds a device with this address and attaches an instrument to it. */
    public static Instrument bond(Application application, String address, String description) {
        BluetoothAdapter adapter = ((BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName("MI stand-in " + address);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        shadowOf(application).grantPermissions("android.permission.BLUETOOTH_CONNECT");
        return new Instrument(device, description);
    }

    /** Waits until the instrument listens for the next connection. */
    public void awaitReady() throws InterruptedException {
        for (int i = 0; i < 100 && !ready; i++) Thread.sleep(50);
    }

    public void stop() throws IOException {
        stopped = true;
        socket.close();
    }

    private void attach() {
        try {
            BluetoothSocket next = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));
            socket = Shadow.extract(next);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        ClosableSocket current = socket;
        ready = true;
        Thread thread = new Thread(() -> serve(current), "instrument");
        thread.setDaemon(true);
        thread.start();
    }

    private void serve(ClosableSocket current) {
        try {
            new Connection(current.getOutputStreamSink(), current.getInputStreamFeeder()).run();
        } catch (IOException ignored) {
            // The phone closed the connection.
        } finally {
            ready = false;
            if (!stopped) {
                ShadowBluetoothDevice.reset();
                attach();
            }
        }
    }

    /** The device side of one connection. */
    private final class Connection {
        final InputStream in;
        final OutputStream out;
        char tx = '0';
        int handles;
        final Map<Integer, byte[]> open = new HashMap<>();
        final Map<Integer, Integer> position = new HashMap<>();

        Connection(InputStream in, OutputStream out) { this.in = in; this.out = out; }

        void run() throws IOException {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            for (int value; (value = in.read()) != '\r'; ) {
                if (value < 0) return;
                line.write(value);
            }
            if (!line.toString(StandardCharsets.US_ASCII).equals("MWH")) return;
            for (String field : info()) out.write(ascii(field + "\r\n"));
            out.write(ascii("SER\r\n"));
            out.flush();
            for (byte[] frame; (frame = frame()) != null; ) {
                if (Arrays.equals(frame, SYN)) { tx = '0'; send(SYN_ACK); continue; }
                if (frame[1] != 'S') continue;
                String text = new String(frame, StandardCharsets.US_ASCII);
                if (!text.substring(text.length() - 5, text.length() - 1).equals(String.format(Locale.ROOT, "%04X", crc(frame, frame.length - 6)))) return;
                char sequence = (char) frame[6];
                send(framed("~AGp--" + sequence + "O", null));
                answer(new String(frame, 9, frame.length - 16, StandardCharsets.UTF_8));
            }
        }

        List<String> info() {
            List<String> fields = new ArrayList<>();
            int[] keys = {1, 2, 3, 4, 5, 6, 7, 10, 11, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 26, 27, 28, 29};
            for (int key : keys) {
                String value = key == 3 ? type : key == 7 ? serial : key == 13 ? "1.13" : key == 4 ? "1.0.0" : "1";
                fields.add(String.format(Locale.ROOT, "%02d.%s", key, value));
            }
            return fields;
        }

        void answer(String command) throws IOException {
            if (command.equals("PRINT;D=0")) return;
            if (command.equals("MWH")) {
                for (String field : info()) data("DATA=" + field);
                data("DATA=SER");
            } else if (command.equals("DU;MENU")) data("DU;MENU_ENTERED");
            else if (command.equals("FILES_DIR")) {
                for (String name : projects.keySet()) data("PROJECT=" + ROOT + name);
                data("OPENED=" + (projects.isEmpty() ? "" : ROOT + projects.keySet().iterator().next()));
                data("DONE");
            } else if (command.startsWith("DU;PROJECT_PREPARE=")) {
                data(projects.containsKey(command.substring(19)) ? "DONE" : "ERROR");
            } else if (command.startsWith("DIR;F=")) {
                if (projects.containsKey(command.substring(6 + ROOT.length())))
                    for (String name : FILES) data("F=" + name);
                data("DONE");
            } else if (command.startsWith("FILE_OPEN;F1=" + ROOT)) {
                String[] path = command.substring(13 + ROOT.length()).split("\\\\");
                Map<String, byte[]> files = projects.get(path[0]);
                if (files == null || path.length != 2 || !files.containsKey(path[1])) { data("ERROR"); return; }
                open.put(++handles, files.get(path[1]));
                position.put(handles, 0);
                data("FILEID=" + handles);
            } else if (command.startsWith("FILE_SIZE;I") && open.containsKey(handle(command))) {
                data("SIZE=" + open.get(handle(command)).length);
            } else if (command.startsWith("FILE_CLOSE;I") && open.remove(handle(command)) != null) {
                data("DONE");
            } else if (command.equals("COM_BUF_SIZE")) data("COM_BUF_SIZE;R=4096");
            else if (command.startsWith("FILE_READ;I") && open.containsKey(handle(command))) {
                int handle = handle(command), start = position.get(handle);
                byte[] file = open.get(handle);
                int end = Math.min(file.length, start + Integer.parseInt(command.substring(command.indexOf(";N=") + 3)));
                StringBuilder hex = new StringBuilder("FILEDATA3=");
                for (int i = start; i < end; i++) hex.append(String.format(Locale.ROOT, "%02X", file[i] & 255));
                position.put(handle, end);
                data(hex.toString());
            } else data("ERROR");
        }

        int handle(String command) {
            String digits = command.replaceFirst("^[A-Z_]+;I([0-9]+).*$", "$1");
            return digits.matches("[0-9]+") ? Integer.parseInt(digits) : -1;
        }

        /** Sends a numbered data frame and waits for the phone's acknowledgement of it. */
        void data(String body) throws IOException {
            char sequence = tx;
            tx = tx == '0' ? '1' : '0';
            send(framed("~SGp__" + sequence + "A", body.getBytes(StandardCharsets.UTF_8)));
            for (byte[] frame; (frame = frame()) != null; ) {
                if (frame[1] == 'A' && frame[6] == sequence) return;
            }
            throw new IOException("closed");
        }

        void send(byte[] frame) throws IOException {
            out.write(frame);
            out.flush();
        }

        /** The next frame from '~' through '^', or null at the end of the stream. */
        byte[] frame() throws IOException {
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            for (int value; (value = in.read()) >= 0; ) {
                if (frame.size() == 0 && value != '~') continue;
                frame.write(value);
                if (value == '^') return frame.toByteArray();
            }
            return null;
        }
    }

    static byte[] framed(String header, byte[] body) {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.writeBytes(ascii(header));
        if (body != null) {
            frame.write('{');
            frame.writeBytes(body);
            frame.write('}');
        }
        byte[] before = frame.toByteArray();
        frame.writeBytes(ascii(String.format(Locale.ROOT, "!%04X^", crc(before, before.length))));
        return frame.toByteArray();
    }

    /** The protocol's CRC-16: reflected polynomial 0x8408, initial 0xFFFF, final XOR 0xFFFF. */
    static int crc(byte[] data, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) crc = (crc & 1) != 0 ? 0x8408 ^ (crc >>> 1) : crc >>> 1;
        }
        return crc ^ 0xFFFF;
    }

    static byte[] ascii(String value) { return value.getBytes(StandardCharsets.US_ASCII); }

    /** Encodes one project's measurements into the native version-11 memory files. */
    static Map<String, byte[]> encode(String type, List<String[]> measurements) {
        Memory tree = new Memory(), records = new Memory();
        Map<String, Integer> nodes = new LinkedHashMap<>();
        int root = tree.add("-1", node(-1, 0, ""));
        for (String[] line : measurements) {
            int parent = root;
            String path = "";
            for (String name : line[1].split(" / ")) {
                path = path.isEmpty() ? name : path + " / " + name;
                Integer address = nodes.get(path);
                if (address == null) {
                    address = tree.add(Integer.toString(nodes.size() + 1), node(parent, tree.count() * 41, name));
                    nodes.put(path, address);
                }
                parent = address;
            }
            String id = Integer.toString(records.count() + 1);
            records.add(id, measurement(type, parent, records.count() * 41, id, line));
        }
        Map<String, byte[]> files = new LinkedHashMap<>();
        for (String name : FILES) files.put(name, new byte[0]);
        files.put("data.bin", ascii("VER:11;"));
        files.put("instruments.xml", ("<instruments><instrument type=\"" + type + "\"/></instruments>").getBytes(StandardCharsets.UTF_8));
        files.put("TrDat.bin", tree.pages.toByteArray());
        files.put("TrFat.bin", bitmap(tree.pages.size() / 256));
        files.put("TrIdDat.bin", tree.index.toByteArray());
        files.put("TrIdFat.bin", bitmap(tree.count()));
        files.put("MeDat.bin", records.pages.toByteArray());
        files.put("MeFat.bin", bitmap(records.pages.size() / 256));
        files.put("MeIdDat.bin", records.index.toByteArray());
        files.put("MeIdFat.bin", bitmap(records.count()));
        return files;
    }

    static byte[] node(int parent, int index, String name) {
        Writer out = new Writer();
        out.u8(11).i32(0).i32(0).i32(0).i32(parent).i32(0).i32(index).i32(0).i32(0);
        out.bytes(new byte[6]).i32(1).bytes(name.getBytes(StandardCharsets.UTF_8)).u8(0);
        return out.toByteArray();
    }

    static byte[] measurement(String type, int parent, int index, String id, String[] line) {
        Writer out = new Writer();
        out.u8(11).u8(1).i32(0).i32(0).i32(parent).i32(index).i32(0).i32(0).i32(Integer.parseInt(line[2]))
                .u8(13).i32(Integer.parseInt(line[4])).string("").i32(1).value(line[3]).i32(1).i32(32)
                .string(id).string(id).string(type).i32(0).i32(0).u8(0).u8(0);
        List<String> results = line[5].isEmpty() ? List.of() : Arrays.asList(line[5].split(";\\s*"));
        out.u8(results.size());
        for (String result : results) {
            int equals = result.indexOf('='), colon = result.lastIndexOf(':');
            out.i32(Integer.parseInt(result.substring(0, equals))).value(result.substring(equals + 1, colon))
                    .u8(Integer.parseInt(result.substring(colon + 1)));
        }
        return out.toByteArray();
    }

    static byte[] bitmap(int bits) {
        byte[] map = new byte[(bits + 7) / 8];
        for (int i = 0; i < bits; i++) map[i / 8] |= (byte) (0x80 >> (i % 8));
        return map;
    }

    /** A page file (256-byte pages chained both ways) with its 41-byte index entries. */
    static final class Memory {
        final ByteArrayOutputStream pages = new ByteArrayOutputStream(), index = new ByteArrayOutputStream();

        int count() { return index.size() / 41; }

        int add(String id, byte[] record) {
            int first = pages.size(), previous = -2;
            for (int offset = 0; offset < record.length; offset += 246) {
                int address = pages.size();
                boolean last = offset + 246 >= record.length;
                byte[] page = new Writer().i32(last ? -2 : address + 256).u8(0x82).i32(previous).u8(0).toByteArray();
                pages.writeBytes(page);
                pages.writeBytes(Arrays.copyOfRange(record, offset, offset + 246));
                previous = address;
            }
            index.writeBytes(new Writer().i32(first).toByteArray());
            index.writeBytes(Arrays.copyOf(id.getBytes(StandardCharsets.UTF_8), 37));
            return first;
        }
    }

    /** Little-endian fields as the memory files hold them. */
    static final class Writer extends ByteArrayOutputStream {
        Writer u8(int value) { write(value); return this; }
        Writer i32(int value) { for (int i = 0; i < 4; i++) write(value >>> (8 * i)); return this; }
        Writer bytes(byte[] value) { writeBytes(value); return this; }
        Writer string(String value) { byte[] bytes = value.getBytes(StandardCharsets.UTF_8); return i32(bytes.length).bytes(bytes); }
        /** Tag 1, a 7-bit varint length that counts the closing zero, the text and the zero. */
        Writer value(String value) {
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            u8(1);
            for (int length = bytes.length + 1; ; length >>>= 7) {
                if (length < 128) { u8(length); break; }
                u8(length & 127 | 128);
            }
            return bytes(bytes).u8(0);
        }
    }
}

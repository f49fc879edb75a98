/*
 * Runs one exchange with an instrument as a clock-driven state machine. First an
 * InstrumentInfoProbe identifies the instrument. Then protocol sessions list the stored projects
 * and, when download is set, fetch the fixed file set of the chosen project. The caller pushes
 * received bytes through feed and clock readings through tick; both are synchronized, and feed
 * ticks first, so deadlines are enforced before new data is handled. Each session opens with a SYN
 * handshake, every command must then be acknowledged, and response frames are acknowledged in
 * alternating sequence. Results, progress and the outcome go to the Sink.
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
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

final class ProjectProbe implements ProbeEngine {
    /**
     * Receives everything the probe produces; outgoing frames leave only through send, and finish
     * reports the end of the run.
     */
    interface Sink {
        void send(byte[] frame) throws IOException;
        void progress(String operation);
        void log(String message);
        void instrument(Map<Integer, String> fields);
        void projects(List<String> names, String opened, String instrumentSerial);
        /**
         * The map passed here is an unmodifiable view of the probe's own map, which is cleared
         * right after this call returns, so a sink that keeps the files must copy them during the
         * call.
         */
        void downloaded(Map<String, byte[]> files, String chosen, String instrumentSerial,
                        int crcChecked, int pictureEntries) throws IOException;
        void finish(boolean completed, String message);
    }

    /**
     * Project paths from the instrument must start with this prefix; projectName strips it to get
     * the bare project name.
     */
    static final String ROOT = ".\\__MOS__\\PROJECTS\\";
    static final int MAX_FILE = 8 * 1024 * 1024;
    static final int MAX_PROJECT = 16 * 1024 * 1024;
    /**
     * Upper bound for one read request; block starts here and is lowered per file once the
     * instrument reports its buffer size.
     */
    static final int MAX_BLOCK = 50944;
    /**
     * Every name here must appear in the project directory listing; sizes are queried and files
     * downloaded in this order, with index pointing into this array.
     */
    static final String[] FILES = {"AttDat.bin", "AttFat.bin", "data.bin", "headerData.bin",
            "MeDat.bin", "MeFat.bin", "MeIdDat.bin", "MeIdFat.bin", "PaDat.bin", "PaFat.bin",
            "TrDat.bin", "TrFat.bin", "TrIdDat.bin", "TrIdFat.bin", "instruments.xml"};

    private final Sink sink;
    private final boolean download;
    private final String chosen;
    private final String expectedSerial;
    private final InstrumentInfoProbe auth;
    /**
     * These counters are volatile because sentCount and crcCount read them without taking the
     * lock.
     */
    private volatile int crc;
    private volatile int sent;
    private volatile int duplicates;
    private Stage stage = Stage.NEW;
    private long now;
    /**
     * Per-step timeout, reset by each command or session start; totalDeadline bounds the whole
     * run.
     */
    private long deadline;
    private long totalDeadline;
    /**
     * Last clock reading, used to reject time going backwards.
     */
    private long last = -1L;
    /**
     * tx is the sequence character for the next command, rx the one expected on the next response
     * frame, and pendingSeq the one the current command was sent with; all alternate between '0'
     * and '1'.
     */
    private char tx = '0';
    private char rx = '0';
    private char pendingSeq;
    private Op op;
    private IppCodec.Stream parser;
    /**
     * Raw bytes of the last accepted response frame, used to recognise a repeated frame.
     */
    private byte[] previous;
    /**
     * Full instrument paths in arrival order; the set collapses repeated entries.
     */
    private final LinkedHashSet<String> projects = new LinkedHashSet<>();
    private final LinkedHashSet<String> directory = new LinkedHashSet<>();
    private boolean hasPictures;
    private int ignoredExports;
    private int imageEntries;
    /**
     * Position in FILES, walked once for sizes and once more for the download.
     */
    private int index;
    private int handle;
    private int totalBytes;
    private final Map<String, Integer> sizes = new LinkedHashMap<>();
    private final LinkedHashMap<String, byte[]> files = new LinkedHashMap<>();
    private ByteArrayOutputStream file;
    private int block = MAX_BLOCK;
    /**
     * expectedRead is the byte count the current read should deliver, gotRead what has arrived so
     * far; one read may span several frames.
     */
    private int expectedRead;
    private int gotRead;
    private String opened = "";
    private String serial = "";
    private Session session;

    ProjectProbe(boolean download, String chosen, String expectedSerial, Sink sink) {
        this.sink = sink;
        this.download = download;
        this.chosen = chosen;
        this.expectedSerial = expectedSerial;
        auth = new InstrumentInfoProbe(new InstrumentInfoProbe.Sink() {
            @Override public void send(byte[] frame) throws IOException { sink.send(frame); }
            @Override public void log(String message) { sink.log(message); }
            @Override public void result(Map<Integer, String> fields) {
                // Field 7 of the identification result is kept as the instrument serial.
                serial = fields.get(7);
                sink.instrument(fields);
            }
            @Override public void finish(boolean completed, String message) {
                if (!completed) { fail(message); return; }
                try {
                    if (download) {
                        projectName(chosen);
                        // For a download the chosen path is validated and the identified serial
                        // must equal the one the list came from; a null expectedSerial always
                        // fails here.
                        if (expectedSerial == null || !expectedSerial.equals(serial))
                            throw new IOException("A kiválasztott munka másik műszer listájából származik. Listázz újra.");
                    }
                    // Even a download begins with a fresh listing, so the chosen project is
                    // checked against the current list before anything is prepared.
                    beginSession(Session.LIST_MENU);
                } catch (IOException e) { fail(e.getMessage()); }
            }
        });
    }

    /**
     * Counts include the identification phase so the totals cover the whole run.
     */
    @Override public int sentCount() { return sent + auth.commands; }
    @Override public int crcCount() { return crc + auth.checkedFrames; }
    @Override public synchronized boolean finished() { return stage == Stage.DONE || stage == Stage.FAILED; }

    @Override
    public synchronized void start(long nowMillis) {
        if (stage != Stage.NEW) throw new IllegalStateException("Already started");
        last = now = nowMillis;
        // A download gets ten minutes overall, a plain listing 90 seconds.
        totalDeadline = nowMillis + (download ? 600_000L : 90_000L);
        stage = Stage.AUTH;
        sink.progress("Műszerazonosítás…");
        auth.start(nowMillis);
    }

    private void send(byte[] frame) throws IOException {
        // Refuses to write once the run has ended, so no frame follows a finish.
        if (finished()) throw new IOException("A próba már lezárult.");
        sink.send(frame);
        sent++;
    }

    /**
     * Each session gets a new parser, restarts both sequences at '0' and forgets the previous
     * frame, then sends SYN and allows 8 seconds for the reply.
     */
    private void beginSession(Session value) throws IOException {
        session = value;
        parser = new IppCodec.Stream(128 * 1024, 30_000L);
        rx = tx = '0';
        previous = null;
        stage = Stage.HANDSHAKE;
        deadline = now + 8_000L;
        send(IppCodec.SYN);
    }

    /**
     * The command goes out with the current tx and tx flips: the PRINT after a handshake uses '0',
     * the following command '1'.
     */
    private void command(Op next, String text) throws IOException {
        op = next;
        pendingSeq = tx;
        tx = tx == '0' ? '1' : '0';
        stage = Stage.ACK;
        deadline = now + 8_000L;
        send(IppCodec.encode("~SpG--" + pendingSeq + "A", text.getBytes(StandardCharsets.UTF_8)));
    }

    @Override
    public synchronized void feed(byte[] chunk, int length, long nowMillis) {
        // Ticking first may end the run on a timeout, in which case the chunk is dropped.
        if (finished()) return; tick(nowMillis); if (finished()) return;
        try {
            if (stage == Stage.AUTH) auth.feed(chunk, length, nowMillis);
            else parser.feed(chunk, length, nowMillis, this::onFrame);
        } catch (IOException e) { fail(e.getMessage()); }
    }

    private void onFrame(IppCodec.Frame frame) throws IOException {
        if (finished()) return;
        if (frame.checked) crc++;
        if (stage == Stage.HANDSHAKE) {
            if (!Arrays.equals(frame.raw, IppCodec.SYN_ACK)) throw new IOException("Nem várt kézfogásválasz.");
            // Once the handshake is confirmed, every session starts with PRINT;D=0; its
            // acknowledgement selects the next command by session.
            send(IppCodec.CONTROL_ACK); command(Op.PRINT, "PRINT;D=0"); return;
        }
        // A numbered data frame identical to the last accepted one is only acknowledged again and
        // counted, not processed; this runs before the stage checks, so it also applies while a
        // command acknowledgement is awaited.
        if (frame.kind == 'S' && frame.sequence != 'N' && previous != null
                && Arrays.equals(frame.raw, previous)) {
            duplicates++; send(IppCodec.encode("~ApG__" + frame.sequence + "O", null)); return;
        }
        if (stage == Stage.ACK) {
            if (frame.kind != 'A' || !frame.route.equals("Gp") || !frame.channel.equals("--")
                    || frame.sequence != pendingSeq)
                throw new IOException("Hibás vagy hiányzó parancsnyugta.");
            if (op == Op.PRINT) {
                Op next;
                String command;
                if (session == Session.LIST_DIRECTORY) {
                    sink.progress("Műszerben tárolt munkák listázása…"); next = Op.LIST; command = "FILES_DIR";
                } else { next = Op.MENU; command = "DU;MENU"; }
                command(next, command);
            } else {
                stage = Stage.RESPONSE;
                // The response deadline is set once per operation; further frames of the same
                // response do not extend it.
                deadline = now + (op == Op.PREPARE ? 60_000L : op == Op.READ ? 45_000L : 20_000L);
            }
            return;
        }
        if (stage != Stage.RESPONSE || frame.kind != 'S' || !frame.route.equals("Gp")
                || !frame.channel.equals("__") || frame.sequence == 'N')
            throw new IOException("Váratlan vagy számozatlan fájlműveleti válasz.");
        if (frame.sequence != rx)
            throw new IOException("Hibás sorrendű vagy eltérő ismételt adatkeret.");
        // The frame is acknowledged before its payload is validated, so a frame rejected below has
        // already been confirmed to the instrument.
        rx = rx == '0' ? '1' : '0'; previous = frame.raw;
        send(IppCodec.encode("~ApG__" + frame.sequence + "O", null));
        if (op == Op.READ) { readData(frame.body); return; }
        String payload = utf8(frame.body);
        switch (op) {
            case MENU:
                require(payload.equals("DU;MENU_ENTERED"), "A műszer nem igazolta a menükapcsolatot.");
                // The listing menu leads into a second session that lists the projects; the
                // download menu leads to preparing the chosen project by its bare name.
                if (session == Session.LIST_MENU) beginSession(Session.LIST_DIRECTORY);
                else { sink.progress("A kiválasztott munka előkészítése…"); command(Op.PREPARE, "DU;PROJECT_PREPARE=" + projectName(chosen)); }
                break;
            case LIST:
                if (payload.equals("DONE")) {
                    List<String> names = new ArrayList<>(projects);
                    sink.projects(Collections.unmodifiableList(names), opened, serial);
                    sink.log("Teljes munkalista: " + projects.size() + " munka, DONE lezárással.");
                    if (ignoredExports > 0) sink.log("Külön exportbejegyzések: " + ignoredExports
                            + ". A normál munkák kiolvasása folytatható.");
                    if (download) {
                        // The chosen path must be in the list just received, otherwise the
                        // download does not start.
                        require(projects.contains(chosen), "A kiválasztott munka már nem szerepel a műszerben. Listázz újra.");
                        beginSession(Session.DOWNLOAD_MENU);
                    }
                    else { stage = Stage.DONE; sink.finish(true, "A munkák listázása sikerült: " + projects.size() + " munka."); }
                } else if (payload.startsWith("PROJECT=")) {
                    // The full path is stored after validation; the limit of 500 counts distinct
                    // paths.
                    String project = payload.substring(8); projectName(project); projects.add(project);
                    require(projects.size() <= 500, "Túl sok munka a próbaalkalmazás listájához.");
                } else if (payload.startsWith("OPENED=")) {
                    // An empty OPENED value leaves the opened project unchanged.
                    String value = payload.substring(7); if (!value.isEmpty()) { projectName(value); opened = value; }
                } else if (payload.startsWith("EXPORT=")) {
                    // The counter is only incremented when the length check passes; beyond 1000
                    // entries the listing fails.
                    require(payload.length() <= 4096 && ++ignoredExports <= 1000, "Túl hosszú exportlista a műszer válaszában.");
                } else require(payload.startsWith("AUTOTEST="), "Ismeretlen válasz a munkalistában.");
                break;
            case PREPARE:
                require(payload.equals("DONE"), "A munka előkészítése nem igazolt.");
                command(Op.DIR, "DIR;F=" + chosen); break;
            case DIR:
                if (payload.equals("DONE")) {
                    // Extra files in the directory are allowed; only a missing required file
                    // fails.
                    for (String required : FILES) require(directory.contains(required), "Hiányzó szükséges projektfájl: " + required);
                    if (hasPictures) command(Op.PICTURES, "DIR;F=" + chosen + "\\a_picts"); else beginMetadata();
                } else if (payload.startsWith("F=")) {
                    String name = payload.substring(2); segment(name); directory.add(name);
                    require(directory.size() <= 512, "Túl hosszú projektkönyvtár-lista.");
                } else if (payload.startsWith("D=")) {
                    // Only a directory named a_picts matters; other directory names are validated
                    // and ignored.
                    String name = payload.substring(2); segment(name); if (name.equals("a_picts")) hasPictures = true;
                } else throw new IOException("Ismeretlen könyvtárválasz.");
                break;
            case PICTURES:
                if (payload.equals("DONE")) {
                    if (imageEntries > 0) sink.log("Külső képmappa: " + imageEntries + " bejegyzés; a próba a mérési törzsadatokat tölti le.");
                    beginMetadata();
                } else {
                    require(payload.startsWith("F=") || payload.startsWith("D="), "Ismeretlen képkönyvtár-válasz.");
                    // Picture entries are validated and counted but not downloaded.
                    segment(payload.substring(2)); imageEntries++;
                    require(imageEntries <= 512, "Túl sok képbejegyzés.");
                }
                break;
            case META_OPEN: case DATA_OPEN:
                require(payload.startsWith("FILEID="), "A fájl megnyitása nem igazolt.");
                // The handle must lie in 1..65535.
                handle = number(payload.substring(7), 0xFFFF); require(handle > 0, "Érvénytelen fájlazonosító.");
                if (op == Op.META_OPEN) command(Op.SIZE, "FILE_SIZE;I" + handle);
                else { file = new ByteArrayOutputStream(Math.min(sizes.get(FILES[index]), 65_536)); if (sizes.get(FILES[index]) == 0) closeData(); else requestRead(); }
                break;
            case SIZE:
                require(payload.startsWith("SIZE="), "Nem érkezett fájlméret.");
                int size = number(payload.substring(5), MAX_FILE); sizes.put(FILES[index], size);
                // Sizes are summed across all files, so 15 files of 2 MB each would stop the run
                // once the total passes 16 MB.
                totalBytes += size; require(totalBytes <= MAX_PROJECT, "A munka nagyobb a 16 MB-os próbakeretnél.");
                command(Op.META_CLOSE, "FILE_CLOSE;I" + handle); break;
            case META_CLOSE:
                require(payload.equals("DONE"), "A méretlekérdezés utáni fájlbezárás nem igazolt.");
                // After the last size query, index returns to 0 for the download pass.
                if (++index < FILES.length) openMetadata();
                else { index = 0; sink.log("Ellenőrzött méretlista: " + FILES.length + " állomány, összesen " + totalBytes + " bájt."); beginFile(); }
                break;
            case BUFFER:
                require(payload.startsWith("COM_BUF_SIZE;R="), "Ismeretlen kommunikációspuffer-válasz.");
                int receive = number(payload.substring(15), 1024 * 1024); require(receive >= 256, "Túl kicsi kommunikációs puffer.");
                // The receive size is halved and capped: 4096 gives a block of 2048, 200000 gives
                // 100000 and is capped to 50944; this is queried again for every file.
                block = Math.min(MAX_BLOCK, receive / 2); command(Op.DATA_OPEN, "FILE_OPEN;F1=" + chosen + "\\" + FILES[index]); break;
            case DATA_CLOSE:
                require(payload.equals("DONE"), "A letöltés utáni fájlbezárás nem igazolt.");
                // The downloaded bytes must match the size reported in the metadata pass exactly.
                require(file != null && file.size() == sizes.get(FILES[index]), "A fogadott fájlméret eltér a jelzettől.");
                files.put(FILES[index], file.toByteArray()); file = null;
                sink.progress("Letöltve: " + (index + 1) + " / " + FILES.length + " állomány • " + FILES[index]);
                sink.log("Fájl lezárva és mérete egyezik: " + FILES[index] + " • " + sizes.get(FILES[index]) + " bájt.");
                if (++index < FILES.length) beginFile();
                else {
                    // data.bin must contain the ASCII marker VER:11; or the whole download is
                    // rejected.
                    require(new String(files.get("data.bin"), StandardCharsets.US_ASCII).contains("VER:11;"),
                            "A letöltött munka memóriaformátuma eltér az ellenőrzött 11-től.");
                    sink.downloaded(Collections.unmodifiableMap(files), chosen, serial, crcCount(), imageEntries);
                    stage = Stage.DONE;
                    files.clear();
                    sink.finish(true, "Letöltés kész: " + FILES.length + " állomány, "
                            + totalBytes + " bájt. CRC, fájlméretek és lezárások ellenőrizve.");
                }
                break;
            default: throw new IOException("Nem várt projektállapot.");
        }
    }

    private void beginMetadata() throws IOException { index = 0; openMetadata(); }
    private void openMetadata() throws IOException {
        sink.progress("Fájlméretek ellenőrzése: " + (index + 1) + " / " + FILES.length);
        command(Op.META_OPEN, "FILE_OPEN;F1=" + chosen + "\\" + FILES[index]);
    }
    private void beginFile() throws IOException {
        sink.progress("Letöltés: " + (index + 1) + " / " + FILES.length + " • " + FILES[index]);
        command(Op.BUFFER, "COM_BUF_SIZE");
    }
    private void requestRead() throws IOException {
        // Each read expects the smaller of one block and what remains: with a block of 50944 and a
        // 100000-byte file, reads expect 50944 and then 49056 bytes.
        expectedRead = Math.min(block, sizes.get(FILES[index]) - file.size()); gotRead = 0;
        command(Op.READ, "FILE_READ;I" + handle + ";N=" + block);
    }
    private void closeData() throws IOException { command(Op.DATA_CLOSE, "FILE_CLOSE;I" + handle); }
    private void readData(byte[] payload) throws IOException {
        byte[] marker = IppCodec.ascii("FILEDATA3=");
        // The payload must be the marker followed by at least one hex pair, so its remaining
        // length must be even and non-zero.
        require(payload.length > marker.length && (payload.length - marker.length) % 2 == 0, "Hibás vagy üres fájladat.");
        for (int i = 0; i < marker.length; i++) require(payload[i] == marker[i], "Ismeretlen válasz a fájladatok helyett.");
        int bytes = (payload.length - marker.length) / 2;
        // Several frames may answer one read, but together they must not exceed the expected
        // count.
        require(bytes <= expectedRead - gotRead, "Túl sok adat a kért blokkban.");
        for (int i = marker.length; i < payload.length; i += 2) {
            int high = hex(payload[i]); int low = hex(payload[i + 1]);
            require(high >= 0 && low >= 0, "Hibás hexadecimális fájladat.");
            file.write(high << 4 | low);
        }
        gotRead += bytes;
        // Only a completed read moves on, either to closing the file once its full size is reached
        // or to the next read.
        if (gotRead == expectedRead) {
            if (file.size() == sizes.get(FILES[index])) closeData();
            else requestRead();
        }
    }

    @Override
    public synchronized void tick(long nowMillis) {
        if (finished() || stage == Stage.NEW) return;
        // A clock that goes backwards ends the run.
        if (nowMillis < last) { fail("Hibás időmérés."); return; }
        last = now = nowMillis;
        if (nowMillis >= totalDeadline) { fail("A teljes próba időkorlátja lejárt. Nincs teljes letöltés."); return; }
        // During identification only the total deadline is checked here; the identification probe
        // handles its own timing.
        if (stage == Stage.AUTH) { auth.tick(nowMillis); return; }
        if (nowMillis >= deadline) { fail("Időtúllépés: " + (op == null ? "kapcsolódás" : op.name()) + ". Részleges letöltés nem menthető kész munkaként."); return; }
        try { parser.tick(nowMillis); } catch (IOException e) { fail(e.getMessage()); }
    }
    @Override public synchronized void disconnected() { fail("A kapcsolat megszakadt. A befejezetlen letöltést elvetettük."); }
    private void fail(String message) {
        // Fail is idempotent, and it discards any collected file data.
        if (finished()) return; stage = Stage.FAILED; files.clear(); if (file != null) file.reset();
        sink.finish(false, message == null ? "Projektkommunikációs hiba." : message);
    }

    /**
     * Returns the path without ROOT, so ROOT + "Job1" yields "Job1"; the rest must be a single
     * valid segment and the whole path at most 512 UTF-8 bytes.
     */
    static String projectName(String value) throws IOException {
        require(value != null && value.startsWith(ROOT), "Érvénytelen műszeroldali projektútvonal.");
        String name = value.substring(ROOT.length()); segment(name);
        require(value.getBytes(StandardCharsets.UTF_8).length <= 512, "Túl hosszú projektútvonal.");
        return name;
    }
    /**
     * Rejects empty, dot and dot-dot names, names over 200 characters, control characters, and any
     * of \ / ; { } ~ ^, so a name never contains a path separator.
     */
    private static void segment(String name) throws IOException {
        require(!name.isEmpty() && !name.equals(".") && !name.equals("..") && name.length() <= 200,
                "Érvénytelen név a műszer válaszában.");
        for (int i = 0; i < name.length(); i++)
            require(!Character.isISOControl(name.charAt(i)) && "\\/;{}~^".indexOf(name.charAt(i)) < 0,
                    "Tiltott karakter a műszeroldali névben.");
    }
    private static int number(String value, int maximum) throws IOException {
        // Accepts 1 to 10 ASCII digits with leading zeros, so "007" gives 7; anything above
        // maximum fails.
        require(value.matches("[0-9]{1,10}"), "Érvénytelen szám a műszer válaszában.");
        try { long parsed = Long.parseLong(value); require(parsed <= maximum, "Túl nagy műszeroldali méret vagy azonosító."); return (int) parsed; }
        catch (NumberFormatException e) { throw new IOException("Érvénytelen szám."); }
    }
    /**
     * Returns the value of one hex digit in either case, or -1 for any other byte.
     */
    private static int hex(byte value) {
        int b = value & 0xFF;
        if (b >= '0' && b <= '9') return b - '0';
        if (b >= 'A' && b <= 'F') return b - 'A' + 10;
        if (b >= 'a' && b <= 'f') return b - 'a' + 10;
        return -1;
    }
    /**
     * The decoder reports malformed or unmappable input instead of replacing it, so invalid UTF-8
     * fails the run.
     */
    private static String utf8(byte[] value) throws IOException {
        try {
            return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(value)).toString();
        } catch (CharacterCodingException e) { throw new IOException("Hibás UTF-8 műszerválasz."); }
    }
    /**
     * Every validation failure becomes an IOException, which feed turns into a failed run.
     */
    private static void require(boolean value, String message) throws IOException { if (!value) throw new IOException(message); }

    /**
     * HANDSHAKE waits for SYN_ACK, ACK for a command acknowledgement, RESPONSE for numbered data
     * frames; DONE and FAILED are final.
     */
    private enum Stage { NEW, AUTH, HANDSHAKE, ACK, RESPONSE, DONE, FAILED }
    private enum Session { LIST_MENU, LIST_DIRECTORY, DOWNLOAD_MENU }
    /**
     * Each value names the command whose acknowledgement or response is currently awaited.
     */
    private enum Op { PRINT, MENU, LIST, PREPARE, DIR, PICTURES, META_OPEN, SIZE, META_CLOSE,
        BUFFER, DATA_OPEN, READ, DATA_CLOSE }
}

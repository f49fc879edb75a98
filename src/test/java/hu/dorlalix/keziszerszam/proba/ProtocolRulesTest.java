/*
 * Exercises the phone side of the instrument protocol with no device: IppCodec framing, CRC and
 * stream errors, then InstrumentInfoProbe and ProjectProbe fed with instrument replies built by
 * hand. The helpers must run in order on one probe. greet starts the probe and feeds the plain
 * reply and the first handshake; identify sends the numbered data frames of the identification;
 * session answers each later handshake. Each probe reports through a sink into shared fields, so
 * sent and listed keep growing across the probes of one test, and outcome holds the last finish
 * message as "ok: " or "fail: " followed by the probe's text.
 */
package hu.dorlalix.keziszerszam.proba;

import org.junit.Test;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** The phone side of the instrument protocol, fed by hand-made instrument frames. */
public class ProtocolRulesTest {
    /**
     * The field keys of the identification reply, in the order both greet and identify send them.
     * Key 7 carries the serial and key 13 the version that the probes check (see field).
     */
    static final int[] KEYS = {1, 2, 3, 4, 5, 6, 7, 10, 11, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 26, 27, 28, 29};
    /**
     * Every frame the probe under test sent, as ASCII text, so a test can look for an exact frame
     * built with frame().
     */
    final List<String> sent = new ArrayList<>();
    /**
     * Project names passed to the projects callback, appended in the order received.
     */
    final List<String> listed = new ArrayList<>();
    /**
     * Set only by finish. It is null until a probe finishes and is replaced by each later probe in
     * the same test.
     */
    String outcome;
    /**
     * Fake clock passed to start, feed and tick. feed advances it by 10 before each chunk, so
     * after greet from 0 the four chunks arrive at 10, 20, 30 and 40.
     */
    long now;

    /**
     * Builds one identification line as a two-digit key, a dot and a value: key 13 gets the given
     * version, key 7 the serial S1 and the others x. For example, field(13, "1.13") gives 13.1.13
     * and field(1, ...) gives 01.x.
     */
    static String field(int key, String version) {
        return String.format(Locale.ROOT, "%02d.%s", key, key == 13 ? version : key == 7 ? "S1" : "x");
    }

    /**
     * A null body stays null, which the empty acknowledgement frames use; encode errors reach the
     * test as IOException.
     */
    static byte[] frame(String header, String body) throws IOException {
        return IppCodec.encode(header, body == null ? null : IppCodec.ascii(body));
    }

    /**
     * Hands over the whole array at once. The compound assignment increments now before it is
     * read, so the first feed after start(0) is stamped 10.
     */
    void feed(ProbeEngine probe, byte[] bytes) { probe.feed(bytes, bytes.length, now += 10); }

    /**
     * A probe whose sink records sent frames and the finish outcome, and ignores log lines and the
     * parsed fields.
     */
    InstrumentInfoProbe info() {
        return new InstrumentInfoProbe(new InstrumentInfoProbe.Sink() {
            @Override public void send(byte[] data) { sent.add(new String(data, StandardCharsets.US_ASCII)); }
            @Override public void log(String message) {}
            @Override public void result(Map<Integer, String> fields) {}
            @Override public void finish(boolean complete, String message) { outcome = (complete ? "ok: " : "fail: ") + message; }
        });
    }

    /**
     * A probe for listing (download false) or for downloading the chosen project of the given
     * instrument serial; only the listing and finish callbacks are recorded.
     */
    ProjectProbe project(boolean download, String chosen, String serial) {
        return new ProjectProbe(download, chosen, serial, new ProjectProbe.Sink() {
            @Override public void send(byte[] frame) { sent.add(new String(frame, StandardCharsets.US_ASCII)); }
            @Override public void progress(String operation) {}
            @Override public void log(String message) {}
            @Override public void instrument(Map<Integer, String> fields) {}
            @Override public void projects(List<String> names, String opened, String instrumentSerial) { listed.addAll(names); }
            @Override public void downloaded(Map<String, byte[]> files, String chosen, String instrumentSerial, int crcChecked, int pictureEntries) {}
            @Override public void finish(boolean completed, String message) { outcome = (completed ? "ok: " : "fail: ") + message; }
        });
    }

    /** The plain reply, the handshake and the acknowledgements of PRINT and MWH. */
    void greet(ProbeEngine probe, String version) throws IOException {
        // The plain reply ends with a SER line. The version goes into key 13, so greet(probe,
        // "1.12") makes the version check fail before any frame is fed. The two empty
        // acknowledgements carry sequence 0 and then 1, the order the probe requires after
        // SYN-ACK.
        probe.start(now);
        StringBuilder plain = new StringBuilder();
        for (int key : KEYS) plain.append(field(key, version)).append("\r\n");
        feed(probe, IppCodec.ascii(plain + "SER\r\n"));
        feed(probe, IppCodec.SYN_ACK);
        feed(probe, frame("~AGp--0O", null));
        feed(probe, frame("~AGp--1O", null));
    }

    /** The CRC-checked identification that follows greet. */
    void identify(ProbeEngine probe) throws IOException {
        // Data sequence numbers alternate starting from 0. With 25 keys the last key frame uses 0,
        // so the closing DATA=SER frame goes out with 1. The version sent here is always 1.13.
        char sequence = '0';
        for (int key : KEYS) {
            feed(probe, frame("~SGp__" + sequence + "A", "DATA=" + field(key, "1.13")));
            sequence = sequence == '0' ? '1' : '0';
        }
        feed(probe, frame("~SGp__" + sequence + "A", "DATA=SER"));
    }

    /** A new session: SYN-ACK and the acknowledgements of PRINT and the command. */
    void session(ProbeEngine probe) throws IOException {
        // Like the end of greet but without the plain reply; the data frames fed after it start
        // again at sequence 0.
        feed(probe, IppCodec.SYN_ACK);
        feed(probe, frame("~AGp--0O", null));
        feed(probe, frame("~AGp--1O", null));
    }

    /**
     * Codec checks: a known CRC, an encode and decode round trip, a CRC tail in lower case, a
     * corrupted byte, refused frames, and the stream's errors and timeout.
     */
    @Test
    public void framesCarryTheirCrcAndShape() throws IOException {
        // The nine ASCII digits are the usual CRC check input; 0x906E is the check value of the
        // reflected 0x8408 CRC-16 with initial and final 0xFFFF.
        assertEquals(0x906E, IppCodec.crc(IppCodec.ascii("123456789"), 9));
        byte[] command = frame("~SpG--0A", "PRINT;D=0");
        IppCodec.Frame decoded = IppCodec.decode(command);
        assertEquals('S', decoded.kind);
        assertEquals('0', decoded.sequence);
        assertArrayEquals(IppCodec.ascii("PRINT;D=0"), decoded.body);
        // Lowercases only the last five characters of the encoded frame and rebuilds it. decode
        // must still mark it checked, so letter case there does not affect the CRC match.
        String lower = new String(command, StandardCharsets.US_ASCII).toLowerCase(Locale.ROOT).substring(command.length - 5);
        byte[] relaxed = (new String(command, 0, command.length - 5, StandardCharsets.US_ASCII) + lower).getBytes(StandardCharsets.US_ASCII);
        assertTrue(IppCodec.decode(relaxed).checked);
        // Overwrites a byte after the eight-character header, so the body no longer matches its
        // CRC and decode throws with the message shown.
        command[10] = 'X';
        assertEquals("Hibás ellenőrzőösszeg (CRC). A választ elutasítottuk.", assertThrows(IOException.class, () -> IppCodec.decode(command)).getMessage());
        // A '~' inside a body is refused, since the stream treats '~' as the start of a new frame
        // (see the stream check below).
        assertThrows(IOException.class, () -> frame("~SpG--0A", "A~B"));
        assertThrows(IOException.class, () -> frame("~ApG__0A", null));
        IppCodec.Stream stream = new IppCodec.Stream(64, 1000);
        IppCodec.Receiver ignore = frame -> {};
        // The second '~' arrives before the first frame has ended, and the stream reports this as
        // an error rather than restarting.
        assertEquals("Új keret kezdődött a korábbi vége előtt.",
                assertThrows(IOException.class, () -> stream.feed(IppCodec.ascii("~AB~"), 4, 0, ignore)).getMessage());
        assertThrows(IOException.class, () -> stream.feed(IppCodec.SYN, IppCodec.SYN.length, 1, ignore));
        // A fresh stream with the same arguments: a partial frame fed at time 0 is reported as
        // truncated when tick reaches 1000.
        IppCodec.Stream slow = new IppCodec.Stream(64, 1000);
        slow.feed(IppCodec.ascii("~Cp"), 3, 0, ignore);
        assertEquals("Csonka IPP-keret: időtúllépés.", assertThrows(IOException.class, () -> slow.tick(1000)).getMessage());
    }

    /**
     * Identification succeeds only with version 1.13, the expected sequence order and intact CRCs;
     * each case uses a fresh probe.
     */
    @Test
    public void identificationNeedsTheCheckedVersionAndOrder() throws IOException {
        InstrumentInfoProbe probe = info();
        greet(probe, "1.13");
        identify(probe);
        assertEquals("ok: Sikeres, CRC-ellenőrzött műszeradat-kiolvasás.", outcome);
        // The probe acknowledged the first data frame with an empty frame of sequence 0.
        assertTrue(sent.contains(new String(frame("~ApG__0O", null), StandardCharsets.US_ASCII)));

        probe = info();
        greet(probe, "1.12");
        assertTrue(outcome, outcome.startsWith("fail: A műszer IPP-verziója eltér"));

        probe = info();
        greet(probe, "1.13");
        // The first data frame carries sequence 1 where 0 is expected.
        feed(probe, frame("~SGp__1A", "DATA=" + field(1, "1.13")));
        assertEquals("fail: Hibás sorrend vagy eltérő tartalmú ismételt adat.", outcome);

        probe = info();
        greet(probe, "1.13");
        byte[] data = frame("~SGp__0A", "DATA=" + field(1, "1.13"));
        // Changes the second-to-last byte whatever its value: a '0' becomes '1' and anything else
        // becomes '0', so the byte always differs from before.
        data[data.length - 2] = data[data.length - 2] == '0' ? (byte) '1' : (byte) '0';
        feed(probe, data);
        assertEquals("fail: Hibás ellenőrzőösszeg (CRC). A választ elutasítottuk.", outcome);
    }

    /**
     * Failures without a finished reply: no MWH reply before tick 8000, an acknowledgement out of
     * order, and a disconnect.
     */
    @Test
    public void acknowledgementsTimeAndDisconnectEndTheIdentification() throws IOException {
        InstrumentInfoProbe probe = info();
        probe.start(0);
        probe.tick(8000);
        assertEquals("fail: Időtúllépés: kezdeti MWH-válasz. Nem készült teljes, ellenőrzött eredmény.", outcome);

        probe = info();
        probe.start(0);
        StringBuilder plain = new StringBuilder();
        for (int key : KEYS) plain.append(field(key, "1.13")).append("\r\n");
        feed(probe, IppCodec.ascii(plain + "SER\r\n"));
        feed(probe, IppCodec.SYN_ACK);
        // After SYN-ACK the acknowledgement with sequence 1 arrives first, where the probe expects
        // 0.
        feed(probe, frame("~AGp--1O", null));
        assertEquals("fail: Hibás vagy nem várt parancsnyugta.", outcome);

        probe = info();
        greet(probe, "1.13");
        // No identification frame has come yet, so the disconnect ends the probe with a failure.
        probe.disconnected();
        assertEquals("fail: A kapcsolat megszakadt a teljes információválasz előtt.", outcome);
    }

    /**
     * Listing through a full exchange, an unknown list reply, a chosen project from another
     * instrument, a disconnect, and a bad project path.
     */
    @Test
    public void projectListingAndItsRefusals() throws IOException {
        ProjectProbe probe = project(false, null, null);
        greet(probe, "1.13");
        identify(probe);
        session(probe);
        // After each new session the data sequence restarts at 0, for the menu reply and again for
        // the list below.
        feed(probe, frame("~SGp__0A", "DU;MENU_ENTERED"));
        session(probe);
        // The list is a PROJECT line, an OPENED line (empty here) and DONE, numbered 0, 1, 0. The
        // probe reports the one name with its ROOT prefix.
        feed(probe, frame("~SGp__0A", "PROJECT=" + ProjectProbe.ROOT + "Csarnok"));
        feed(probe, frame("~SGp__1A", "OPENED="));
        feed(probe, frame("~SGp__0A", "DONE"));
        assertEquals("ok: A munkák listázása sikerült: 1 munka.", outcome);
        assertEquals(List.of(ProjectProbe.ROOT + "Csarnok"), listed);

        probe = project(false, null, null);
        greet(probe, "1.13");
        identify(probe);
        session(probe);
        feed(probe, frame("~SGp__0A", "DU;MENU_ENTERED"));
        session(probe);
        feed(probe, frame("~SGp__0A", "FOO"));
        assertEquals("fail: Ismeretlen válasz a munkalistában.", outcome);

        // The chosen project belongs to serial S2, but field() reports S1 as key 7, so the probe
        // fails right after identification.
        probe = project(true, ProjectProbe.ROOT + "Csarnok", "S2");
        greet(probe, "1.13");
        identify(probe);
        assertEquals("fail: A kiválasztott munka másik műszer listájából származik. Listázz újra.", outcome);

        probe = project(false, null, null);
        greet(probe, "1.13");
        probe.disconnected();
        assertEquals("fail: A kapcsolat megszakadt. A befejezetlen letöltést elvetettük.", outcome);
        // projectName refuses a name under ROOT that still holds a backslash.
        assertThrows(IOException.class, () -> ProjectProbe.projectName(ProjectProbe.ROOT + "a\\b"));
    }
}

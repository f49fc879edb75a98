/*
 * Runs one instrument identification exchange as a state machine driven by received bytes and
 * clock readings. It first sends a plain MWH line and parses the unframed, CRC-less line reply
 * into one Fields set. It then performs a SYN handshake, a PRINT command and an MWH command
 * through IppCodec frames, and collects the CRC-checked reply into a second Fields set. Success
 * needs both replies to be complete and to agree on selected fields, and the Sink's finish is
 * called at most once, from the last frame or from fail. start must come first: before it, tick
 * does nothing and fed bytes are not read as the bootstrap reply.
 */
package hu.dorlalix.keziszerszam.proba;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

final class InstrumentInfoProbe implements ProbeEngine {
    /**
     * Receives everything the probe emits: outgoing bytes through send, progress text through log,
     * the displayable fields through result on success, and one completion report through finish.
     */
    interface Sink {
        void send(byte[] data) throws IOException;

        void log(String message);

        void result(Map<Integer, String> fields);

        void finish(boolean complete, String message);
    }

    /**
     * Stages advance in declared order from NEW to DONE, and any stage may jump to FAILED; DONE
     * and FAILED are terminal.
     */
    private enum Stage { NEW, BOOTSTRAP, SYN_ACK, PRINT_ACK, INFO_ACK, INFO, DONE, FAILED }

    /**
     * Accumulates one reply of numbered lines, each two digits, a dot and a value, ended by a SER
     * line; each reply gets its own instance.
     */
    private static class Fields {
        /**
         * Keys that must all appear before validate passes, whether or not their values are kept.
         */
        private static final Set<Integer> REQUIRED =
                new HashSet<>(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 10, 11, 13, 14, 15,
                        16, 17, 18, 19, 20, 21, 22, 23, 24, 26, 27, 28, 29));
        /**
         * Only these keys have their values stored; each is also in REQUIRED, so a validated reply
         * holds a value for every one of them.
         */
        private static final Set<Integer> SAFE = new HashSet<>(
                Arrays.asList(2, 3, 4, 6, 7, 11, 13, 14, 16, 24));

        /**
         * Insertion-ordered, so the result lists fields in the order the instrument first sent
         * them.
         */
        final Map<Integer, String> safe = new LinkedHashMap<>();
        final Set<Integer> seen = new HashSet<>();
        /**
         * Counts every line passed to add, including SER and keys whose values are not kept.
         */
        int count;
        boolean terminal;

        /**
         * Parses one line without its terminator: "03.ABC " gives key 3 and stored value "ABC",
         * while "05.x" only marks key 5 as seen; keys range from 0 to 99.
         */
        void add(byte[] body) throws IOException {
            // The count rises before any check, so a 65th line fails even if it is SER.
            if (++count > 64) throw new IOException("Túl sok információs mező.");
            if (Arrays.equals(body, IppCodec.ascii("SER"))) {
                terminal = true;
                return;
            }
            if (body.length < 3 || body[0] < '0' || body[0] > '9' || body[1] < '0' || body[1] > '9'
                    || body[2] != '.') {
                throw new IOException("Nem értelmezhető információs mező.");
            }
            // Two ASCII digits become an int: '1' and '3' give 13.
            int key = (body[0] - '0') * 10 + body[1] - '0';
            seen.add(key);
            if (!SAFE.contains(key)) return;
            // Malformed UTF-8 decodes to U+FFFD, which the next check rejects, so only well-formed
            // text is stored.
            String value = new String(body, 3, body.length - 3, StandardCharsets.UTF_8).trim();
            if (value.isEmpty() || value.length() > 100 || value.indexOf('\uFFFD') >= 0)
                throw new IOException("Hibás megjeleníthető műszeradat.");
            for (int i = 0; i < value.length(); i++)
                if (Character.isISOControl(value.charAt(i)))
                    throw new IOException("Vezérlőkarakter a műszeradatban.");
            // A key may repeat only with an identical value; repeats add no entry but still count
            // toward the 64-line cap.
            if (safe.containsKey(key) && !safe.get(key).equals(value))
                throw new IOException("Eltérő ismételt műszeradat.");
            safe.put(key, value);
        }

        void validate() throws IOException {
            // A reply is complete only if it ended with SER and every REQUIRED key appeared at
            // least once.
            if (!terminal || !seen.containsAll(REQUIRED))
                throw new IOException("Hiányos vagy eltérő szerkezetű műszerinformáció. Teljes siker nem igazolható.");
        }

        /**
         * Drops collected values and keys but leaves count and terminal unchanged; only fail calls
         * it.
         */
        void clear() {
            safe.clear();
            seen.clear();
        }
    }

    private final Sink sink;
    /**
     * Frame assembler for every byte after the bootstrap stage; it keeps its own 5000-unit frame
     * timeout next to the stage deadlines.
     */
    private final IppCodec.Stream parser = new IppCodec.Stream();
    private final ByteArrayOutputStream line = new ByteArrayOutputStream();
    /**
     * bootstrap holds the CRC-less first reply and information the CRC-checked one; fields 3, 4,
     * 7, 13 and 16 must match between them at the end.
     */
    private final Fields bootstrap = new Fields();
    private final Fields information = new Fields();
    private Stage stage = Stage.NEW;
    /**
     * Absolute time, in the units of now, by which the current stage must finish.
     */
    private long deadline;
    /**
     * Last clock reading, used to reject time going backwards.
     */
    private long lastNow = -1;
    /**
     * Raw bytes of the last fresh sequenced data frame, used to recognise an immediate
     * retransmission.
     */
    private byte[] previous;
    private int bootstrapBytes;
    /**
     * Sequence character the next fresh data frame must carry; it alternates '0', '1', '0' and so
     * on.
     */
    private char expectedRx = '0';
    /**
     * These counters are volatile, and sentCount and crcCount read them without taking the lock.
     */
    volatile int transmittedBytes;
    volatile int receivedBytes;
    volatile int commands;
    volatile int checkedFrames;
    volatile int duplicates;

    InstrumentInfoProbe(Sink sink) {
        this.sink = sink;
    }

    @Override
    public synchronized boolean finished() {
        return stage == Stage.DONE || stage == Stage.FAILED;
    }

    @Override
    public int sentCount() {
        return commands;
    }

    @Override
    public int crcCount() {
        return checkedFrames;
    }

    @Override
    public synchronized void start(long now) {
        // A probe runs once; a second start throws, even after the first run finished.
        if (stage != Stage.NEW) throw new IllegalStateException("Probe already started");
        lastNow = now;
        stage = Stage.BOOTSTRAP;
        // The bootstrap reply gets 8000 time units, the handshake and each acknowledgement 5000,
        // and the final information stage 10000.
        deadline = now + 8000;
        sink.log("Egyszerű műszerazonosítás (MWH); ez a válasz még CRC nélküli.");
        // Sent raw, without IppCodec framing, ending with a carriage return.
        send(IppCodec.ascii("MWH\r"));
    }

    /**
     * Does nothing once the probe is finished; the counters rise only after the sink accepted the
     * bytes, and a send error ends the probe through fail.
     */
    private void send(byte[] frame) {
        if (finished()) return;
        try {
            sink.send(frame);
            transmittedBytes += frame.length;
            commands++;
        } catch (IOException e) {
            fail("Nem sikerült elküldeni a lekérdezést. " + e.getClass().getSimpleName());
        }
    }

    /**
     * Builds header ~SpG-- plus the sequence plus A, then the command in braces and the CRC;
     * because encode parses its own output, a frame that would not parse ends the probe instead of
     * being sent.
     */
    private void command(String command, char sequence) {
        try {
            send(IppCodec.encode("~SpG--" + sequence + "A", IppCodec.ascii(command)));
        } catch (IOException e) {
            fail(e.getMessage());
        }
    }

    @Override
    public synchronized void feed(byte[] bytes, int length, long now) {
        if (finished()) return;
        // Running tick first enforces the deadline and the clock check before any byte is
        // processed.
        tick(now);
        if (finished()) return;
        try {
            receivedBytes += length;
            // Checking finished per byte stops consumption as soon as a frame completes or fails
            // the probe, and checking the stage per byte sends bytes that follow the bootstrap
            // terminator in the same chunk straight to the frame parser.
            for (int i = 0; i < length && !finished(); i++) {
                if (stage == Stage.BOOTSTRAP) {
                    // Caps the whole bootstrap reply at 16 KiB, counted across feed calls.
                    if (++bootstrapBytes > 16 * 1024)
                        throw new IOException("Túl hosszú kezdeti információválasz.");
                    int value = bytes[i] & 0xFF;
                    // CR and LF each end a line, and empty lines, such as the LF of a CRLF pair,
                    // are skipped.
                    if (value == '\r' || value == '\n') {
                        if (line.size() != 0) {
                            byte[] token = line.toByteArray();
                            line.reset();
                            bootstrap.add(token);
                        }
                        if (bootstrap.terminal) {
                            bootstrap.validate();
                            // Only field 13 equal to the exact string 1.13 lets the handshake
                            // start.
                            if (!"1.13".equals(bootstrap.safe.get(13)))
                                throw new IOException("A műszer IPP-verziója eltér az ellenőrzött 1.13-tól. A további próba leállt.");
                            sink.log("A kezdeti válasz teljes; típus: " + bootstrap.safe.get(3)
                                    + ". Indul az IPP-kézfogás.");
                            stage = Stage.SYN_ACK;
                            deadline = now + 5000;
                            send(IppCodec.SYN);
                        }
                    } else {
                        line.write(value);
                        if (line.size() > 1024) throw new IOException("Túl hosszú információs sor.");
                    }
                } else {
                    // Fed one byte at a time so the loop can stop between bytes; onFrame runs
                    // inside the parser and its IOExceptions come back here.
                    parser.feed(new byte[] {bytes[i]}, 1, now, frame -> onFrame(frame, now));
                }
            }
        } catch (IOException e) {
            fail(e.getMessage());
        }
    }

    /**
     * Advances the exchange one frame at a time: the exact SYN_ACK, then acknowledgements with
     * sequence 0 for PRINT and 1 for MWH, then data frames until the information reply is
     * complete; any frame that does not fit the current stage throws, and feed turns that into
     * fail.
     */
    private void onFrame(IppCodec.Frame frame, long now) throws IOException {
        if (finished()) return;
        // Only CRC-verified frames count; fixed control frames such as SYN_ACK are marked
        // unchecked.
        if (frame.checked) checkedFrames++;
        if (stage == Stage.SYN_ACK) {
            if (!Arrays.equals(frame.raw, IppCodec.SYN_ACK))
                throw new IOException("Nem a várt SYN-ACK válasz érkezett.");
            send(IppCodec.CONTROL_ACK);
            // send may have failed the probe, and without this check the stage assignment below
            // would overwrite FAILED.
            if (finished()) return;
            stage = Stage.PRINT_ACK;
            deadline = now + 5000;
            command("PRINT;D=0", '0');
            return;
        }
        if (stage == Stage.PRINT_ACK || stage == Stage.INFO_ACK) {
            char expected = stage == Stage.PRINT_ACK ? '0' : '1';
            if (frame.kind != 'A' || !frame.route.equals("Gp") || !frame.channel.equals("--")
                    || frame.sequence != expected)
                throw new IOException("Hibás vagy nem várt parancsnyugta.");
            if (stage == Stage.PRINT_ACK) {
                sink.log("IPP-kapcsolat létrejött; műszerinformációk lekérése, CRC-ellenőrzéssel.");
                stage = Stage.INFO_ACK;
                deadline = now + 5000;
                command("MWH", '1');
            } else {
                stage = Stage.INFO;
                deadline = now + 10_000;
            }
            return;
        }
        // Data must arrive as S frames on route Gp and channel __.
        if (stage != Stage.INFO || frame.kind != 'S' || !frame.route.equals("Gp")
                || !frame.channel.equals("__"))
            throw new IOException("Váratlan válasz a műszeradatok helyett.");

        // Sequence N skips ordering and acknowledgement; for 0 or 1 the expected value is fresh
        // and flips the expectation, a byte-identical copy of the last fresh frame is counted and
        // acknowledged again but not reparsed, and anything else fails; 0, 1, 1 (same bytes), 0
        // gives three fresh frames and one duplicate.
        if (frame.sequence != 'N') {
            boolean fresh;
            if (frame.sequence == expectedRx) {
                fresh = true;
                previous = frame.raw;
                expectedRx = expectedRx == '0' ? '1' : '0';
            } else if (previous != null && Arrays.equals(previous, frame.raw)) {
                fresh = false;
                duplicates++;
            } else {
                throw new IOException("Hibás sorrend vagy eltérő tartalmú ismételt adat.");
            }
            // Every sequenced frame, fresh or duplicate, is answered with a 14-byte A frame
            // echoing its sequence.
            send(IppCodec.encode("~ApG__" + frame.sequence + "O", null));
            if (!fresh || finished()) return;
        }

        // Each data body must begin with DATA=, and the rest is one information line.
        byte[] prefix = IppCodec.ascii("DATA=");
        if (frame.body.length < prefix.length
                || !Arrays.equals(prefix, Arrays.copyOf(frame.body, prefix.length)))
            throw new IOException("Ismeretlen műszerinformációs válasz.");
        information.add(Arrays.copyOfRange(frame.body, prefix.length, frame.body.length));
        if (!information.terminal) return;

        information.validate();
        // validate has already ensured that both replies hold these fields, so a mismatch means
        // the CRC-less and CRC-checked data differ.
        for (int field : new int[] {3, 4, 7, 13, 16}) {
            if (!Objects.equals(information.safe.get(field), bootstrap.safe.get(field)))
                throw new IOException("A kezdeti és a CRC-ellenőrzött azonosítóadatok eltérnek.");
        }
        // The stage becomes DONE before any sink call, so later feed, tick or disconnected calls
        // do nothing.
        stage = Stage.DONE;
        sink.log("Teljes, CRC-ellenőrzött információválasz: " + information.count
                + " sor, SER lezárással; ellenőrzött keretek: " + checkedFrames
                + "; duplikátum: " + duplicates + '.');
        // The sink gets a read-only copy detached from the probe's own map.
        sink.result(Collections.unmodifiableMap(new LinkedHashMap<>(information.safe)));
        sink.finish(true, "Sikeres, CRC-ellenőrzött műszeradat-kiolvasás.");
    }

    @Override
    public synchronized void tick(long now) {
        // Before start there is no deadline, so ticks are ignored.
        if (finished() || stage == Stage.NEW) return;
        // A clock that goes backwards fails the probe instead of extending the deadline.
        if (now < lastNow) {
            fail("Hibás időmérés; a próba leállt.");
            return;
        }
        lastNow = now;
        if (now >= deadline) {
            fail("Időtúllépés: " + stageName() + ". Nem készült teljes, ellenőrzött eredmény.");
            return;
        }
        try {
            // After bootstrap the parser also enforces its per-frame timeout and rethrows any
            // earlier parser failure.
            if (stage != Stage.BOOTSTRAP) parser.tick(now);
        } catch (IOException e) {
            fail(e.getMessage());
        }
    }

    private String stageName() {
        switch (stage) {
            case BOOTSTRAP: return "kezdeti MWH-válasz";
            case SYN_ACK: return "IPP-kézfogás";
            case PRINT_ACK: return "PRINT parancs nyugtája";
            case INFO_ACK: return "MWH parancs nyugtája";
            case INFO: return "teljes műszerinformáció";
            default: return "kapcsolat";
        }
    }

    /**
     * Only the first failure is reported, and it discards buffered and collected data; a null
     * message, as from an exception without one, becomes a generic protocol error text.
     */
    private void fail(String message) {
        if (finished()) return;
        stage = Stage.FAILED;
        line.reset();
        bootstrap.clear();
        information.clear();
        sink.finish(false, message != null ? message : "Protokollhiba.");
    }

    @Override
    public synchronized void disconnected() {
        fail("A kapcsolat megszakadt a teljes információválasz előtt.");
    }
}

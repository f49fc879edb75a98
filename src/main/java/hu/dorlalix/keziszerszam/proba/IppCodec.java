/*
 * Builds and parses the framed messages of the IPP link used by the probe. Frames start with ~ and
 * end with ^; S data frames and A acknowledgements carry a header, an optional brace-enclosed body
 * and a four-digit hex CRC, while three fixed control frames are matched byte for byte without
 * one. Stream assembles frames from incoming bytes and passes each through decode to a Receiver,
 * and encode runs decode on every frame it builds, so outgoing and incoming frames obey the same
 * rules.
 */
package hu.dorlalix.keziszerszam.proba;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

final class IppCodec {
    /**
     * decode recognises these control frames only by exact equality and marks them unchecked.
     */
    static final byte[] SYN = ascii("~CpG--NA{SYN}^");
    static final byte[] SYN_ACK = ascii("~CGp/\\NA{SYN-ACK}^");
    static final byte[] CONTROL_ACK = ascii("~CpG\\/NA{ACK}^");

    static byte[] ascii(String value) {
        return value.getBytes(StandardCharsets.US_ASCII);
    }

    // Reflected CRC-16 (polynomial 0x8408), initial value 0xFFFF, final XOR 0xFFFF.
    static int crc(byte[] data, int length) {
        // Only the first length bytes are read, so decode can checksum a frame up to, but not
        // including, its ! marker.
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                // Shifts right one bit and folds in the polynomial whenever the bit shifted out
                // was set.
                crc = (crc & 1) != 0 ? 0x8408 ^ (crc >>> 1) : crc >>> 1;
            }
        }
        return crc ^ 0xFFFF;
    }

    /**
     * Writes the header, then {data} when data is not null, then ! with the CRC over everything
     * before it as four uppercase hex digits, then ^; a CRC of 0x1A2B is written as !1A2B^.
     */
    static byte[] encode(String header, byte[] data) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        output.write(ascii(header));
        if (data != null) {
            output.write('{');
            output.write(data);
            output.write('}');
        }
        byte[] beforeCrc = output.toByteArray();
        output.write(ascii(String.format(Locale.ROOT, "!%04X^", crc(beforeCrc, beforeCrc.length))));
        byte[] frame = output.toByteArray();
        // Parsing the result rejects headers or bodies that decode refuses, such as a body
        // containing ~ or ^, before the frame is returned.
        decode(frame);
        return frame;
    }

    interface Receiver {
        void onFrame(Frame frame) throws IOException;
    }

    /**
     * Stateful frame assembler; once it fails, every later feed or tick throws, so recovery needs
     * a new Stream.
     */
    static class Stream {
        private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        private final int maxFrame;
        /**
         * Maximum time, in units of now, from a frame's opening ~ to its closing ^.
         */
        private final long frameTimeout;
        /**
         * Time the open frame began, or -1 when no frame is in progress.
         */
        private long began = -1;
        private boolean failed;
        /**
         * Bytes discarded outside frames over the stream's whole life; never reset, so the 16 KiB
         * limit is cumulative.
         */
        long ignored;

        Stream() {
            // Defaults to frames of at most 8192 bytes that must complete within 5000 units.
            this(8192, 5000);
        }

        Stream(int maxFrame, long frameTimeout) {
            this.maxFrame = maxFrame;
            this.frameTimeout = frameTimeout;
        }

        void feed(byte[] source, int count, long now, Receiver receiver) throws IOException {
            try {
                // Checking the timeout first fails a frame left open too long before new bytes can
                // extend it.
                tick(now);
                for (int i = 0; i < count; i++) {
                    int value = source[i] & 0xFF;
                    // Between frames everything except ~ is skipped, and inside a frame a second ~
                    // is an error, so frames cannot nest.
                    if (buffer.size() == 0) {
                        if (value != '~') {
                            ignored++;
                            if (ignored > 16 * 1024) throw new IOException("Túl sok keretezetlen adat.");
                            continue;
                        }
                        began = now;
                    } else if (value == '~') {
                        throw new IOException("Új keret kezdődött a korábbi vége előtt.");
                    }
                    buffer.write(value);
                    if (buffer.size() > maxFrame) throw new IOException("Az IPP-keret túl hosszú.");
                    if (value == '^') {
                        // The buffer is cleared before decoding, so the next ~ starts a fresh
                        // frame.
                        byte[] completed = buffer.toByteArray();
                        buffer.reset();
                        began = -1;
                        receiver.onFrame(decode(completed));
                    }
                }
            } catch (IOException e) {
                // Any failure, including a decode error or an exception from the receiver, latches
                // the stream as failed and drops the partial frame.
                failed = true;
                buffer.reset();
                throw e;
            }
        }

        void tick(long now) throws IOException {
            if (failed) throw new IOException("A keretfeldolgozás korábban hibával leállt.");
            // Only an open frame can time out: with the default 5000, a frame begun at 1000 fails
            // on any tick at 6000 or later.
            if (began >= 0 && now - began >= frameTimeout) {
                failed = true;
                buffer.reset();
                throw new IOException("Csonka IPP-keret: időtúllépés.");
            }
        }
    }

    /**
     * Checked frames use these indices: 0 is ~, 1 the kind S or A, 2-3 the route, 4-5 the channel,
     * 6 the sequence, 7 the marker, then { body } for S frames, and the last six bytes are !, four
     * hex digits and ^.
     */
    static Frame decode(byte[] frame) throws IOException {
        if (Arrays.equals(frame, SYN) || Arrays.equals(frame, SYN_ACK)
                || Arrays.equals(frame, CONTROL_ACK)) {
            // Control frames reuse the same header positions; their body is the text between the {
            // at index 8 and the closing }.
            return new Frame('C', new String(frame, 2, 2, StandardCharsets.US_ASCII),
                    new String(frame, 4, 2, StandardCharsets.US_ASCII), 'N',
                    Arrays.copyOfRange(frame, 9, frame.length - 2), frame, false);
        }
        // 14 bytes is the size of an A frame: 8 header bytes plus !XXXX^.
        if (frame.length < 14 || frame[0] != '~' || frame[frame.length - 1] != '^'
                || frame[frame.length - 6] != '!') {
            throw new IOException("Hibás IPP-kerethatár.");
        }
        if (frame[1] != 'S' && frame[1] != 'A') {
            throw new IOException("Ismeretlen IPP-kerettípus.");
        }
        int crc = 0;
        for (int i = frame.length - 5; i < frame.length - 1; i++) {
            // Character.digit also accepts lowercase hex, so received digits need not be
            // uppercase.
            int hex = Character.digit(frame[i] & 0xFF, 16);
            if (hex < 0) throw new IOException("Hibás CRC-formátum.");
            crc = (crc << 4) | hex;
        }
        if (crc(frame, frame.length - 6) != crc) {
            throw new IOException("Hibás ellenőrzőösszeg (CRC). A választ elutasítottuk.");
        }
        String route = new String(frame, 2, 2, StandardCharsets.US_ASCII);
        String channel = new String(frame, 4, 2, StandardCharsets.US_ASCII);
        char sequence = (char) frame[6];
        char marker = (char) frame[7];
        // Only routes pG or Gp, channels -- or __, and sequences 0, 1 or N are accepted.
        if (!(route.equals("pG") || route.equals("Gp")) || !(channel.equals("--") || channel.equals("__"))
                || "01N".indexOf(sequence) < 0) {
            throw new IOException("Ismeretlen IPP-fejléc.");
        }
        byte[] body;
        if (frame[1] == 'A') {
            // An acknowledgement is exactly 14 bytes, has no body, and carries sequence 0 or 1 and
            // marker O.
            if (frame.length != 14 || sequence == 'N' || marker != 'O') {
                throw new IOException("Ismeretlen nyugtaforma.");
            }
            body = new byte[0];
        } else {
            // A data frame has marker A and braces around its body; 16 bytes means an empty body.
            if (frame.length < 16 || marker != 'A' || frame[8] != '{'
                    || frame[frame.length - 7] != '}') {
                throw new IOException("Hibás IPP-adatkeret.");
            }
            body = Arrays.copyOfRange(frame, 9, frame.length - 7);
            // The body may not contain ~ or ^, the characters that open and close frames.
            for (byte value : body) {
                if (value == '~' || value == '^') {
                    throw new IOException("Nem támogatott IPP-karakterkódolás.");
                }
            }
        }
        return new Frame((char) frame[1], route, channel, sequence, body, frame, true);
    }

    /**
     * Parsed view of one frame; checked is true only when decode verified a CRC, and raw keeps the
     * full frame bytes, which the probe compares to spot duplicates.
     */
    static class Frame {
        final char kind;
        final String route;
        final String channel;
        final char sequence;
        final byte[] body;
        final byte[] raw;
        final boolean checked;

        Frame(char kind, String route, String channel, char sequence, byte[] body,
                byte[] raw, boolean checked) {
            this.kind = kind;
            this.route = route;
            this.channel = channel;
            this.sequence = sequence;
            this.body = body;
            this.raw = raw;
            this.checked = checked;
        }
    }
}

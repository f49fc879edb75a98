/*
 * Holds a set of certificate page images and an optional signature image, all JPEG bytes, with a
 * flag that marks the set as final, and turns it into a compact binary form and back. Every image
 * passes through copy(), which clones it and checks its size, dimensions and end marker. Both
 * direct construction and decode() go through the same constructor, so bytes read from storage
 * meet the same limits as freshly built evidence. Callers only ever get clones of the stored
 * arrays.
 */
package hu.dorlalix.keziszerszam.proba;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Végleges bizonyítványoldalak és opcionális aláírás JPEG képekként. */
final class ProfileEvidence {
    static final int MAX_PAGES = 20;
    static final int MAX_IMAGE = 768 * 1024;
    static final int MAX_BYTES = 16 * 1024 * 1024;

    final boolean finalized;
    private final byte[] signature;
    private final List<byte[]> pages;

    /**
     * Rejects more than MAX_PAGES pages and any empty page; only the signature may be empty. The
     * total counts the signature bytes plus all page bytes against MAX_BYTES, using a long so the
     * sum cannot overflow.
     */
    ProfileEvidence(byte[] signature, List<byte[]> pages, boolean finalized)
            throws IOException {
        this.finalized = finalized;
        this.signature = copy(signature);
        if (pages.size() > MAX_PAGES) {
            throw new IOException("Legfeljebb 20 bizonyítványoldal tölthető fel.");
        }
        this.pages = new ArrayList<>();
        long total = this.signature.length;
        for (byte[] page : pages) {
            byte[] image = copy(page);
            if (image.length == 0) {
                throw new IOException("Üres bizonyítványoldal.");
            }
            total += image.length;
            this.pages.add(image);
        }
        if (total > MAX_BYTES) throw new IOException("Túl nagy mellékletcsomag.");
    }

    /**
     * No signature, no pages, not final; used for profiles whose stored format carries no
     * evidence.
     */
    static ProfileEvidence empty() throws IOException {
        return new ProfileEvidence(null, Collections.emptyList(), false);
    }

    /**
     * A null input becomes a zero-length array meaning "absent". A non-empty image must fit
     * MAX_IMAGE, report width and height of at least 1 and at most 1800 pixels through
     * VectorPdf.jpegSize, and end with the JPEG end-of-image marker FF D9.
     */
    private static byte[] copy(byte[] bytes) throws IOException {
        byte[] value = bytes == null ? new byte[0] : bytes.clone();
        if (value.length > MAX_IMAGE) throw new IOException("Túl nagy mellékletkép.");
        if (value.length > 0) {
            int[] size = VectorPdf.jpegSize(value);
            if (size[0] < 1 || size[1] < 1 || Math.max(size[0], size[1]) > 1800
                    || value[value.length - 2] != (byte) 0xFF
                    || value[value.length - 1] != (byte) 0xD9) {
                throw new IOException("Hibás mellékletkép.");
            }
        }
        return value;
    }

    /**
     * An empty signature array stands for "no signature", since copy() maps null to it.
     */
    boolean hasSignature() {
        return signature.length > 0;
    }

    byte[] signature() {
        return signature.clone();
    }

    List<byte[]> certificates() {
        List<byte[]> value = new ArrayList<>();
        for (byte[] page : pages) value.add(page.clone());
        return value;
    }

    int count() {
        return pages.size();
    }

    /**
     * Rebuilds through the constructor, so the images are copied and checked again before the flag
     * is set.
     */
    ProfileEvidence finalizedCopy() throws IOException {
        return new ProfileEvidence(signature, pages, true);
    }

    /**
     * Layout is the final flag, the signature as a length-prefixed image, the page count, then
     * each page as a length-prefixed image. decode() reads the fields back in exactly this order.
     */
    byte[] encode() throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (DataOutputStream data = new DataOutputStream(buffer)) {
            data.writeBoolean(finalized);
            image(data, signature);
            data.writeInt(pages.size());
            for (byte[] page : pages) image(data, page);
        }
        return buffer.toByteArray();
    }

    static void image(DataOutputStream data, byte[] value) throws IOException {
        data.writeInt(value.length);
        data.write(value);
    }

    /**
     * Reads back one image written by image(DataOutputStream, byte[]); WorkStore.count is given
     * MAX_IMAGE as its bound.
     */
    static byte[] image(DataInputStream data) throws IOException {
        byte[] value = new byte[WorkStore.count(data, MAX_IMAGE)];
        data.readFully(value);
        return value;
    }

    static ProfileEvidence decode(byte[] bytes) throws IOException {
        // The extra 1024 bytes leave room for the flag, count and length fields around at most
        // MAX_BYTES of image data.
        if (bytes.length > MAX_BYTES + 1024) {
            throw new IOException("Túl nagy mellékletcsomag.");
        }
        try (DataInputStream data = new DataInputStream(
                new ByteArrayInputStream(bytes))) {
            boolean finalized = data.readBoolean();
            byte[] signature = image(data);
            int count = WorkStore.count(data, MAX_PAGES);
            List<byte[]> pages = new ArrayList<>();
            for (int i = 0; i < count; i++) pages.add(image(data));
            // Any bytes left after the last page make the whole block invalid rather than being
            // ignored.
            if (data.read() != -1) {
                throw new IOException("Felesleges mellékletadat.");
            }
            return new ProfileEvidence(signature, pages, finalized);
        }
    }
}

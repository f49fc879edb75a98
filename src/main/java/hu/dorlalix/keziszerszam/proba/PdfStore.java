/*
 * Stores a generated PDF on disk inside a small container and reads it back with checks. The
 * container holds a magic tag, the source hash, the file name, the content SHA-256, the length and
 * the raw bytes, in that order. write builds the container in a uniquely named partial file, syncs
 * it, and renames it over the target only if the supplied check still holds. read checks every
 * field in the same order and returns a Document. hash gives the lower-case hex SHA-256 of a file.
 */
package hu.dorlalix.keziszerszam.proba;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;
import java.util.function.BooleanSupplier;

final class PdfStore {
    private static final String MAGIC = "GE_MEASUREMENT_PDF_V1";
    private static final int MAX = 32 * 1024 * 1024;

    static String filename(String serial, String week, boolean report) {
        // Every character outside letters, digits, dot, underscore and hyphen becomes "_", and
        // runs collapse, e.g. "AB 12/3" becomes "AB_12_3".
        String safe = serial.replaceAll("[^\\p{L}\\p{N}._-]", "_").replaceAll("_+", "_");
        if (safe.length() > 70) safe = safe.substring(0, 70);
        return "Meresek_" + safe + "_" + week.replaceAll("[^0-9-]", "")
                + (report ? "_NMF_kivonat" : "_meresek") + ".pdf";
    }

    static String hash(File file) throws IOException {
        MessageDigest digest;
        try { digest = MessageDigest.getInstance("SHA-256"); }
        catch (NoSuchAlgorithmException ex) { throw new IOException("SHA-256 nem érhető el.", ex); }
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        StringBuilder out = new StringBuilder();
        // Two lower-case hex digits per byte give 64 characters, the form write requires of
        // sourceHash.
        for (byte value : digest.digest()) out.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return out.toString();
    }

    static void write(File target, String sourceHash, String filename, byte[] pdf,
                      BooleanSupplier current) throws IOException {
        validName(filename);
        // A minimum of 8 bytes also makes the 5-byte header read below safe.
        if (!sourceHash.matches("[a-f0-9]{64}") || pdf.length < 8 || pdf.length > MAX)
            throw new IOException("Hibás PDF-mentési adat.");
        if (!new String(pdf, 0, 5, StandardCharsets.US_ASCII).equals("%PDF-"))
            throw new IOException("Nem PDF-adat.");
        // The partial file sits in the target's own directory, so the rename stays on one
        // filesystem and can be atomic.
        File dir = target.getCanonicalFile().getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("A helyi PDF-mappa nem hozható létre.");
        File partial = new File(dir, "pdf-" + UUID.randomUUID() + ".partial");
        try {
            try (FileOutputStream out = new FileOutputStream(partial);
                 DataOutputStream data = new DataOutputStream(out)) {
                // writeUTF fields must be read back in exactly this order by read.
                data.writeUTF(MAGIC);
                data.writeUTF(sourceHash);
                data.writeUTF(filename);
                data.writeUTF(ProjectArchive.sha256(pdf));
                data.writeInt(pdf.length);
                data.write(pdf);
                data.flush();
                // Forces the bytes to disk before the rename, so the target never refers to
                // unwritten data.
                out.getFD().sync();
            }
            // If the PDF job is no longer current, the target is left untouched and the finally
            // block removes the partial file.
            if (!current.getAsBoolean()) throw new IOException("A PDF-készítés megszakadt.");
            try {
                Files.move(partial.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ex) {
                // Fallback rename for filesystems that cannot move atomically.
                Files.move(partial.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // After a successful move the partial path no longer exists, so this only cleans up on
            // failure.
            Files.deleteIfExists(partial.toPath());
        }
    }

    static Document read(File stored, String expectedSourceHash) throws IOException {
        if (!stored.isFile()) throw new IOException("Előbb készíts mérési PDF-et.");
        // The 4096-byte allowance covers the header strings and length field ahead of the PDF
        // body.
        if (stored.length() > MAX + 4096L) throw new IOException("Túl nagy helyi PDF.");
        try (DataInputStream in = new DataInputStream(new FileInputStream(stored))) {
            if (!MAGIC.equals(in.readUTF())) throw new IOException("Ismeretlen helyi PDF-formátum.");
            String sourceHash = in.readUTF();
            String filename = in.readUTF();
            String contentHash = in.readUTF();
            validName(filename);
            if (!sourceHash.equals(expectedSourceHash))
                throw new IOException("Ez a PDF másik letöltéshez tartozik. Készíts új mérési PDF-et.");
            int length = in.readInt();
            // Checked before allocating, so a corrupt length cannot request a huge array.
            if (length < 8 || length > MAX) throw new IOException("Hibás helyi PDF-hossz.");
            byte[] pdf = new byte[length];
            in.readFully(pdf);
            // Any byte after the declared length, or a hash mismatch, rejects the file.
            if (in.read() != -1 || !ProjectArchive.sha256(pdf).equals(contentHash))
                throw new IOException("A helyi PDF adatellenőrzése sikertelen.");
            return new Document(filename, sourceHash, pdf);
        }
    }

    private static void validName(String value) throws IOException {
        // Allows only letters, digits, dot, underscore and hyphen, ending in ".pdf", so the name
        // cannot carry a path separator.
        if (value == null || value.length() > 160 || !value.matches("[\\p{L}\\p{N}._-]+\\.pdf"))
            throw new IOException("Hibás PDF-fájlnév.");
    }

    static final class Document {
        final String name, sourceHash;
        final byte[] bytes;
        Document(String name, String sourceHash, byte[] bytes) {
            this.name = name; this.sourceHash = sourceHash; this.bytes = bytes;
        }
    }

}

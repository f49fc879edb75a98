/*
 * Keeps a single owner profile in a fixed file that is written once and never replaced, plus an
 * optional evidence supplement that can be added later exactly once. activate() writes
 * owner.profile with its evidence already marked final. completeEvidence() is meant for a profile
 * whose stored evidence is not final: it writes evidence.supplement, bound to the profile file by
 * that file's SHA-256. read() decodes the profile and, if a supplement exists, checks both hashes
 * before swapping in the supplement's evidence. Both writers hold an in-process monitor and a file
 * lock on activation.guard, and writeNew() refuses any existing target.
 */
package hu.dorlalix.keziszerszam.proba;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

/** SHA-256 ellenőrzőösszeggel védett, felül nem írható profil. */
final class ProfileStore {
    /**
     * Upper bound in bytes for any file read by readFile() and for the input to decode().
     */
    static final int MAX = 17321504;
    /**
     * Shared by all instances. A FileLock is held on behalf of the whole JVM, so two threads
     * cannot rely on it to exclude each other; this monitor covers that case.
     */
    private static final Object GUARD = new Object();
    final File directory;
    final File file;

    ProfileStore(File directory) throws IOException {
        this.directory = directory;
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("A profilmappa nem hozható létre.");
        }
        file = new File(directory, "owner.profile");
    }

    /**
     * With NOFOLLOW_LINKS, a symbolic link at the profile path also counts as a locked profile.
     */
    boolean locked() {
        return Files.exists(file.toPath(), LinkOption.NOFOLLOW_LINKS);
    }

    /**
     * Returns null when no profile exists. The supplement is accepted only if the profile's own
     * evidence is not final, the supplement's first hash matches the profile file bytes, its
     * second hash matches the embedded evidence block, and nothing follows. The evidence in it
     * must itself be marked final.
     */
    OwnerProfile read() throws IOException {
        if (!locked()) return null;
        OwnerProfile base = decode(readFile(file));
        File companion = new File(directory, "evidence.supplement");
        if (!companion.exists()) return base;
        try (DataInputStream data = new DataInputStream(
                new ByteArrayInputStream(readFile(companion)))) {
            String hash = WorkStore.str(data);
            if (base.evidence.finalized
                    || !hash.equals(ProjectArchive.sha256(readFile(file)))) {
                throw new IOException("Eltérő profilhoz tartozó mellékletcsomag.");
            }
            byte[] evidence = new byte[WorkStore.count(data, ProfileEvidence.MAX_BYTES + 1024)];
            data.readFully(evidence);
            String evidenceHash = WorkStore.str(data);
            if (data.read() != -1
                    || !evidenceHash.equals(ProjectArchive.sha256(evidence))) {
                throw new IOException("Sérült mellékletcsomag.");
            }
            ProfileEvidence finished = ProfileEvidence.decode(evidence);
            if (!finished.finalized) {
                throw new IOException("Nem végleges mellékletcsomag.");
            }
            return base.withEvidence(finished);
        }
    }

    /**
     * The canonical parent check rejects a file whose resolved location lies outside the profile
     * directory, for example through a symbolic link.
     */
    private byte[] readFile(File source) throws IOException {
        if (!source.isFile() || source.length() > MAX
                || !source.getCanonicalFile().getParentFile()
                .equals(directory.getCanonicalFile())) {
            throw new IOException("A rögzített profil nem olvasható; nem nyitjuk újra.");
        }
        return Files.readAllBytes(source.toPath());
    }

    /**
     * Validation and encoding happen before the lock is taken. The locked() check runs while
     * holding the lock, so of two concurrent activations only the first writes.
     */
    void activate(OwnerProfile profile) throws IOException {
        profile.validateActivation();
        byte[] bytes = encode(profile.withEvidence(
                profile.evidence.finalizedCopy()));
        synchronized (GUARD) {
            try (FileChannel channel = FileChannel.open(
                    new File(directory, "activation.guard").toPath(),
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE);
                 FileLock ignored = channel.lock()) {
                if (locked()) throw new IOException("A profil már véglegesítve van; nem írható át.");
                writeNew(file, bytes);
            }
        }
    }

    /**
     * The supplement layout is the profile-file hash, the evidence length, the evidence bytes and
     * the evidence hash, which is the order read() expects. Because writeNew() rejects an existing
     * supplement, this succeeds at most once.
     */
    void completeEvidence(ProfileEvidence finished) throws IOException {
        synchronized (GUARD) {
            try (FileChannel channel = FileChannel.open(
                    new File(directory, "activation.guard").toPath(),
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE);
                 FileLock ignored = channel.lock()) {
                OwnerProfile base = read();
                if (base == null || base.evidence.finalized) {
                    throw new IOException("A mellékletek már véglegesítve vannak, vagy hiányzik a profil.");
                }
                byte[] evidence = finished.finalizedCopy().encode();
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                try (DataOutputStream data = new DataOutputStream(buffer)) {
                    WorkStore.str(data, ProjectArchive.sha256(readFile(file)));
                    data.writeInt(evidence.length);
                    data.write(evidence);
                    WorkStore.str(data, ProjectArchive.sha256(evidence));
                }
                writeNew(new File(directory, "evidence.supplement"), buffer.toByteArray());
            }
        }
    }

    /**
     * Writes to a temporary file in the same directory so the move stays on one file system. It
     * syncs before renaming, so the target only ever appears with its full content. After a
     * successful move the finally block finds no partial file; after a failure it removes it.
     */
    private void writeNew(File target, byte[] bytes) throws IOException {
        if (target.exists()) throw new IOException("A véglegesített adat nem írható felül.");
        File partial = File.createTempFile("profile-", ".partial", directory);
        try {
            try (FileOutputStream data = new FileOutputStream(partial)) {
                data.write(bytes);
                data.getFD().sync();
            }
            try {
                Files.move(partial.toPath(), target.toPath(),
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException rare) {
                Files.move(partial.toPath(), target.toPath());
            }
        } finally {
            Files.deleteIfExists(partial.toPath());
        }
    }

    /**
     * The body holds the version-2 header, each profile value, then the length-prefixed logo and
     * evidence blocks. The second stream writes the body's SHA-256 into the same buffer, so the
     * result is the body followed by its digest.
     */
    static byte[] encode(OwnerProfile profile) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (DataOutputStream data = new DataOutputStream(buffer)) {
            WorkStore.str(data, "GE_HANDTOOL_OWNER_2");
            for (String value : profile.values()) WorkStore.str(data, value);
            byte[] logo = profile.logo();
            data.writeInt(logo.length);
            data.write(logo);
            byte[] evidence = profile.evidence.encode();
            data.writeInt(evidence.length);
            data.write(evidence);
        }
        byte[] body = buffer.toByteArray();
        try (DataOutputStream data = new DataOutputStream(buffer)) {
            WorkStore.str(data, ProjectArchive.sha256(body));
        }
        return buffer.toByteArray();
    }

    /**
     * Version 1 files have no evidence block and decode with empty evidence; version 2 files carry
     * one. The field order must match encode() exactly.
     */
    static OwnerProfile decode(byte[] bytes) throws IOException {
        if (bytes.length > MAX) throw new IOException("Túl nagy profilfájl.");
        try (ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
             DataInputStream data = new DataInputStream(stream)) {
            String header = WorkStore.str(data);
            boolean evidenceFormat = header.equals("GE_HANDTOOL_OWNER_2");
            if (!evidenceFormat && !header.equals("GE_HANDTOOL_OWNER_1")) {
                throw new IOException("Ismeretlen profilformátum.");
            }
            String[] values = new String[OwnerProfile.LABELS.length];
            for (int i = 0; i < values.length; i++) values[i] = WorkStore.str(data);
            byte[] logo = new byte[WorkStore.count(data, OwnerProfile.MAX_LOGO)];
            data.readFully(logo);
            ProfileEvidence evidence = ProfileEvidence.empty();
            if (evidenceFormat) {
                byte[] evidenceBytes = new byte[
                        WorkStore.count(data, ProfileEvidence.MAX_BYTES + 1024)];
                data.readFully(evidenceBytes);
                evidence = ProfileEvidence.decode(evidenceBytes);
            }
            // This is the number of bytes consumed so far. For example, for a 5000-byte file whose
            // digest field takes 70 bytes, 70 remain available here, so the hash is taken over the
            // first 4930 bytes.
            int bodyLength = bytes.length - stream.available();
            String digest = WorkStore.str(data);
            if (data.read() != -1 || !digest.equals(ProjectArchive.sha256(
                    Arrays.copyOf(bytes, bodyLength)))) {
                throw new IOException("A rögzített profil sérült; nem írható felül.");
            }
            OwnerProfile profile = new OwnerProfile(values, logo, evidence);
            // A profile that decodes and hashes correctly is still rejected if it no longer passes
            // the same validation that activate() requires.
            profile.validateActivation();
            return profile;
        }
    }
}

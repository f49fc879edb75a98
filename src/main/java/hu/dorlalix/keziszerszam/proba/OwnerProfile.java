package hu.dorlalix.keziszerszam.proba;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

final class OwnerProfile {
    static final String[] LABELS = new String[]{
            "Cég / kiállító", "Felülvizsgáló neve", "Cím",
            "Elérhetőség (telefon, e-mail)", "Felülvizsgálói bizonyítvány száma",
            "Műszer megnevezése", "Műszer gyári száma", "Kalibrálás dátuma",
            "Adószám"
    };
    static final int MAX_LOGO = 512 * 1024;

    final String company, inspector, address, contact, certificate,
            instrument, instrumentSerial, calibration, tax;
    final ProfileEvidence evidence;
    private final byte[] image;

    OwnerProfile(String[] fields, byte[] logo) throws IOException {
        this(fields, logo, ProfileEvidence.empty());
    }

    OwnerProfile(String[] fields, byte[] logo, ProfileEvidence evidence) throws IOException {
        this.evidence = evidence;
        if (fields == null || fields.length != LABELS.length)
            throw new IOException("Hiányos profiladat.");
        String[] safe = new String[fields.length];
        for (int i = 0; i < fields.length; ++i) {
            String value = fields[i] == null ? "" : fields[i];
            if (value.indexOf('\u0000') >= 0)
                throw new IOException("Hibás profilmező: " + LABELS[i]);
            safe[i] = value.trim();
            if (safe[i].length() > 400)
                throw new IOException("Túl hosszú profilmező: " + LABELS[i]);
        }
        company = safe[0];
        inspector = safe[1];
        address = safe[2];
        contact = safe[3];
        certificate = safe[4];
        instrument = safe[5];
        instrumentSerial = safe[6];
        calibration = safe[7];
        tax = safe[8];
        image = logo == null ? new byte[0] : logo.clone();
        if (image.length > MAX_LOGO) throw new IOException("Túl nagy logó.");
        if (image.length > 0) {
            int[] size = VectorPdf.jpegSize(image);
            if (size[0] < 1 || size[1] < 1 || size[0] > 1024 || size[1] > 1024
                    || image.length < 2 || image[image.length - 2] != (byte) 0xff
                    || image[image.length - 1] != (byte) 0xd9)
                throw new IOException("Nem megfelelő profil-logó.");
        }
    }

    String[] values() {
        return new String[]{company, inspector, address, contact, certificate,
                instrument, instrumentSerial, calibration, tax};
    }

    byte[] logo() {
        return image.clone();
    }

    boolean hasLogo() {
        return image.length > 0;
    }

    OwnerProfile withEvidence(ProfileEvidence next) throws IOException {
        return new OwnerProfile(values(), image, next);
    }

    void validateActivation() throws IOException {
        if (inspector.isEmpty()) throw new IOException("A véglegesítéshez add meg a felülvizsgáló nevét.");
        if (certificate.isEmpty())
            throw new IOException("A véglegesítéshez add meg a bizonyítvány számát.");
    }

    String summary() {
        StringBuilder out = new StringBuilder();
        String[] values = values();
        for (int i = 0; i < values.length; ++i)
            out.append(LABELS[i]).append(": ").append(values[i].isEmpty() ? "-" : values[i]).append('\n');
        out.append("Logó: ").append(hasLogo() ? "feltöltve" : "nincs")
                .append("\nAláírás / bélyegző: ").append(evidence.hasSignature() ? "feltöltve" : "nincs")
                .append("\nBizonyítványok: ").append(evidence.count()).append(" oldal");
        return out.toString();
    }

    String binding(byte[] privateKey) throws IOException {
        return ProjectArchive.sha256(("GE_HANDTOOL_OWNER_1:" + ProjectArchive.sha256(privateKey)
                + ":" + ProjectArchive.sha256(ProfileStore.encode(this))
                + ":GE_HANDTOOL_PDF_8").getBytes(StandardCharsets.UTF_8));
    }
}

/*
 * Tests the stored-data and report rules. ProfileStore fixes an owner profile once and refuses a
 * changed file on read. OwnerProfile and ProfileEvidence limit the logo and certificate pages.
 * PdfStore binds a stored PDF to a key and checks its bytes, and VectorPdf and HandtoolPdf wrap
 * text and stop on characters the fonts lack. Failures are checked by their message through
 * message(), which expects an IOException; jpeg() makes blank JPEGs of a chosen size and colour
 * type.
 */
package hu.dorlalix.keziszerszam.proba;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class ProfilePdfRulesTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    static byte[] jpeg(int width, int height, int type) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, type), "jpg", out);
        return out.toByteArray();
    }

    static String[] fields() {
        // Nine profile fields; the second is read back as the inspector.
        return new String[] {"Villany Kft.", "Kiss Anna", "", "", "V-12", "", "", "", ""};
    }

    /**
     * Accepts lambdas and method references that throw checked exceptions, then returns the caught
     * IOException's message.
     */
    static String message(ThrowingRunnable action) {
        return assertThrows(IOException.class, action::run).getMessage();
    }

    interface ThrowingRunnable { void run() throws Exception; }

    @Test
    public void profilesAreStoredOnceAndCheckedOnRead() throws Exception {
        ProfileStore store = new ProfileStore(folder.newFolder("profile"));
        // An inspector of only a space counts as missing.
        assertEquals("A véglegesítéshez add meg a felülvizsgáló nevét.",
                message(() -> store.activate(new OwnerProfile(new String[] {"", " ", "", "", "V", "", "", "", ""}, null))));
        store.activate(new OwnerProfile(fields(), jpeg(40, 40, BufferedImage.TYPE_INT_RGB)));
        assertEquals("Kiss Anna", store.read().inspector);
        // A second activate is refused even with the same fields.
        assertEquals("A profil már véglegesítve van; nem írható át.", message(() -> store.activate(new OwnerProfile(fields(), null))));
        Path file = store.file.toPath();
        byte[] stored = Files.readAllBytes(file);
        // One extra zero byte at the end is enough for read to reject the file.
        byte[] longer = new byte[stored.length + 1];
        System.arraycopy(stored, 0, longer, 0, stored.length);
        Files.write(file, longer);
        assertEquals("A rögzített profil sérült; nem írható felül.", message(store::read));
        // ISO-8859-1 maps each byte to one char, so the index of "Kiss" is a byte offset; the file
        // keeps its length, so only the content check can catch it.
        stored[new String(stored, "ISO-8859-1").indexOf("Kiss")] = 'C';
        Files.write(file, stored);
        assertEquals("A rögzített profil sérült; nem írható felül.", message(store::read));
    }

    @Test
    public void imagesAndEvidenceHaveTheirLimits() throws Exception {
        assertEquals("A logó csak RGB JPEG lehet.", message(() -> new OwnerProfile(fields(), jpeg(40, 40, BufferedImage.TYPE_BYTE_GRAY))));
        // A 1100 x 20 logo is refused on its size, even though it is RGB.
        assertEquals("Nem megfelelő profil-logó.", message(() -> new OwnerProfile(fields(), jpeg(1100, 20, BufferedImage.TYPE_INT_RGB))));
        byte[] page = jpeg(30, 40, BufferedImage.TYPE_INT_RGB);
        // One page more than MAX_PAGES trips the page limit.
        List<byte[]> pages = new ArrayList<>(Collections.nCopies(ProfileEvidence.MAX_PAGES + 1, page));
        assertEquals("Legfeljebb 20 bizonyítványoldal tölthető fel.", message(() -> new ProfileEvidence(null, pages, false)));
        assertEquals("Üres bizonyítványoldal.", message(() -> new ProfileEvidence(null, Collections.singletonList(new byte[0]), false)));
        // This evidence holds one page, and decode counts one.
        byte[] encoded = new ProfileEvidence(page, Collections.singletonList(page), true).encode();
        assertEquals(1, ProfileEvidence.decode(encoded).count());
        // A single trailing byte after the encoded evidence is refused.
        byte[] trailing = new byte[encoded.length + 1];
        System.arraycopy(encoded, 0, trailing, 0, encoded.length);
        assertEquals("Felesleges mellékletadat.", message(() -> ProfileEvidence.decode(trailing)));
    }

    @Test
    public void storedPdfsAreBoundToTheirWorkAndContent() throws Exception {
        // "MI 3155/21" becomes MI_3155_21 and "2026-W51" becomes 2026-51, with _meresek before the
        // extension.
        assertEquals("Meresek_MI_3155_21_2026-51_meresek.pdf", PdfStore.filename("MI 3155/21", "2026-W51", false));
        File target = new File(folder.getRoot(), "pdf/current.pdfstore");
        // Keys are SHA-256 hashes of different bytes, so key and other never match.
        String key = ProjectArchive.sha256(new byte[] {1}), other = ProjectArchive.sha256(new byte[] {2});
        byte[] pdf = "%PDF-1.4 minta".getBytes();
        PdfStore.write(target, key, "minta.pdf", pdf, () -> true);
        assertEquals("minta.pdf", PdfStore.read(target, key).name);
        // A cancelled write throws and leaves the earlier file readable.
        assertEquals("A PDF-készítés megszakadt.", message(() -> PdfStore.write(target, key, "uj.pdf", pdf, () -> false)));
        assertEquals("minta.pdf", PdfStore.read(target, key).name);
        assertEquals("Ez a PDF másik letöltéshez tartozik. Készíts új mérési PDF-et.", message(() -> PdfStore.read(target, other)));
        byte[] stored = Files.readAllBytes(target.toPath());
        // Flipping the lowest bit of the last byte is enough to fail the integrity check.
        stored[stored.length - 1] ^= 1;
        Files.write(target.toPath(), stored);
        assertEquals("A helyi PDF adatellenőrzése sikertelen.", message(() -> PdfStore.read(target, key)));
        assertEquals("Nem PDF-adat.", message(() -> PdfStore.write(target, key, "minta.pdf", "<html></html>".getBytes(), () -> true)));
    }

    @Test
    public void textIsWrappedAndUnknownCharactersStopTheReport() throws Exception {
        // The fonts and logo are read by paths relative to the module directory.
        byte[] regular = Files.readAllBytes(Path.of("src/main/assets/Lato-Regular.ttf"));
        byte[] bold = Files.readAllBytes(Path.of("src/main/assets/Lato-Bold.ttf"));
        byte[] logo = Files.readAllBytes(Path.of("src/main/assets/logo.jpg"));
        VectorPdf pdf = new VectorPdf(regular, bold, logo);
        // The limit is the width of "villamos kéziszerszám " plus 1, so the line breaks at that
        // space.
        List<String> lines = pdf.wrap("villamos kéziszerszám felülvizsgálata", 10, false, pdf.width("villamos kéziszerszám ", 10, false) + 1);
        assertEquals(List.of("villamos kéziszerszám", "felülvizsgálata"), lines);
        // A word wider than the limit is cut between characters: abc fits, de follows.
        assertEquals(List.of("abc", "de"), pdf.wrap("abcde", 10, false, pdf.width("abc", 10, false) + 0.1f));
        // "iM" does not fit after "a ", and alone it is wider than the limit, so it is cut into
        // "i" and "M".
        assertEquals(List.of("a", "i", "M"), pdf.wrap("a iM", 10, false, pdf.width("a i", 10, false) + 0.1f));
        HandtoolData.Work work = new HandtoolData.Work();
        HandtoolData.Asset asset = new HandtoolData.Asset();
        // U+4E00 is not in the Lato fonts, so the report stops and names the code point.
        asset.name = "Fúró \u4e00";
        work.assets.add(asset);
        assertEquals("A PDF-betűkészlet nem tartalmazza ezt a karaktert: U+4E00",
                message(() -> HandtoolPdf.create(work, regular, bold, logo, new OwnerProfile(fields(), null))));
        asset.name = "Fúró";
        // Once the name is back to Latin text, create succeeds; the bytes are read as ISO-8859-1
        // to check the PDF header.
        assertTrue(new String(HandtoolPdf.create(work, regular, bold, logo, new OwnerProfile(fields(), null)), "ISO-8859-1").startsWith("%PDF-1.4"));
    }
}

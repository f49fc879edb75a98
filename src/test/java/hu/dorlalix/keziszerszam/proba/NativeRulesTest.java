/*
 * Tests the decoding of native instrument project files, their archiving and the per-instrument
 * path selection. files() builds one project from a three-row description through
 * Instrument.projects, as a map from file name to bytes, and each test calls it again before
 * changing any bytes. Single-byte changes show that a broken record page affects only that record,
 * while a broken structure stops the whole decode. ProjectArchive must round-trip exactly the
 * files in ProjectProbe.FILES, and it refuses stray entries, missing files and a cancelled write.
 */
package hu.dorlalix.keziszerszam.proba;

import hu.dorlalix.standin.Instrument;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class NativeRulesTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    static Map<String, byte[]> files() {
        // Three rows give three measurements: overall 1 with a passing result, overall 0 with one
        // filled result, and overall 0 with only empty results. The first test reads these back as
        // MF, UNKNOWN and EMPTY.
        return Instrument.projects("instrument 1 MI\n"
                + "P | Hall / Pad | 7 | 16.12.2026 09:00:00 | 1 | 253=0.1 Ohm:1\n"
                + "P | Hall / Polc | 4 | 16.12.2026 09:01:00 | 0 | 9=5 MOhm:1; 10=:0\n"
                + "P | Hall / Polc | 4 | 16.12.2026 09:02:00 | 0 | 9=:0\n").get("P");
    }

    @Test
    public void measurementsGetPathsAndStatuses() throws IOException {
        NativeMeasurements.Project project = NativeMeasurements.decode(files());
        assertEquals(3, project.structures);
        assertEquals(3, project.measurements.size());
        NativeMeasurements.Measurement pe = project.measurements.get(0), unmeasured = project.measurements.get(1);
        assertEquals("Hall / Pad", pe.path);
        assertEquals(NativeMeasurements.Status.MF, pe.summary());
        // Overall 0 with a filled result: the row was not measured, so its value counts as unknown.
        assertEquals(NativeMeasurements.Status.UNKNOWN, unmeasured.summary());
        // Status is also judged per result: the filled result of the unmeasured row is UNKNOWN,
        // while its empty result stays EMPTY.
        assertEquals(NativeMeasurements.Status.UNKNOWN, ResultPresentation.effective(unmeasured, unmeasured.results.get(0)));
        assertEquals(NativeMeasurements.Status.EMPTY, ResultPresentation.effective(unmeasured, unmeasured.results.get(1)));
        assertEquals(NativeMeasurements.Status.EMPTY, project.measurements.get(2).summary());
        // The contradictory row also leaves a project warning, not just its status.
        assertTrue(project.warnings.get(0).startsWith("Ismeretlen vagy ellentmondásos státusz"));
        // The numeric filter accepts the unknown row under 1 but not under 2, and the empty row
        // under 3.
        assertTrue(ResultPresentation.matches(1, unmeasured));
        assertFalse(ResultPresentation.matches(2, unmeasured));
        assertTrue(ResultPresentation.matches(3, project.measurements.get(2)));
    }

    @Test
    public void aBrokenRecordFailsAloneWhileABrokenStructureFailsAll() throws IOException {
        Map<String, byte[]> files = files();
        byte[] pages = files.get("MeDat.bin");
        pages[0] = 0; pages[1] = 0; pages[2] = 0; pages[3] = 0; // the first record's page points at itself
        NativeMeasurements.Project project = NativeMeasurements.decode(files);
        // The first record ends with a cycle error and UNKNOWN status, while the other two still
        // decode and the project warning repeats the error.
        assertEquals(3, project.measurements.size());
        assertEquals("Hibás vagy körkörös oldallánc.", project.measurements.get(0).error);
        assertEquals(NativeMeasurements.Status.UNKNOWN, project.measurements.get(0).summary());
        assertEquals("Hall / Polc", project.measurements.get(1).path);
        assertTrue(project.warnings.contains("Egy mérési rekord nem értelmezhető: Hibás vagy körkörös oldallánc."));

        Map<String, byte[]> broken = files();
        // Changing the byte at offset 260 of TrDat.bin breaks the structure, so decode throws for
        // the whole project and isolates nothing.
        broken.get("TrDat.bin")[256 + 4] = 0;
        assertEquals("Hibás oldaljelölés vagy visszamutató.", assertThrows(IOException.class, () -> NativeMeasurements.decode(broken)).getMessage());

        Map<String, byte[]> rootless = files();
        rootless.get("TrIdDat.bin")[5] = '2'; // "-1" becomes "-2"
        assertEquals("Hiányzó vagy ismételt belső gyökér.", assertThrows(IOException.class, () -> NativeMeasurements.decode(rootless)).getMessage());
        // Writing the archive still succeeds for the rootless project; the summary reports -1
        // structures and carries a warning.
        ProjectArchive.Summary summary = ProjectArchive.write(folder.newFile("rootless.zip"), rootless, ProjectProbe.ROOT + "P", "1", 0, 0, () -> true);
        assertEquals(-1, summary.structures);
        assertTrue(summary.warning.startsWith("A nyers projekt teljes"));
    }

    @Test
    public void archivesHoldExactlyTheProjectFiles() throws IOException {
        Map<String, byte[]> files = files();
        File archive = new File(folder.getRoot(), "source.zip");
        ProjectArchive.Summary summary = ProjectArchive.write(archive, files, ProjectProbe.ROOT + "P", "1", 7, 0, () -> true);
        assertEquals(3, summary.measurements);
        Map<String, byte[]> read = ProjectArchive.readNative(archive);
        // readNative returns the entries in ProjectProbe.FILES order, and each one matches the
        // source byte for byte.
        assertEquals(Arrays.asList(ProjectProbe.FILES), List.copyOf(read.keySet()));
        for (String name : ProjectProbe.FILES) assertArrayEquals(name, files.get(name), read.get(name));
        // The manifest's first field is the project name taken from the path after
        // ProjectProbe.ROOT.
        assertEquals("P", MainActivity.manifest(archive)[0]);

        File stopped = new File(folder.getRoot(), "stopped.zip");
        // When the continue callback answers false, write throws and leaves neither the target nor
        // any .partial file behind.
        assertThrows(IOException.class, () -> ProjectArchive.write(stopped, files, ProjectProbe.ROOT + "P", "1", 0, 0, () -> false));
        assertFalse(stopped.exists());
        assertEquals(0, folder.getRoot().list((dir, name) -> name.endsWith(".partial")).length);

        File extra = new File(folder.getRoot(), "extra.zip");
        // A hand-built archive has every expected file plus one entry whose name climbs to the
        // parent directory; readNative rejects the whole archive.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(extra))) {
            for (String name : ProjectProbe.FILES) { zip.putNextEntry(new ZipEntry(name)); zip.write(files.get(name)); zip.closeEntry(); }
            zip.putNextEntry(new ZipEntry("../evil"));
            zip.closeEntry();
        }
        assertEquals("Ismeretlen vagy ismételt ZIP-bejegyzés.", assertThrows(IOException.class, () -> ProjectArchive.readNative(extra)).getMessage());
        // Without PaDat.bin the project is incomplete, and write refuses it.
        files.remove("PaDat.bin");
        assertThrows(IOException.class, () -> ProjectArchive.write(new File(folder.getRoot(), "short.zip"), files, ProjectProbe.ROOT + "P", "1", 0, 0, () -> true));
    }

    @Test
    public void aSelectionFollowsItsInstrumentsList() {
        ProjectSelection selection = new ProjectSelection();
        // Duplicate paths are dropped in their first-seen order, and a selection that is listed is
        // kept.
        selection.update("AA", "S1", Arrays.asList("A", "A", "B"), "B");
        assertEquals(Arrays.asList("A", "B"), selection.paths);
        assertEquals("B", selection.selected);
        // With the new list, index() gives -1 and request refuses until a listed path is chosen.
        selection.update("AA", "S1", Arrays.asList("A", "C"), "A");
        assertEquals(-1, selection.index());
        assertThrows(IllegalArgumentException.class, () -> selection.request("AA"));
        selection.choose("C");
        assertEquals("C", selection.request("AA").path);
        // The request must come from the instrument the list belongs to.
        assertThrows(IllegalArgumentException.class, () -> selection.request("BB"));
        assertThrows(IllegalArgumentException.class, () -> selection.choose("Z"));
        // For a new instrument an unlisted selection falls back to the first path.
        selection.update("BB", "S2", List.of("X", "Y"), "Q");
        assertEquals("X", selection.selected);
    }
}

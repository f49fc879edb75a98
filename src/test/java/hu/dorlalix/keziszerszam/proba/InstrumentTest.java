/*
 * Tests the instrument transfer on Robolectric, with the ClosableSocket shadow in place of real
 * sockets. Before each test an Instrument is bonded from a stored script, and it is stopped
 * afterwards. download() lists the projects on the instrument, picks one, and waits on status text
 * because the transfer runs off the main thread. One test follows a download into the work, the
 * saved file and the reopen view. The other test cancels a listing.
 */
package hu.dorlalix.keziszerszam.proba;

import hu.dorlalix.standin.ClosableSocket;
import hu.dorlalix.standin.Instrument;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ClosableSocket.class)
public class InstrumentTest {
    Instrument instrument;

    @Before
    public void bond() throws Exception {
        // The exchange the instrument plays comes from stubs/instrument.txt, read fresh for each
        // test.
        instrument = Instrument.bond(RuntimeEnvironment.getApplication(), "00:11:22:33:44:55",
                Files.readString(Path.of("stubs/instrument.txt")));
    }

    @After
    public void unplug() throws Exception {
        // Stopping after each test keeps one test's instrument from answering the next test.
        instrument.stop();
    }

    /** Lists, downloads the chosen project and waits until the transfer has ended. */
    static Screen download(Instrument instrument, String project) throws Exception {
        Screen screen = Screen.main();
        screen.click("Munkák listázása");
        // The listing finishes in the background, so the test polls the status text instead of
        // idling once.
        Screen.waitFor(() -> screen.activity.instrumentStatus.startsWith("A munkák listázása sikerült"));
        // The instrument side must also be ready before the download command is issued.
        instrument.awaitReady();
        screen.pick("Munka a műszeren", project);
        screen.click("Letöltés");
        Screen.waitFor(() -> screen.activity.instrumentStatus.startsWith("Letöltés kész"));
        return screen;
    }

    @Test
    public void aListedProjectIsDownloadedSavedAndReopened() throws Exception {
        Screen screen = download(instrument, "Csarnok 2026");
        MainActivity activity = screen.activity;
        // The listing fills selection.paths with every project on the instrument, each prefixed
        // with ProjectProbe.ROOT, not only the one picked.
        assertEquals(Arrays.asList(ProjectProbe.ROOT + "Csarnok 2026", ProjectProbe.ROOT + "Raktár"), activity.selection.paths);
        assertEquals("21345678", activity.selection.serial);
        assertEquals(3, activity.work.records.size());
        HandtoolData.Record failed = activity.work.records.get(2);
        assertEquals("NMF", failed.status);
        assertEquals("Műhely / Pad 1", failed.path);
        assertEquals("Csarnok 2026", failed.project);
        // values() writes one reading per line as name, value with unit, and status in brackets.
        assertEquals("Riso: 0.21 MΩ [NMF]\nUm: 515 V [MF]", failed.values());
        assertEquals("Csarnok 2026: 3 új mérés került a munkába.", Screen.toast());
        File[] saved = new File(activity.getFilesDir(), "downloads").listFiles();
        assertEquals(1, saved.length);
        // Exactly one archive is kept, named after the records' source hash.
        assertEquals("source-" + failed.sourceHash + ".zip", saved[0].getName());

        screen.click("Megnyitás:");
        assertTrue(screen.shows("Csarnok 2026 • 21345678"));
        assertTrue(screen.shows("MF: 2 • NMF: 1 • Üres: 0 • Ismeretlen: 0"));
        // The NMF-and-unknown filter hides the MF readings, such as the one at 09:15:40.
        screen.pick("Szűrés", "NMF és ismeretlen");
        assertTrue(screen.shows("Szigetelési ellenállás • Műhely / Pad 1 • 16.12.2026 09:18:10"));
        assertFalse(screen.shows("09:15:40"));
        // Adding the same download again brings 0 new records, because every key is already in the
        // work.
        screen.click("Hozzáadás a munkához");
        assertEquals("Csarnok 2026: 0 új mérés került a munkába.", Screen.toast());
        assertEquals(3, activity.work.records.size());
    }

    @Test
    public void aCancelledListingDeliversNothing() throws Exception {
        Screen screen = Screen.main();
        screen.click("Munkák listázása");
        screen.click("Megszakítás");
        // The transfer is no longer busy right after the click, and the status text reaches
        // "Megszakítva." only later.
        assertFalse(screen.activity.transfer.busy());
        Screen.waitFor(() -> screen.activity.instrumentStatus.equals("Megszakítva."));
        assertTrue(screen.activity.selection.paths.isEmpty());
    }
}

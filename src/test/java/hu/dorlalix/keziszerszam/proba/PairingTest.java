/*
 * Drives the main activity through Robolectric to pair downloaded instrument rows with tools in
 * three ways: by hand in the assignment dialog, by the timeline preview after phone sessions, and
 * by visit order. A download is DAY followed by rows from line(), all on 16.12.2026, and NINE is
 * 09:00 on that day, so session times set by hand line up with row times. tool() leaves the screen
 * on the new tool's measurement view, so the pairing buttons can be clicked next.
 */
package hu.dorlalix.keziszerszam.proba;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PairingTest {
    static final String DAY = "instrument 555 MI 3155\n";
    /**
     * NINE is parsed in the same day-first form that line() writes.
     */
    static final long NINE = SequenceMatcher.timestamp("16.12.2026 09:00:00");

    static String line(String time, String mid, String result) {
        return "Sor | Műhely | " + mid + " | 16.12.2026 " + time + " | 1 | " + result + "\n";
    }

    /** A class I tool with identity and checks filled; its measurements come from pairing. */
    static HandtoolData.Asset tool(Screen screen, String name) {
        screen.click("Új szerszám");
        screen.type("Megnevezés", name);
        screen.click("Szemrevételezés");
        for (String check : HandtoolData.CHECK_NAMES) screen.pick(check, "MF");
        screen.pick("Működéspróba", "MF");
        screen.click("Mérések");
        return screen.activity.asset;
    }

    /**
     * retainAll trims the list returned by missing in place, keeping only the four
     * measurement-related gaps, so other missing fields do not affect the assertions.
     */
    static List<String> measurementGaps(HandtoolData.Work work, HandtoolData.Asset asset) {
        List<String> gaps = HandtoolData.missing(work, asset);
        gaps.retainAll(Arrays.asList("Védővezető-folytonosság mérése", "Szigetelési ellenállás mérése",
                "Mérések mentve jelzés", "Sorrendi párosítás jóváhagyása"));
        return gaps;
    }

    @Test
    public void recordsAreAssignedByHand() throws Exception {
        Screen screen = Screen.main();
        // With sequence pairing off, rows are bound only through the manual dialog.
        screen.toggle("Sorrendi párosítás", false);
        screen.addDownload(DAY + line("09:00:05", "7", "253=0.1 Ohm:1") + line("09:01:00", "4", "9=300 MOhm:1"));
        HandtoolData.Asset first = tool(screen, "Fúró");
        screen.click("Mérések hozzárendelése");
        AlertDialog dialog = Screen.dialog();
        // Items 0 and 1 pick both downloaded rows before saving.
        shadowOf(dialog).clickOnItem(0);
        shadowOf(dialog).clickOnItem(1);
        screen.click("Mentés");
        assertEquals(2, first.bindings.size());
        assertTrue(screen.shows("Védővezető-folytonosság • Műhely • 16.12.2026 09:00:05\nRpe: 0.1 Ω [MF]"));
        // After the assignment by hand the test expects the REVIEW verdict.
        assertEquals("REVIEW", HandtoolData.verdict(screen.activity.work, first));

        tool(screen, "Flex");
        screen.click("Mérések hozzárendelése");
        // Both rows are already bound to the first tool, so for the second one a toast is shown in
        // place of the dialog.
        assertEquals("Nincs hozzárendelhető mérés. Előbb tölts le egy munkát a műszerről.", Screen.toast());
    }

    @Test
    public void theTimelineSettlesAnAmbiguousRecordByChoice() throws Exception {
        Screen screen = Screen.main();
        HandtoolData.Work work = screen.activity.work;
        HandtoolData.Asset a = tool(screen, "Fúró");
        screen.click("Szerszám kész");
        HandtoolData.Asset b = tool(screen, "Flex");
        screen.click("Szerszám kész");
        // Finishing a tool appends it to sequenceOrder in the order the tools were finished.
        assertEquals(Arrays.asList(a.uuid, b.uuid), work.sequenceOrder);
        // The phone sessions as minutes apart on site: 09:00:00-09:01:40 and 09:01:50-09:03:30.
        a.sequenceStartedAt = NINE;
        a.sequenceFinishedAt = NINE + 100_000;
        b.sequenceStartedAt = NINE + 110_000;
        b.sequenceFinishedAt = NINE + 210_000;
        // Rows at 09:00:05 and 09:01:00 fall in a's session, and 09:02:30 and 09:03:25 in b's;
        // 09:01:45 lies in the gap between 09:01:40 and 09:01:50, so it needs a choice.
        screen.addDownload(DAY + line("09:00:05", "7", "253=0.1 Ohm:1") + line("09:01:00", "4", "9=300 MOhm:1")
                + line("09:01:45", "4", "9=280 MOhm:1") + line("09:02:30", "7", "253=0.2 Ohm:1")
                + line("09:03:25", "4", "9=290 MOhm:1"));
        screen.click("Időrendi előnézet");
        assertTrue(screen.shows("1 mérésnél válaszd ki, melyik szerszámhoz tartozik."));
        // Apply stays disabled until every open row has a tool.
        assertFalse(screen.button("Alkalmazás").isEnabled());
        screen.pick("Szigetelési ellenállás • 16.12.2026 09:01:45", b.id);
        screen.click("Újraellenőrzés");
        assertTrue(screen.shows("2 szerszám · 5 eltárolt mérés"));
        screen.click("Alkalmazás");
        assertEquals(2, a.bindings.size());
        assertEquals(3, b.bindings.size());
        // Choosing b gives it three rows, two of them insulation, which count as one repeat.
        assertEquals(1, b.repeatIso);
        assertEquals(work.sequenceRevision, work.sequenceAppliedRevision);
        assertTrue(measurementGaps(work, a).isEmpty());
        assertTrue(measurementGaps(work, b).isEmpty());
        assertEquals("MF", HandtoolData.verdict(work, a));
    }

    @Test
    public void visitOrderPairsTwoRecordsPerClassOneTool() throws Exception {
        Screen screen = Screen.main();
        HandtoolData.Work work = screen.activity.work;
        screen.toggle("Bejárási sorrend", true);
        HandtoolData.Asset a = tool(screen, "Fúró");
        HandtoolData.Asset b = tool(screen, "Flex");
        // b is finished from the screen tool() left open; a is then picked and finished, so the
        // order is b, a.
        screen.click("Szerszám kész");
        screen.pick("Szerszám", a.id);
        screen.click("Mérések");
        screen.click("Szerszám kész");
        assertEquals(Arrays.asList(b.uuid, a.uuid), work.sequenceOrder);
        screen.addDownload(DAY + line("10:00:05", "7", "253=0.1 Ohm:1") + line("10:01:00", "4", "9=300 MOhm:1")
                + line("10:20:00", "7", "253=0.2 Ohm:1") + "Sor | Műhely | 4 | 16.12.2026 10:21:00 | 2 | 9=0.1 MOhm:2\n");
        screen.click("Előnézet bejárási sorrendben");
        assertTrue(screen.texts().toString(), screen.shows("2 szerszám · 4 eltárolt mérés"));
        screen.click("Alkalmazás");
        // The time is read from character 11 of the stored date, after the date part.
        assertEquals("10:00:05", work.record(b.bindings.get(0)).date.substring(11));
        assertEquals("10:21:00", work.record(a.bindings.get(1)).date.substring(11));
        assertEquals("NMF", HandtoolData.verdict(work, a));
        assertTrue(measurementGaps(work, b).isEmpty());
        // Clears the dialogs Robolectric has recorded.
        ShadowAlertDialog.reset();
    }
}

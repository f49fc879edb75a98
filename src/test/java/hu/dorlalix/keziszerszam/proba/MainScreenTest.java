/*
 * Drives the main screen the way a user would: filling in a tool, approving it, manual limits,
 * discarding drafts, and dark mode. manualWork() turns off sequence pairing, turns on manual
 * readings and adds one tool, which starts as KSZ-001 with an empty name. Status texts and the
 * tool spinner's labels show how a verdict moves from in progress to MF or NMF.
 */
package hu.dorlalix.keziszerszam.proba;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    static Screen manualWork() {
        Screen screen = Screen.main();
        screen.toggle("Sorrendi párosítás", false);
        screen.toggle("Kézi mérési adatok", true);
        screen.click("Új szerszám");
        return screen;
    }

    @Test
    public void aToolIsFilledFollowedThroughItsReviewAndApproved() {
        Screen screen = manualWork();
        HandtoolData.Asset tool = screen.activity.asset;
        assertEquals("KSZ-001", tool.id);
        assertEquals("", tool.name);
        screen.type("Gyártó", "Bosch");
        // Approving without a name keeps the tool "Folyamatban", and the sheet-approval button
        // stays disabled.
        screen.click("Jóváhagyás");
        assertTrue(screen.shows("Folyamatban"));
        assertFalse(screen.button("Adatlap jóváhagyása").isEnabled());
        // Clicking a missing-item message jumps to the tab that holds it, here tab 0.
        screen.text("Hiányzik az eszköz megnevezése.").performClick();
        Screen.idle();
        assertEquals(0, screen.activity.tab);
        screen.type("Megnevezés", "Ütvefúró");
        screen.click("Szemrevételezés");
        for (String check : HandtoolData.CHECK_NAMES) screen.pick(check, "MF");
        screen.pick("Működéspróba", "MF");
        screen.click("Mérések");
        screen.type("Védővezető-folytonosság (Ω)", "0,12");
        screen.type("Szigetelési ellenállás (MΩ)", "250");
        screen.click("Jóváhagyás");
        // With the checks and readings complete, the only remaining reason is the sheet approval.
        assertEquals("[Az adatlap ellenőrzését még jóvá kell hagyni.]", HandtoolData.reviewReasons(screen.activity.work, tool).toString());
        screen.click("Adatlap jóváhagyása");
        assertTrue(screen.shows("MF - Megfelelt"));
        assertTrue(screen.shows("KSZ-001 – Ütvefúró – MF - Megfelelt"));

        screen.click("Azonosítás");
        // A name of only a space counts as missing, so the approved verdict disappears.
        screen.type("Megnevezés", " ");
        screen.click("Jóváhagyás");
        assertTrue(screen.shows("Hiányzik az eszköz megnevezése."));
        assertFalse(screen.shows("MF - Megfelelt"));
    }

    @Test
    public void aManualValuePastItsLimitFailsTheTool() {
        Screen screen = manualWork();
        screen.click("Mérések");
        screen.type("Védővezető-folytonosság (Ω)", "0,45");
        // 0,45 Ω is above the default PE limit of 0,30 Ω, so the reading fails.
        assertTrue(screen.shows("Védővezető-folytonosság: 0,45 Ω (≤ 0,30 Ω) – NMF"));
        screen.type("Egyedi határérték (≤ 0,30)", "0,5");
        // A custom limit of 0,5 replaces the default, and the same reading passes.
        assertTrue(screen.shows("Védővezető-folytonosság: 0,45 Ω (≤ 0,5 Ω) – MF"));
        // Clearing the custom limit brings back 0,30 Ω, so the tool fails again and needs a fault
        // description.
        screen.type("Egyedi határérték (≤ 0,30)", "");
        screen.click("Jóváhagyás");
        assertTrue(screen.shows("NMF - Nem felelt meg"));
        assertTrue(screen.shows("Hiányzik a hiba leírása / intézkedés."));
    }

    @Test
    public void blankDraftsAreDiscardedAndDarkModeIsStored() {
        Screen screen = Screen.main();
        screen.click("Új szerszám");
        screen.click("Új szerszám");
        // A second click creates KSZ-002 even though KSZ-001 is still blank.
        assertEquals("KSZ-002", screen.activity.asset.id);
        screen.type("Gyári szám", "A1");
        // Only the untouched KSZ-001 is discarded, since the serial number typed into KSZ-002
        // keeps that tool.
        screen.click("Üres vázlatok elvetése");
        assertEquals("1 üres vázlat elvetve.", Screen.toast());
        assertEquals(1, screen.activity.work.assets.size());
        screen.toggle("Sötét mód", true);
        // The dark-mode choice is stored, so ReaderTheme.dark reads it back from the activity.
        assertTrue(ReaderTheme.dark(screen.activity));
    }
}

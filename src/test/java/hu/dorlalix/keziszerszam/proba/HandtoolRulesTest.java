package hu.dorlalix.keziszerszam.proba;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class HandtoolRulesTest {
    /**
     * Builds a record with the given key, type and status.
     */
    static HandtoolData.Record record(String key, String type, String status) {
        HandtoolData.Record record = new HandtoolData.Record();
        record.key = key;
        record.type = type;
        record.status = status;
        // The source is the key's part before the first colon, so "h:1" and "h:2" share source
        // "h".
        record.sourceHash = key.split(":")[0];
        return record;
    }

    /** A class I tool with everything but its measurements filled, in manual pairing. */
    static HandtoolData.Asset checked(HandtoolData.Work work, String id) {
        HandtoolData.Asset asset = new HandtoolData.Asset();
        // The id goes through setInventoryId, not a plain assignment to id.
        asset.setInventoryId(id);
        asset.name = "Sarokcsiszoló";
        Arrays.fill(asset.visual, "MF");
        asset.operation = "MF";
        // The tool is added to work so duplicate-id and ownership checks see it.
        work.assets.add(asset);
        return asset;
    }

    @Test
    public void missingFollowsTheChecksAndMeasurements() {
        HandtoolData.Work work = new HandtoolData.Work();
        work.sequenceMode = false;
        HandtoolData.Asset asset = checked(work, "L-1");
        // " l-1 " is reported as repeating "L-1", so the duplicate check ignores surrounding
        // spaces and letter case.
        checked(work, " l-1 ");
        // An NA on the third visual check needs a written reason, and the missing entry names the
        // plug.
        asset.visual[2] = "NA";
        // Operation "NV" leaves both the operation test and the reason for skipping it missing.
        asset.operation = "NV";
        // The missing list lists identity first, then visual, operation and measurement items, and
        // the two measurements are missing until records are bound.
        assertEquals(Arrays.asList("Ismétlődő eszközazonosító / leltári szám", "Csatlakozódugó: NA indoklása", "Működéspróba",
                "Elmaradt működéspróba indoklása", "Védővezető-folytonosság mérése", "Szigetelési ellenállás mérése"),
                HandtoolData.missing(work, asset));
        // reviewTab sends a measurement item to tab 2 and a visual item to tab 1, which is where
        // the screen jumps on a click.
        assertEquals(2, HandtoolData.reviewTab("Védővezető-folytonosság mérése"));
        assertEquals(1, HandtoolData.reviewTab("Csatlakozódugó: NA indoklása"));
        work.records.add(record("h:1", "7", "NMF"));
        work.records.add(record("h:2", "4", "MF"));
        // Binding an NMF record of type "7" and an MF record of type "4" gives the tool
        // measurements, and one of them fails.
        HandtoolData.bind(work, asset, Arrays.asList("h:1", "h:2"));
        // A failed tool needs no operation test, but a written fault description.
        assertEquals("NMF", HandtoolData.verdict(work, asset));
        assertFalse(HandtoolData.missing(work, asset).contains("Működéspróba"));
        assertTrue(HandtoolData.missing(work, asset).contains("Hiba leírása / intézkedés"));
        // Class II has no protective conductor: its PE result neither fails nor counts.
        asset.protection = "II";
        assertFalse(HandtoolData.failed(work, asset));
        // Once the tool no longer fails, the operation test is required again, and its NV entry
        // reappears.
        assertTrue(HandtoolData.missing(work, asset).contains("Működéspróba"));
    }

    @Test
    public void verdictNeedsApprovalAndAnEditClearsIt() {
        HandtoolData.Work work = new HandtoolData.Work();
        work.sequenceMode = false;
        HandtoolData.Asset asset = checked(work, "L-2");
        work.records.add(record("h:1", "7", "MF"));
        work.records.add(record("h:2", "4", "MF"));
        HandtoolData.bind(work, asset, Arrays.asList("h:1", "h:2"));
        // Two MF records without approval give "REVIEW" instead of "MF".
        assertEquals("REVIEW", HandtoolData.verdict(work, asset));
        asset.reviewed = true;
        assertEquals("MF", HandtoolData.verdict(work, asset));
        // Any change through work.change drops the approval, so review keys go back to the
        // data-sheet check.
        work.change(asset);
        assertEquals(Collections.singletonList("Adatlap ellenőrzése"), HandtoolData.reviewKeys(work, asset));
        // A record that is not MF or NMF keeps the tool pending.
        work.records.get(1).status = "UNKNOWN";
        assertEquals("PENDING", HandtoolData.verdict(work, asset));
        // colorState maps the "PENDING" verdict to the UNKNOWN colour.
        assertEquals(NativeMeasurements.Status.UNKNOWN, HandtoolData.colorState("PENDING"));
    }

    @Test
    public void importsCountKeysOnceAndRespectTheLimit() {
        HandtoolData.Work work = new HandtoolData.Work();
        work.records.add(record("a:1", "7", "MF"));
        // a:1 already exists and a:2 arrives twice. Only one new key is counted, and the first
        // copy wins, so a:2 stays MF.
        assertEquals(1, HandtoolData.importRecords(work, Arrays.asList(record("a:1", "7", "MF"), record("a:2", "4", "MF"), record("a:2", "4", "NMF"))));
        assertEquals("MF", work.record("a:2").status);
        List<HandtoolData.Record> many = new ArrayList<>();
        // With two records held, MAX_RECORDS − 1 more would pass the limit.
        for (int i = 0; i < HandtoolData.MAX_RECORDS - 1; i++) many.add(record("b:" + i, "4", "MF"));
        long revision = work.revision;
        // The oversized import fails as a whole. The record count and work.revision stay as they
        // were, so nothing is partly imported.
        assertThrows(IllegalArgumentException.class, () -> HandtoolData.importRecords(work, many));
        assertEquals(2, work.records.size());
        assertEquals(revision, work.revision);
        // An approved pairing falls when records of another source arrive.
        HandtoolData.Asset asset = checked(work, "L-3");
        asset.sequenceReady = true;
        asset.reviewed = true;
        // Source "a" with the applied revision equal to sequenceRevision marks an applied sequence
        // pairing.
        work.sequenceSource = "a";
        work.sequenceAppliedRevision = work.sequenceRevision;
        HandtoolData.importRecords(work, Collections.singletonList(record("c:1", "4", "MF")));
        // A record from source "c" resets the applied revision to −1 and clears the tool's
        // approval.
        assertEquals(-1, work.sequenceAppliedRevision);
        assertFalse(asset.reviewed);
    }

    @Test
    public void bindRefusesBadKeysAndLeavesTheToolAlone() {
        HandtoolData.Work work = new HandtoolData.Work();
        work.sequenceMode = false;
        HandtoolData.Asset first = checked(work, "L-4"), second = checked(work, "L-5");
        work.records.add(record("h:1", "7", "MF"));
        work.records.add(record("h:2", "4", "MF"));
        HandtoolData.bind(work, first, Collections.singletonList("h:1"));
        // Listing the same key twice is refused.
        assertThrows(IllegalArgumentException.class, () -> HandtoolData.bind(work, second, Arrays.asList("h:2", "h:2")));
        // A key with no matching record is refused.
        assertThrows(IllegalArgumentException.class, () -> HandtoolData.bind(work, second, Collections.singletonList("h:9")));
        // h:1 already belongs to L-4, so the whole list is refused and the message names the
        // owner's id.
        IllegalArgumentException owned = assertThrows(IllegalArgumentException.class, () -> HandtoolData.bind(work, second, Arrays.asList("h:2", "h:1")));
        assertEquals("A mérés már másik eszközhöz tartozik: L-4", owned.getMessage());
        // No refused bind leaves a partial binding, not even the free h:2.
        assertTrue(second.bindings.isEmpty());
        // Only h:2 is bound to no tool.
        assertEquals(1, work.unassigned());
    }

    @Test
    public void blankDraftsAreOnlyUntouchedTools() {
        HandtoolData.Work work = new HandtoolData.Work();
        HandtoolData.Asset draft = new HandtoolData.Asset(), named = new HandtoolData.Asset(), unstarted = new HandtoolData.Asset();
        // This tool has only an id, the way a freshly created tool starts.
        draft.id = "KSZ-007";
        named.id = "KSZ-008";
        named.name = "Flex";
        unstarted.location = "Raktár";
        work.assets.addAll(Arrays.asList(draft, named, unstarted));
        // The location comes from the one tool that has one set.
        assertEquals("Raktár", HandtoolData.inheritedLocation(work));
        work.useVisitOrder = true;
        unstarted.location = "";
        // With visit order on, the tool that has neither id nor name, and whose location was
        // cleared, is still not a draft.
        assertFalse(HandtoolData.isDraft(work, unstarted));
        draft.sequenceStartedAt = 1;
        // Only the tool with just an id is discarded, although it has a sequence start time set.
        // The others keep their order.
        assertEquals(1, HandtoolData.discardBlankDrafts(work));
        assertEquals(Arrays.asList(named, unstarted), work.assets);
    }

    @Test
    public void manualReadingsAreComparedWithTheirLimits() {
        HandtoolData.Work work = new HandtoolData.Work();
        HandtoolData.Asset asset = new HandtoolData.Asset();
        // Each row: measurement, reading, custom limit, expected result. "0,30" passes on the
        // limit itself, with a decimal comma. "300 mΩ" converts to 0,30 Ω. "<0,5" cannot be
        // decided against the limit, while "<0,2" can. A limit written with "<" leaves the result
        // undecided. For ISO, "999 kΩ" (0,999 MΩ) fails and ">=1" passes.
        String[][] cases = {
                {"PE", "0,30", "", "MF"}, {"PE", "300 mΩ", "", "MF"}, {"PE", "<0,5", "", "Ellenőrizendő"},
                {"PE", "<0,2", "", "MF"}, {"PE", ">0,3", "", "NMF"}, {"PE", "0,1", "<0,3", "Ellenőrizendő"},
                {"PE", "abc", "", "Ellenőrizendő"}, {"PE", " ", "", "Üres / nem mért"},
                {"ISO", "0,9", "", "NMF"}, {"ISO", ">=1", "", "MF"}, {"ISO", "999 kΩ", "", "NMF"}, {"ISO", "<1", "", "NMF"}};
        for (String[] c : cases) {
            ManualMeasurement m = ManualMeasurement.valueOf(c[0]);
            m.setValue(asset, c[1]);
            m.setLimit(asset, c[2]);
            // Arrays.toString(c) as the message names the failing row.
            assertEquals(Arrays.toString(c), c[3], m.evaluate(work, asset));
        }
        asset.protection = "II";
        // Class II has no PE test, so the result is "NA".
        assertEquals("NA", ManualMeasurement.PE.evaluate(work, asset));
        asset.manualIso = "1,5";
        // For class II, 1,5 MΩ fails the insulation test, so its minimum is above 1,5.
        assertEquals("NMF", ManualMeasurement.ISO.evaluate(work, asset));
        assertEquals("1,5 MΩ", ManualMeasurement.ISO.display("1,5"));
    }
}

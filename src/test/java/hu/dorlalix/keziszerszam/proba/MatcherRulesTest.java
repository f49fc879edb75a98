/*
 * Tests the three matchers that pair downloaded records with hand tools: SequenceMatcher's
 * per-session marks and counted preview, TimelineMatcher's review with its derived repeats and
 * skips, and OrdinalMatcher's visit-order preview. The two helpers build the state every test
 * reads. finished registers an asset and closes its phone session on the clock anchored at NINE,
 * and measured appends a record whose date string uses that same clock. Each test starts from a
 * new Work, so records, bindings and revisions never carry over; the stale-plan test depends on
 * the order preview, change, apply.
 */
package hu.dorlalix.keziszerszam.proba;

import org.junit.Test;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class MatcherRulesTest {
    /**
     * Anchor for both helpers, so session bounds counted in seconds and record dates written as
     * clock text land on one timeline.
     */
    static final long NINE = SequenceMatcher.timestamp("2026-12-16 09:00:00");

    /** A tool whose phone session ran from start to finish, in seconds after nine. */
    static HandtoolData.Asset finished(HandtoolData.Work work, String id, String protection, int start, int finish) {
        HandtoolData.Asset asset = new HandtoolData.Asset();
        asset.setInventoryId(id);
        asset.protection = protection;
        // Seconds become milliseconds, so start 20 gives NINE + 20000; the start is set before
        // finish runs, so the session has both ends.
        asset.sequenceStartedAt = NINE + start * 1000L;
        work.assets.add(asset);
        SequenceMatcher.finish(work, asset, NINE + finish * 1000L);
        return asset;
    }

    /** A record measured at the given second after nine. */
    static HandtoolData.Record measured(HandtoolData.Work work, String type, int second, String serial) {
        // Record ids are "h:" plus the record count before adding, so the first record is h:0 and
        // the third h:2; "h" is the source every preview call passes.
        HandtoolData.Record record = HandtoolRulesTest.record("h:" + work.records.size(), type, "MF");
        // Minutes and seconds are split from one count, so second 150 becomes 09:02:30 and second
        // 400 becomes 09:06:40.
        record.date = String.format("2026-12-16 09:%02d:%02d", second / 60, second % 60);
        record.serial = serial;
        // This shared path is what the counted preview reports back as the plan's scope.
        record.path = "Műhely";
        work.records.add(record);
        return record;
    }

    @Test
    public void sequenceMarksRefuseWhatCannotBeMeasured() {
        HandtoolData.Work work = new HandtoolData.Work();
        HandtoolData.Asset one = finished(work, "A", "I", 0, 10), two = finished(work, "B", "II", 20, 30);
        // The test expects 11 repetitions to be refused on a ten-second session, and any
        // first-kind repetition on the class II tool, while one repetition on tool A is accepted.
        assertThrows(IllegalArgumentException.class, () -> SequenceMatcher.repetitions(work, one, true, 11));
        assertThrows(IllegalArgumentException.class, () -> SequenceMatcher.repetitions(work, two, true, 1));
        SequenceMatcher.repetitions(work, one, true, 1);
        // A measurement that already has a repeat cannot also be skipped; skipping the other kind
        // is accepted and then shows in expected().
        assertThrows(IllegalArgumentException.class, () -> SequenceMatcher.skips(work, one, true, false, "törött"));
        SequenceMatcher.skips(work, one, false, true, "nincs hálózat");
        // One repeat turns the first kind's count into 2, and the skipped kind shows a skip mark
        // in place of a count.
        assertEquals("Folytonosság: 2 mérés · Szigetelés: KIMARADT", SequenceMatcher.expected(one));
        // The rule works both ways: a skipped kind refuses a later repeat.
        assertThrows(IllegalArgumentException.class, () -> SequenceMatcher.repetitions(work, one, false, 1));
        two.protection = "";
        // With its protection class cleared, tool B can no longer be finished.
        assertThrows(IllegalArgumentException.class, () -> SequenceMatcher.finish(work, two, NINE + 40_000));
        work.sequenceMode = false;
        // Outside sequence mode finish is refused even for a tool whose class is set.
        assertThrows(IllegalArgumentException.class, () -> SequenceMatcher.finish(work, one, NINE + 40_000));
    }

    @Test
    public void theCountedPreviewSplitsByTheMarkedCounts() {
        HandtoolData.Work work = new HandtoolData.Work();
        // The sessions cover seconds 0-100 and 110-200, so the records at 10 and 50 fall to A and
        // the one at 150 to B.
        HandtoolData.Asset one = finished(work, "A", "I", 0, 100), two = finished(work, "B", "II", 110, 200);
        measured(work, "7", 10, "S");
        measured(work, "4", 50, "S");
        measured(work, "4", 150, "S");
        SequenceMatcher.Plan plan = SequenceMatcher.preview(work, "h", "");
        assertTrue(plan.issues.toString(), plan.valid());
        assertEquals("Műhely", plan.scope);
        // Three records split 2 + 1 by the expected counts, so the first group holds A's two
        // records.
        assertEquals(2, plan.groups.get(0).records.size());
        assertEquals(one, plan.groups.get(0).asset);

        // A fourth record makes 4 found against 3 expected.
        HandtoolData.Record extra = measured(work, "4", 160, "S");
        assertTrue(SequenceMatcher.preview(work, "h", "").issues.contains("Eltér a darabszám: 3 mérést vártunk, 4 található. Ellenőrizd az ismétléseket és a kimaradásokat."));
        // A repeat on B raises the expectation to 4, so the count check passes and the later
        // checks are reached.
        SequenceMatcher.repetitions(work, two, false, 1);
        // A different serial on one record shows that the selection came from more than one
        // instrument.
        extra.serial = "T";
        assertTrue(SequenceMatcher.preview(work, "h", "").issues.contains("A kijelölt sor több műszerből származik."));
        extra.serial = "S";
        // The first record of B now has the same time as the last record of A, so the order at
        // that boundary is ambiguous.
        work.records.get(2).date = work.records.get(1).date;
        assertTrue(SequenceMatcher.preview(work, "h", "").issues.contains("B: két szerszám határán azonos mérési időpont van; a sorrend nem egyértelmű."));
    }

    @Test
    public void aStalePlanIsRefusedAndTheTimelineDerivesRepeatsAndSkips() {
        HandtoolData.Work work = new HandtoolData.Work();
        // Both tools are class I; A gets two records of type 4 and none of type 7, while B gets
        // one of each.
        HandtoolData.Asset one = finished(work, "A", "I", 0, 100), two = finished(work, "B", "I", 110, 200);
        measured(work, "4", 10, "S");
        measured(work, "4", 50, "S");
        measured(work, "7", 130, "S");
        measured(work, "4", 170, "S");
        TimelineMatcher.Review review = TimelineMatcher.preview(work, "h", "", new HashMap<>());
        assertTrue(review.plan.issues.toString(), review.plan.valid());
        assertTrue(review.choices.isEmpty());
        // Changing the work makes the earlier plan stale; apply refuses it, and no binding is
        // written.
        work.change(null);
        assertThrows(IllegalArgumentException.class, () -> SequenceMatcher.apply(work, review.plan));
        assertTrue(one.bindings.isEmpty());
        // A fresh plan applies: A's missing type-7 record becomes a skip with the default reason,
        // and its second type-4 record becomes one repeat.
        SequenceMatcher.apply(work, TimelineMatcher.preview(work, "h", "", new HashMap<>()).plan);
        assertTrue(one.skipPe);
        assertEquals(1, one.repeatIso);
        assertEquals("A letöltött adatok között nincs ilyen mérés", one.skipReason);
        assertFalse(two.skipPe);
        assertEquals(2, two.bindings.size());
        // A successful apply records the revision it was built on.
        assertEquals(work.sequenceRevision, work.sequenceAppliedRevision);
        // A record outside every session leaves no offset that fits.
        measured(work, "4", 400, "S");
        // Second 400 is after both sessions.
        assertFalse(TimelineMatcher.preview(work, "h", "", new HashMap<>()).plan.valid());
    }

    @Test
    public void visitOrderChecksTheClassesAndManualBindings() {
        HandtoolData.Work work = new HandtoolData.Work();
        // In visit order the records are taken in sequence, not by session time.
        work.useVisitOrder = true;
        HandtoolData.Asset one = new HandtoolData.Asset(), two = new HandtoolData.Asset();
        one.setInventoryId("A");
        two.setInventoryId("B");
        two.protection = "II";
        work.assets.add(one);
        work.assets.add(two);
        // No session start is set here; only the finish order matters to this matcher.
        OrdinalMatcher.finish(work, one, NINE + 1000);
        OrdinalMatcher.finish(work, two, NINE + 2000);
        measured(work, "4", 10, "S");
        measured(work, "4", 20, "S");
        measured(work, "7", 30, "S");
        SequenceMatcher.Plan plan = OrdinalMatcher.preview(work, "h", "");
        // Types 4, 4 as A's next two records do not fit A's class, so the preview reports it.
        assertTrue(plan.issues.toString(), plan.issues.contains("A: a sor következő mérései nem felelnek meg a megadott ÉV-osztálynak."));
        // Reordered to 4, 7, 4, A's pair and B's single record both fit, and the plan is valid.
        work.records.get(1).type = "7";
        work.records.get(2).type = "4";
        assertTrue(OrdinalMatcher.preview(work, "h", "").valid());
        // A binding already present on A is reported, not overwritten, so the plan cannot go
        // through silently.
        one.bindings.add("h:2");
        assertTrue(OrdinalMatcher.preview(work, "h", "").issues.contains("A: meglévő kézi párosítás van; azt előbb külön ellenőrizd."));
    }
}

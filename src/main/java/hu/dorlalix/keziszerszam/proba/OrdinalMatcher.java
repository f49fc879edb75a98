/*
 * Builds a preview plan that pairs downloaded instrument records with tools strictly by position:
 * records are sorted by time and consumed in tool order, two per protection class "I" tool (one PE
 * and one insulation) and one per class "II" tool (insulation only). Problems found before pairing
 * are collected in plan.issues, and the plan is then returned with no groups. If none are found,
 * each tool gets a group of its consecutive records. Boundary or type mismatches found during
 * pairing are still reported as issues. finish keeps the earliest start time and then hands over
 * to SequenceMatcher.finish.
 */
package hu.dorlalix.keziszerszam.proba;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class OrdinalMatcher {
    static void finish(HandtoolData.Work work, HandtoolData.Asset asset, long when) {
        // A start that is unset (zero or negative) or later than when is replaced, so the field
        // keeps the earliest finishing time.
        if (asset.sequenceStartedAt <= 0 || asset.sequenceStartedAt > when)
            asset.sequenceStartedAt = when;
        SequenceMatcher.finish(work, asset, when);
    }

    static SequenceMatcher.Plan preview(HandtoolData.Work work, String source, String path) {
        List<String> paths = SequenceMatcher.paths(work, source);
        // An empty path is filled in only when the download holds a single object; "*" takes
        // every record regardless of its path.
        if (path.isEmpty() && paths.size() == 1) path = paths.get(0);
        SequenceMatcher.Plan plan = new SequenceMatcher.Plan(work, source, path);
        plan.ordinal = true; plan.automatic = true;
        if (!work.sequenceMode)
            plan.issues.add("Ez a munka még kézi párosítású. Válts sorrendi párosításra.");
        if (source == null || source.isEmpty())
            plan.issues.add("Válassz egy letöltött munkát.");
        if (path.isEmpty()) plan.issues.add("Válaszd ki a közös műszeres objektumot.");
        List<HandtoolData.Asset> live = new ArrayList<>();
        // Draft assets are left out of the count and of the pairing.
        for (HandtoolData.Asset a : work.assets) if (!HandtoolData.isDraft(work, a)) live.add(a);
        if (work.useVisitOrder) {
            List<HandtoolData.Asset> ordered = new ArrayList<>();
            // Unknown ids and assets not yet marked ready are skipped, so a shorter list than the
            // non-draft count reveals an incomplete visit order.
            for (String id : work.sequenceOrder) {
                HandtoolData.Asset a = work.asset(id);
                if (a != null && a.sequenceReady) ordered.add(a);
            }
            if (ordered.size() != live.size())
                plan.issues.add("A helyszíni mérési sorrend még hiányos. Jelöld késznek az idei vizsgálatokat a végrehajtás sorrendjében.");
            live = ordered;
        }
        plan.ordinalTools = live.size();
        List<HandtoolData.Asset> rows = new ArrayList<>();
        for (HandtoolData.Asset a : live) {
            rows.add(a);
            if (!a.protection.equals("I") && !a.protection.equals("II"))
                plan.issues.add(a.id + ": válassz I. vagy II. érintésvédelmi osztályt.");
            plan.expected += a.protection.equals("I") ? 2 : 1;
            if (!a.bindings.isEmpty() && !a.sequenceAssigned)
                plan.issues.add(a.id + ": meglévő kézi párosítás van; azt előbb külön ellenőrizd.");
            // Set when an asset already paired by sequence has bindings, meaning this run would
            // overwrite them.
            plan.replacing |= a.sequenceAssigned && !a.bindings.isEmpty();
        }
        if (rows.isEmpty()) plan.issues.add("Előbb vegyél fel szerszámokat.");

        List<SequenceMatcher.Timed> timed = new ArrayList<>();
        Set<String> serials = new HashSet<>();
        for (HandtoolData.Record r : HandtoolData.recordsFrom(work, source)) {
            if (!path.equals(SequenceMatcher.ALL) && !r.path.equals(path)) continue;
            if (SequenceMatcher.empty(r)) {
                plan.ignoredEmpty++;
                continue;
            }
            // Records of any other type are reported and not counted, which also makes actual fall
            // short of expected.
            if (!r.pe() && !r.insulation()) {
                plan.issues.add("Nem kezelt mérési típus: " + r.title());
                continue;
            }
            Long stamp = SequenceMatcher.timestamp(r.date);
            // A record without a usable timestamp is not added to timed, so it also shows up as a
            // count mismatch.
            if (stamp == null) {
                plan.issues.add("Hiányzó / hibás mérési időpont: " + r.title());
            } else {
                timed.add(new SequenceMatcher.Timed(r, stamp));
                serials.add(r.serial);
            }
        }
        // List.sort is stable, so records with equal times keep their source order.
        timed.sort((a, b) -> Long.compare(a.time, b.time));
        plan.actual = timed.size();
        if (serials.size() > 1) plan.issues.add("A forrás több műszer adatait tartalmazza.");
        if (plan.actual != plan.expected)
            plan.issues.add("Az ÉV-osztályok alapján " + plan.expected + " mérés szükséges, de " + plan.actual
                    + " érkezett. Ellenőrizd az objektumot és az ismételt / hiányzó méréseket; a későbbi szerszámok adatait nem toljuk el.");
        // Returning on any issue guarantees timed.size() equals expected, so cursor + i below
        // always stays in range.
        if (!plan.issues.isEmpty()) return plan;
        int cursor = 0;
        for (HandtoolData.Asset a : rows) {
            SequenceMatcher.Group g = new SequenceMatcher.Group(a);
            int len = a.protection.equals("I") ? 2 : 1;
            // Compares the last record of the previous tool with the first of this one; equal
            // times mean the split between the two tools is ambiguous.
            if (cursor > 0 && timed.get(cursor - 1).time == timed.get(cursor).time)
                plan.issues.add(a.id + ": két szerszám határán azonos időbélyeg van. A sorrend nem állapítható meg biztosan.");
            int pe = 0, ins = 0;
            for (int i = 0; i < len; i++) {
                HandtoolData.Record r = timed.get(cursor + i).record;
                g.records.add(r);
                if (r.pe()) pe++;
                if (r.insulation()) ins++;
            }
            int expectedPe = a.protection.equals("I") ? 1 : 0;
            if (pe != expectedPe || ins != 1)
                plan.issues.add(a.id + ": a sor következő mérései nem felelnek meg a megadott ÉV-osztálynak.");
            // The group is kept even when it raised an issue; the caller sees both groups and
            // issues.
            plan.groups.add(g);
            cursor += len;
        }
        return plan;
    }
}

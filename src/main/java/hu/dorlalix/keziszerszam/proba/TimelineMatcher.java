/*
 * Proposes which tool of a work each downloaded instrument measurement belongs to, using the order
 * of the tools and the phone-recorded start and finish times of each tool's session. preview first
 * gathers every blocking issue about the work, its sessions and the records, and returns early if
 * there are any. It then sweeps over candidate clock offsets between instrument time and phone
 * time. It looks for offsets at which each measurement falls inside exactly one tool's session
 * window, widened by TOLERANCE. The first such offset fills the plan's groups, and a measurement
 * that fits different tools at other valid offsets becomes a Choice for the user.
 */
package hu.dorlalix.keziszerszam.proba;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class TimelineMatcher {
    /**
     * Slack, in the timestamps' units, added before each session start and after each session
     * finish.
     */
    static final long TOLERANCE = 2000;
    /**
     * Cap on sweep events; each measurement–tool pair that can match adds two of them.
     */
    static final int MAX_EVENTS = 40000;

    /**
     * Pairs the plan with the measurements whose owner depends on which valid offset is used.
     */
    static final class Review {
        final SequenceMatcher.Plan plan;
        final List<Choice> choices = new ArrayList<>();
        Review(SequenceMatcher.Plan plan) { this.plan = plan; }
    }

    /**
     * One ambiguous measurement and every tool it was assigned to at some valid offset.
     */
    static final class Choice {
        final HandtoolData.Record record;
        final List<HandtoolData.Asset> owners = new ArrayList<>();
        Choice(HandtoolData.Record record) { this.record = record; }
    }

    /**
     * A sweep boundary: at offset time, owner starts (add) or stops being a candidate for the
     * measurement at index record. owner is an index into the tools list.
     */
    static final class Event {
        long time;
        int record;
        int owner;
        boolean add;
        Event(long time, int record, int owner, boolean add) {
            this.time = time;
            this.record = record;
            this.owner = owner;
            this.add = add;
        }
    }

    static Review preview(HandtoolData.Work work, String key, String path,
                          Map<String, String> devices) {
        List<String> paths = SequenceMatcher.paths(work, key);
        // An empty path is filled in only when this key has exactly one path.
        if (path.isEmpty() && paths.size() == 1) path = paths.get(0);
        SequenceMatcher.Plan plan = new SequenceMatcher.Plan(work, key, path);
        plan.automatic = true;
        Review review = new Review(plan);
        if (!work.sequenceMode) plan.issues.add("Ez a munka kézi párosítású.");
        if (key == null || key.isEmpty()) plan.issues.add("Előbb tölts le egy munkát a műszerről, vagy válassz egyetlen letöltést.");
        if (path.isEmpty()) plan.issues.add("Válaszd ki a közös műszeres objektumot.");
        if (work.sequenceOrder.isEmpty()) plan.issues.add("Még nincs befejezett szerszám. Az adatlap Mérések lapján nyomd meg a Szerszám kész gombot.");
        if (work.sequenceOrder.size() != work.assets.size()) plan.issues.add("Van még megkezdett szerszám. Fejezd be az adatlapját, vagy vesd el, ha nem tartozik a munkához.");
        List<HandtoolData.Asset> tools = new ArrayList<>();
        Set<String> handled = new HashSet<>();
        long previousFinished = 0;
        for (String id : work.sequenceOrder) {
            HandtoolData.Asset asset = work.asset(id);
            if (asset == null || !handled.add(id)) {
                plan.issues.add("Hibás eszközsorrend.");
                continue;
            }
            tools.add(asset);
            if (!asset.sequenceReady || !asset.sequenceProtection.equals(asset.protection)) {
                plan.issues.add(asset.id + ": az érintésvédelmi osztály megváltozott. Frissítsd a Szerszám kész jelzést.");
            }
            // Each session needs a start and a finish no earlier than its start, and it must not
            // start before the previous tool in sequenceOrder finished. This keeps the windows in
            // order and free of overlap.
            if (asset.sequenceStartedAt <= 0 || asset.sequenceFinishedAt < asset.sequenceStartedAt || asset.sequenceStartedAt < previousFinished) {
                plan.issues.add(asset.id + ": a telefonos időszakok ütköznek. Itt kézi párosítás szükséges.");
            }
            previousFinished = asset.sequenceFinishedAt;
            // A class "I" tool expects two measurements, one of which may be PE, and any other
            // tool expects one.
            plan.expected += asset.protection.equals("I") ? 2 : 1;
            if (!asset.bindings.isEmpty() && !asset.sequenceAssigned) plan.issues.add(asset.id + ": kézi párosítást nem írunk felül.");
            // Set once any tool already holds automatically assigned bindings that this plan would
            // overwrite.
            plan.replacing = plan.replacing || (!asset.bindings.isEmpty() && asset.sequenceAssigned);
        }
        List<SequenceMatcher.Timed> measurements = new ArrayList<>();
        Set<String> serials = new HashSet<>();
        for (HandtoolData.Record record : HandtoolData.recordsFrom(work, key)) {
            // ALL keeps the records of every path.
            if (!path.equals(SequenceMatcher.ALL) && !record.path.equals(path)) continue;
            if (SequenceMatcher.empty(record)) { plan.ignoredEmpty++; continue; }
            if (!record.pe() && !record.insulation()) {
                plan.issues.add("Ebben a próbaprofilban nem kezelt mérés: " + record.title());
                continue;
            }
            Long time = SequenceMatcher.timestamp(record.date);
            if (time == null) plan.issues.add("Hiányzó vagy hibás mérési időpont: " + record.title());
            else {
                serials.add(record.serial);
                measurements.add(new SequenceMatcher.Timed(record, time));
            }
        }
        // Sorting puts the earliest and latest measurements at the two ends of the list, which the
        // offset bounds below rely on.
        measurements.sort((a, b) -> Long.compare(a.time, b.time));
        plan.actual = measurements.size();
        if (serials.size() > 1) plan.issues.add("A kiválasztott mérések több műszerből származnak.");
        if (measurements.isEmpty()) plan.issues.add("Nincs eltárolt mérési érték ebben a letöltésben / objektumban.");
        // Matching runs only when no issue was found, so an early return leaves the groups empty.
        if (!plan.issues.isEmpty()) return review;
        // Offsets are phone time minus instrument time. first is the smallest offset at which the
        // earliest measurement is not before the first session's start minus TOLERANCE. last is
        // the largest offset at which the latest measurement is not after the final session's
        // finish plus TOLERANCE. Example: a first start of 10000 and an earliest measurement at
        // 1000 give first = 7000.
        long first = tools.get(0).sequenceStartedAt - measurements.get(0).time - TOLERANCE;
        long last = tools.get(tools.size() - 1).sequenceFinishedAt
                - measurements.get(measurements.size() - 1).time + TOLERANCE;
        // This happens when the measurements span more time than all the sessions plus twice
        // TOLERANCE.
        if (first > last) {
            plan.issues.add("A mérések hosszabb időszakot fednek le, mint a telefonos munkamenet. Ellenőrizd a letöltött objektumot.");
            return review;
        }
        List<Event> events = new ArrayList<>();
        for (int measurement = 0; measurement < measurements.size(); measurement++) {
            for (int owner = 0; owner < tools.size(); owner++) {
                HandtoolData.Asset asset = tools.get(owner);
                // PE measurements can only go to class "I" tools.
                if (measurements.get(measurement).record.pe()
                        && !asset.protection.equals("I")) continue;
                String assigned = devices.get(measurements.get(measurement).record.key);
                // A devices entry for the record's key restricts it to the asset with that uuid.
                if (assigned != null && !assigned.equals(asset.uuid)) continue;
                // Offsets at which this measurement lands inside this tool's widened window.
                // Example: a session from 10000 to 20000 and a measurement at 3000 give lower 5000
                // and upper 19000, which are then clipped to [first, last].
                long lower = Math.max(first, asset.sequenceStartedAt
                        - measurements.get(measurement).time - TOLERANCE);
                long upper = Math.min(last, asset.sequenceFinishedAt
                        - measurements.get(measurement).time + TOLERANCE);
                if (lower <= upper) {
                    events.add(new Event(lower, measurement, owner, true));
                    // The removal event sits at upper + 1, so the owner still counts at upper
                    // itself.
                    events.add(new Event(upper + 1, measurement, owner, false));
                }
                if (events.size() > MAX_EVENTS) {
                    plan.issues.add("Túl sok lehetséges időrendi hozzárendelés. A kézi párosítással folytathatod.");
                    return review;
                }
            }
        }
        events.sort((a, b) -> Long.compare(a.time, b.time));
        // possible holds each measurement's candidate tools at the offset being swept. separated
        // collects every tool a measurement was assigned to at any valid offset.
        BitSet[] possible = new BitSet[measurements.size()];
        BitSet[] separated = new BitSet[measurements.size()];
        // Number of measurements that do not have exactly one possible owner at the current offset.
        int deficiency = possible.length;
        for (int i = 0; i < possible.length; i++) {
            possible[i] = new BitSet();
            separated[i] = new BitSet();
        }
        int[] selected = new int[possible.length];
        boolean found = false;
        for (int position = 0; position < events.size();) {
            long time = events.get(position).time;
            // All events at one offset are applied before any check, so an owner leaving and
            // another arriving at the same offset are never seen as a passing state.
            while (position < events.size() && events.get(position).time == time) {
                Event event = events.get(position++);
                boolean was = possible[event.record].cardinality() == 1;
                if (event.add) possible[event.record].set(event.owner);
                else possible[event.record].clear(event.owner);
                boolean now = possible[event.record].cardinality() == 1;
                // deficiency changes only when a measurement crosses the exactly-one boundary.
                // Going from one candidate to two adds one, and going from two candidates back to
                // one removes one.
                if (was && !now) deficiency++;
                else if (!was && now) deficiency--;
            }
            // Candidates change only at event times, so checking after each group covers every
            // distinct state. Offsets beyond last are skipped because removal events can lie at
            // last + 1.
            if (time <= last && deficiency == 0) {
                for (int i = 0; i < possible.length; i++) {
                    int owner = possible[i].nextSetBit(0);
                    separated[i].set(owner);
                    // selected keeps the assignment from the smallest valid offset, while later
                    // valid offsets only add to separated.
                    if (!found) selected[i] = owner;
                }
                found = true;
            }
        }
        if (!found) {
            plan.issues.add("Az időpontok nem illeszthetők egyértelmű munkamenetbe. Ellenőrizd az objektumot és a szerszámok sorrendjét; szükség esetén válassz kézi párosítást.");
            return review;
        }
        for (HandtoolData.Asset asset : tools) plan.groups.add(new SequenceMatcher.Group(asset));
        for (int i = 0; i < measurements.size(); i++) {
            HandtoolData.Record record = measurements.get(i).record;
            HandtoolData.Asset bound = work.owner(record.key);
            if (bound != null && !handled.contains(bound.uuid)) {
                plan.issues.add("Egy mérés másik eszközhöz tartozik: " + bound.id);
            }
            // groups were added in tools order, so the tool index in selected picks the matching
            // group.
            plan.groups.get(selected[i]).records.add(record);
            // A measurement with several separated owners still goes into the group of its tool at
            // the first valid offset. It is also listed as a choice, with its owners in tools
            // order.
            if (separated[i].cardinality() > 1) {
                Choice choice = new Choice(record);
                for (int owner = separated[i].nextSetBit(0); owner >= 0;
                     owner = separated[i].nextSetBit(owner + 1)) choice.owners.add(tools.get(owner));
                review.choices.add(choice);
            }
        }
        // This issue is added after the groups are filled, so the review can carry both assigned
        // groups and pending choices.
        if (!review.choices.isEmpty()) plan.issues.add(review.choices.size()
                + " mérésnél válaszd ki, melyik szerszámhoz tartozik. A többit újraellenőrizzük.");
        return review;
    }
}

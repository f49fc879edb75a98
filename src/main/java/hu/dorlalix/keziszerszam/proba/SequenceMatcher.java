/*
 * Pairs instrument measurement records with hand tools by the order in which the phone marked each
 * tool finished, instead of by hand. The phone side (finish, repetitions, skips) records per tool
 * how many continuity and insulation measurements to expect, and every edit goes through changed
 * so any earlier pairing becomes stale. preview takes the records of one download source and
 * scope, sorts them by timestamp, slices them into consecutive groups following
 * work.sequenceOrder, and collects every inconsistency into a Plan. apply writes a valid Plan's
 * groups into asset bindings, and only if the work is still at the revision the Plan was built
 * from.
 */
package hu.dorlalix.keziszerszam.proba;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

/**
 * The string "*" as a scope takes records from every path; MAX_REPEATS caps the extra measurements
 * per type at 10, so at most 11 of each type per tool.
 */
final class SequenceMatcher {
    static final String ALL = "*";
    static final int MAX_REPEATS = 10;

    /**
     * Result of preview. workId and revision snapshot the work so that apply can refuse a Plan
     * built from older data. The Plan is usable only while issues is empty.
     */
    static final class Plan {
        final String workId;
        final long revision;
        final String source;
        final String scope;
        final int tools;
        final List<Group> groups = new ArrayList<>();
        final List<String> issues = new ArrayList<>();

        /**
         * expected is the sum of peCount and isoCount over the ordered tools, and actual is the
         * number of timed records in scope. ignoredEmpty counts records dropped by empty().
         */
        int expected;
        int actual;
        int ignoredEmpty;
        boolean ordinal;
        int ordinalTools;
        boolean replacing;
        boolean automatic;

        Plan(HandtoolData.Work work, String source, String scope) {
            this.workId = work.uuid;
            this.revision = work.revision;
            this.tools = work.sequenceOrder.size();
            this.source = source;
            this.scope = scope;
        }

        boolean valid() {
            return issues.isEmpty() && !groups.isEmpty();
        }

        /**
         * Tool count comes from ordinalTools when ordinal is set. The expected part is left out
         * for automatic plans, where the counts are taken from the records themselves.
         */
        String summary() {
            return (ordinal ? ordinalTools : tools) + " szerszám · " + (automatic ? "" : expected + " várt / ") + actual + " eltárolt mérés";
        }
    }

    /**
     * One tool and the records sliced to it, kept in ascending time order.
     */
    static final class Group {
        final HandtoolData.Asset asset;
        final List<HandtoolData.Record> records = new ArrayList<>();

        Group(HandtoolData.Asset asset) {
            this.asset = asset;
        }
    }

    /**
     * Bumps sequenceRevision and sets sequenceAppliedRevision to -1, so no applied pairing matches
     * the current sequence any more. Finished tools lose their reviewed flag because their pairing
     * must be checked again.
     */
    static void changed(HandtoolData.Work work) {
        work.sequenceRevision++;
        work.sequenceAppliedRevision = -1;
        for (HandtoolData.Asset asset : work.assets) {
            if (asset.sequenceReady) {
                asset.reviewed = false;
            }
        }
        work.change(null);
    }

    /**
     * Requires sequence mode and protection class "I" or "II". The first call stamps
     * sequenceStartedAt if it is unset. The tool is appended to sequenceOrder and gets
     * sequenceFinishedAt only once. Calling it again keeps its place and finish time and only
     * refreshes the protection snapshot.
     */
    static void finish(HandtoolData.Work work, HandtoolData.Asset asset, long now) {
        if (!work.sequenceMode) throw new IllegalArgumentException("Ez a munka kézi párosítású.");
        if (!asset.protection.equals("I") && !asset.protection.equals("II")) throw new IllegalArgumentException("Válassz érintésvédelmi osztályt.");
        if (asset.sequenceStartedAt <= 0) asset.sequenceStartedAt = now;
        // A phone clock that now reads earlier than the session start would break the time
        // ordering that preview relies on.
        if (now < asset.sequenceStartedAt) throw new IllegalArgumentException("A telefon időpontja megváltozott. Ellenőrizd a rögzített munkamenetet.");
        if (!asset.sequenceReady) {
            asset.sequenceFinishedAt = now;
            work.sequenceOrder.add(asset.uuid);
        }
        asset.sequenceReady = true;
        asset.sequenceProtection = asset.protection;
        changed(work);
    }

    /**
     * value is the number of extra measurements, 0..10. Continuity repeats exist only for class I.
     * A measurement already marked skipped can only be set back to 0.
     */
    static void repetitions(HandtoolData.Work work, HandtoolData.Asset asset, boolean continuity, int value) {
        if (value < 0 || value > MAX_REPEATS) throw new IllegalArgumentException("Legfeljebb 10 ismétlés jelölhető.");
        if (continuity && !asset.protection.equals("I")) throw new IllegalArgumentException("II. osztálynál nem kérünk folytonossági mérést.");
        if (value > 0 && (continuity ? asset.skipPe : asset.skipIso)) throw new IllegalArgumentException("A kimaradt mérés nem jelölhető ismételtként.");
        if (continuity) asset.repeatPe = value; else asset.repeatIso = value;
        changed(work);
    }

    static void skips(HandtoolData.Work work, HandtoolData.Asset asset, boolean skipPe, boolean skipIso, String reason) {
        // Skipping and repeating the same measurement are mutually exclusive, so the repeat mark
        // has to be cleared first.
        if (skipPe && asset.repeatPe > 0 || skipIso && asset.repeatIso > 0) throw new IllegalArgumentException("Előbb töröld az adott mérés ismétlési jelzését.");
        if (skipPe && !asset.protection.equals("I")) throw new IllegalArgumentException("II. osztálynál a folytonosság eleve nem alkalmazható.");
        asset.skipPe = skipPe;
        asset.skipIso = skipIso;
        asset.skipReason = reason;
        changed(work);
    }

    static int peCount(HandtoolData.Asset asset) {
        return asset.protection.equals("I") && !asset.skipPe ? asset.repeatPe + 1 : 0;
    }

    /**
     * Insulation applies to both classes. For example, repeatIso 0 and not skipped gives 1, and
     * skipped gives 0.
     */
    static int isoCount(HandtoolData.Asset asset) {
        return asset.skipIso ? 0 : asset.repeatIso + 1;
    }

    static String expected(HandtoolData.Asset asset) {
        List<String> lines = new ArrayList<>();
        if (asset.protection.equals("I")) {
            lines.add(asset.skipPe ? "Folytonosság: KIMARADT" : "Folytonosság: " + peCount(asset) + " mérés");
        }
        lines.add(asset.skipIso ? "Szigetelés: KIMARADT" : "Szigetelés: " + isoCount(asset) + " mérés");
        return String.join(" · ", lines);
    }

    /**
     * Distinct paths of the non-empty records, sorted by the TreeSet.
     */
    static List<String> paths(HandtoolData.Work work, String source) {
        Set<String> out = new TreeSet<>();
        for (HandtoolData.Record record : HandtoolData.recordsFrom(work, source)) {
            if (!empty(record)) out.add(record.path);
        }
        return new ArrayList<>(out);
    }

    /**
     * Only a record with status "EMPTY" and rawOverall 0 counts as empty. An EMPTY record with a
     * non-zero reading is kept.
     */
    static boolean empty(HandtoolData.Record record) {
        return record.status.equals("EMPTY") && record.rawOverall == 0;
    }

    /**
     * Tries each pattern strictly, in UTC, and accepts a pattern only when it consumes the whole
     * string. Because of that, "01.02.2024 10:00:00.500" fails the first pattern and matches the
     * second. Blank input, or input no pattern fits, yields null.
     */
    static Long timestamp(String raw) {
        if (raw == null || raw.trim().isEmpty()) return null;
        String[] patterns = {"dd.MM.yyyy HH:mm:ss", "dd.MM.yyyy HH:mm:ss.SSS",
                "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss.SSS"};
        for (String pattern : patterns) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ROOT);
            format.setLenient(false);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(raw, position);
            if (date != null && position.getIndex() == raw.length()) return date.getTime();
        }
        return null;
    }

    static Plan preview(HandtoolData.Work work, String source, String requestedScope) {
        List<String> paths = paths(work, source);
        // An empty requested scope is filled in only when the source has exactly one path.
        // Otherwise it stays empty and becomes an issue.
        String scope = requestedScope.isEmpty() && paths.size() == 1 ? paths.get(0) : requestedScope;
        Plan plan = new Plan(work, source, scope);
        if (!work.sequenceMode) plan.issues.add("A munka nem sorrendi módú.");
        if (source == null || source.isEmpty()) plan.issues.add("Válassz egyetlen letöltési forrást.");
        if (scope.isEmpty()) plan.issues.add("Válaszd ki a közös műszeres objektumot.");
        if (work.sequenceOrder.isEmpty()) plan.issues.add("Még nincs Mérések mentve jelzéssel lezárt szerszám.");
        if (work.sequenceOrder.size() != work.assets.size()) plan.issues.add("Van még be nem fejezett szerszámadatlap.");

        // seen also serves the later owner check, where an owner outside the ordered tools means
        // the record belongs elsewhere.
        Set<String> seen = new HashSet<>();
        long previousFinished = 0;
        for (String uuid : work.sequenceOrder) {
            HandtoolData.Asset asset = work.asset(uuid);
            if (asset == null || !seen.add(uuid)) {
                plan.issues.add("Hibás sorrendi napló.");
                continue;
            }
            if (!asset.sequenceReady || !asset.sequenceProtection.equals(asset.protection))
                plan.issues.add(asset.id + ": a mérési sor nincs rögzítve az aktuális érintésvédelmi osztállyal.");
            // Each session must have a start, must end after it starts, and must end no earlier
            // than the previous tool's session.
            if (asset.sequenceStartedAt <= 0 || asset.sequenceFinishedAt < asset.sequenceStartedAt || asset.sequenceFinishedAt < previousFinished)
                plan.issues.add(asset.id + ": a telefonos munkamenet időpontja ellentmondásos.");
            previousFinished = asset.sequenceFinishedAt;
            plan.expected += peCount(asset) + isoCount(asset);
            if (!asset.bindings.isEmpty() && !asset.sequenceAssigned)
                plan.issues.add(asset.id + ": már kézzel párosított mérése van. Ezt nem írjuk felül.");
            // Re-running over bindings created by an earlier sequence pairing is allowed and only
            // flagged as replacing. Hand-made bindings stop the plan instead.
            plan.replacing |= !asset.bindings.isEmpty() && asset.sequenceAssigned;
        }

        List<Timed> timed = new ArrayList<>();
        Set<String> serials = new HashSet<>();
        for (HandtoolData.Record record : HandtoolData.recordsFrom(work, source)) {
            if (!scope.equals(ALL) && !record.path.equals(scope)) continue;
            if (empty(record)) {
                plan.ignoredEmpty++;
                continue;
            }
            if (!record.pe() && !record.insulation()) {
                plan.issues.add("Nem várt mérési típus: " + record.title());
                continue;
            }
            Long time = timestamp(record.date);
            if (time == null) {
                plan.issues.add("Hiányzó / nem értelmezhető mérési időpont: " + record.title());
                continue;
            }
            serials.add(record.serial);
            timed.add(new Timed(record, time));
        }
        if (serials.size() > 1) plan.issues.add("A kijelölt sor több műszerből származik.");
        // Sorting by instrument time gives the order in which slicing assigns records to tools.
        timed.sort((a, b) -> Long.compare(a.time, b.time));
        plan.actual = timed.size();
        if (plan.actual != plan.expected)
            plan.issues.add("Eltér a darabszám: " + plan.expected + " mérést vártunk, " + plan.actual + " található. Ellenőrizd az ismétléseket és a kimaradásokat.");
        // Slicing below indexes into timed by the expected counts, so it runs only once actual
        // equals expected.
        if (!plan.issues.isEmpty()) return plan;

        // Range of constant clock offsets (phone minus instrument, with 2 s tolerance) that fits every tool's session.
        long minOffset = Long.MIN_VALUE;
        long maxOffset = Long.MAX_VALUE;
        int position = 0;
        for (String uuid : work.sequenceOrder) {
            HandtoolData.Asset asset = work.asset(uuid);
            Group group = new Group(asset);
            int count = peCount(asset) + isoCount(asset);
            // The last record of the previous tool and the first of this one having the same time
            // leaves the boundary between the tools undecidable.
            if (position > 0 && count > 0 && timed.get(position - 1).time == timed.get(position).time)
                plan.issues.add(asset.id + ": két szerszám határán azonos mérési időpont van; a sorrend nem egyértelmű.");
            int pe = 0;
            int iso = 0;
            for (int i = 0; i < count; i++) {
                Timed item = timed.get(position + i);
                group.records.add(item.record);
                if (item.record.pe()) pe++; else iso++;
                HandtoolData.Asset owner = work.owner(item.record.key);
                if (owner != null && !seen.contains(owner.uuid))
                    plan.issues.add("Egy mérés már másik eszközhöz tartozik: " + owner.id);
            }
            // The count per type must match the tool's own expectation. A type mix-up is reported
            // instead of shifting later tools' records.
            if (pe != peCount(asset) || iso != isoCount(asset))
                plan.issues.add(asset.id + ": a mérési típusok eltérnek a rögzített sortól. A későbbi méréseket nem toljuk el.");
            if (count > 0) {
                // The offset must put the first record at or after the session start and the last
                // at or before its finish, each within TOLERANCE. For example, start 10 000, first
                // record 4 000 and finish 20 000, last record 13 000 give offsets 6 000 -
                // TOLERANCE .. 7 000 + TOLERANCE, which are then intersected across tools.
                minOffset = Math.max(minOffset, asset.sequenceStartedAt - timed.get(position).time - TimelineMatcher.TOLERANCE);
                maxOffset = Math.min(maxOffset, asset.sequenceFinishedAt - timed.get(position + count - 1).time + TimelineMatcher.TOLERANCE);
            }
            position += count;
            plan.groups.add(group);
        }
        // An empty intersection means no single clock offset fits every session.
        if (minOffset > maxOffset)
            plan.issues.add("A műszer és a telefon mérési időszakai állandó óraeltéréssel sem illeszthetők össze. Ellenőrizd a sorrendet és a jelöléseket.");
        return plan;
    }

    static void apply(HandtoolData.Work work, Plan plan) {
        // Compares the work's identity and revision against the Plan's snapshot.
        if (!work.uuid.equals(plan.workId) || work.revision != plan.revision)
            throw new IllegalArgumentException("Közben változtak az adatok. Nyisd meg újra a párosítás ellenőrzését.");
        if (!plan.valid()) throw new IllegalArgumentException("A párosítás nem egyértelmű; nincs változtatás.");
        Set<String> used = new HashSet<>();
        Set<String> affected = new HashSet<>();
        for (Group group : plan.groups) affected.add(group.asset.uuid);
        for (Group group : plan.groups) {
            for (HandtoolData.Record record : group.records) {
                // Each record must still be the very same object the work returns for its key, and
                // no key may be used twice across groups.
                if (work.record(record.key) != record || !used.add(record.key))
                    throw new IllegalArgumentException("Megváltozott vagy ismételt mérési hivatkozás.");
                HandtoolData.Asset owner = work.owner(record.key);
                if (owner != null && !affected.contains(owner.uuid))
                    throw new IllegalArgumentException("A mérés már másik eszközhöz tartozik.");
            }
        }
        // For an ordinal plan the Plan's group order replaces sequenceOrder and marks those tools
        // finished.
        if (plan.ordinal) {
            work.sequenceOrder.clear();
            for (Group group : plan.groups) {
                work.sequenceOrder.add(group.asset.uuid);
                group.asset.sequenceReady = true;
                group.asset.sequenceProtection = group.asset.protection;
            }
        }
        // Bindings are rebuilt from scratch, so records paired earlier but absent now are dropped.
        for (Group group : plan.groups) {
            group.asset.bindings.clear();
            for (HandtoolData.Record record : group.records) group.asset.bindings.add(record.key);
            if (plan.automatic) {
                int pe = 0;
                int iso = 0;
                for (HandtoolData.Record record : group.records) {
                    if (record.pe()) {
                        pe++;
                    }
                    if (record.insulation()) {
                        iso++;
                    }
                }
                group.asset.repeatPe = Math.max(0, pe - 1);
                group.asset.repeatIso = Math.max(0, iso - 1);
                group.asset.skipPe = group.asset.protection.equals("I") && pe == 0;
                group.asset.skipIso = iso == 0;
                group.asset.skipReason = group.asset.skipPe || group.asset.skipIso
                        ? "A letöltött adatok között nincs ilyen mérés"
                        : "";
            }
            group.asset.sequenceAssigned = true;
            group.asset.reviewed = false;
        }
        // Records this revision as applied; any later changed call resets it to -1.
        work.sequenceAppliedRevision = work.sequenceRevision;
        work.sequenceSource = plan.source;
        work.sequenceScope = plan.scope;
        work.change(null);
        // reviewed was cleared above and is set again here only for tools where
        // HandtoolData.missing reports nothing, after work.change.
        for (Group group : plan.groups) group.asset.reviewed = HandtoolData.missing(work, group.asset).isEmpty();
    }

    /**
     * A record paired with its parsed timestamp in epoch milliseconds, used only for sorting and
     * slicing.
     */
    static final class Timed {
        final HandtoolData.Record record;
        final long time;

        Timed(HandtoolData.Record record, long time) {
            this.record = record;
            this.time = time;
        }
    }
}

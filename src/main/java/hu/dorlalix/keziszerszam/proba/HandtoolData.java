/*
 * Holds the in-memory model of a hand-tool inspection job, where a Work owns Assets and the
 * measurement Records imported into it, together with the static rules that judge each asset.
 * Records are built from a decoded NativeMeasurements project by decoded, merged into a Work by
 * importRecords and attached to assets by bind. These mutators report their edits through
 * Work.change, which raises the revision and clears an asset's reviewed flag. missing lists what
 * an asset still lacks and failed detects NMF outcomes; verdict combines both with the reviewed
 * flag, and reviewKeys, reviewText and reviewTab turn the missing keys into messages and tab
 * indices.
 */
package hu.dorlalix.keziszerszam.proba;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

final class HandtoolData {
    static final String ASSET_ID_LABEL = "Eszközazonosító / Leltári szám";
    static final int MAX_ASSETS = 500;
    static final int MAX_RECORDS = 5000;
    /**
     * Positions match Asset.visual index for index; missing and reviewText rely on this pairing of
     * the four visual checks.
     */
    static final String[] CHECK_NAMES = {"Burkolat, markolat", "Csatlakozóvezeték", "Csatlakozódugó", "Azonosítás, jelölések"};

    /**
     * MF and NMF pass through unchanged and EMPTY and UNASSESSED get fixed labels. Every other
     * code, UNKNOWN included, gets the label that missing treats as needing attention. code must
     * not be null, since equals is called on it.
     */
    static String itemLabel(String code) {
        if (code.equals("MF") || code.equals("NMF")) return code;
        if ("EMPTY".equals(code)) return "Üres / nem mért";
        if ("UNASSESSED".equals(code)) return "Külön nem minősített";
        return "Ellenőrizendő";
    }

    /**
     * One inspection job; the asset and record lists are owned by the work and only their contents
     * change.
     */
    static final class Work {
        String uuid = UUID.randomUUID().toString();
        String number = "";
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date());
        String customer = "";
        String site = "";
        String issuer = "";
        String inspector = "";
        String instrument = "Metrel MI 3155";
        String calibration = "";
        String note = "";
        /**
         * Starts at 1 and is raised by change on every edit reported through it.
         */
        long revision = 1;
        final List<Asset> assets = new ArrayList<>();
        final List<Record> records = new ArrayList<>();
        boolean demo;
        boolean sequenceMode = true;
        long sequenceRevision;
        /**
         * -1 means no approved sequence pairing; pairing counts as current only while this equals
         * sequenceRevision.
         */
        long sequenceAppliedRevision = -1;
        boolean useVisitOrder;
        boolean manualInput;
        String manualPeLimit = "0,30";
        String manualIsoI = "1,00";
        String manualIsoII = "2,00";
        String manualInstrument = "";
        String manualInstrumentSerial = "";
        String manualCalibration = "";
        String sequenceSource = "";
        String sequenceScope = "";
        final List<String> sequenceOrder = new ArrayList<>();

        /**
         * Linear scan returning the first asset with this uuid, or null when none matches.
         */
        Asset asset(String uuid) {
            for (Asset asset: assets) if (asset.uuid.equals(uuid)) return asset;
            return null;
        }
        /**
         * Linear scan by record key; returns null for an unknown key, which missing reports as a
         * broken reference.
         */
        Record record(String key) {
            for (Record record: records) if (record.key.equals(key)) return record;
            return null;
        }
        /**
         * bind rejects a key already owned by another asset, so at most one asset should hold a
         * key and the first match is the owner.
         */
        Asset owner(String recordKey) {
            for (Asset asset: assets) if (asset.bindings.contains(recordKey)) return asset;
            return null;
        }
        /**
         * Keeps the order of asset.bindings and silently skips keys with no record.
         */
        List<Record> bound(Asset asset) {
            List<Record> result = new ArrayList<>();
            for (String key: asset.bindings) {
                Record record = record(key);
                if (record != null) result.add(record);
            }
            return result;
        }
        /**
         * Pass null for work-level edits that should not reset any asset's review.
         */
        void change(Asset asset) {
            revision++;
            if (asset != null) asset.reviewed = false;
        }
        /**
         * Calls owner for every record, so cost grows with records times assets times bindings.
         */
        int unassigned() {
            int result = 0;
            for (Record record: records) if (owner(record.key) == null) result++;
            return result;
        }
    }

    static final class Asset {
        String uuid = UUID.randomUUID().toString();
        String id = "";
        String name = "";
        String manufacturer = "";
        String model = "";
        String serial = "";
        String protection = "I";
        String location = "";
        String note = "";
        String operation = "";
        /**
         * Each slot holds a check code such as "", "NA" or "NMF", in CHECK_NAMES order.
         */
        String[] visual = {"", "", "", ""};
        final List<String> bindings = new ArrayList<>();
        boolean sequenceAssigned;
        boolean sequenceReady;
        boolean reviewed;
        boolean hasExplicitId;
        String sequenceProtection = "";
        long sequenceStartedAt;
        long sequenceFinishedAt;
        boolean skipPe;
        boolean skipIso;
        String skipReason = "";
        int repeatPe;
        int repeatIso;
        String manualPe = "";
        String manualIso = "";
        String manualPeLimit = "";
        String manualIsoLimit = "";
        String manualIsoVoltage = "";

        /**
         * A whitespace-only value still sets id but leaves hasExplicitId false, so blankDraft can
         * still treat the asset as blank.
         */
        void setInventoryId(String value) { id = value; hasExplicitId = value.trim().length() > 0; }
    }

    static final class Record {
        /**
         * decoded builds this as sourceHash + ":" + id, and importRecords keeps it unique within a
         * work.
         */
        String key = "";
        String id = "";
        String type = "";
        String path = "";
        String date = "";
        String comment = "";
        String serial = "";
        String project = "";
        String sourceHash = "";
        String instrument = "";
        /**
         * Holds a NativeMeasurements.Status name; state() parses it back.
         */
        String status = "UNKNOWN";
        String error = "";
        int rawOverall = -1;
        boolean demo;
        final List<Item> results = new ArrayList<>();
        final List<Item> parameters = new ArrayList<>();
        final List<Item> limits = new ArrayList<>();
        /**
         * Type "7" counts as the protective-conductor test; types "4" and "171" count as
         * insulation.
         */
        boolean pe() { return type.equals("7"); }
        boolean insulation() { return type.equals("4") || type.equals("171"); }
        String title() { return ResultPresentation.measurementType(type); }
        /**
         * Any unparseable status falls back to UNKNOWN instead of throwing.
         */
        NativeMeasurements.Status state() { try { return NativeMeasurements.Status.valueOf(status); } catch (Exception ignored) { return NativeMeasurements.Status.UNKNOWN; } }
        /**
         * Builds one line per result as name, displayed value and status label, or a fixed text
         * when there are no results.
         */
        String values() {
            StringBuilder out = new StringBuilder();
            for (Item item: results) {
                if (out.length() > 0) out.append('\n');
                out.append(ResultPresentation.resultName(item.id)).append(": ").append(ResultPresentation.displayValue(item.value)).append(" [").append(itemLabel(item.status)).append(']');
            }
            return out.length() == 0 ? "Nincs eltárolt mérési érték" : out.toString();
        }
        String settings() {
            StringBuilder out = new StringBuilder();
            for (Item item: parameters) {
                // Parameter id "1" is left out; every other parameter and every limit gets its own
                // line.
                if (!item.id.equals("1")) HandtoolData.append(out, parameterName(item.id) + ": " + ResultPresentation.displayValue(item.value));
            }
            for (Item item: limits) HandtoolData.append(out, limitName(item.id) + ": " + ResultPresentation.displayValue(item.value));
            return out.toString();
        }
    }

    static final class Item {
        String id = "";
        String value = "";
        String status = "";
        /**
         * -1 marks an item whose raw status was not copied.
         */
        int rawStatus = -1;
    }

    /**
     * Outside sequence mode this is always true. In sequence mode both conditions must hold: with
     * sequenceRevision 3 and sequenceAppliedRevision 3, an asset recorded as "I" but now set to
     * "II" is not current.
     */
    static boolean currentMeasurements(Work work, Asset asset) {
        return !work.sequenceMode || (work.sequenceAppliedRevision == work.sequenceRevision &&
                asset.sequenceProtection.equals(asset.protection));
    }

    /**
     * Visual and operation NMF codes fail the asset in every mode. With manual input the two
     * manual measurements decide; otherwise stale pairings return false, so NMF records are
     * ignored until the pairing is current again.
     */
    static boolean failed(Work work, Asset asset) {
        for (String value: asset.visual) if (value.equals("NMF")) return true;
        if (asset.operation.equals("NMF")) return true;
        if (work.manualInput) return ManualMeasurement.PE.evaluate(work, asset).equals("NMF") ||
                ManualMeasurement.ISO.evaluate(work, asset).equals("NMF");
        if (!currentMeasurements(work, asset)) return false;
        for (Record record: work.bound(asset)) {
            // Class II devices have no protective conductor, so PE results are ignored.
            if (asset.protection.equals("II") && record.pe()) continue;
            if (record.status.equals("NMF")) return true;
        }
        return false;
    }

    /**
     * The returned strings are keys that reviewText and reviewTab later match by text or prefix,
     * so their wording must stay in step with those methods.
     */
    static List<String> missing(Work work, Asset asset) {
        List<String> result = new ArrayList<>();
        if (asset.id.trim().isEmpty()) result.add(ASSET_ID_LABEL);
        if (asset.name.trim().isEmpty()) result.add("Eszköz megnevezése");
        // The id comparison trims both sides and ignores case, and the duplicate key is added at
        // most once however many assets share the id.
        for (Asset other: work.assets) if (other != asset && !asset.id.trim().isEmpty() &&
                other.id.trim().equalsIgnoreCase(asset.id.trim())) {
            result.add("Ismétlődő eszközazonosító / leltári szám");
            break;
        }
        if (!asset.protection.equals("I") && !asset.protection.equals("II")) result.add("Érintésvédelmi osztály");
        if (work.sequenceMode) {
            // In sequence mode, an asset not marked ready and one whose approved pairing is stale
            // are reported as separate keys.
            if (!asset.sequenceReady) result.add("Mérések mentve jelzés");
            else if (work.sequenceAppliedRevision != work.sequenceRevision) result.add("Sorrendi párosítás jóváhagyása");
            // Reported even after approval, because the stored sequence protection no longer
            // matches the current class.
            if (asset.sequenceReady && !asset.sequenceProtection.equals(asset.protection)) result.add("Megváltozott érintésvédelmi osztály: a mérési sort újra rögzíteni kell");
        }
        for (int i = 0; i < 4; i++) {
            if (asset.visual[i].isEmpty()) result.add(CHECK_NAMES[i]);
            // "NA" is accepted only with a non-blank note.
            if ("NA".equals(asset.visual[i]) && asset.note.trim().isEmpty()) result.add(CHECK_NAMES[i] + ": NA indoklása");
        }
        // && binds tighter than ||, so this fires for an empty operation, or for "NV" only when
        // nothing else has already failed the asset.
        if (asset.operation.isEmpty() || asset.operation.equals("NV") && !failed(work, asset)) {
            result.add("Működéspróba");
        }
        if (asset.operation.equals("NV") && asset.note.trim().isEmpty()) result.add("Elmaradt működéspróba indoklása");
        // Manual input returns early, so bound records are never checked in this mode.
        if (work.manualInput) {
            for (ManualMeasurement measurement: ManualMeasurement.values()) {
                String status = measurement.evaluate(work, asset);
                if (status.equals("Üres / nem mért") || status.equals("Ellenőrizendő")) {
                    result.add(measurement.title + ": " + status);
                }
            }
            if (failed(work, asset) && asset.note.trim().isEmpty()) result.add("Hiba leírása / intézkedés");
            return result;
        }
        // Set once any counted record of the matching kind is bound.
        boolean pe = false;
        boolean iso = false;
        // Bound measurements only count while the sequence pairing is current.
        for (String key: currentMeasurements(work, asset) ? asset.bindings : new ArrayList<String>()) {
            Record record = work.record(key);
            if (record == null) {
                result.add("Hiányzó mérési hivatkozás");
                continue;
            }
            if (asset.protection.equals("II") && record.pe()) {
                continue;
            }
            pe |= record.pe();
            iso |= record.insulation();
            // Records whose status is neither MF nor NMF, such as UNKNOWN, are listed with their
            // label but still count toward pe and iso.
            if (!record.status.equals("MF") && !record.status.equals("NMF")) {
                result.add(record.title() + ": " + itemLabel(record.status));
            }
            // Types outside the PE and insulation profile are flagged on top of any status
            // message.
            if (!record.pe() && !record.insulation()) result.add(record.title() + ": ebben a próbaprofilban kiegészítő mérés");
        }
        if (asset.protection.equals("I") && !pe) result.add(asset.skipPe
                ? "Kimaradt: védővezető-folytonosság" : "Védővezető-folytonosság mérése");
        // Insulation is required for both classes.
        if (!iso) result.add(asset.skipIso
                ? "Kimaradt: szigetelési ellenállás" : "Szigetelési ellenállás mérése");
        if (failed(work, asset) && asset.note.trim().isEmpty()) result.add("Hiba leírása / intézkedés");
        return result;
    }

    /**
     * The sheet-approval key is added only when nothing else is missing, so approval is asked for
     * last.
     */
    static List<String> reviewKeys(Work work, Asset asset) {
        List<String> result = new ArrayList<>(missing(work, asset));
        if (result.isEmpty() && !asset.reviewed) result.add("Adatlap ellenőrzése");
        return result;
    }

    static List<String> reviewReasons(Work work, Asset asset) {
        List<String> result = new ArrayList<>();
        for (String key: reviewKeys(work, asset)) result.add(reviewText(key));
        return result;
    }

    /**
     * Keys without a rewritten sentence, such as the duplicate-id or sequence keys, are returned
     * unchanged.
     */
    static String reviewText(String key) {
        if (key.equals("Eszköz megnevezése")) return "Hiányzik az eszköz megnevezése.";
        if (key.equals(ASSET_ID_LABEL)) return "Hiányzik az eszközazonosító / leltári szám.";
        if (key.equals("Adatlap ellenőrzése")) return "Az adatlap ellenőrzését még jóvá kell hagyni.";
        if (key.equals("Működéspróba")) return "Hiányzik a működési próba eredménye.";
        if (key.equals("Hiba leírása / intézkedés")) return "Hiányzik a hiba leírása / intézkedés.";
        for (String name: CHECK_NAMES) if (key.equals(name))
            return "Hiányzik a szemrevételezés eredménye: " + key + ".";
        if (key.equals("Védővezető-folytonosság mérése") ||
                key.equals("Szigetelési ellenállás mérése")) return "Nincs hozzárendelve: " + key + ".";
        return key;
    }

    /**
     * Maps a missing key to a tab index, 0 to 3, by exact text or prefix. The approval key is
     * tested first; visual checks, operation and fault-note keys fall through to 1.
     */
    static int reviewTab(String key) {
        if (key.equals("Adatlap ellenőrzése")) return 3;
        if (key.equals(ASSET_ID_LABEL) || key.equals("Eszköz megnevezése") ||
                key.startsWith("Ismétlődő") || key.equals("Érintésvédelmi osztály")) return 0;
        if (key.startsWith("Mérések mentve") || key.startsWith("Sorrendi") ||
                key.startsWith("Megváltozott érintésvédelmi") || key.startsWith("Védővezető") ||
                key.startsWith("Szigetelési") || key.startsWith("Kimaradt:") ||
                key.contains("mérési hivatkozás")) return 2;
        return 1;
    }

    /**
     * Precedence is NMF, then PENDING, then REVIEW, then MF, so a failed asset is reported NMF
     * even while data is still missing.
     */
    static String verdict(Work work, Asset asset) {
        if (failed(work, asset)) return "NMF";
        if (!missing(work, asset).isEmpty()) return "PENDING";
        if (!asset.reviewed) return "REVIEW";
        return "MF";
    }

    /**
     * Unlike verdict this ignores failed, so a reviewed, complete NMF asset does not need review.
     */
    static boolean needsReview(Work work, Asset asset) {
        return !asset.reviewed || !missing(work, asset).isEmpty();
    }

    /**
     * Any other verdict, including PENDING, gets the in-progress label.
     */
    static String label(String verdict) {
        if (verdict.equals("MF")) return "MF - Megfelelt";
        if (verdict.equals("NMF")) return "NMF - Nem felelt meg";
        if (verdict.equals("REVIEW")) return "Ellenőrzésre vár";
        return "Folyamatban";
    }

    /**
     * REVIEW and PENDING share the UNKNOWN colour.
     */
    static NativeMeasurements.Status colorState(String verdict) {
        if (verdict.equals("MF")) return NativeMeasurements.Status.MF;
        if (verdict.equals("NMF")) return NativeMeasurements.Status.NMF;
        return NativeMeasurements.Status.UNKNOWN;
    }

    /**
     * New distinct keys are counted before anything is added, so exceeding the limit throws with
     * the work unchanged. With 4990 records and 15 new keys, 5005 > 5000 throws.
     */
    static int importRecords(Work work, List<Record> imported) {
        Set<String> keys = new HashSet<>();
        for (Record record: work.records) keys.add(record.key);
        int added = 0;
        for (Record record: imported) if (keys.add(record.key)) added++;
        if (work.records.size() + added > MAX_RECORDS) {
            throw new IllegalArgumentException("Túl sok mérési rekord. Kezdj külön munkát.");
        }
        // Duplicates inside the import are added once, because work.record finds the first copy
        // before the second is reached.
        for (Record record: imported) if (work.record(record.key) == null) work.records.add(record);
        boolean changed = false;
        // An import from another source invalidates the approved sequence pairing.
        if (work.sequenceMode && work.sequenceAppliedRevision >= 0) {
            // Only the first imported record's source is compared, and an empty import also counts
            // as a change.
            if (imported.isEmpty() || !sourceKey(imported.get(0)).equals(work.sequenceSource)) changed = true;
        }
        if (changed) {
            work.sequenceAppliedRevision = -1;
            // Ready assets lose their review approval because their pairing must be approved
            // again.
            for (Asset asset: work.assets) if (asset.sequenceReady) asset.reviewed = false;
        }
        // Revision rises only when records were added or the pairing was reset.
        if (added > 0 || changed) work.change(null);
        return added;
    }

    /**
     * All keys are validated before any mutation, so a rejected list leaves the bindings
     * untouched. Repeated keys, unknown keys and keys owned by another asset all throw.
     */
    static void bind(Work work, Asset asset, List<String> measurementKeys) {
        Set<String> local = new HashSet<>();
        for (String key: measurementKeys) {
            if (!local.add(key) || work.record(key) == null) throw new IllegalArgumentException("Hibás mérési hivatkozás.");
            Asset owner = work.owner(key);
            if (owner != null && owner != asset) throw new IllegalArgumentException("A mérés már másik eszközhöz tartozik: " + owner.id);
        }
        // List equality is order-sensitive, so reordering the same keys still counts as a change.
        if (!asset.bindings.equals(measurementKeys)) {
            asset.bindings.clear();
            asset.bindings.addAll(measurementKeys);
            asset.sequenceAssigned = false;
            // A changed binding on a ready asset withdraws the approved sequence pairing.
            if (work.sequenceMode && asset.sequenceReady) work.sequenceAppliedRevision = -1;
            work.change(asset);
        }
    }

    /**
     * Builds one Record per measurement, keyed by source hash and measurement id, with null
     * strings turned into "".
     */
    static List<Record> decoded(NativeMeasurements.Project project, String sourceHash, String projectName, String serial) {
        List<Record> result = new ArrayList<>();
        for (NativeMeasurements.Measurement measurement: project.measurements) {
            Record record = new Record();
            record.id = nz(measurement.id);
            record.key = sourceHash + ":" + record.id;
            record.type = nz(measurement.type);
            record.path = nz(measurement.path);
            record.date = nz(measurement.date);
            record.comment = nz(measurement.comment);
            record.sourceHash = sourceHash;
            record.project = projectName;
            record.serial = serial;
            record.instrument = nz(measurement.instrument);
            record.status = measurement.summary().name();
            record.error = measurement.error;
            record.rawOverall = measurement.rawOverallStatus;
            copyItems(measurement.results, record.results, true);
            // Overwrites each copied result status with the effective status, relying on copyItems
            // keeping order and size.
            for (int i = 0; i < measurement.results.size(); i++) {
                NativeMeasurements.Value raw = measurement.results.get(i);
                record.results.get(i).status = ResultPresentation.effective(measurement, raw).name();
            }
            copyItems(measurement.parameters, record.parameters, false);
            copyItems(measurement.limits, record.limits, false);
            result.add(record);
        }
        return result;
    }

    static String nz(String value) {
        return value == null ? "" : value;
    }

    /**
     * Scans from the newest asset backward and returns the untrimmed location of the first with a
     * non-blank one, or "" when none has one.
     */
    static String inheritedLocation(Work work) {
        for (int i = work.assets.size() - 1; i >= 0; i--) {
            if (!work.assets.get(i).location.trim().isEmpty()) return work.assets.get(i).location;
        }
        return "";
    }

    /**
     * True only for an asset that still looks freshly created. Any flag, binding, repeat count,
     * class other than "I" or filled field makes it non-blank.
     */
    static boolean blankDraft(Asset asset) {
        if (asset.hasExplicitId || asset.sequenceReady || asset.reviewed || !asset.bindings.isEmpty() ||
                asset.skipPe || asset.skipIso || asset.repeatPe != 0 || asset.repeatIso != 0 ||
                !asset.protection.equals("I")) {
            return false;
        }
        // matches needs the whole id to fit, so "KSZ-012" passes and "KSZ-12" does not.
        if (!asset.id.isEmpty() && !asset.id.matches("KSZ-[0-9]{3,}")) return false;
        if (!asset.name.trim().isEmpty() && !asset.name.equals("Új eszköz")) return false;
        for (String value: new String[] {asset.manufacturer, asset.model, asset.serial, asset.location,
                asset.note, asset.operation, asset.manualPe, asset.manualIso, asset.manualPeLimit,
                asset.manualIsoLimit, asset.manualIsoVoltage}) {
            if (!value.trim().isEmpty()) return false;
        }
        for (String value: asset.visual) if (!value.isEmpty()) return false;
        return true;
    }

    static boolean isDraft(Work work, Asset asset) {
        // With visit order, assets whose sequence has not started are kept.
        if (work.useVisitOrder && asset.sequenceStartedAt == 0) return false;
        return blankDraft(asset);
    }

    /**
     * Walks backward so removals do not shift the indices still to be visited; revision rises only
     * if something was removed.
     */
    static int discardBlankDrafts(Work work) {
        int before = work.assets.size();
        for (int i = work.assets.size() - 1; i >= 0; i--) {
            if (isDraft(work, work.assets.get(i))) work.assets.remove(i);
        }
        int removed = before - work.assets.size();
        if (removed > 0) work.change(null);
        return removed;
    }

    /**
     * With status false the saved status is ""; null values become "".
     */
    private static void copyItems(List<NativeMeasurements.Value> source, List<Item> target, boolean status) {
        for (NativeMeasurements.Value item: source) {
            Item saved = new Item();
            saved.id = item.id;
            saved.value = item.value == null ? "" : item.value;
            saved.rawStatus = item.rawStatus;
            saved.status = status ? item.status.name() : "";
            target.add(saved);
        }
    }

    /**
     * Records without a source hash fall back to a key built from project and serial.
     */
    static String sourceKey(Record record) {
        return record.sourceHash.isEmpty()
                ? "legacy:" + record.project + ":" + record.serial : record.sourceHash;
    }

    /**
     * A null or empty source selects every record.
     */
    static List<Record> recordsFrom(Work work, String source) {
        List<Record> result = new ArrayList<>();
        for (Record record: work.records) {
            if (source == null || source.isEmpty() || source.equals(sourceKey(record))) {
                result.add(record);
            }
        }
        return result;
    }

    /**
     * Joins texts with newlines, adding none before the first.
     */
    static void append(StringBuilder builder, String text) {
        if (builder.length() > 0) builder.append('\n');
        builder.append(text);
    }

    /**
     * Unlisted ids get a generic label carrying the id.
     */
    static String parameterName(String id) {
        switch (id) {
            case "4": return "Uszig";
            case "11": return "Szigetelésmérés módja";
            case "236": return "Vizsgálóáram";
            case "338": return "Áram";
            default: return "Beállítás #" + id;
        }
    }

    /**
     * Unlisted limit ids get a generic label carrying the id.
     */
    static String limitName(String id) {
        switch (id) {
            case "1": return "Rszig alsó határ";
            case "3": return "R / Rpe felső határ";
            default: return "Határérték #" + id;
        }
    }
}

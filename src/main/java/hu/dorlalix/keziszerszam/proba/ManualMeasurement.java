/*
 * Reads, stores and judges the two hand-entered electrical readings on an asset:
 * protective-conductor continuity, which must stay at or below its limit, and insulation
 * resistance, which must reach its limit. Each constant reads and writes its own value and limit
 * fields, and a blank per-asset limit falls back to the work-level default. evaluate parses both
 * the typed reading and the limit into ohms, compares them in the constant's direction and returns
 * "MF", "NMF", "NA", EMPTY or REVIEW. colorState turns that result into a display status, and
 * display formats the typed value.
 */
package hu.dorlalix.keziszerszam.proba;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Manually entered protective-conductor and insulation measurements with their limits. */
enum ManualMeasurement {
    PE("Védővezető-folytonosság", "\u03a9", true),
    ISO("Szigetelési ellenállás", "M\u03a9", false);
    static final String EMPTY = "Üres / nem mért", REVIEW = "Ellenőrizendő";
    /**
     * Accepts an optional comparison sign, a number with a dot or comma decimal, and an optional
     * ohm unit with milli, kilo or mega prefix, with optional spaces between the parts.
     */
    private static final Pattern INPUT = Pattern.compile(
            "([<>]=?|[≤≥])?\\s*([0-9]+(?:[.,][0-9]+)?)\\s*(m\u03a9|\u03a9|k\u03a9|M\u03a9)?");
    final String title, unit;
    /**
     * True means the reading passes at or below the limit, false means at or above it.
     */
    private final boolean maximum;
    ManualMeasurement(String title, String unit, boolean maximum) {
        this.title = title; this.unit = unit; this.maximum = maximum;
    }
    /**
     * Continuity is not required for protection class "II" assets, so evaluate reports "NA" for
     * them; insulation applies to every asset.
     */
    boolean applies(HandtoolData.Asset asset) { return this == ISO || !asset.protection.equals("II"); }
    String value(HandtoolData.Asset asset) { return this == PE ? asset.manualPe : asset.manualIso; }
    void setValue(HandtoolData.Asset asset, String value) {
        if (this == PE) asset.manualPe = value; else asset.manualIso = value;
    }
    String limit(HandtoolData.Work work, HandtoolData.Asset asset) {
        String override = this == PE ? asset.manualPeLimit : asset.manualIsoLimit;
        // A blank override uses the work default, which for insulation also depends on the
        // protection class.
        return override.trim().isEmpty() ? defaultLimit(work, asset) : override;
    }
    String defaultLimit(HandtoolData.Work work, HandtoolData.Asset asset) {
        if (this == PE) return work.manualPeLimit;
        return asset.protection.equals("II") ? work.manualIsoII : work.manualIsoI;
    }
    void setLimit(HandtoolData.Asset asset, String value) {
        if (this == PE) asset.manualPeLimit = value; else asset.manualIsoLimit = value;
    }
    String comparison() { return maximum ? "≤" : "≥"; }
    boolean validLimit(String value) {
        Reading reading = parse(value);
        // A limit must be a plain positive number: "<1" or "0" fail here, so evaluate answers
        // REVIEW instead of comparing against them.
        return reading != null && reading.operator.isEmpty() && reading.ohms.signum() > 0;
    }
    String evaluate(HandtoolData.Work work, HandtoolData.Asset asset) {
        if (!applies(asset)) return "NA";
        String value = value(asset);
        if (value.trim().isEmpty()) return EMPTY;
        Reading reading = parse(value), boundary = parse(limit(work, asset));
        // The limit's validity is checked before its parsed boundary is used, since an unparseable
        // limit gives a null boundary.
        if (reading == null || !validLimit(limit(work, asset))) return REVIEW;
        int cmp = reading.ohms.compareTo(boundary.ohms);
        // Example: an insulation limit "1" and reading ">500" both default to MΩ, so cmp > 0 gives
        // MF. A bound that cannot decide, such as ">0.1" against a continuity limit of 0.3 Ω,
        // falls through to REVIEW.
        switch (reading.operator) {
            case "": return (maximum ? cmp <= 0 : cmp >= 0) ? "MF" : "NMF";
            case "<": case "≤", "<=": if (maximum && cmp <= 0) return "MF";
            if (!maximum && (cmp < 0 || cmp == 0 && reading.operator.equals("<"))) return "NMF"; break;
            case ">": case "≥", ">=": if (!maximum && cmp >= 0) return "MF";
            if (maximum && (cmp > 0 || cmp == 0 && reading.operator.equals(">"))) return "NMF"; break;
        }
        return REVIEW;
    }
    /** Appends the unit to bare numeric values while preserving typed symbols. */
    String display(String value) {
        value = value.trim();
        if (value.isEmpty()) return "—";
        // Text that does not parse is shown exactly as typed.
        return parse(value) == null || value.endsWith("\u03a9") || value.endsWith("\u2126")
                ? value : value + " " + unit;
    }
    static NativeMeasurements.Status colorState(String result) {
        // Non-applicable and unmeasured results share the neutral status; every other result is
        // coloured by HandtoolData.
        if (result.equals(EMPTY) || result.equals("NA")) return NativeMeasurements.Status.EMPTY;
        return HandtoolData.colorState(result);
    }
    private Reading parse(String text) {
        // The Ohm sign U+2126 is folded into Greek omega so both spellings match INPUT.
        Matcher match = INPUT.matcher(text.trim().replace('\u2126', '\u03a9'));
        if (!match.matches()) return null;
        // A bare number takes the measurement's own unit, so "2" is 2 MΩ for insulation but 2 Ω
        // for continuity; "250 kΩ" scales to 250000.
        String suffix = match.group(3) == null ? unit : match.group(3);
        int scale = suffix.equals("M\u03a9") ? 6 : suffix.equals("k\u03a9") ? 3
                : suffix.equals("m\u03a9") ? -3 : 0;
        BigDecimal number = new BigDecimal(match.group(2).replace(',', '.')).scaleByPowerOfTen(scale);
        String operator = match.group(1) == null ? "" : match.group(1);
        // "<0" is rejected because no resistance lies below zero.
        if (operator.equals("<") && number.signum() == 0) return null;
        return new Reading(number, operator);
    }
    private static final class Reading {
        final BigDecimal ohms; final String operator;
        Reading(BigDecimal ohms, String operator) {
            this.ohms = ohms; this.operator = operator;
        }
    }
}

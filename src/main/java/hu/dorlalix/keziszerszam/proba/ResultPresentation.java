/*
 * Turns measurement results into what the screen shows: unit symbols, effective and summary
 * statuses for filtering, light-mode colours, and Hungarian labels for statuses, measurement types
 * and result IDs. ReaderColors uses color and background as its light palette, and
 * ReaderTheme.mapped recognises color values among design colours.
 */
package hu.dorlalix.keziszerszam.proba;

/** Presentation vocabulary for measurement results. */
final class ResultPresentation {
    static String displayValue(String value) {
        // A null value gives an empty string. Otherwise "5 kOhm" becomes "5 kΩ" and "12 Percent"
        // becomes "12 %".
        if (value == null) return "";
        // Replace unit words with their symbols.
        return value.replace("MOhm", "MΩ").replace("kOhm", "kΩ")
                .replace("Ohm", "Ω").replace("Percent", "%");
    }

    /** Non-empty values of rows that were not measured count as unknown. */
    static NativeMeasurements.Status effective(NativeMeasurements.Measurement measurement,
                                               NativeMeasurements.Value value) {
        // Example: an unmeasured row holding an MF value shows as UNKNOWN, while an EMPTY value
        // stays EMPTY; measured rows keep their own status.
        return !measurement.measured && value.status != NativeMeasurements.Status.EMPTY
                ? NativeMeasurements.Status.UNKNOWN : value.status;
    }

    /** Summary status decides the visible filtering. */
    static boolean matches(int filter, NativeMeasurements.Measurement measurement) {
        NativeMeasurements.Status summary = measurement.summary();
        // Filter 1 shows NMF and UNKNOWN summaries together, 2 only MF and 3 only EMPTY, while 0
        // or any other number shows every row. UNASSESSED summaries therefore appear only under
        // show-all.
        switch (filter) {
            case 1: return summary == NativeMeasurements.Status.NMF
                    || summary == NativeMeasurements.Status.UNKNOWN;
            case 2: return summary == NativeMeasurements.Status.MF;
            case 3: return summary == NativeMeasurements.Status.EMPTY;
            default: return true;
        }
    }

    /**
     * EMPTY and any status without a case share the default colour. These values double as
     * ReaderColors' light result text and as keys in ReaderTheme.mapped.
     */
    static int color(NativeMeasurements.Status status) {
        switch (status) {
            case MF: return 0xFF176B38;
            case NMF: return 0xFFB3261E;
            case UNASSESSED: return 0xFF355B80;
            case UNKNOWN: return 0xFF855400;
            default: return 0xFF596979;
        }
    }

    /**
     * UNASSESSED has no case here, so it shares the default fill with EMPTY.
     */
    static int background(NativeMeasurements.Status status) {
        switch (status) {
            case MF: return 0xFFEAF6ED;
            case NMF: return 0xFFFFEDED;
            case UNKNOWN: return 0xFFFFF4D9;
            default: return 0xFFF0F4F8;
        }
    }

    /**
     * UNKNOWN, like any status without a case, gets the default label.
     */
    static String label(NativeMeasurements.Status status) {
        switch (status) {
            case MF: return "MF";
            case NMF: return "NMF";
            case UNASSESSED: return "Külön nem minősített";
            case EMPTY: return "Üres / nem mért";
            default: return "Nem értelmezett státusz";
        }
    }

    static String measurementType(String mid) {
        // Unlisted MIDs show their raw value after the default text. A switch on a null String
        // throws NullPointerException, so mid must be non-null.
        switch (mid) {
            case "20": return "Földelési ellenállás";
            case "7": return "Védővezető-folytonosság";
            case "4": return "Szigetelési ellenállás";
            case "171": return "Szigetelési ellenállás • összes";
            case "2": return "Feszültség és frekvencia";
            case "14": return "ÁVK automatikus vizsgálata";
            case "16": return "Hurokimpedancia • Zs RCD";
            case "111": return "AUTO TN (RCD)";
            default: return "Mérés • MID " + mid;
        }
    }

    static String resultName(String id) {
        // IDs 21 and 38 both map to "R". Unlisted IDs show their raw value after the default text,
        // and id must be non-null for the switch.
        switch (id) {
            case "1": return "Uln";
            case "2": return "Ulpe";
            case "4": return "Frekvencia";
            case "5": return "U12";
            case "6": return "U13";
            case "7": return "U23";
            case "8": return "Fázissorrend";
            case "9": return "Riso";
            case "10": return "Um";
            case "11": return "R (LN)";
            case "12": return "R (LPE)";
            case "13": return "R (NPE)";
            case "14": return "Um (LN)";
            case "15": return "Um (LPE)";
            case "16": return "Um (NPE)";
            case "21": return "R";
            case "22": return "R+";
            case "23": return "R−";
            case "26": return "Kompenzálás";
            case "34": return "Ipsc";
            case "35": return "Zref";
            case "37": return "XL";
            case "38": return "R";
            case "41": return "Feszültségesés";
            case "43": return "Re";
            case "44": return "Rc";
            case "45": return "Rp";
            case "114": return "Uc";
            case "116": return "tΔ 1× (+)";
            case "117": return "tΔ 1× (−)";
            case "118": return "tΔ 2× (+)";
            case "119": return "tΔ 2× (−)";
            case "120": return "tΔ 5× (+)";
            case "121": return "tΔ 5× (−)";
            case "122": return "tΔ ½× (+)";
            case "123": return "tΔ ½× (−)";
            case "124": return "IΔ (+)";
            case "125": return "IΔ (−)";
            case "205": return "Z";
            case "253": return "Rpe";
            case "261": return "Z (LPE)";
            case "269": return "Z (LN)";
            case "270": return "Ipsc (LN)";
            case "271": return "Ipsc (LPE)";
            default: return "Eredmény #" + id;
        }
    }
}

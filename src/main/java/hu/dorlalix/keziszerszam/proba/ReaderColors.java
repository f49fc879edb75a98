/*
 * Supplies the ARGB colours of the light and dark palettes. Light result colours come from
 * ResultPresentation, so only the dark ones are defined here.
 */
package hu.dorlalix.keziszerszam.proba;

/** Light and dark palette, including the colours of result statuses. */
final class ReaderColors {
    static int background(boolean dark) { return dark ? 0xFF102126 : 0xFFE8F1F2; }
    static int paper(boolean dark) { return dark ? 0xFF1B3037 : 0xFFFBFEFE; }
    static int text(boolean dark) { return dark ? 0xFFEDF6F7 : 0xFF193D47; }
    static int muted(boolean dark) { return dark ? 0xFFA9C3CA : 0xFF46636C; }
    static int accent(boolean dark) { return dark ? 0xFF8BDCD4 : 0xFF176D73; }
    static int border(boolean dark) { return dark ? 0xFF3C5963 : 0xFFC6DADD; }

    /**
     * Statuses without a case, such as EMPTY, get the default colour.
     */
    static int resultText(boolean dark, NativeMeasurements.Status status) {
        if (!dark) return ResultPresentation.color(status);
        switch (status) {
            case MF: return 0xFFA4E8B6;
            case NMF: return 0xFFFFB5B0;
            case UNASSESSED: return 0xFFB6D6FA;
            case UNKNOWN: return 0xFFFFDA95;
            default: return 0xFFBED0DB;
        }
    }

    /**
     * Works like resultText but for fills. In light mode UNASSESSED shares the default fill
     * because ResultPresentation.background has no case for it.
     */
    static int resultBackground(boolean dark, NativeMeasurements.Status status) {
        if (!dark) return ResultPresentation.background(status);
        switch (status) {
            case MF: return 0xFF203E31;
            case NMF: return 0xFF4B2B30;
            case UNASSESSED: return 0xFF243D50;
            case UNKNOWN: return 0xFF463B24;
            default: return 0xFF2D414D;
        }
    }
}

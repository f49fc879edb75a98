/*
 * Lays out a multi-chapter A4 report of electric hand tool inspections on top of VectorPdf, using
 * a single vertical cursor y that every drawing helper reads and advances downward from the top of
 * the page. Every page break goes through page(). It redraws the letterhead, the current section
 * title, a continuation line for the asset being detailed and, while a table is open, that table's
 * column header. The heads, widths, section and detailContext fields hold this shared state, so
 * callers clear heads before free text to keep an old header from repeating. render() fills the
 * chapters in a fixed order, then goes back to write the table of contents and a footer on every
 * page.
 */
package hu.dorlalix.keziszerszam.proba;

import hu.dorlalix.keziszerszam.proba.HandtoolData.Asset;
import hu.dorlalix.keziszerszam.proba.HandtoolData.Item;
import hu.dorlalix.keziszerszam.proba.HandtoolData.Record;
import hu.dorlalix.keziszerszam.proba.HandtoolData.Work;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds the A4 PDF report of the handtool inspection.
 */
final class HandtoolPdf {
    /** Format identifier of this report layout. */
    static final String FORMAT_ID = "GE_HANDTOOL_PDF_8";

    /**
     * Page coordinates run downward from the top edge. Content stays between L and R horizontally,
     * and a page breaks once the cursor would pass BOTTOM, which leaves room for the footer drawn
     * at 817.
     */
    static final float L = 42f, R = 553f, WIDTH = R - L, BOTTOM = 780f; /* margins */
    /**
     * Colors are ARGB ints with full alpha, passed straight to the text, line and border calls.
     */
    static final int INK = 0xFF202824, MUTED = 0xFF4A5D53, LINE = 0xFFAEBDB3, TEAL = 0xFF176D73;
    final Work w;
    final OwnerProfile owner;
    final VectorPdf pdf;
    /**
     * Vertical cursor for the next free position; page() resets it below the page header, and
     * every drawing helper advances it.
     */
    float y;
    /**
     * Captions and column widths of the open table. While heads is non-null, a page break redraws
     * the header, so it is set to null whenever free text follows a table.
     */
    String[] heads;
    float[] widths;
    /**
     * Section title printed under the letterhead of every new page; chapter() and render() replace
     * it.
     */
    String section = "Összesítés";
    /**
     * Maps each chapter title to its 1-based page number in insertion order; render() reads it
     * back to fill the table of contents.
     */
    final LinkedHashMap<String, Integer> contents = new LinkedHashMap<>();
    /**
     * Asset label and serial repeated with a continuation marker at the top of pages that break
     * inside one asset's detail block; empty values mean no continuation line.
     */
    String detailContext = "", detailSerial = "";

    /**
     * Without a profile, the letterhead and cover values come from the work itself.
     */
    HandtoolPdf(Work w, byte[] reg, byte[] bold, byte[] logo) throws IOException {
        this(w, reg, bold, logo, null);
    }

    /**
     * When the profile has a logo, it takes precedence over the supplied default logo.
     */
    HandtoolPdf(Work w, byte[] reg, byte[] bold, byte[] logo, OwnerProfile owner) throws IOException {
        this.w = w;
        this.owner = owner;
        pdf = new VectorPdf(reg, bold, owner != null && owner.hasLogo() ? owner.logo() : logo);
        /* The profile company, or the work's issuer without a profile, becomes the PDF author. */
        pdf.author = owner == null ? w.issuer : owner.company;
    }

    /**
     * Rejects a work without assets before anything is drawn. IllegalArgumentExceptions from
     * layout or data are rethrown as IOException with the same message, so callers handle a single
     * exception type.
     */
    static byte[] create(Work w, byte[] reg, byte[] bold, byte[] logo) throws IOException {
        if (w.assets.isEmpty()) throw new IOException("Adj legalább egy eszközt a munkához.");
        try {
            return new HandtoolPdf(w, reg, bold, logo).render();
        } catch (IllegalArgumentException cause) {
            throw new IOException(cause.getMessage(), cause);
        }
    }

    /**
     * In the profile variant, a missing profile fails at once, and validateActivation runs before
     * the asset check, so its errors take precedence.
     */
    static byte[] create(Work w, byte[] reg, byte[] bold, byte[] logo,
                         OwnerProfile owner) throws IOException {
        if (owner == null) throw new IOException("Előbb véglegesítsd a saját fejlécet és alapadatokat.");
        owner.validateActivation();
        if (w.assets.isEmpty()) throw new IOException("Adj legalább egy eszközt a munkához.");
        try {
            return new HandtoolPdf(w, reg, bold, logo, owner).render();
        } catch (IllegalArgumentException cause) {
            throw new IOException(cause.getMessage(), cause);
        }
    }

    /**
     * Shortens a label until it fits within max points. Each pass drops four characters and
     * appends an ellipsis, so after the first pass the text loses one real character per pass:
     * "abcdefgh" becomes "abcd..." and then "abc...". Strings of three characters or fewer are
     * returned even when too wide.
     */
    String fit(String s, float size, boolean bold, float max) {
        String out = s.replace('\n', ' ');
        while (out.length() > 3 && pdf.width(out, size, bold) > max) {
            out = out.substring(0, out.length() - 4) + "...";
        }
        return out;
    }

    /**
     * Centers text within the margins at x = L + (WIDTH - text width) / 2, so a 100-point text
     * starts at 42 + 205.5 = 247.5.
     */
    void center(String s, float y, float size, boolean bold, int color) {
        pdf.text(s, L + (WIDTH - pdf.width(s, size, bold)) / 2f, y, size, bold, color);
    }

    /**
     * Starts a new page and draws its fixed header. The profile logo is used when present and a
     * text mark otherwise; address and contact lines appear only with a profile. The section title
     * may wrap, 17 points per line, before the cursor settles below it.
     */
    void page() {
        pdf.page();
        String insp = owner == null ? w.inspector : owner.inspector;
        String issuer = owner == null ? w.issuer : owner.company;
        if (owner != null && owner.hasLogo()) pdf.logo(L, 24, 31, 35);
        else pdf.text("GE", L, 48, 21, true, TEAL);
        pdf.text(fit(insp.isEmpty() ? "Felülvizsgáló" : insp, 10, true, 461f), L + 44, 31, 10, true, INK);
        pdf.text(fit(issuer, 8, true, 461f), L + 44, 46, 8, true, INK);
        if (owner != null) {
            pdf.text(fit(owner.address, 7.5f, false, 461f), L + 44, 58, 7.5f, false, MUTED);
            pdf.text(fit(owner.contact, 7.2f, false, 461f), L + 44, 70, 7.2f, false, MUTED);
        }
        pdf.border(L, 96, WIDTH, 36, LINE);
        center("VILLAMOS KÉZISZERSZÁMOK", 110, 10, true, INK);
        center("VILLAMOS BIZTONSÁGI FELÜLVIZSGÁLATA", 125, 10, true, INK);
        y = 170;
        for (String line : pdf.wrap(section, 12, true, WIDTH)) {
            pdf.text(line, L, y, 12, true, INK);
            y += 17;
        }
        y += 10;
        // Inside an asset's detail block, the new page repeats the asset's identity and serial, so
        // a table split across pages stays attributable.
        if (!detailContext.isEmpty()) {
            pdf.text(fit(detailContext + " (folytatás)", 8.5f, true, WIDTH), L, y, 8.5f, true, INK);
            y += 17;
            paragraph("Szerszám gyári száma: " + detailSerial, 8.5f, true, INK, 3);
        }
        // Redraws the open table's header; table() relies on this when it breaks the page itself.
        if (heads != null) header();
    }

    /**
     * Resets table and continuation state before breaking, so the chapter's first page shows
     * neither. The page number is recorded after page(), so it refers to the new page, counted
     * from 1.
     */
    void chapter(String title) {
        section = title;
        heads = null;
        detailContext = "";
        detailSerial = "";
        page();
        contents.put(title, pdf.pageCount());
    }

    /**
     * Draws a row frame plus a vertical divider after every column except the last, whose right
     * edge is the frame itself. Each table here uses widths summing to WIDTH (511), so the last
     * column ends exactly at the frame.
     */
    void grid(float y, float h) {
        pdf.border(L, y, WIDTH, h, LINE);
        float x = L;
        for (int i = 0; i < widths.length - 1; i++) {
            x += widths[i];
            pdf.rect(x, y, 0.4f, h, LINE);
        }
    }

    /**
     * Scales the JPEG uniformly to the largest size that fits the box and centers it. For example,
     * a 1000 by 500 image in a 210 by 100 box gets f = min(0.21, 0.2) = 0.2, is drawn 200 by 100,
     * and is shifted 5 points right.
     */
    void picture(byte[] jpeg, float x, float y, float w, float h) throws IOException {
        int[] s = VectorPdf.jpegSize(jpeg);
        float f = Math.min(w / s[0], h / s[1]);
        float dw = s[0] * f, dh = s[1] * f;
        pdf.image(jpeg, x + (w - dw) / 2f, y + (h - dh) / 2f, dw, dh);
    }

    /**
     * Right-aligns text so that it ends at the given x; used for page numbers.
     */
    void right(String s, float right, float y, float size, boolean bold, int color) {
        pdf.text(s, right - pdf.width(s, size, bold), y, size, bold, color);
    }

    /**
     * Breaks the page when the next height points would cross BOTTOM; the cursor then sits below
     * the new page's header.
     */
    void ensure(float height) {
        if (y + height > BOTTOM) page();
    }

    /**
     * Wraps to the full width and checks each line separately, so a long paragraph can continue
     * across pages. The baseline sits size points below the cursor and each line advances size +
     * 4, for example 13 points for 9-point text.
     */
    void paragraph(String s, float size, boolean bold, int color, float after) {
        for (String line : pdf.wrap(s, size, bold, WIDTH)) {
            ensure(size + 8);
            pdf.text(line, L, y + size, size, bold, color);
            y += size + 4;
        }
        y += after;
    }

    /**
     * Clears the table header first so a break here cannot repeat an old header, and asks for 48
     * points so a heading is not left alone at the foot of a page.
     */
    void title(String s) {
        heads = null;
        ensure(48);
        y += 10;
        paragraph(s, 11, true, INK, 6);
    }

    /**
     * Opens a table. With fewer than 50 points left, the header goes to the next page through
     * page(); otherwise it is drawn in place.
     */
    void table(String[] caption, float[] width) {
        heads = caption;
        widths = width;
        if (y + 50 > BOTTOM) page();
        else header();
    }

    /**
     * Header cells wrap inside 7 points of padding on each side, and the row height follows the
     * tallest cell: h lines give h * 12 + 12, so two lines give 36.
     */
    void header() {
        List<List<String>> lines = new ArrayList<>();
        int h = 1;
        for (int i = 0; i < heads.length; i++) {
            List<String> wrapped = pdf.wrap(heads[i], 8, true, widths[i] - 14);
            lines.add(wrapped);
            h = Math.max(h, wrapped.size());
        }
        float row = h * 12 + 12;
        float x = L;
        for (int i = 0; i < heads.length; i++) {
            float yy = y + 14;
            for (String line : lines.get(i)) {
                pdf.text(line, x + 7, yy, 8, true, INK);
                yy += 12;
            }
            x += widths[i];
        }
        grid(y, row);
        y += row;
    }

    /**
     * bold is the index of the column drawn in bold; -1 bolds none.
     */
    void row(String[] cells, int color, int bold) {
        row(cells, color, bold, null);
    }

    /**
     * Each row is h * 11 + 10 points tall, where h is the line count of the tallest wrapped cell.
     * When colors is given, it recolors column 1 line by line by wrapped-line index, falling back
     * to color past its end.
     */
    void row(String[] cells, int color, int bold, List<Integer> colors) {
        List<List<String>> texts = new ArrayList<>();
        int h = 1;
        for (int i = 0; i < cells.length; i++) {
            List<String> lines = pdf.wrap(cells[i], 8.2f, i == bold, widths[i] - 14);
            texts.add(lines);
            h = Math.max(h, lines.size());
        }
        /* A short row moves as one block; a row taller than an empty
         * page is the only case allowed to continue across the fold. */
        if (h * 11 + 10 < 500 && y + h * 11 + 10 > BOTTOM) page();
        // Draws the row in slices that fit the remaining space, repeating the header on each new
        // page through page(). With under 32 points left, the page breaks first; otherwise a slice
        // takes as many 11-point lines as fit above BOTTOM minus 10, at least one. With y = 700
        // that is (780 - 700 - 10) / 11 = 6 lines.
        for (int start = 0; start < h;) {
            if (y + 32 > BOTTOM) page();
            int slice = Math.min(h - start, Math.max(1, (int) ((BOTTOM - y - 10) / 11)));
            float rh = slice * 11 + 10;
            float x = L;
            for (int i = 0; i < cells.length; i++) {
                for (int j = start; j < Math.min(texts.get(i).size(), start + slice); j++) {
                    // Only column 1 takes per-line colors, matching compactMeasurement, which
                    // stores one color per wrapped piece of each result line.
                    int c = i == 1 && colors != null && j < colors.size()
                            ? colors.get(j) : color;
                    pdf.text(texts.get(i).get(j), x + 7, y + 13 + (j - start) * 11,
                            8.2f, i == bold, c);
                }
                x += widths[i];
            }
            grid(y, rh);
            y += rh;
            start += slice;
        }
    }

    /**
     * Colors the whole row from the state code through HandtoolData.colorState.
     */
    void stateRow(String[] cells, String state, int bold) {
        row(cells, ResultPresentation.color(HandtoolData.colorState(state)), bold);
    }

    /**
     * Blank values print nothing; otherwise the text goes out as a plain paragraph after closing
     * any open table.
     */
    void info(String caption, String value) {
        if (value.trim().isEmpty()) return;
        heads = null;
        paragraph(caption + ": " + value, 9, false, INK, 2);
    }

    /**
     * Collects the trimmed, non-empty serial numbers of records bound to assets whose measurements
     * are current, deduplicated in first-seen order; manual-input works yield an empty set.
     */
    static Set<String> sourceSerials(Work work) {
        Set<String> serials = new LinkedHashSet<>();
        if (work.manualInput) return serials;
        for (Asset asset : work.assets) {
            if (!HandtoolData.currentMeasurements(work, asset)) continue;
            for (Record record : work.bound(asset)) {
                String value = record.serial.trim();
                if (!value.isEmpty()) serials.add(value);
            }
        }
        return serials;
    }

    /**
     * Returns review text for the instrument, or an empty string when none is needed. Manual input
     * needs a non-blank name, serial and calibration. Otherwise nothing is flagged without a
     * profile or without source serials. The only accepted case is exactly one source serial equal
     * to the profile's trimmed serial, so two serials, or a blank profile serial, produce the
     * message.
     */
    static String instrumentIssue(Work work, OwnerProfile owner) {
        if (work.manualInput) {
            return work.manualInstrument.trim().isEmpty()
                    || work.manualInstrumentSerial.trim().isEmpty()
                    || work.manualCalibration.trim().isEmpty()
                    ? "Ellenőrizd a használt műszer nevét, gyári számát és kalibrálási dátumát a Munka alapadatai alatt."
                    : "";
        }
        Set<String> serials = sourceSerials(work);
        if (owner == null || serials.isEmpty()) return "";
        return serials.size() == 1 && serials.contains(owner.instrumentSerial.trim())
                ? "" : "A mérési forrás gyári száma eltér a profilban rögzített műszerétől, vagy a profilban nincs gyári szám. A kalibrálás ellenőrizendő.";
    }

    /**
     * Writes one asset's detail block: a heading colored by the verdict, identity lines, and
     * review reasons, then one table of visual checks, the operation test and measurements.
     */
    void asset(Asset a) {
        heads = null;
        // The context is cleared before ensure() so that a break made for the heading does not
        // print a continuation line. It is set right afterwards, so later breaks inside this
        // asset's tables repeat its identity.
        detailContext = "";
        detailSerial = "";
        /* Reserve room for the asset heading and its first table rows. */
        ensure(270);
        detailContext = a.id + " - " + a.name;
        detailSerial = a.serial;
        String verdict = HandtoolData.verdict(w, a);
        int verdictColor = ResultPresentation.color(HandtoolData.colorState(verdict));
        paragraph((a.id.isEmpty() ? "Azonosító nélkül" : a.id) + " | " + a.name + " | "
                + HandtoolData.label(verdict), 10, true, verdictColor, 2);
        List<String> identity = new ArrayList<>();
        if (!a.manufacturer.isEmpty()) identity.add(a.manufacturer);
        if (!a.model.isEmpty()) identity.add(a.model);
        identity.add(a.protection + ". ÉV-osztály");
        if (!a.location.isEmpty()) identity.add(a.location);
        paragraph(String.join(" | ", identity), 8.0f, false, MUTED, 2);
        paragraph("Szerszám gyári száma: " + a.serial, 8.5f, true, INK, 3);
        List<String> reviews = HandtoolData.reviewReasons(w, a);
        if (!reviews.isEmpty()) {
            paragraph("Hiányzó / ellenőrizendő: " + String.join(" ", reviews), 8.5f, false,
                    ResultPresentation.color(NativeMeasurements.Status.UNKNOWN), 4);
        }
        /* Bound measurements are listed only while they are current for the asset. */
        List<Record> assetRecords = HandtoolData.currentMeasurements(w, a)
                ? w.bound(a) : Collections.emptyList();
        table(new String[]{"Vizsgálat / mérési pont", "Eredmény / megállapítás", "Beállítás / körülmény", "Állapot"},
                new float[]{135, 166, 140, 70});
        // For the four visual checks, NA prints a muted row with the asset note, MF reads as
        // passed, any other non-empty code reads as failed, and an empty value reads as missing.
        for (int i = 0; i < 4; i++) {
            String value = a.visual[i];
            if (value.equals("NA")) row(new String[]{HandtoolData.CHECK_NAMES[i], "Nem alkalmazható",
                    a.note, "NA"}, MUTED, 3);
            else stateRow(new String[]{HandtoolData.CHECK_NAMES[i], value.isEmpty() ? "Nincs rögzített eredmény"
                    : value.equals("MF") ? "Megfelelő" : "Nem megfelelő",
                    "Szemrevételezés", value.isEmpty() ? "HIÁNYZIK" : value}, value, 3);
        }
        // NV means the operation test was left out because of a recorded fault; the note column
        // carries the explanation.
        if (a.operation.equals("NV")) row(new String[]{"Működési próba", "Elmaradt a rögzített hiba miatt", a.note,
                a.operation}, MUTED, 3);
        else stateRow(new String[]{"Működési próba", a.operation.equals("MF") ? "Rendellenesség nem rögzített"
                        : a.operation.equals("NMF") ? "Nem felelt meg" : "Nincs rögzített eredmény",
                "Felülvizsgálói ellenőrzés", a.operation.isEmpty() ? "HIÁNYZIK" : a.operation},
                a.operation, 3);
        // Manual works list every ManualMeasurement in enum order in place of bound records.
        if (w.manualInput) {
            for (ManualMeasurement manual : ManualMeasurement.values()) {
                manualMeasurement(a, manual);
            }
        } else {
            // The flags record whether any listed record covers the protective conductor or
            // insulation, so that missing ones get a placeholder row.
            boolean peSeen = false, isoSeen = false;
            for (Record record : assetRecords) {
                peSeen |= record.pe();
                isoSeen |= record.insulation();
                compactMeasurement(record);
            }
            // Class II tools are reported as not applicable for the protective conductor
            // regardless of records; insulation has no such exemption.
            if (a.protection.equals("II")) {
                row(new String[]{"Védővezető-folytonosság", "Nem alkalmazható",
                        "II. érintésvédelmi osztály", "NA"}, MUTED, 3);
            } else if (!peSeen) {
                // A skip flag replaces the pending text with the recorded reason, but the row is
                // still colored and labelled as missing.
                stateRow(new String[]{"Védővezető-folytonosság", "Nincs hozzárendelt mérési eredmény",
                        a.skipPe ? a.skipReason : "Vizsgálat hátravan", "HIÁNYZIK"}, "PENDING", 3);
            }
            if (!isoSeen) {
                stateRow(new String[]{"Szigetelési ellenállás", "Nincs hozzárendelt mérési eredmény",
                        a.skipIso ? a.skipReason : "Vizsgálat hátravan", "HIÁNYZIK"}, "PENDING", 3);
            }
        }
        // Closes the table so the note and any later page do not repeat its header, and clears the
        // context so the next asset starts without a continuation line.
        heads = null;
        y += 5;
        if (!a.note.isEmpty()) paragraph("Megjegyzés / intézkedés: " + a.note, 8.0f, false, verdictColor, 5);
        y += 7;
        detailContext = "";
        detailSerial = "";
    }

    /**
     * Renders one manually entered measurement. NA from evaluate gives a not-applicable row.
     * Otherwise the setting column states the comparison and limit, or asks for review when the
     * limit is invalid, and insulation adds the test voltage when one was entered.
     */
    void manualMeasurement(Asset a, ManualMeasurement manual) {
        String status = manual.evaluate(w, a);
        if ("NA".equals(status)) {
            row(new String[]{manual.title, "Nem alkalmazható", "II. érintésvédelmi osztály",
                    "NA"}, MUTED, 3);
            return;
        }
        String limit = manual.limit(w, a);
        String setting = "Kézzel rögzített mérés\nHatárérték "
                + (manual.validLimit(limit) ? manual.comparison() + " " + manual.display(limit) : "ellenőrizendő");
        if (manual == ManualMeasurement.ISO && !a.manualIsoVoltage.trim().isEmpty()) {
            setting += "\nVizsgálófeszültség (V): " + a.manualIsoVoltage;
        }
        row(new String[]{manual.title, manual.display(manual.value(a)), setting, status},
                ResultPresentation.color(ManualMeasurement.colorState(status)), 3);
    }

    /**
     * Packs all results of one bound record into a single row. Each result line is wrapped on its
     * own, at the width and size that row() uses for column 1. One color is stored per wrapped
     * piece, and row() reads these colors by line index.
     */
    void compactMeasurement(Record record) {
        StringBuilder result = new StringBuilder();
        List<Integer> colors = new ArrayList<>();
        for (Item item : record.results) {
            String line = ResultPresentation.resultName(item.id) + ": "
                    + ResultPresentation.displayValue(item.value) + " [" + HandtoolData.itemLabel(item.status) + "]";
            HandtoolData.append(result, line);
            int color;
            // Status strings that do not name a Status constant fall back to UNKNOWN instead of
            // aborting the report.
            try {
                color = ResultPresentation.color(NativeMeasurements.Status.valueOf(item.status));
            } catch (Exception ignored) {
                color = ResultPresentation.color(NativeMeasurements.Status.UNKNOWN);
            }
            for (String ignored : pdf.wrap(line, 8.2f, false, widths[1] - 14)) {
                colors.add(color);
            }
        }
        // A record without results still gets one line, showing its error or a placeholder and
        // colored by the record state.
        if (result.length() == 0) {
            result.append(record.error.isEmpty() ? "Nincs eltárolt részeredmény" : record.error);
            colors.add(ResultPresentation.color(record.state()));
        }
        String settings = record.settings();
        if (!record.date.isEmpty()) settings += (settings.isEmpty() ? "" : "\n") + "Idő: " + record.date;
        if (!record.comment.isEmpty()) settings += "\nMegjegyzés: " + record.comment;
        // The first column names the measurement and its location; demo records omit the project.
        row(new String[]{record.title() + "\n" + (record.demo ? "" : record.project + " / ") + record.path,
                result.toString(), settings, ResultPresentation.label(record.state())},
                ResultPresentation.color(record.state()), 3, colors);
    }

    /**
     * Full layout for one record not assigned to any asset: a heading with the instrument verdict,
     * a source line, then a table with one row per result. The point, settings and instrument
     * label appear only on the first row.
     */
    void measurement(Record record) {
        heads = null;
        ensure(100);
        y += 7;
        paragraph(record.title() + " | Műszer minősítése: " + ResultPresentation.label(
                record.state()), 8.5f, true, ResultPresentation.color(record.state()), 3);
        paragraph((record.demo ? "SZIMULÁLT MINTAADAT" : "Letöltött mérés") + " | "
                + record.project, 7.5f, false, MUTED, 4);
        String point = record.path + (record.date.isEmpty() ? "" : "\nIdő: " + record.date)
                + "\nMérési ID: " + record.id;
        table(new String[]{"Mérési pont", "Eredmények", "Beállítások / határértékek", "Műszer"},
                new float[]{139, 151, 158, 63});
        // A record without results becomes a single row carrying its error or a placeholder.
        if (record.results.isEmpty()) {
            row(new String[]{point, record.error.isEmpty() ? "Nincs eltárolt részeredmény" : record.error,
                    record.settings(), ResultPresentation.label(record.state())},
                    ResultPresentation.color(record.state()), 3);
        } else for (int i = 0; i < record.results.size(); i++) {
            Item item = record.results.get(i);
            NativeMeasurements.Status status;
            try {
                status = NativeMeasurements.Status.valueOf(item.status);
            } catch (Exception ignored) {
                status = NativeMeasurements.Status.UNKNOWN;
            }
            row(new String[]{i == 0 ? point : "", ResultPresentation.resultName(item.id) + ": "
                            + ResultPresentation.displayValue(item.value) + "\n"
                            + HandtoolData.itemLabel(item.status),
                    i == 0 ? record.settings() : "",
                    i == 0 ? ResultPresentation.label(record.state()) : ""},
                    ResultPresentation.color(status), 3);
        }
        heads = null;
        if (!record.comment.isEmpty()) info("Műszerben tárolt megjegyzés", record.comment);
        y += 7;
    }

    /**
     * Builds the whole document in a fixed order and returns the finished bytes. The table of
     * contents page is reserved early and filled only after every chapter has recorded its page
     * number.
     */
    byte[] render() throws IOException {
        section = "MINŐSÍTŐ IRAT ÉS MÉRÉSI JEGYZŐKÖNYV";
        page();
        // The first page holds the identity table; the inspection date and the issue date both
        // show the work date.
        table(new String[]{"Azonosító adatok", ""}, new float[]{155, 356});
        row(new String[]{"Jegyzőkönyv száma", w.number}, INK, -1);
        row(new String[]{"Megrendelő", w.customer}, INK, -1);
        row(new String[]{"Vizsgálat helyszíne", w.site}, INK, -1);
        row(new String[]{"Vizsgálat oka", "Időszakos kéziszerszám-vizsgálat"}, INK, -1);
        row(new String[]{"Vizsgálat / kiállítás", w.date + " / " + w.date}, INK, -1);
        row(new String[]{"Felülvizsgáló", owner == null ? w.inspector : owner.inspector}, INK, -1);
        if (owner != null) {
            row(new String[]{"Képesítés / bizonyítvány", owner.certificate}, INK, -1);
            if (!owner.tax.isEmpty()) row(new String[]{"Kiállító adószáma", owner.tax}, INK, -1);
        }
        /* The measurement source counts as the profile instrument only when
         * its single serial number matches the profile's. */
        Set<String> sourceSerials = sourceSerials(w);
        // With a profile serial of A1, source serials {A1} count as the same instrument. Source
        // serials {A1, B2}, or a blank profile serial, mark a different instrument, which replaces
        // the instrument name and calibration with review text.
        boolean differentInstrument = owner != null && !sourceSerials.isEmpty()
                && !(sourceSerials.size() == 1 && sourceSerials.contains(owner.instrumentSerial.trim()));
        String instrument = w.manualInput ? w.manualInstrument
                : differentInstrument ? "Bluetooth-os mérési forrás"
                : owner == null ? w.instrument : owner.instrument;
        // The serial row lists the collected source serials, separated by commas, falling back to
        // the profile's serial; the row is omitted when the result is empty.
        String instrumentSerial = w.manualInput ? w.manualInstrumentSerial
                : !sourceSerials.isEmpty()
                ? String.join(", ", sourceSerials) : owner == null ? "" : owner.instrumentSerial;
        String calibration = w.manualInput ? w.manualCalibration
                : differentInstrument ? "Ellenőrizendő" : owner == null ? w.calibration : owner.calibration;
        row(new String[]{"Műszer", instrument}, INK, -1);
        if (!instrumentSerial.isEmpty()) row(new String[]{"Műszer gyári száma", instrumentSerial}, INK, -1);
        row(new String[]{"Kalibrálás dátuma", calibration}, INK, -1);
        String instrumentReview = instrumentIssue(w, owner);
        // The review flag adds the draft banner here and the VÁZLAT mark to every page footer.
        boolean review = !instrumentReview.isEmpty()
                || w.assets.stream().anyMatch(asset -> HandtoolData.needsReview(w, asset));
        if (review) {
            heads = null;
            paragraph("VÁZLAT – ellenőrzendő adatok vagy hiányos vizsgálat", 9, true, 0xFF855400, 4);
            if (!instrumentReview.isEmpty()) paragraph(instrumentReview, 8, false, INK, 4);
        }
        heads = null;
        ensure(160);
        y += 15;
        // With a stored signature image, demo works draw a labelled placeholder box and real works
        // place the scaled image. Without one, a signature line with the inspector's name is
        // drawn.
        if (owner != null && owner.evidence.hasSignature()) {
            if (w.demo) {
                pdf.border(L + 301, y + 8, 210, 82, LINE);
                pdf.text("Aláírás és bélyegző helye - MINTA", L + 309, y + 51,
                        8, false, MUTED);
            } else picture(owner.evidence.signature(), L + 301, y, 210, 100);
        } else {
            pdf.line(L + 311, y + 83, 195, LINE);
            pdf.text(fit(owner == null ? w.inspector : owner.inspector,
                    8, false, 195), L + 311, y + 99, 8, false, INK);
        }
        pdf.text("Felülvizsgáló aláírása, bélyegző", L, y + 104, 8, false, INK);
        y += 125;
        paragraph("A minősítés a felsorolt eszközökre, a dokumentált vizsgálatokra és a vizsgálat időpontjában rögzített állapotra vonatkozik. A korlátozásokat és hiányokat a következő fejezetek tartalmazzák.", 8.5f, false, INK, 5);
        if (w.demo) {
            paragraph("MEGJELENÉSI MINTA - kitalált eszközök és szimulált mérési adatok.", 8, true, MUTED, 2);
        }
        // The table of contents gets its own page. Its index is kept zero-based for pdf.select,
        // its cursor position is remembered, and contents is cleared so that the table does not
        // list itself.
        chapter("TARTALOMJEGYZÉK");
        int tocPage = pdf.pageCount() - 1;
        float tocY = y;
        contents.clear();

        chapter("TÁJÉKOZTATÓ A MEGRENDELŐ RÉSZÉRE");
        title("A felülvizsgálat célja és terjedelme");
        paragraph("A dokumentum a felsorolt villamos kéziszerszámok azonosító adatait, szemrevételezését, működési próbáját és a rögzített műszeres eredményeket foglalja össze. A vizsgálat az átadott, hozzáférhető eszközökre terjed ki; az épület villamos hálózatának felülvizsgálatát nem tartalmazza.", 9, false, INK, 6);
        title("A minősítés értelmezése");
        paragraph("Az MF megfelelt, az NMF nem felelt meg eredményt jelent. A hiányos vagy nem értékelhető vizsgálat külön jelzést kap. Jó műszeres mérés nem írja felül a szemrevételezéssel feltárt hibát. A vizsgálat módszerét és szükséges kiegészítő vizsgálatait a felülvizsgálónak az eszköz és a gyártói előírások alapján kell meghatároznia.", 9, false, INK, 6);
        title("Megőrzés és átadás");
        paragraph("A jegyzőkönyvet a mellékleteivel együtt kell kezelni. A dokumentáció elektronikusan is átadható és megőrizhető; biztosítani kell a teljes példány olvashatóságát, visszakereshetőségét és változatlan megőrzését. Az üzemeltető gondoskodjon arról, hogy a dokumentáció a helyszínen rendelkezésre álljon. Az aláíráskép és a bélyegző képe önmagában nem elektronikus hitelesítés.", 9, false, INK, 6);
        title("Az üzemeltető feladatai");
        paragraph("A rendeltetésszerű használatot, a szükséges karbantartást és az ellenőrzések megszervezését az üzemeltető biztosítja. A hibás eszköz használatát a hiba jellegének megfelelően korlátozni kell, és gondoskodni kell a javításról, valamint az indokolt ismételt ellenőrzésről.", 9, false, INK, 6);
        title("Időszakos ellenőrzés");
        paragraph("A munkahelyen használt kéziszerszámok és hordozható biztonsági transzformátorok éves szerelői ellenőrzésére a 10/2016. (IV. 5.) NGM rendelet 19. § (6) a) pontja vonatkozik. A szerelői ellenőrzés és a dokumentált műszeres vizsgálat különböző tartalmú eljárások. A szükséges ellenőrzési rendet a gyártói utasításokkal és a használati körülményekkel együtt kell meghatározni.", 9, false, INK, 6);

        chapter("KÉZISZERSZÁMOK FELSOROLÁSA");
        for (Asset a : w.assets) {
            // Each asset asks for 85 points so that its name and identity line stay together.
            ensure(85);
            paragraph(a.name, 10, true, INK, 2);
            List<String> identity = new ArrayList<>();
            if (!a.manufacturer.trim().isEmpty()) identity.add("Gyártó: " + a.manufacturer);
            if (!a.model.trim().isEmpty()) identity.add("Típus: " + a.model);
            if (!a.serial.trim().isEmpty()) identity.add("Gyári szám: " + a.serial);
            identity.add("ÉV-osztály: " + a.protection);
            paragraph(String.join("; ", identity), 9, false, INK, 14);
        }

        chapter("ALKALMAZOTT JOGSZABÁLYOK ÉS SZABVÁNYOK");
        title("Jogszabályi keret");
        paragraph("1993. évi XCIII. törvény a munkavédelemről - a munkaeszközök biztonságos használatának általános kerete.", 9, false, INK, 8);
        paragraph("10/2016. (IV. 5.) NGM rendelet a munkaeszközök és használatuk biztonsági és egészségügyi követelményeinek minimális szintjéről; különösen 19. § (6) a), valamint a dokumentálásra és megőrzésre vonatkozó 19. § (8)-(9), (12) bekezdések, az adott vizsgálat hatálya szerint.", 9, false, INK, 8);
        title("Hivatkozott műszaki alap");
        paragraph("MSZ EN 50699:2021 - villamos szerkezetek ismétlődő vizsgálatának műszaki alapja, a dokumentált módszerek és alkalmazási korlátok figyelembevételével.", 9, false, INK, 8);
        paragraph("A vizsgált eszköz gyártójának használati, karbantartási és vizsgálati előírásai. Az alkalmazhatóságot és a szükséges további vizsgálatokat a felülvizsgáló határozza meg. A jegyzőkönyv a ténylegesen elvégzett és rögzített vizsgálatokat tartalmazza.", 9, false, INK, 8);

        chapter("SZERSZÁMONKÉNTI VIZSGÁLATOK ÉS MÉRÉSI EREDMÉNYEK");
        for (Asset a : w.assets) asset(a);
        detailContext = "";
        // Unassigned records are listed only outside sequence mode, and only those whose key has
        // no owning asset.
        if (!w.sequenceMode && w.unassigned() > 0) {
            title("Eszközhöz még nem rendelt mérések");
            paragraph("Ezek a rekordok egyik eszköz minősítéséhez sem kerültek felhasználásra.", 8, false, MUTED, 5);
            for (Record record : w.records) if (w.owner(record.key) == null) measurement(record);
        }

        chapter("BIZONYÍTVÁNYOK");
        List<byte[]> certificates = owner == null ? Collections.emptyList()
                : owner.evidence.certificates();
        if (certificates.isEmpty()) {
            paragraph("A profilhoz nincs feltöltött bizonyítványmelléklet.", 9, false, MUTED, 8);
        } else for (int i = 0; i < certificates.size(); i++) {
            // Each certificate after the first starts a fresh page without a table header; the
            // image is scaled into the space left above BOTTOM.
            if (i > 0) {
                heads = null;
                page();
            }
            paragraph("Bizonyítványmelléklet - " + (i + 1) + ". oldal", 9, false, INK, 4);
            if (w.demo) {
                pdf.border(L, y, WIDTH, BOTTOM - y - 10, LINE);
                center("BIZONYÍTVÁNYOLDAL HELYE", y + 180, 15, true, MUTED);
                center("Mintahelyőrző - nem valódi bizonyítvány", y + 205, 10, false, MUTED);
            } else picture(certificates.get(i), L, y, WIDTH, BOTTOM - y - 10);
        }

        // Writes the table of contents onto its reserved page, each entry 29 points below the
        // previous one, with the label truncated to leave room for the right-aligned page number.
        pdf.select(tocPage);
        for (Map.Entry<String, Integer> entry : contents.entrySet()) {
            String label = fit(entry.getKey(), 9, false, 473f);
            pdf.text(label, L, tocY + 10, 9, false, INK);
            right(Integer.toString(entry.getValue()), R, tocY + 10, 9, true, INK);
            tocY += 29;
        }

        // Adds a footer to every page below BOTTOM, so content never overlaps it: the work number
        // on the left, the page of total on the right, and the draft mark in the middle when
        // review is set.
        int pages = pdf.pageCount();
        for (int i = 0; i < pages; i++) {
            pdf.select(i);
            pdf.text(fit(w.number, 7.5f, false, 371), L, 817, 7.5f, false, MUTED);
            if (review) center("VÁZLAT", 817, 7.5f, true, 0xFF855400);
            right((i + 1) + " / " + pages, R, 817, 7.5f, false, MUTED);
        }
        return pdf.finish("Kéziszerszámok vizsgálata - " + w.number);
    }
}

/*
 * Pulls model and serial-number candidates out of multi-line nameplate text, such as text read
 * from a label photo. The constructor walks the lines once: a recognised label takes the text
 * after it up to the next label, a label alone at the end of a line takes the whole next line, and
 * lines with no label contribute digit-bearing words as unlabeled fallbacks. suggested offers a
 * value only when exactly one labeled value was found. choices lists the labeled values first and,
 * when those are not unique, adds the fallback words, up to four entries.
 */
package hu.dorlalix.keziszerszam.proba;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Line-oriented interpreter for nameplate text. */
final class NameplateText {
    enum Field {
        MODEL("Típus", "MODEL(?:L|\\s*(?:NUMBER|NO\\.?|NR\\.?))?|TYPE|TYP|TÍPUS(?:SZÁM)?"),
        SERIAL("Gyári szám", "S\\s*[/.-]\\s*N|SN|S/?N[ÖO]|SERIAL(?:\\s*(?:NUMBER|NO\\.?|NR\\.?))?|SER\\.?\\s*NR\\.?|GYÁRI\\s*SZÁM|SERIEN\\s*(?:NUMMER|NR\\.?)");
        final String title;
        final Pattern label;
        Field(String title, String labels) {
            this.title = title;
            // Labels match case-insensitively only when not preceded by a letter or digit and not
            // followed by a letter, and the match also swallows a following ':', '#', '=' or '|'
            // with its spaces, so end() points at the value.
            label = Pattern.compile("(?iu)(?<![\\p{L}\\d])(?:" + labels
                    + ")(?!\\p{L})\\s*[:#=|]?\\s*");
        }
    }
    private static final int MAX_CHOICES = 4;
    private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{N}]+(?:[-_./][\\p{L}\\p{N}]+)*");
    /**
     * Rating tokens like "230V", "50 Hz" or "1200 min⁻¹", bounded so they are not cut out of a
     * longer code.
     */
    private static final Pattern SPEC = Pattern.compile("(?iu)(?<![\\p{L}\\d/_.-])"
            + "\\d+(?:[.,]\\d+)?\\s*(?:V(?:AC|DC)?|W|A|HZ|RPM|MAH|AH|MM|KG|DB"
            + "|MIN-1|MIN⁻¹|/MIN|[°º]C)(?![\\p{L}\\d/_.-])");
    /**
     * Whole words excluded from fallbacks: IP ratings, dotted or comma numbers, date-like values
     * and four-digit values starting 19 or 20.
     */
    private static final Pattern OTHER = Pattern.compile("(?iu)(?:IP\\d{2}|"
            + "[0-9]+(?:[.,][0-9]+)+|[0-9]{2,4}[-/][0-9]{1,2}[-/][0-9]{1,4}|(?:19|20)[0-9]{2})");
    private static final Pattern STANDARD = Pattern.compile("(?i)\\b(?:EN|IEC|ISO)\\s*"
            + "[0-9]+(?:[-:][0-9]+)*");
    /**
     * Insertion-ordered sets keep first-seen order and drop repeated values.
     */
    private final EnumMap<Field, LinkedHashSet<String>> labeled = new EnumMap<>(Field.class);
    private final Set<String> words = new LinkedHashSet<>();

    NameplateText(String text) {
        for (Field field : Field.values()) labeled.put(field, new LinkedHashSet<>());
        Field pending = null;
        for (String raw : text.split("\\R")) {
            String line = raw.trim().replaceAll("\\s+", " ");
            if (line.isEmpty()) continue;
            boolean recognized = false;
            Field nextPending = null;
            for (Field field : Field.values()) {
                Matcher labelMatch = field.label.matcher(line);
                if (!labelMatch.find()) continue;
                String value = beforeLabel(line.substring(labelMatch.end())).trim();
                // A label with nothing after it sets the field as pending for the next line; an
                // empty value elsewhere is dropped by addLabeled.
                if (value.isEmpty() && labelMatch.end() == line.length()) nextPending = field;
                else addLabeled(field, value);
                recognized = true;
            }
            if (!recognized && pending != null) {
                addLabeled(pending, line);
                recognized = true;
            }
            if (!recognized) {
                // Ratings and standard numbers are blanked first so "230V" or "EN 60745" cannot
                // become fallback words.
                String candidateText = STANDARD.matcher(SPEC.matcher(line).replaceAll(" "))
                        .replaceAll(" ");
                Matcher match = WORD.matcher(candidateText);
                while (match.find()) {
                    String word = match.group();
                    if (word.length() >= 4 && word.length() <= 40
                            && word.codePoints().anyMatch(Character::isDigit)
                            && !OTHER.matcher(word).matches()) words.add(word);
                }
            }
            pending = nextPending;
        }
    }

    private static String beforeLabel(String value) {
        int end = value.length();
        for (Field field : Field.values()) {
            Matcher matcher = field.label.matcher(value);
            // A label word glued to digits at the start is part of the value, as in "SN12345".
            boolean found = matcher.find();
            if (found && matcher.start() == 0 && matcher.end() < value.length()
                    && Character.isLetter(value.charAt(matcher.end() - 1))
                    && Character.isDigit(value.charAt(matcher.end()))) found = matcher.find();
            if (found) end = Math.min(end, matcher.start());
        }
        // For example, "AB123 S/N 456789" read after a type label is cut at "S/N" to "AB123", and
        // trailing spaces, ':', ';' or '|' are removed.
        return value.substring(0, end).replaceFirst("[\\s:;|]+$", "");
    }

    private void addLabeled(Field field, String value) {
        Matcher spec = SPEC.matcher(value);
        // A rating after the value is cut off, so "AB123 230V" keeps "AB123"; a rating at the very
        // start is left in place.
        if (spec.find() && spec.start() > 0) value = value.substring(0, spec.start()).trim();
        if (value.isEmpty() || value.length() > 64) return;
        // A serial keeps only its first word, whereas a model keeps the whole phrase.
        if (field == Field.SERIAL) {
            Matcher match = WORD.matcher(value);
            if (match.find()) labeled.get(field).add(match.group());
            return;
        }
        if (WORD.matcher(value).find()) labeled.get(field).add(value);
    }

    String suggested(Field field) {
        Set<String> values = labeled.get(field);
        // Two or more different labeled values count as ambiguous, and "" is returned.
        return values.size() == 1 ? values.iterator().next() : "";
    }

    List<String> choices(Field field) {
        Set<String> result = new LinkedHashSet<>(labeled.get(field));
        // Fallback words with letters come before purely numeric ones; serial candidates must be
        // at least five characters long.
        if (result.size() != 1) {
            words.stream().filter(word -> word.codePoints().anyMatch(Character::isLetter))
                    .filter(word -> field == Field.MODEL || word.length() >= 5).forEach(result::add);
            words.stream().filter(word -> word.matches("[0-9][0-9/-]*"))
                    .filter(word -> field == Field.MODEL || word.length() >= 5).forEach(result::add);
        }
        List<String> list = new ArrayList<>(result);
        return list.subList(0, Math.min(list.size(), MAX_CHOICES));
    }
}

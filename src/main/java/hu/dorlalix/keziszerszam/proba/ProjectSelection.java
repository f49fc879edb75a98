/*
 * Holds the deduplicated project paths last listed for one instrument, keyed by address and
 * serial, and the path selected among them. update replaces the list and decides which path stays
 * selected. choose records the user's pick. request builds a Request only while the stored address
 * matches the live one. The invalidated flag, set by update and cleared by choose, keeps the
 * selection empty after the selected project vanishes from the same instrument's list.
 */
package hu.dorlalix.keziszerszam.proba;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/** Project list and selection of one instrument, used to build project requests. */
final class ProjectSelection {
    static final class Request {
        final String address;
        final String serial;
        final String path;

        Request(String address, String serial, String path) {
            this.address = address;
            this.serial = serial;
            this.path = path;
        }

        /**
         * Cuts the prefix by its length only, so path must begin with that prefix.
         */
        String title() {
            return path.substring(ProjectProbe.ROOT.length());
        }
    }

    final List<String> paths = new ArrayList<>();
    String address = "", serial = "", selected = "";
    // Set when the selected project disappeared from the same instrument's list.
    private boolean invalidated;

    void clear() {
        paths.clear();
        address = serial = selected = "";
        invalidated = false;
    }

    void update(String address, String serial, List<String> result, String current) {
        boolean sameDevice = this.address.equals(address) && this.serial.equals(serial);
        String previous = sameDevice ? selected : "";
        // A different instrument starts without an invalidated selection.
        if (!sameDevice) invalidated = false;
        paths.clear();
        // LinkedHashSet drops duplicates but keeps the listed order, so ["A","A","C"] becomes
        // ["A","C"].
        paths.addAll(new LinkedHashSet<>(result));
        this.address = address;
        this.serial = serial;
        // If the previously selected project vanished from the same instrument's list,
        // nothing is selected until the user chooses again.
        if (sameDevice && !previous.isEmpty() && !paths.contains(previous)) invalidated = true;
        // Example: on the same instrument with "B" selected, the new list ["A","C"] no longer
        // holds B, so invalidated is set and the selection becomes "" rather than current or "A".
        if (paths.contains(previous)) selected = previous;
        else if (invalidated) selected = "";
        else selected = paths.contains(current) ? current
                : (paths.isEmpty() ? "" : paths.get(0));
    }

    void choose(String value) {
        if (!paths.contains(value)) {
            throw new IllegalArgumentException("A kiválasztott munka már nincs a listában.");
        }
        selected = value;
        invalidated = false;
    }

    /**
     * Returns -1 when the selection is empty or no longer listed.
     */
    int index() { return paths.indexOf(selected); }
    boolean valid(String liveAddress) {
        return address.equals(liveAddress) && !serial.isEmpty() && paths.contains(selected);
    }

    Request request(String liveAddress) {
        if (!valid(liveAddress)) {
            throw new IllegalArgumentException("Előbb listázd ennek a műszernek a munkáit, és válassz ki egyet.");
        }
        return new Request(address, serial, selected);
    }
}

/*
 * Test helper that operates MainActivity the way a user would, finding views by visible text,
 * content description or label. Each lookup walks the window of the latest alert dialog if it is
 * showing, otherwise the activity's window, so an open dialog hides the activity's views. Each
 * action then idles the main looper for 50 ms so posted work runs before the next step. A failed
 * lookup fails the test and lists the texts currently visible.
 */
package hu.dorlalix.keziszerszam.proba;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Drives MainActivity as a person would: views are found by their text or description. */
final class Screen {
    final MainActivity activity;

    Screen(MainActivity activity) { this.activity = activity; }

    /** The main page; the licence gate is passed by calling showMain, as the tests may. */
    static Screen main() {
        // setup runs the activity through its start-up lifecycle. showMain is then called directly
        // and idled so the main page is built before the first lookup.
        Screen screen = new Screen(Robolectric.buildActivity(MainActivity.class).setup().get());
        screen.activity.showMain();
        idle();
        return screen;
    }

    /**
     * Saves the project of a stand-in description as a finished download would, opens it among
     * the saved downloads and adds it to the work.
     */
    void addDownload(String description) throws java.io.IOException {
        // The serial is the second whitespace-separated word of the whole text, so the description
        // must begin with its instrument line.
        String serial = description.split("\\s+")[1];
        // Only the first project of the description is saved.
        java.util.Map.Entry<String, java.util.Map<String, byte[]>> project =
                hu.dorlalix.standin.Instrument.projects(description).entrySet().iterator().next();
        String path = ProjectProbe.ROOT + project.getKey();
        String hash = BluetoothTransfer.sourceHash(project.getValue(), path, serial);
        ProjectArchive.write(new java.io.File(activity.downloads, "source-" + hash + ".zip"), project.getValue(), path, serial, 0, 0, () -> true);
        activity.showMain();
        // The saved download is listed under the first 12 characters of its hash.
        click("Megnyitás: " + hash.substring(0, 12));
        click("Hozzáadás a munkához");
    }

    /**
     * Advances the paused main looper by 50 ms of its clock, running whatever became due.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); }

    /** Lets background work post to the main thread until the condition holds. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 600 rounds, each advancing the looper by 100 ms and sleeping 100 ms of real time
        // so other threads can progress: about a minute in all before the assertion reports a
        // timeout.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    <T extends View> List<T> all(Class<T> type) {
        List<T> found = new ArrayList<>();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Only the latest dialog is checked; while it is showing, the activity's views are not
        // searched.
        collect(dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView(), type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        // Depth first, with a parent before its children, so the lookups below return the first
        // match in layout order.
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, found);
    }

    TextView text(String part) {
        // Matches any part of the text, and the first match in tree order wins, so a short part
        // can hit an unintended view.
        for (TextView view : all(TextView.class)) if (view.getText().toString().contains(part)) return view;
        fail("no text " + part + " in " + texts());
        // Not reached, because fail throws.
        return null;
    }

    boolean shows(String part) {
        for (TextView view : all(TextView.class)) if (view.getText().toString().contains(part)) return true;
        return false;
    }

    List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (TextView view : all(TextView.class)) texts.add(view.getText().toString());
        return texts;
    }

    Button button(String label) {
        // Matches by prefix, so a label such as "Megnyitás: " plus part of a hash is enough, and
        // the first button whose text starts with it wins.
        for (Button view : all(Button.class)) if (view.getText().toString().startsWith(label)) return view;
        fail("no button " + label + " in " + texts());
        return null;
    }

    void click(String label) {
        // The button is looked up twice, once for the enabled check and once for the click; a
        // disabled button fails the test rather than being clicked silently.
        assertTrue(label + " is disabled", button(label).isEnabled());
        button(label).performClick();
        idle();
    }

    <T extends View> T described(Class<T> type, String description) {
        // The whole description must match, and a missing description counts as empty.
        for (T view : all(type)) if (description.contentEquals(view.getContentDescription() == null ? "" : view.getContentDescription())) return view;
        fail("no " + type.getSimpleName() + " " + description);
        return null;
    }

    void type(String field, String value) {
        described(EditText.class, field).setText(value);
        idle();
    }

    /** Picks an entry of a spinner and delivers the selection as its layout would. */
    void pick(String spinner, String entry) {
        Spinner view = described(Spinner.class, spinner);
        for (int i = 0; i < view.getCount(); i++) {
            if (!view.getItemAtPosition(i).toString().startsWith(entry)) continue;
            view.setSelection(i);
            // setSelection alone is not relied on. The listener is called directly with a null
            // view and the position as id, so a spinner without a listener would throw here.
            view.getOnItemSelectedListener().onItemSelected(view, null, i, i);
            idle();
            return;
        }
        fail("no entry " + entry + " in " + spinner);
    }

    void toggle(String label, boolean on) {
        // Unlike button, the switch text must equal the label exactly.
        for (Switch view : all(Switch.class)) if (view.getText().toString().equals(label)) {
            view.setChecked(on);
            idle();
            return;
        }
        fail("no switch " + label);
    }

    /**
     * Text of the latest toast shown, whichever screen showed it.
     */
    static String toast() { return ShadowToast.getTextOfLatestToast(); }

    static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }
}

/*
 * The start of the app. onCreate runs the licence gate; showMain builds the whole screen in code
 * with ReaderTheme and rebuilds it after every change that alters its structure, while text
 * fields write straight into the one Work kept in memory. Slow jobs (OCR, barcode, PDF) run on
 * worker and post their outcome back.
 */
package hu.dorlalix.keziszerszam.proba;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.NotFoundException;

import hu.dorlalix.licenc.GeLicense;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.time.temporal.IsoFields;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Drives a tool-inspection workflow that is shown as numbered cards on one scrolling page, with
 * every card rebuilt from the fields of this activity on each showMain call. One Work object is
 * the shared state: text fields write into it on each keystroke and call work.change, while
 * toggles, spinners and results that alter the layout also rebuild the page. The instrument card
 * starts Bluetooth listing and downloads, and results come back through listener. Saved archives
 * can be decoded and merged, downloaded records can be paired to tools, and the owner header is
 * drafted, then finalised. File pickers and the camera return through onActivityResult, which
 * dispatches on the request codes.
 */
public final class MainActivity extends Activity {
    /**
     * Request codes shared by every startActivityForResult call and by onActivityResult, so they
     * must stay distinct; the two photo codes are handled before the check for returned data,
     * because a capture written to EXTRA_OUTPUT need not return a data Uri.
     */
    private static final int PICK_LOGO = 1, PICK_SIGNATURE = 2, PICK_PAGE = 3, EXPORT_LIST = 4,
            IMPORT_LIST = 5, PHOTO_NAMEPLATE = 6, PHOTO_BARCODE = 7;
    /**
     * ARGB colours for normal and secondary text handed to ReaderTheme.text.
     */
    private static final int TEXT = 0xFF233D55, MUTED = 0xFF53677C;
    /**
     * Tab captions; a position in this array is the value kept in tab, and sheetCard treats 0, 1
     * and 2 specially and any other value as the approval tab.
     */
    private static final String[] TABS = {"Azonosítás", "Szemrevételezés", "Mérések", "Jóváhagyás"};
    /**
     * Result filter captions; the chosen position is kept in filter and passed unchanged to
     * ResultPresentation.matches.
     */
    private static final String[] FILTERS = {"Mind", "NMF és ismeretlen", "MF", "Üres"};

    GeLicense license;
    /**
     * The single in-memory work; importing an asset list replaces the object, and makeReport
     * compares identity with it to notice that replacement.
     */
    HandtoolData.Work work = new HandtoolData.Work();
    /**
     * Currently chosen tool, or null; it can point to a tool no longer in work.assets after an
     * import or discard, which showMain checks before showing the datasheet.
     */
    HandtoolData.Asset asset;
    int tab;
    BluetoothTransfer transfer;
    /**
     * Holds the project listing last received from an instrument, keyed by its address, and the
     * project chosen from it.
     */
    final ProjectSelection selection = new ProjectSelection();
    /**
     * One thread, so report building and photo reading run one at a time in submission order,
     * never on the UI thread.
     */
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    File downloads;
    /**
     * Position in the bonded device list; clamped on each rebuild because the list can shrink.
     */
    int deviceIndex;
    /**
     * listedAddress is captured when a listing starts so the later listed callback stores the
     * result under that device; instrumentStatus keeps the last progress text so a rebuilt card
     * shows it again.
     */
    String listedAddress = "", instrumentStatus = "";
    /**
     * Replaced on every rebuild; status writes into whichever view is current.
     */
    TextView statusView;
    /**
     * The opened archive, its decoded project and its manifest header of name and serial are set
     * together by open.
     */
    File opened;
    NativeMeasurements.Project openedProject;
    String[] openedHeader;
    int filter;
    /**
     * sourceKey of the download chosen for pairing; scope indexes its path list, whose last entry
     * is SequenceMatcher.ALL.
     */
    String source = "";
    int scope;
    /**
     * Record key to owner uuid, as chosen in the timeline review; cleared whenever source or scope
     * changes, since the choices refer to those records.
     */
    final Map<String, String> picks = new HashMap<>();
    /**
     * Draft header values parallel to OwnerProfile.LABELS; filled with empty strings in onCreate
     * before any field shows them.
     */
    final String[] profileFields = new String[OwnerProfile.LABELS.length];
    /**
     * Picked JPEG bytes; null until the user chooses a file.
     */
    byte[] logo, signature;
    final List<byte[]> pages = new ArrayList<>();
    /**
     * The capture file and the tool it belongs to are recorded when the camera starts, so the
     * result is written to that tool even if the selection changes meanwhile.
     */
    File photo;
    HandtoolData.Asset photoAsset;
    /**
     * Current page root; showMain reads its scroll offset before replacing it.
     */
    ScrollView scroll;
    /** The stored profile, read once and again only after the app writes to it. */
    OwnerProfile profile;

    /**
     * Builds the licence object from string resources, then shows either the main page or the
     * activation flow; showMain is not called here when the licence is inactive.
     */
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        Arrays.fill(profileFields, "");
        try {
            license = new GeLicense(this, getString(R.string.license_url), getString(R.string.license_product),
                    getString(R.string.license_issuer));
        } catch (Exception e) {
            // Any failure to build the licence object ends the activity with a runtime exception
            // rather than continuing without the gate.
            throw new IllegalStateException(e);
        }
        if (license.isActive()) showMain(); else license.showActivation();
    }

    /**
     * Stops the transfer and interrupts any running report or photo job before the activity goes
     * away.
     */
    @Override protected void onDestroy() {
        if (transfer != null) transfer.destroy();
        worker.shutdownNow();
        super.onDestroy();
    }

    /** Builds the main page behind the licence gate. */
    void showMain() {
        // transfer doubles as the first-run flag, so the transfer object and the downloads folder
        // are created once and survive every later rebuild.
        if (transfer == null) {
            transfer = new BluetoothTransfer();
            downloads = new File(getFilesDir(), "downloads");
        }
        // The scroll offset is read from the old view before it is replaced and restored in a
        // posted call, because the new tree has no measured height until after setContentView and
        // layout.
        int y = scroll == null ? 0 : scroll.getScrollY();
        scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        ReaderTheme.role(scroll, "page");
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        int p = ReaderTheme.dp(this, 14);
        page.setPadding(p, p, p, p);
        scroll.addView(page);
        page.addView(workCard());
        page.addView(toolsCard());
        // The datasheet appears only while the chosen tool is still in the work; after an import
        // or a discard the stale reference is simply ignored.
        if (asset != null && work.assets.contains(asset)) page.addView(sheetCard());
        page.addView(instrumentCard());
        page.addView(savedCard());
        // Pairing is offered only in sequence mode, so the sequence toggle must rebuild the page.
        if (work.sequenceMode) page.addView(pairingCard());
        page.addView(profileCard());
        page.addView(reportCard());
        setContentView(scroll);
        // The theme is applied after the tree is attached, over every view in it.
        ReaderTheme.apply(this, scroll);
        scroll.post(() -> scroll.scrollTo(0, y));
    }

    // ---- building blocks ----

    void tell(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    TextView text(LinearLayout parent, String value, int size, int color) {
        TextView view = ReaderTheme.text(this, value, size, color);
        parent.addView(view);
        return view;
    }

    Button button(LinearLayout parent, String label, Runnable action) {
        Button view = ReaderTheme.button(this, label, action);
        parent.addView(view);
        return view;
    }

    /**
     * The initial text is set before the watcher is attached, so showing a stored value never
     * counts as an edit; after that every keystroke calls change without rebuilding, which keeps
     * focus in the field.
     */
    EditText field(LinearLayout parent, String title, String value, Consumer<String> change) {
        text(parent, title, 13, MUTED);
        EditText edit = new EditText(this);
        edit.setText(value);
        edit.setHint(title);
        edit.setContentDescription(title);
        edit.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) { change.accept(s.toString()); }
        });
        ReaderTheme.style(edit);
        parent.addView(edit, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return edit;
    }

    /** A field of the chosen tool; every edit clears its approval through work.change. */
    void assetField(LinearLayout parent, String title, String value, Consumer<String> set) {
        // Reads the asset field at edit time; this is the tool shown, because changing the tool
        // always rebuilds the page.
        field(parent, title, value, v -> { set.accept(v); work.change(asset); });
    }

    void workField(LinearLayout parent, String title, String value, Consumer<String> set) {
        // A null argument reports a change of the work itself rather than of one tool.
        field(parent, title, value, v -> { set.accept(v); work.change(null); });
    }

    /**
     * setChecked runs before the listener is set, so the initial state is not reported as a
     * change.
     */
    Switch toggle(LinearLayout parent, String title, boolean checked, Consumer<Boolean> change) {
        Switch view = new Switch(this);
        view.setText(title);
        view.setChecked(checked);
        view.setOnCheckedChangeListener((button, on) -> change.accept(on));
        ReaderTheme.style(view);
        parent.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return view;
    }

    /** A spinner that reports only real changes of the selection, not its first layout. */
    Spinner spinner(LinearLayout parent, String title, List<String> values, int selected, IntConsumer picked) {
        text(parent, title, 13, MUTED);
        Spinner view = new Spinner(this);
        view.setContentDescription(title);
        view.setAdapter(ReaderTheme.options(this, values));
        view.setSelection(selected);
        int[] last = {selected};
        view.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> list, View item, int position, long id) {
                if (position == last[0]) return;
                last[0] = position;
                picked.accept(position);
            }
            @Override public void onNothingSelected(AdapterView<?> list) {}
        });
        ReaderTheme.style(view);
        parent.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return view;
    }

    /**
     * Padded text whose colours follow the given status through ReaderTheme.result.
     */
    TextView result(LinearLayout parent, String value, NativeMeasurements.Status status) {
        TextView view = text(parent, value, 14, TEXT);
        int p = ReaderTheme.dp(this, 8);
        view.setPadding(p, p, p, p);
        ReaderTheme.result(view, status, false);
        return view;
    }

    AlertDialog.Builder dialog(String title) {
        return new AlertDialog.Builder(ReaderTheme.dialogContext(this)).setTitle(title);
    }

    /**
     * Reads a whole file packaged in the app's assets; used for the report fonts and logo.
     */
    byte[] asset(String name) throws IOException {
        try (InputStream in = getAssets().open(name)) { return in.readAllBytes(); }
    }

    // ---- work data ----

    LinearLayout workCard() {
        // Plain fields only store text, while the three toggles rebuild because they change which
        // fields and cards exist; the sequence toggle reports through SequenceMatcher.changed
        // rather than work.change.
        LinearLayout card = ReaderTheme.card(this, "1", "Munka alapadatai");
        workField(card, "Jegyzőkönyv száma", work.number, v -> work.number = v);
        workField(card, "Dátum (ÉÉÉÉ-HH-NN)", work.date, v -> work.date = v);
        workField(card, "Megrendelő", work.customer, v -> work.customer = v);
        workField(card, "Vizsgálat helyszíne", work.site, v -> work.site = v);
        workField(card, "Kiállító", work.issuer, v -> work.issuer = v);
        workField(card, "Felülvizsgáló", work.inspector, v -> work.inspector = v);
        workField(card, "Műszer", work.instrument, v -> work.instrument = v);
        workField(card, "Kalibrálás dátuma", work.calibration, v -> work.calibration = v);
        toggle(card, "Sorrendi párosítás", work.sequenceMode, on -> {
            work.sequenceMode = on;
            SequenceMatcher.changed(work);
            showMain();
        });
        toggle(card, "Bejárási sorrend", work.useVisitOrder, on -> {
            work.useVisitOrder = on;
            work.change(null);
            showMain();
        });
        toggle(card, "Kézi mérési adatok", work.manualInput, on -> {
            work.manualInput = on;
            work.change(null);
            showMain();
        });
        if (work.manualInput) {
            workField(card, "Kézi műszer megnevezése", work.manualInstrument, v -> work.manualInstrument = v);
            workField(card, "Kézi műszer gyári száma", work.manualInstrumentSerial, v -> work.manualInstrumentSerial = v);
            workField(card, "Kézi műszer kalibrálása", work.manualCalibration, v -> work.manualCalibration = v);
            workField(card, "Védővezető határérték (Ω)", work.manualPeLimit, v -> work.manualPeLimit = v);
            workField(card, "Szigetelés határérték, I. osztály (MΩ)", work.manualIsoI, v -> work.manualIsoI = v);
            workField(card, "Szigetelés határérték, II. osztály (MΩ)", work.manualIsoII, v -> work.manualIsoII = v);
        }
        // The theme switch saves the choice and restyles the current tree without rebuilding it.
        toggle(card, "Sötét mód", ReaderTheme.dark(this), on -> {
            ReaderTheme.save(this, on);
            ReaderTheme.apply(this, scroll);
        });
        return card;
    }

    // ---- tools and asset list ----

    LinearLayout toolsCard() {
        // Lists each tool with its id, name, or a placeholder when blank, and its verdict label;
        // saving and loading the list go through the document pickers.
        LinearLayout card = ReaderTheme.card(this, "2", "Szerszámok");
        ReaderTheme.role(button(card, "Új szerszám", this::addTool), "primary");
        if (!work.assets.isEmpty()) {
            List<String> names = new ArrayList<>();
            for (HandtoolData.Asset a : work.assets)
                names.add(a.id + " – " + (a.name.trim().isEmpty() ? "névtelen" : a.name) + " – "
                        + HandtoolData.label(HandtoolData.verdict(work, a)));
            // With no current tool a placeholder is inserted at position 0 and shown first, so
            // later positions are shifted by one. Example: three tools and none chosen give four
            // entries, and picking position 2 selects assets.get(1).
            int chosen = work.assets.indexOf(asset);
            if (chosen < 0) names.add(0, "Válassz szerszámot");
            spinner(card, "Szerszám", names, Math.max(0, chosen), i -> {
                asset = work.assets.get(chosen < 0 ? i - 1 : i);
                tab = 0;
                showMain();
            });
        }
        button(card, "Üres vázlatok elvetése", () -> {
            // The count returned by discardBlankDrafts is only reported; the rebuild drops the
            // datasheet if the chosen tool was removed.
            int removed = HandtoolData.discardBlankDrafts(work);
            tell(removed + " üres vázlat elvetve.");
            showMain();
        });
        // Only asks for a target document; the encoded list is written in onActivityResult under
        // EXPORT_LIST.
        button(card, "Eszközlista mentése", () -> startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("application/octet-stream")
                .putExtra(Intent.EXTRA_TITLE, "eszkozlista" + AssetList.EXTENSION), EXPORT_LIST));
        button(card, "Eszközlista betöltése", () -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), IMPORT_LIST));
        return card;
    }

    /**
     * Adds a tool up to HandtoolData.MAX_ASSETS, gives it the lowest unused number in the KSZ id
     * pattern, selects it and opens its first tab.
     */
    void addTool() {
        if (work.assets.size() >= HandtoolData.MAX_ASSETS) {
            tell("Legfeljebb " + HandtoolData.MAX_ASSETS + " szerszám vehető fel egy munkába.");
            return;
        }
        HandtoolData.Asset added = new HandtoolData.Asset();
        Set<String> ids = new LinkedHashSet<>();
        for (HandtoolData.Asset a : work.assets) ids.add(a.id);
        // Counts up from 1 until an id is free, so gaps are reused. Example: KSZ-001 and KSZ-003
        // exist, so n stops at 2 and the new id is KSZ-002; %03d pads to three digits.
        int n = 1;
        while (ids.contains(String.format(Locale.ROOT, "KSZ-%03d", n))) n++;
        added.id = String.format(Locale.ROOT, "KSZ-%03d", n);
        // Location comes from HandtoolData.inheritedLocation and the start time is the current
        // clock.
        added.location = HandtoolData.inheritedLocation(work);
        added.sequenceStartedAt = System.currentTimeMillis();
        work.assets.add(added);
        work.change(null);
        asset = added;
        tab = 0;
        showMain();
    }

    // ---- the tool datasheet ----

    LinearLayout sheetCard() {
        // Four tab buttons share the card width, and the one matching tab gets the primary role.
        LinearLayout card = ReaderTheme.card(this, "3", "Adatlap – " + asset.id);
        LinearLayout tabs = new LinearLayout(this);
        tabs.setBaselineAligned(false);
        card.addView(tabs);
        for (int i = 0; i < TABS.length; i++) {
            int index = i;
            Button button = ReaderTheme.button(this, TABS[i], () -> { tab = index; showMain(); });
            // Zero width with weight 1 makes the buttons split the row equally whatever their
            // caption length.
            button.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            button.setTextSize(12);
            button.setPadding(2, 0, 2, 0);
            if (i == tab) ReaderTheme.role(button, "primary");
            tabs.addView(button);
        }
        if (tab == 0) identityTab(card);
        else if (tab == 1) checksTab(card);
        else if (tab == 2) measurementsTab(card);
        else approvalTab(card);
        return card;
    }

    void identityTab(LinearLayout card) {
        // The id goes through setInventoryId instead of a direct assignment, as the barcode path
        // does.
        assetField(card, HandtoolData.ASSET_ID_LABEL, asset.id, asset::setInventoryId);
        assetField(card, "Megnevezés", asset.name, v -> asset.name = v);
        assetField(card, "Gyártó", asset.manufacturer, v -> asset.manufacturer = v);
        assetField(card, "Típus", asset.model, v -> asset.model = v);
        assetField(card, "Gyári szám", asset.serial, v -> asset.serial = v);
        List<String> classes = Arrays.asList("I", "II");
        // A stored class not in the list shows as I, but asset.protection is written only when the
        // user actually picks a value.
        spinner(card, "Érintésvédelmi osztály", classes, Math.max(0, classes.indexOf(asset.protection)), i -> {
            asset.protection = classes.get(i);
            work.change(asset);
        });
        assetField(card, "Helyszín", asset.location, v -> asset.location = v);
        button(card, "Adattábla fényképe", () -> takePhoto(PHOTO_NAMEPLATE));
        button(card, "Leltári szám vonalkódról", () -> takePhoto(PHOTO_BARCODE));
    }

    void checksTab(LinearLayout card) {
        // Position 0 stands for an empty mark and is stored as an empty string. Example: an empty
        // stored value is not in the list, indexOf gives -1, and the spinner shows the dash.
        List<String> marks = Arrays.asList("—", "MF", "NMF", "NA");
        for (int i = 0; i < HandtoolData.CHECK_NAMES.length; i++) {
            int index = i;
            spinner(card, HandtoolData.CHECK_NAMES[i], marks, Math.max(0, marks.indexOf(asset.visual[i])), m -> {
                asset.visual[index] = m == 0 ? "" : marks.get(m);
                work.change(asset);
            });
        }
        // Same encoding as the checks, with NV in place of NA.
        List<String> operation = Arrays.asList("—", "MF", "NMF", "NV");
        spinner(card, "Működéspróba", operation, Math.max(0, operation.indexOf(asset.operation)), m -> {
            asset.operation = m == 0 ? "" : operation.get(m);
            work.change(asset);
        });
        assetField(card, "Megjegyzés / hiba leírása", asset.note, v -> asset.note = v);
    }

    /**
     * With manual input each measurement gets value and limit fields and a live result line; in
     * sequence mode the sequence controls follow; in instrument mode the bound records are listed.
     */
    void measurementsTab(LinearLayout card) {
        if (work.manualInput) {
            for (ManualMeasurement m : ManualMeasurement.values()) {
                if (!m.applies(asset)) {
                    result(card, m.title + ": NA", NativeMeasurements.Status.EMPTY);
                    continue;
                }
                // The result line is updated in place by show, so typing a value changes the
                // verdict text without a rebuild that would take focus from the field.
                TextView outcome = ReaderTheme.text(this, "", 14, TEXT);
                Runnable show = () -> {
                    String status = m.evaluate(work, asset);
                    outcome.setText(m.title + ": " + m.display(m.value(asset)) + " (" + m.comparison() + " "
                            + m.display(m.limit(work, asset)) + ") – " + status);
                    ReaderTheme.result(outcome, ManualMeasurement.colorState(status), false);
                };
                // The setter stores the value and refreshes the line; assetField then calls
                // work.change, so show runs before the change is reported.
                assetField(card, m.title + " (" + m.unit + ")", m.value(asset), v -> { m.setValue(asset, v); show.run(); });
                // The PE measurement edits the tool's own continuity limit and every other one the
                // insulation limit; the caption shows the default limit the custom one replaces.
                assetField(card, "Egyedi határérték (" + m.comparison() + " " + m.defaultLimit(work, asset) + ")",
                        m == ManualMeasurement.PE ? asset.manualPeLimit : asset.manualIsoLimit,
                        v -> { m.setLimit(asset, v); show.run(); });
                // Fills the result line once before it is attached below the fields.
                show.run();
                card.addView(outcome);
            }
            assetField(card, "Szigetelésmérés feszültsége (V)", asset.manualIsoVoltage, v -> asset.manualIsoVoltage = v);
        }
        // missing() asks for the finished sequence in sequence mode even with manual input.
        if (work.sequenceMode) sequenceSteps(card);
        // Manual input stops here, after the sequence steps, so bound instrument records are not
        // listed.
        if (work.manualInput) return;
        // Manual binding is offered only outside sequence mode.
        if (!work.sequenceMode) button(card, "Mérések hozzárendelése", this::chooseRecords);
        for (HandtoolData.Record record : work.bound(asset)) {
            String settings = record.settings();
            result(card, record.title() + " • " + record.path + " • " + record.date + "\n" + record.values()
                    + (settings.isEmpty() ? "" : "\n" + settings), record.state());
        }
    }

    /**
     * Continuity controls appear only for protection class I; every rule change goes through
     * guarded so a refusal is shown and the page redrawn.
     */
    void sequenceSteps(LinearLayout card) {
        text(card, "Várt mérések: " + SequenceMatcher.expected(asset), 15, TEXT);
        List<String> counts = new ArrayList<>();
        // Repeat choices are 0 through MAX_REPEATS, and a position equals the repeat count.
        for (int i = 0; i <= SequenceMatcher.MAX_REPEATS; i++) counts.add(Integer.toString(i));
        if (asset.protection.equals("I"))
            spinner(card, "Folytonosság ismétlései", counts, asset.repeatPe,
                    n -> guarded(() -> SequenceMatcher.repetitions(work, asset, true, n)));
        spinner(card, "Szigetelés ismétlései", counts, asset.repeatIso,
                n -> guarded(() -> SequenceMatcher.repetitions(work, asset, false, n)));
        if (asset.protection.equals("I"))
            toggle(card, "Folytonosság kimaradt", asset.skipPe,
                    on -> guarded(() -> SequenceMatcher.skips(work, asset, on, asset.skipIso, asset.skipReason)));
        toggle(card, "Szigetelés kimaradt", asset.skipIso,
                on -> guarded(() -> SequenceMatcher.skips(work, asset, asset.skipPe, on, asset.skipReason)));
        // The reason field updates on each keystroke without a rebuild, so typing keeps its focus.
        if (asset.skipPe || asset.skipIso)
            field(card, "Kimaradás oka", asset.skipReason,
                    v -> SequenceMatcher.skips(work, asset, asset.skipPe, asset.skipIso, v));
        // Finishing the tool uses OrdinalMatcher when the visit order is on and SequenceMatcher
        // otherwise, stamped with the current time.
        ReaderTheme.role(button(card, "Szerszám kész", () -> guarded(() -> {
            if (work.useVisitOrder) OrdinalMatcher.finish(work, asset, System.currentTimeMillis());
            else SequenceMatcher.finish(work, asset, System.currentTimeMillis());
        })), "primary");
    }

    /** Runs a change of the rules; a refusal is told and the screen shows the data as it is. */
    void guarded(Runnable change) {
        // The page is rebuilt whether or not the change was refused, so it always shows the state
        // the rules left behind.
        try {
            change.run();
        } catch (IllegalArgumentException e) {
            tell(e.getMessage());
        }
        showMain();
    }

    /**
     * Offers every record that is unowned or already owned by this tool, pre-ticked when bound,
     * and replaces the tool's bindings with the ticked set on save.
     */
    void chooseRecords() {
        List<HandtoolData.Record> free = new ArrayList<>();
        for (HandtoolData.Record record : work.records) {
            HandtoolData.Asset owner = work.owner(record.key);
            if (owner == null || owner == asset) free.add(record);
        }
        if (free.isEmpty()) {
            tell("Nincs hozzárendelhető mérés. Előbb tölts le egy munkát a műszerről.");
            return;
        }
        String[] labels = new String[free.size()];
        boolean[] checked = new boolean[free.size()];
        for (int i = 0; i < labels.length; i++) {
            HandtoolData.Record record = free.get(i);
            labels[i] = record.title() + " • " + record.path + " • " + record.date + " • " + record.status;
            checked[i] = asset.bindings.contains(record.key);
        }
        // checked is updated by the dialog as boxes change; on save its ticked positions map back
        // to record keys. Example: three free records with the first and last ticked bind those
        // two keys.
        dialog("Mérések hozzárendelése").setMultiChoiceItems(labels, checked, (d, which, on) -> checked[which] = on)
                .setPositiveButton("Mentés", (d, which) -> {
                    List<String> keys = new ArrayList<>();
                    for (int i = 0; i < labels.length; i++) if (checked[i]) keys.add(free.get(i).key);
                    guarded(() -> HandtoolData.bind(work, asset, keys));
                })
                .setNegativeButton("Mégse", null).show();
    }

    /**
     * Shows the verdict and one tappable line per open review item, each jumping to the tab that
     * reviewTab gives for its key; keys and reasons are read by the same index.
     */
    void approvalTab(LinearLayout card) {
        String verdict = HandtoolData.verdict(work, asset);
        result(card, HandtoolData.label(verdict), HandtoolData.colorState(verdict));
        List<String> keys = HandtoolData.reviewKeys(work, asset);
        List<String> reasons = HandtoolData.reviewReasons(work, asset);
        for (int i = 0; i < keys.size(); i++) {
            int target = HandtoolData.reviewTab(keys.get(i));
            TextView reason = text(card, "• " + reasons.get(i), 15, 0xFF1555A0);
            reason.setOnClickListener(v -> { tab = target; showMain(); });
        }
        Button approve = button(card, "Adatlap jóváhagyása", () -> {
            asset.reviewed = true;
            work.change(null);
            showMain();
        });
        ReaderTheme.role(approve, "primary");
        // Approval is enabled only when the single remaining item is the datasheet check itself;
        // an empty list or any other item disables it.
        ReaderTheme.enabled(approve, keys.equals(List.of("Adatlap ellenőrzése")));
    }

    // ---- instrument ----

    List<BluetoothDevice> bondedDevices() {
        // An empty list stands for a missing or disabled adapter.
        BluetoothAdapter adapter = getSystemService(BluetoothManager.class).getAdapter();
        return adapter == null || !adapter.isEnabled() ? new ArrayList<>() : new ArrayList<>(adapter.getBondedDevices());
    }

    LinearLayout instrumentCard() {
        LinearLayout card = ReaderTheme.card(this, "4", "Műszer");
        // From API level 31 the connect permission is needed before bonded devices can be read, so
        // the card offers only the request; onRequestPermissionsResult rebuilds it.
        if (Build.VERSION.SDK_INT >= 31 && checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            text(card, "A műszer eléréséhez Bluetooth-engedély kell.", 14, MUTED);
            button(card, "Bluetooth-engedély kérése", () -> requestPermissions(new String[] {Manifest.permission.BLUETOOTH_CONNECT}, 1));
            return card;
        }
        List<BluetoothDevice> devices = bondedDevices();
        if (devices.isEmpty()) {
            text(card, "Nincs párosított Bluetooth-eszköz. Párosítsd a műszert a telefon beállításaiban.", 14, MUTED);
            return card;
        }
        List<String> names = new ArrayList<>();
        for (BluetoothDevice device : devices) names.add(device.getName() + " (" + device.getAddress() + ")");
        // Keeps the index inside a shrunken list. Example: index 3 with two devices left becomes
        // 1.
        deviceIndex = Math.min(deviceIndex, devices.size() - 1);
        spinner(card, "Párosított műszer", names, deviceIndex, i -> { deviceIndex = i; showMain(); });
        BluetoothDevice device = devices.get(deviceIndex);
        // Null path and serial start a listing rather than a download; the result returns through
        // listener.listed.
        button(card, "Munkák listázása", () -> {
            listedAddress = device.getAddress();
            run(() -> transfer.start(device, null, null, downloads, listener));
        });
        // The project spinner appears only when the stored listing came from the selected device.
        if (selection.address.equals(device.getAddress()) && !selection.paths.isEmpty()) {
            List<String> titles = new ArrayList<>();
            for (String path : selection.paths) titles.add(new ProjectSelection.Request(selection.address, selection.serial, path).title());
            int index = selection.index();
            // Same placeholder offset as the tool spinner: with nothing chosen, position i means
            // paths.get(i - 1).
            if (index < 0) titles.add(0, "Válassz munkát");
            spinner(card, "Munka a műszeren", titles, Math.max(0, index), i -> {
                selection.choose(selection.paths.get(index < 0 ? i - 1 : i));
                showMain();
            });
            // The request is built from the current choice for this device; an IOException or
            // IllegalArgumentException while building or starting it becomes a toast through run.
            ReaderTheme.role(button(card, "Letöltés", () -> run(() -> {
                ProjectSelection.Request request = selection.request(device.getAddress());
                transfer.start(device, request.path, request.serial, downloads, listener);
            })), "primary");
        }
        button(card, "Megszakítás", () -> { transfer.cancel(); status("Megszakítva."); });
        statusView = text(card, instrumentStatus, 14, MUTED);
        return card;
    }

    /**
     * A task body that may throw IOException, for use with run.
     */
    interface Job { void run() throws IOException; }

    /**
     * Turns IOException and IllegalArgumentException into a toast; other exceptions pass through.
     */
    void run(Job job) {
        try {
            job.run();
        } catch (IOException | IllegalArgumentException e) {
            // End-of-file and similar stream errors carry no message of their own.
            tell(e.getMessage() != null ? e.getMessage() : "A fájl sérült vagy csonka.");
        }
    }

    /**
     * Kept in a field as well, so the next rebuilt card shows the same text.
     */
    void status(String message) {
        instrumentStatus = message;
        if (statusView != null) statusView.setText(message);
    }

    final BluetoothTransfer.Listener listener = new BluetoothTransfer.Listener() {
        @Override public void progress(String message) { status(message); }
        // The listing is stored under the address captured when listing began, then the page is
        // rebuilt to show the project spinner.
        @Override public void listed(List<String> names, String selected, String activeSerial) {
            selection.update(listedAddress, activeSerial, names, selected);
            showMain();
        }
        // Downloaded records are merged straight into the work under the project name.
        @Override public void downloaded(List<HandtoolData.Record> records, String project, String serial, String fileName) {
            addRecords(records, project);
        }
        @Override public void finished(boolean ok, String message) {
            status(message);
            showMain();
        }
    };

    /**
     * importRecords returns how many records were new; a refusal is shown as its message, and the
     * page is rebuilt either way.
     */
    void addRecords(List<HandtoolData.Record> records, String project) {
        try {
            int added = HandtoolData.importRecords(work, records);
            tell(project + ": " + added + " új mérés került a munkába.");
        } catch (IllegalArgumentException e) {
            tell(e.getMessage());
        }
        showMain();
    }

    // ---- saved downloads ----

    LinearLayout savedCard() {
        // Lists saved archives named source-<64 hex>.zip; the caption shows characters 7 to 18,
        // the first 12 hex digits after the source- prefix.
        LinearLayout card = ReaderTheme.card(this, "5", "Mentett letöltések");
        File[] files = downloads.listFiles((dir, name) -> name.matches("source-[0-9a-f]{64}\\.zip"));
        if (files == null || files.length == 0) text(card, "Még nincs mentett letöltés.", 14, MUTED);
        else {
            // Sorting by name gives a stable order between rebuilds.
            Arrays.sort(files);
            for (File file : files) button(card, "Megnyitás: " + file.getName().substring(7, 19) + "…", () -> open(file));
        }
        // Everything below needs an opened archive.
        if (openedProject == null) return card;
        String[] header = openedHeader;
        text(card, header[0] + " • " + header[1], 16, TEXT);
        text(card, "MF: " + openedProject.count(NativeMeasurements.Status.MF) + " • NMF: "
                + openedProject.count(NativeMeasurements.Status.NMF) + " • Üres: "
                + openedProject.count(NativeMeasurements.Status.EMPTY) + " • Ismeretlen: "
                + openedProject.count(NativeMeasurements.Status.UNKNOWN), 14, MUTED);
        for (String warning : openedProject.warnings) text(card, warning, 14, 0xFF855400);
        // Filtering only rebuilds; the decoded project itself is not changed.
        spinner(card, "Szűrés", Arrays.asList(FILTERS), filter, i -> { filter = i; showMain(); });
        for (NativeMeasurements.Measurement m : openedProject.measurements) {
            if (!ResultPresentation.matches(filter, m)) continue;
            StringBuilder line = new StringBuilder(ResultPresentation.measurementType(m.type) + " • " + m.path + " • " + m.date);
            for (NativeMeasurements.Value v : m.results)
                line.append('\n').append(ResultPresentation.resultName(v.id)).append(": ")
                        .append(ResultPresentation.displayValue(v.value)).append(" [")
                        .append(ResultPresentation.label(ResultPresentation.effective(m, v))).append(']');
            // Each line lists the results with their effective labels and is coloured by the
            // measurement summary.
            result(card, line.toString(), m.summary());
        }
        ReaderTheme.role(button(card, "Hozzáadás a munkához", () -> {
            // Characters 7 to 70 of the name are the full 64-digit hash, passed with the manifest
            // name and serial when the records are built.
            String hash = opened.getName().substring(7, 71);
            addRecords(HandtoolData.decoded(openedProject, hash, header[0], header[1]), header[0]);
        }), "primary");
        return card;
    }

    /**
     * Fields change only after decoding succeeds, so a failed open leaves the previous project on
     * screen; the filter resets for a new project.
     */
    void open(File file) {
        try {
            NativeMeasurements.Project project = NativeMeasurements.decode(ProjectArchive.readNative(file));
            openedHeader = manifest(file);
            opened = file;
            openedProject = project;
            filter = 0;
        } catch (IOException e) {
            tell(e.getMessage());
        }
        showMain();
    }

    /** Project name and instrument serial from the archive's download manifest. */
    static String[] manifest(File archive) {
        try (ZipFile zip = new ZipFile(archive)) {
            ZipEntry entry = zip.getEntry("GE_download_manifest.json");
            try (InputStream in = zip.getInputStream(entry)) {
                JSONObject json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                return new String[] {ProjectProbe.projectName(json.getString("project")), json.getString("instrument_serial")};
            }
        } catch (IOException | JSONException | NullPointerException e) {
            return new String[] {"Ismeretlen munka", ""};
        }
    }

    // ---- pairing ----

    LinearLayout pairingCard() {
        // Groups work records by source key in first-seen order, then lets the user choose a path
        // scope and preview timeline, count or visit-order pairing.
        LinearLayout card = ReaderTheme.card(this, "6", "Párosítás");
        List<String> sources = new ArrayList<>(), labels = new ArrayList<>();
        for (HandtoolData.Record record : work.records) {
            String key = HandtoolData.sourceKey(record);
            if (sources.contains(key)) continue;
            sources.add(key);
            // The label shows project, serial and at most the first 8 characters of the key.
            labels.add(record.project + " • " + record.serial + " • " + key.substring(0, Math.min(8, key.length())));
        }
        if (sources.isEmpty()) {
            text(card, "Nincs letöltött mérés a munkában.", 14, MUTED);
            return card;
        }
        // When the stored source vanished, the first one is chosen and the scope resets.
        if (!sources.contains(source)) { source = sources.get(0); scope = 0; }
        spinner(card, "Letöltés", labels, sources.indexOf(source), i -> { source = sources.get(i); scope = 0; picks.clear(); showMain(); });
        List<String> scopes = new ArrayList<>(SequenceMatcher.paths(work, source));
        scopes.add(SequenceMatcher.ALL);
        // Keeps scope inside the list whose last entry is ALL. Example: two paths plus ALL give
        // indexes 0 to 2, so a stored 5 becomes 2.
        scope = Math.min(scope, scopes.size() - 1);
        spinner(card, "Műszeres objektum", scopes, scope, i -> { scope = i; picks.clear(); showMain(); });
        String path = scopes.get(scope);
        button(card, "Időrendi előnézet", () -> timeline(path));
        button(card, "Előnézet a jelölt darabszámokkal", () -> showPlan(SequenceMatcher.preview(work, source, path), null, path));
        if (work.useVisitOrder)
            button(card, "Előnézet bejárási sorrendben", () -> showPlan(OrdinalMatcher.preview(work, source, path), null, path));
        return card;
    }

    /**
     * Runs the timeline preview with the current picks, so each re-check shows their effect.
     */
    void timeline(String path) {
        TimelineMatcher.Review review = TimelineMatcher.preview(work, source, path, picks);
        showPlan(review.plan, review, path);
    }

    /**
     * The dialog applies the plan computed when it opened; owner picks made in it only affect a
     * later plan, produced by the re-check button.
     */
    void showPlan(SequenceMatcher.Plan plan, TimelineMatcher.Review review, String path) {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int p = ReaderTheme.dp(this, 20);
        root.setPadding(p, p / 2, p, 0);
        text(root, plan.summary(), 15, TEXT);
        for (String issue : plan.issues) text(root, "• " + issue, 14, 0xFFB3261E);
        for (SequenceMatcher.Group group : plan.groups)
            text(root, group.asset.id + ": " + group.records.size() + " mérés", 14, MUTED);
        if (review != null) for (TimelineMatcher.Choice choice : review.choices) {
            List<String> owners = new ArrayList<>();
            owners.add("Válassz szerszámot");
            for (HandtoolData.Asset owner : choice.owners) owners.add(owner.id + " – " + owner.name);
            String current = picks.get(choice.record.key);
            int selected = 0;
            // Position 0 is the placeholder and owner i sits at i + 1. Example: a pick matching
            // the second owner selects position 2.
            for (int i = 0; i < choice.owners.size(); i++) if (choice.owners.get(i).uuid.equals(current)) selected = i + 1;
            // Picks are written without a rebuild; they are read again only by timeline.
            spinner(root, choice.record.title() + " • " + choice.record.date, owners, selected, i -> {
                if (i == 0) picks.remove(choice.record.key);
                else picks.put(choice.record.key, choice.owners.get(i - 1).uuid);
            });
        }
        ScrollView view = new ScrollView(this);
        view.addView(root);
        AlertDialog.Builder builder = dialog("Párosítás előnézete").setView(view).setNegativeButton("Mégse", null)
                .setPositiveButton("Alkalmazás", (d, which) -> {
                    // A plan that replaces an earlier pairing asks for confirmation before
                    // applying.
                    if (!plan.replacing) { guarded(() -> SequenceMatcher.apply(work, plan)); return; }
                    dialog("Korábbi párosítás cseréje").setMessage("A korábbi sorrendi párosítás felülíródik. Folytatod?")
                            .setPositiveButton("Csere", (c, w) -> guarded(() -> SequenceMatcher.apply(work, plan)))
                            .setNegativeButton("Mégse", null).show();
                });
        if (review != null) builder.setNeutralButton("Újraellenőrzés", (d, which) -> timeline(path));
        AlertDialog shown = builder.create();
        ReaderTheme.dialog(shown, root);
        shown.show();
        // The positive button exists only once the dialog is shown, so it is disabled afterwards
        // when the plan is not valid.
        shown.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(plan.valid());
    }

    // ---- owner profile ----

    ProfileStore profiles() throws IOException {
        return new ProfileStore(new File(getFilesDir(), "profile"));
    }

    /**
     * Shows the stored header when the store is locked, with evidence pickers until the evidence
     * is finalised; otherwise shows the draft form. A read error is shown in the card instead.
     */
    LinearLayout profileCard() {
        LinearLayout card = ReaderTheme.card(this, "7", "Saját fejléc");
        try {
            ProfileStore store = profiles();
            // Read only when not yet cached and the store reports it is locked.
            if (profile == null && store.locked()) profile = store.read();
            if (profile != null) {
                text(card, profile.summary(), 14, TEXT);
                if (!profile.evidence.finalized) {
                    evidencePickers(card);
                    button(card, "Mellékletek véglegesítése", () -> run(() -> {
                        store.completeEvidence(new ProfileEvidence(signature, pages, false));
                        // Clearing the cache makes the next rebuild read the updated evidence.
                        profile = null;
                        tell("A mellékletek véglegesítve.");
                        showMain();
                    }));
                }
                return card;
            }
        } catch (IOException e) {
            text(card, e.getMessage(), 14, 0xFFB3261E);
            return card;
        }
        for (int i = 0; i < OwnerProfile.LABELS.length; i++) {
            int index = i;
            field(card, OwnerProfile.LABELS[i], profileFields[i], v -> profileFields[index] = v);
        }
        button(card, "Logó kiválasztása (JPEG)" + (logo == null ? "" : " – kiválasztva"), () -> pick(PICK_LOGO));
        evidencePickers(card);
        // Activation asks first, then stores fields, logo and evidence; profile stays null, so the
        // next rebuild reads the store again.
        ReaderTheme.role(button(card, "Véglegesítés", () -> dialog("Saját fejléc véglegesítése")
                .setMessage("A véglegesített adatok később nem írhatók át. Folytatod?")
                .setPositiveButton("Véglegesítés", (d, which) -> run(() -> {
                    profiles().activate(new OwnerProfile(profileFields, logo, new ProfileEvidence(signature, pages, false)));
                    tell("A saját fejléc véglegesítve.");
                    showMain();
                }))
                .setNegativeButton("Mégse", null).show()), "primary");
        return card;
    }

    /**
     * Captions show whether a signature is chosen and how many pages were added.
     */
    void evidencePickers(LinearLayout card) {
        button(card, "Aláírás / bélyegző (JPEG)" + (signature == null ? "" : " – kiválasztva"), () -> pick(PICK_SIGNATURE));
        button(card, "Bizonyítványoldal hozzáadása (JPEG) – " + pages.size() + " oldal", () -> pick(PICK_PAGE));
    }

    /**
     * The chosen file is read in onActivityResult under the request code given here.
     */
    void pick(int request) {
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType("image/jpeg"), request);
    }

    // ---- report ----

    LinearLayout reportCard() {
        // Building the report runs on the worker; sharing reads this work's stored report, makes a
        // shareable copy through SharePdfProvider and grants read access to the receiving app.
        LinearLayout card = ReaderTheme.card(this, "8", "Jegyzőkönyv");
        ReaderTheme.role(button(card, "Jegyzőkönyv készítése", this::makeReport), "primary");
        button(card, "Megosztás", () -> run(() -> {
            Uri uri = SharePdfProvider.snapshot(this, PdfStore.read(reportFile(), reportKey(work)));
            Intent send = new Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The Uri is also set as ClipData so the read grant reaches the app picked in the
            // chooser.
            send.setClipData(ClipData.newRawUri("", uri));
            startActivity(Intent.createChooser(send, "Jegyzőkönyv megosztása"));
        }));
        return card;
    }

    /**
     * One report file for the app; entries in it are told apart by reportKey.
     */
    File reportFile() {
        return new File(getFilesDir(), "reports/current.pdfstore");
    }

    /**
     * The SHA-256 of the work uuid ties a stored report to its work.
     */
    static String reportKey(HandtoolData.Work work) throws IOException {
        return ProjectArchive.sha256(work.uuid.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The work object and its revision are captured on the UI thread; the PDF is built on the
     * worker, and the result message is posted back as a toast.
     */
    void makeReport() {
        HandtoolData.Work job = work;
        long revision = job.revision;
        tell("A jegyzőkönyv készül…");
        worker.execute(() -> {
            String message;
            try {
                OwnerProfile owner = profiles().read();
                byte[] pdf = HandtoolPdf.create(job, asset("Lato-Regular.ttf"), asset("Lato-Bold.ttf"), asset("logo.jpg"), owner);
                // Serial fallback: the manual serial or the joined source serials, then the
                // owner's instrument serial, then the work number.
                String serial = job.manualInput ? job.manualInstrumentSerial : String.join(", ", HandtoolPdf.sourceSerials(job));
                if (serial.trim().isEmpty() && owner != null) serial = owner.instrumentSerial;
                if (serial.trim().isEmpty()) serial = job.number;
                LocalDate date = LocalDate.parse(job.date);
                // Week-based year and two-digit ISO week; for example, week 7 is written as 07.
                String week = date.get(IsoFields.WEEK_BASED_YEAR) + "-" + String.format(Locale.ROOT, "%02d", date.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR));
                String name = PdfStore.filename(serial, week, false);
                // The check runs at write time, so a report is stored only if the same work object
                // is still loaded and its revision has not moved on.
                PdfStore.write(reportFile(), reportKey(job), name, pdf, () -> job == work && job.revision == revision);
                message = "A jegyzőkönyv elkészült: " + name;
            } catch (IOException e) {
                message = e.getMessage();
            } catch (DateTimeParseException e) {
                message = "A munka dátuma nem értelmezhető (ÉÉÉÉ-HH-NN).";
            }
            String told = message;
            runOnUiThread(() -> tell(told));
        });
    }

    // ---- photos ----

    void takePhoto(int request) {
        // Creates the capture file, records the tool it is for and starts the camera with write
        // and read grants on the output Uri.
        try {
            photo = SerialPhotoProvider.create(this);
            photoAsset = asset;
            Uri uri = SerialPhotoProvider.uri(this, photo);
            Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri)
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            capture.setClipData(ClipData.newRawUri("", uri));
            startActivityForResult(capture, request);
        } catch (IOException | ActivityNotFoundException e) {
            tell("A kamera nem indítható: " + e.getMessage());
        }
    }

    /**
     * Copies the file and target first, since a new capture may replace the fields; the nameplate
     * path OCRs and continues in offer, and the barcode path decodes pixels and sets the inventory
     * id.
     */
    void readPhoto(int request) {
        File taken = photo;
        HandtoolData.Asset target = photoAsset;
        worker.execute(() -> {
            try {
                Bitmap bitmap = SerialOcr.loadPhoto(taken);
                if (request == PHOTO_NAMEPLATE) {
                    NameplateText plate = new NameplateText(SerialOcr.read(this, bitmap));
                    runOnUiThread(() -> offer(target, plate, 0));
                } else {
                    // One ARGB int per pixel, with the row stride equal to the width.
                    int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
                    bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
                    String id = InventoryBarcode.inventoryNumber(InventoryBarcode.decode(pixels, bitmap.getWidth(), bitmap.getHeight()));
                    runOnUiThread(() -> {
                        target.setInventoryId(id);
                        work.change(target);
                        tell("Leltári szám: " + id);
                        showMain();
                    });
                }
            } catch (NotFoundException e) {
                runOnUiThread(() -> tell("Nem található vonalkód a képen."));
            } catch (IOException | IllegalArgumentException e) {
                runOnUiThread(() -> tell(e.getMessage()));
            } finally {
                // The capture is deleted after every outcome, success or failure.
                taken.delete();
            }
        });
    }

    /** Fills model, then serial: a single labelled value directly, otherwise a choice. */
    void offer(HandtoolData.Asset target, NameplateText plate, int index) {
        // Walks the nameplate fields in order, one per call, and reports the change and rebuilds
        // once after the last one.
        if (index == NameplateText.Field.values().length) {
            work.change(target);
            showMain();
            return;
        }
        NameplateText.Field field = NameplateText.Field.values()[index];
        // Any field other than MODEL writes the serial.
        Consumer<String> set = v -> { if (field == NameplateText.Field.MODEL) target.model = v; else target.serial = v; };
        String suggested = plate.suggested(field);
        List<String> choices = plate.choices(field);
        // A suggestion is applied directly; no suggestion and no choices gives a toast; otherwise
        // a choice dialog follows. Example: a suggested model and two serial candidates set the
        // model silently, then offer three serial items.
        if (!suggested.isEmpty() || choices.isEmpty()) {
            if (!suggested.isEmpty()) set.accept(suggested);
            else tell(field.title + ": nem olvasható a fényképről.");
            offer(target, plate, index + 1);
            return;
        }
        List<String> items = new ArrayList<>(choices);
        items.add("Egyik sem");
        // The last item, and cancelling, leave the field unchanged and move to the next one.
        dialog(field.title).setItems(items.toArray(new String[0]), (d, which) -> {
            if (which < choices.size()) set.accept(choices.get(which));
            offer(target, plate, index + 1);
        }).setOnCancelListener(d -> offer(target, plate, index + 1)).show();
    }

    // ---- results of other activities ----

    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        // Rebuilds whatever the outcome; the instrument card checks the permission again itself.
        showMain();
    }

    @Override protected void onActivityResult(int request, int resultCode, Intent data) {
        super.onActivityResult(request, resultCode, data);
        // Camera results are handled first; a cancelled capture only removes the empty file.
        if (request == PHOTO_NAMEPLATE || request == PHOTO_BARCODE) {
            if (resultCode == RESULT_OK) readPhoto(request);
            else photo.delete();
            return;
        }
        // Every other request needs a returned document Uri.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        run(() -> {
            if (request == EXPORT_LIST) {
                byte[] list = AssetList.encode(work);
                // Mode wt truncates, so a shorter list leaves no old bytes behind.
                try (OutputStream out = getContentResolver().openOutputStream(uri, "wt")) { out.write(list); }
                tell("Eszközlista mentve.");
                return;
            }
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                if (request == IMPORT_LIST) {
                    // The loaded list replaces the work and clears the chosen tool; a report still
                    // being built then fails its identity check and is not stored.
                    work = AssetList.read(in);
                    asset = null;
                    tell(work.assets.size() + " szerszám betöltve.");
                } else if (request == PICK_LOGO) logo = in.readAllBytes();
                else if (request == PICK_SIGNATURE) signature = in.readAllBytes();
                else if (request == PICK_PAGE) pages.add(in.readAllBytes());
            }
            // Rebuilds after an import or a pick so captions and cards reflect it.
            showMain();
        });
    }
}

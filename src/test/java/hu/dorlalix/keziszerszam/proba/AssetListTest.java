/*
 * Tests that an asset list saved through the document picker can be loaded into another work, and
 * that AssetList.read refuses byte streams it cannot trust. The answer helper stands in for the
 * system picker. It presses a button, checks the intent the activity started for a result, and
 * replies with a cache file's URI. Saving, loading a wrong file, and loading the real list all run
 * through that same helper. The byte-level refusals call AssetList.read directly on lists built by
 * list().
 */
package hu.dorlalix.keziszerszam.proba;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AssetListTest {
    /**
     * Clicks button, takes the intent the activity started for a result, checks its action, and
     * returns RESULT_OK with file as the picked document.
     */
    static void answer(Screen screen, String button, String action, File file) {
        screen.click(button);
        Intent request = shadowOf(screen.activity).getNextStartedActivityForResult().intent;
        assertEquals(action, request.getAction());
        // A save request must propose a file name ending in AssetList.EXTENSION, while an open
        // request has no title to check.
        if (action.equals(Intent.ACTION_CREATE_DOCUMENT)) assertTrue(request.getStringExtra(Intent.EXTRA_TITLE).endsWith(AssetList.EXTENSION));
        // Uri.fromFile points the activity at a plain cache file, so the test can read or
        // overwrite the same bytes between steps.
        shadowOf(screen.activity).receiveResult(request, MainActivity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // Idling the main looper lets the result handler run and post its toast before the caller
        // asserts on it.
        Screen.idle();
    }

    @Test
    public void theToolListTravelsToAnotherWork() throws Exception {
        Screen screen = Screen.main();
        File list = new File(screen.activity.getCacheDir(), "lista" + AssetList.EXTENSION);
        screen.click("Új szerszám");
        // A single freshly created, untouched tool counts as nothing to save, so the first save is
        // refused with a toast.
        answer(screen, "Eszközlista mentése", Intent.ACTION_CREATE_DOCUMENT, list);
        assertEquals("Nincs menthető eszközlista.", Screen.toast());
        screen.type("Megnevezés", "Fúró");
        screen.pick("Érintésvédelmi osztály", "II");
        screen.type("Megrendelő", "Gyár Zrt.");
        // Two clicks leave an untouched tool between the two filled ones, yet the loaded list
        // later holds only two tools, so blank tools do not travel.
        screen.click("Új szerszám");
        screen.click("Új szerszám");
        screen.type(HandtoolData.ASSET_ID_LABEL, "L-77");
        screen.type("Gyári szám", "SN9");
        screen.type("Helyszín", "Raktár");
        answer(screen, "Eszközlista mentése", Intent.ACTION_CREATE_DOCUMENT, list);
        assertEquals("Eszközlista mentve.", Screen.toast());

        // A new main screen plays the receiving work, holding none of the first screen's tools.
        Screen fresh = Screen.main();
        File other = new File(fresh.activity.getCacheDir(), "mas.txt");
        // A text file that is not a stored list is refused as damaged or truncated.
        Files.writeString(other.toPath(), "nem lista");
        answer(fresh, "Eszközlista betöltése", Intent.ACTION_OPEN_DOCUMENT, other);
        assertEquals("A fájl sérült vagy csonka.", Screen.toast());
        // A valid profile file decodes but is of the wrong kind, so it gets the "choose an asset
        // list" message instead of the damage message.
        Files.write(other.toPath(), ProfileStore.encode(new OwnerProfile(new String[9], null)));
        answer(fresh, "Eszközlista betöltése", Intent.ACTION_OPEN_DOCUMENT, other);
        assertEquals("Válassz egy GE eszközlistát.", Screen.toast());
        // The old reference shows that a successful load replaces the work object rather than
        // merging into it.
        HandtoolData.Work before = fresh.activity.work;
        answer(fresh, "Eszközlista betöltése", Intent.ACTION_OPEN_DOCUMENT, list);
        HandtoolData.Work work = fresh.activity.work;
        assertTrue(work != before);
        assertEquals(2, work.assets.size());
        assertTrue(work.useVisitOrder);
        assertEquals("Gyár Zrt.", work.customer);
        HandtoolData.Asset first = work.assets.get(0), second = work.assets.get(1);
        // The first tool keeps its generated id KSZ-001 and its class II protection across the
        // round trip.
        assertEquals("KSZ-001 Fúró II", first.id + " " + first.name + " " + first.protection);
        assertEquals("L-77 SN9 Raktár", second.id + " " + second.serial + " " + second.location);
        // An id typed into the asset-id field is marked explicit after loading, unlike the
        // generated KSZ-001.
        assertTrue(second.hasExplicitId);
        assertEquals("L-77 – névtelen – Folyamatban", fresh.described(android.widget.Spinner.class, "Szerszám").getItemAtPosition(2));
    }

    /**
     * Writes a list by hand: header string, two empty strings, a count, then count records of
     * seven strings each, with "A"+i first and protection sixth.
     */
    static byte[] list(int count, String protection, boolean trailing) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            WorkStore.str(out, "GE_HANDTOOL_ASSET_LIST_1");
            WorkStore.str(out, "");
            WorkStore.str(out, "");
            out.writeInt(count);
            for (int i = 0; i < count; i++) for (String value : new String[] {"A" + i, "", "", "", "", protection, ""}) WorkStore.str(out, value);
            // One stray byte after the last record, so read must notice input left over after the
            // final record.
            if (trailing) out.write(0);
        }
        return bytes.toByteArray();
    }

    /**
     * Runs AssetList.read on bytes, expects an IOException, and returns its message so each case
     * can check which rule fired.
     */
    static String refusal(byte[] bytes) {
        return assertThrows(IOException.class, () -> AssetList.read(new ByteArrayInputStream(bytes))).getMessage();
    }

    @Test
    public void listsThatCannotBeReadAreRefused() throws IOException {
        // Baseline: the same builder with a known class and no extra byte yields one asset, so
        // each following refusal comes from its single changed input.
        assertEquals(1, AssetList.read(new ByteArrayInputStream(list(1, "I", false))).assets.size());
        assertEquals("Ismeretlen érintésvédelmi osztály az eszközlistában.", refusal(list(1, "III", false)));
        assertEquals("Hibás eszközlistafájl.", refusal(list(1, "I", true)));
        assertEquals("Az eszközlista üres.", refusal(list(0, "I", false)));
        // 501 trips WorkStore.count's range check, so the maximum passed for asset counts is below
        // 501.
        assertEquals("Hibás darabszám a fájlban.", refusal(list(501, "I", false)));
        // A stream one byte past 6 MiB gets the size message rather than a format message.
        assertEquals("Túl nagy eszközlista.", refusal(new byte[6 * 1024 * 1024 + 1]));
    }
}

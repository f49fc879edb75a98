/*
 * Drives MainActivity under Robolectric through Screen to check the owner profile and the PDF
 * report end to end. Pictures are made on the fly as one-colour JPEGs in the cache directory and
 * returned to the activity's document requests. The report test then reads the shared PDF back
 * through the content resolver to check its header, title, name and size, and that it cannot be
 * written.
 */
package hu.dorlalix.keziszerszam.proba;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.OpenableColumns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {
    /** A JPEG of one colour, as a document picker hands it over. */
    static Uri jpeg(MainActivity activity, String name, int width, int height) throws IOException {
        // Fills the bitmap with one opaque colour and compresses it at quality 90 into a cache
        // file of the given name; two calls with the same name overwrite the file.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366AA);
        File file = new File(activity.getCacheDir(), name);
        try (OutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out); }
        return Uri.fromFile(file);
    }

    static void answer(Screen screen, String button, Uri picked) {
        // The click must have started an ACTION_OPEN_DOCUMENT request for a result. That same
        // intent is answered with RESULT_OK and the picked Uri, and idle lets the activity handle
        // it before the next step.
        screen.click(button);
        Intent request = shadowOf(screen.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        shadowOf(screen.activity).receiveResult(request, MainActivity.RESULT_OK, new Intent().setData(picked));
        Screen.idle();
    }

    @Test
    public void theOwnerProfileIsFinalisedOnce() throws Exception {
        Screen screen = Screen.main();
        // Each owner field gets a distinct value: "érték 0" for the first label, and so on.
        for (int i = 0; i < OwnerProfile.LABELS.length; i++) screen.type(OwnerProfile.LABELS[i], "érték " + i);
        screen.type("Felülvizsgáló neve", "Kiss Anna");
        answer(screen, "Logó kiválasztása", jpeg(screen.activity, "logo.jpg", 120, 60));
        answer(screen, "Aláírás / bélyegző", jpeg(screen.activity, "sign.jpg", 300, 100));
        answer(screen, "Bizonyítványoldal hozzáadása", jpeg(screen.activity, "page.jpg", 600, 840));
        screen.click("Véglegesítés");
        screen.click("Véglegesítés");
        assertEquals("A saját fejléc véglegesítve.", Screen.toast());
        assertTrue(screen.shows("Felülvizsgáló neve: Kiss Anna"));
        assertTrue(screen.shows("Logó: feltöltve\nAláírás / bélyegző: feltöltve\nBizonyítványok: 1 oldal"));
        assertFalse(screen.shows("Véglegesítés"));
        // A different profile of nine fields. Activating it after finalisation must throw, and the
        // stored evidence must stay finalised.
        OwnerProfile other = new OwnerProfile(new String[] {"", "Nagy Béla", "", "", "B-2", "", "", "", ""}, null);
        assertEquals("A profil már véglegesítve van; nem írható át.",
                assertThrows(IOException.class, () -> screen.activity.profiles().activate(other)).getMessage());
        assertTrue(screen.activity.profiles().read().evidence.finalized);
    }

    @Test
    public void theReportIsMadeStoredAndShared() throws Exception {
        Screen screen = Screen.main();
        // Asked before any profile is finalised, the report is refused with a toast; waitFor keeps
        // idling until that toast shows.
        screen.click("Jegyzőkönyv készítése");
        Screen.waitFor(() -> "Előbb véglegesítsd a saját fejlécet és alapadatokat.".equals(Screen.toast()));
        // Activates a profile directly through profiles() instead of filling in the form.
        screen.activity.profiles().activate(new OwnerProfile(new String[] {"Villany Kft.", "Kiss Anna", "", "", "V-12", "MI 3155", "", "", ""}, null));
        screen.toggle("Sorrendi párosítás", false);
        screen.toggle("Kézi mérési adatok", true);
        // The expected file name below comes from these fields: the serial's space and slash
        // become underscores, and the date field appears as a year followed by a number.
        screen.type("Jegyzőkönyv száma", "MJ-7");
        screen.type("Dátum (ÉÉÉÉ-HH-NN)", "2026-12-16");
        screen.type("Kézi műszer gyári száma", "MI 3155/21");
        // Adds two tools, typing each name into the Megnevezés field right after creating it.
        for (String name : Arrays.asList("Fúró", "Flex")) {
            screen.click("Új szerszám");
            screen.type("Megnevezés", name);
        }
        screen.click("Jegyzőkönyv készítése");
        // waitFor keeps idling the looper and sleeping until the success toast appears, instead of
        // idling once.
        Screen.waitFor(() -> Screen.toast().startsWith("A jegyzőkönyv elkészült"));
        assertEquals("A jegyzőkönyv elkészült: Meresek_MI_3155_21_2026-51_meresek.pdf", Screen.toast());

        screen.click("Megosztás");
        // Sharing must go through a chooser that wraps a SEND intent for application/pdf and
        // grants read access to the stream Uri.
        Intent chooser = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", send.getType());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        byte[] pdf;
        try (InputStream in = screen.activity.getContentResolver().openInputStream(uri)) { pdf = in.readAllBytes(); }
        String text = new String(pdf, StandardCharsets.ISO_8859_1);
        assertTrue(text.startsWith("%PDF-1.4"));
        StringBuilder title = new StringBuilder();
        // The title is expected as UTF-16BE hex after the FEFF byte order mark, four hex digits
        // per character: K becomes 004B and é becomes 00E9.
        for (char c : "Kéziszerszámok vizsgálata - MJ-7".toCharArray()) title.append(String.format("%04X", (int) c));
        assertTrue(text.contains("/Title <FEFF" + title + ">"));
        // The provider must report the same display name as the toast and the exact byte size read
        // above.
        try (Cursor cursor = screen.activity.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("Meresek_MI_3155_21_2026-51_meresek.pdf", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(pdf.length, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
        // The shared Uri is read-only, so opening it for writing must fail.
        assertThrows(IOException.class, () -> screen.activity.getContentResolver().openOutputStream(uri));
    }
}

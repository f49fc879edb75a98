/*
 * Tests the camera-driven inputs: a nameplate photo that fills model and serial, an inventory
 * barcode photo that sets the tool id, and the text and number rules behind them. shoot() acts as
 * the camera app: it checks the capture intent the button starts, writes a JPEG into the Uri that
 * intent carries and returns RESULT_OK. The picture is read later, so tests poll with
 * Screen.waitFor before they assert. nameplate() draws text lines on white, and the barcode test
 * paints a Code 128 matrix pixel by pixel.
 */
package hu.dorlalix.keziszerszam.proba;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.MediaStore;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhotoTest {
    /** The camera app: writes the picture into the Uri it was handed, then answers OK. */
    static void shoot(Screen screen, String button, Bitmap picture) throws Exception {
        screen.click(button);
        Intent capture = shadowOf(screen.activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // Without the write-grant flag the camera could not write into the Uri the app provides.
        assertTrue((capture.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
        Uri target = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = screen.activity.getContentResolver().openOutputStream(target, "w")) {
            picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // No result Intent is passed; the activity must read the picture from the Uri it handed
        // out.
        shadowOf(screen.activity).receiveResult(capture, MainActivity.RESULT_OK, null);
    }

    static Bitmap nameplate(String... lines) {
        Bitmap bitmap = Bitmap.createBitmap(900, 120 + 90 * lines.length, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(56);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        Canvas canvas = new Canvas(bitmap);
        for (int i = 0; i < lines.length; i++) canvas.drawText(lines[i], 60, 120 + 90 * i, paint);
        return bitmap;
    }

    @Test
    public void theNameplatePhotoFillsModelAndSerial() throws Exception {
        Screen screen = Screen.main();
        screen.click("Új szerszám");
        HandtoolData.Asset tool = screen.activity.asset;
        shoot(screen, "Adattábla fényképe", nameplate("Type: KF 13-RE", "230V ~ 50Hz 1400W", "S/N: 60123456"));
        // Waits until the serial is filled, since the result is not ready when shoot returns.
        Screen.waitFor(() -> !tool.serial.isEmpty());
        assertEquals("KF 13-RE", tool.model);
        assertEquals("60123456", tool.serial);
        // Once read, the photo directory is left empty.
        assertEquals(0, SerialPhotoProvider.directory(screen.activity).list().length);
    }

    @Test
    public void theInventoryBarcodeSetsTheId() throws Exception {
        Screen screen = Screen.main();
        screen.click("Új szerszám");
        HandtoolData.Asset tool = screen.activity.asset;
        // A blank 400 x 200 image yields the no-barcode toast, and no id is set.
        shoot(screen, "Leltári szám vonalkódról", Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888));
        Screen.waitFor(() -> "Nem található vonalkód a képen.".equals(Screen.toast()));
        // The picture takes the matrix's own size, and set modules are painted black on white.
        BitMatrix code = new Code128Writer().encode("LT-2041", BarcodeFormat.CODE_128, 600, 160);
        Bitmap picture = Bitmap.createBitmap(code.getWidth(), code.getHeight(), Bitmap.Config.ARGB_8888);
        for (int y = 0; y < code.getHeight(); y++)
            for (int x = 0; x < code.getWidth(); x++) picture.setPixel(x, y, code.get(x, y) ? Color.BLACK : Color.WHITE);
        shoot(screen, "Leltári szám vonalkódról", picture);
        Screen.waitFor(() -> tool.id.equals("LT-2041"));
        // An id read from a barcode counts as explicitly given.
        assertTrue(tool.hasExplicitId);
        assertTrue(screen.shows("LT-2041"));
    }

    @Test
    public void nameplateLinesAreReadByTheirLabels() {
        // A label alone on its line takes its value from the next line; "S/N:" stops at the serial
        // before the voltage on the same line.
        NameplateText next = new NameplateText("MODEL\nGBH 2-26\nS/N: 4711-22 230V");
        assertEquals("GBH 2-26", next.suggested(NameplateText.Field.MODEL));
        assertEquals("4711-22", next.suggested(NameplateText.Field.SERIAL));
        // Both labels on one line each take the token that follows them.
        NameplateText both = new NameplateText("Typ: AB12 S/N: 4567");
        assertEquals("AB12", both.suggested(NameplateText.Field.MODEL));
        assertEquals("4567", both.suggested(NameplateText.Field.SERIAL));
        assertEquals("SN12345", new NameplateText("Serial: SN12345").suggested(NameplateText.Field.SERIAL));
        // Two different serial labels give no single suggestion; the choices list both values plus
        // the model-like token XK-9000, and the token after EN is left out.
        NameplateText conflict = new NameplateText("SN: 11111\nSerial No. 22222\nEN 60745-1\n230V 50Hz\nXK-9000 2019");
        assertEquals("", conflict.suggested(NameplateText.Field.SERIAL));
        List<String> choices = conflict.choices(NameplateText.Field.SERIAL);
        assertEquals(Arrays.asList("11111", "22222", "XK-9000"), choices);
        assertFalse(conflict.choices(NameplateText.Field.MODEL).contains("60745-1"));
        assertEquals(Arrays.asList("XK-9000"), conflict.choices(NameplateText.Field.MODEL));
    }

    @Test
    public void inventoryNumbersMustFitTheField() {
        // Spaces around the value are trimmed.
        assertEquals("LT-1", InventoryBarcode.inventoryNumber(" LT-1 "));
        assertThrows(IllegalArgumentException.class, () -> InventoryBarcode.inventoryNumber("   "));
        // 401 characters are refused, so the field holds at most 400.
        assertThrows(IllegalArgumentException.class, () -> InventoryBarcode.inventoryNumber("x".repeat(401)));
        assertThrows(IllegalArgumentException.class, () -> InventoryBarcode.inventoryNumber("LT\t1"));
        // A trailing newline is refused even though spaces at the ends are trimmed.
        assertThrows(IllegalArgumentException.class, () -> InventoryBarcode.inventoryNumber("LT-1\n"));
    }
}

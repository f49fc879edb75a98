/*
 * Reads a barcode from an image given as packed pixel ints and checks the decoded text as an
 * inventory number. decode scans with ZXing for a fixed set of linear and two-dimensional formats
 * and retries once on a rotated copy, and inventoryNumber validates the text before it is used.
 */
package hu.dorlalix.keziszerszam.proba;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

final class InventoryBarcode {
    private InventoryBarcode() {
    }

    /**
     * pixels must hold width times height values in row-major order, which RGBLuminanceSource
     * reads as packed RGB; if neither orientation yields a code, the second NotFoundException
     * reaches the caller.
     */
    static String decode(int[] pixels, int width, int height) throws NotFoundException {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Arrays.asList(
                BarcodeFormat.CODE_128, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93,
                BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.ITF,
                BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.CODABAR,
                BarcodeFormat.QR_CODE, BarcodeFormat.DATA_MATRIX));
        try {
            return decodeImage(pixels, width, height, hints);
        } catch (NotFoundException e) {
            // Retry with the image rotated by 90 degrees clockwise.
            int[] rotated = new int[pixels.length];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Pixel (x, y) moves to row x, column height-1-y of an image that is height
                    // pixels wide; with width 3 and height 2, pixel (0, 0) lands at index 1.
                    rotated[x * height + (height - 1 - y)] = pixels[y * width + x];
                }
            }
            return decodeImage(rotated, height, width, hints);
        }
    }

    private static String decodeImage(int[] pixels, int width, int height,
            Map<DecodeHintType, Object> hints) throws NotFoundException {
        // Each attempt uses a new reader; TRY_HARDER makes ZXing scan more thoroughly at the cost
        // of speed.
        return new MultiFormatReader()
                .decode(new BinaryBitmap(new HybridBinarizer(
                        new RGBLuminanceSource(width, height, pixels))), hints)
                .getText();
    }

    /**
     * Returns the trimmed text if it has 1 to 400 characters; control characters anywhere in the
     * original text, including leading or trailing ones that trim removes, reject it.
     */
    static String inventoryNumber(String decoded) {
        String value = decoded.trim();
        if (value.isEmpty() || value.length() > 400) {
            throw new IllegalArgumentException("A felismert kód nem fér el a leltári szám mezőben.");
        }
        for (int i = 0; i < decoded.length(); i++) {
            if (Character.isISOControl(decoded.charAt(i))) {
                throw new IllegalArgumentException(
                        "A felismert kód vezérlőkaraktert tartalmaz. Írd be kézzel a leltári számot.");
            }
        }
        return value;
    }
}

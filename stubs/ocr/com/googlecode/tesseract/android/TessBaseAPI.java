/*
 * Stand-in for the tess-two OCR engine (com.googlecode.tesseract.android.TessBaseAPI), with only
 * the members SerialOcr calls. It hands the bitmap on to Debian's tesseract command (package
 * tesseract-ocr) as a PPM file, with the model under init's data path.
 */
package com.googlecode.tesseract.android;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class TessBaseAPI {
    public static final class PageSegMode {
        public static final int PSM_SPARSE_TEXT = 11;
    }

    private String dataPath, language;
    private int pageSegMode = 3;
    private File image;

    /**
     * Unlike tess-two, which loads the model here, init only checks that the traineddata file
     * exists; a bad model shows up later as null from getUTF8Text.
     */
    public boolean init(String dataPath, String language) {
        this.dataPath = dataPath;
        this.language = language;
        return new File(dataPath, "tessdata/" + language + ".traineddata").isFile();
    }

    public void setPageSegMode(int mode) { pageSegMode = mode; }

    public void setImage(Bitmap bitmap) {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        try {
            if (image == null) image = File.createTempFile("ocr-", ".ppm");
            try (OutputStream out = new FileOutputStream(image)) {
                out.write(("P6\n" + width + " " + height + "\n255\n").getBytes(StandardCharsets.US_ASCII));
                byte[] rgb = new byte[pixels.length * 3];
                for (int i = 0; i < pixels.length; i++) {
                    rgb[i * 3] = (byte) (pixels[i] >> 16);
                    rgb[i * 3 + 1] = (byte) (pixels[i] >> 8);
                    rgb[i * 3 + 2] = (byte) pixels[i];
                }
                out.write(rgb);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Returns null when the engine fails, as the real one does. */
    public String getUTF8Text() {
        if (image == null) return null;
        try {
            Process process = new ProcessBuilder("tesseract", image.getAbsolutePath(), "stdout",
                    "--tessdata-dir", new File(dataPath, "tessdata").getAbsolutePath(),
                    "-l", language, "--psm", Integer.toString(pageSegMode)).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try (InputStream in = process.getInputStream()) { in.transferTo(text); }
            return process.waitFor() == 0 ? text.toString(StandardCharsets.UTF_8) : null;
        } catch (IOException e) {
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /**
     * Unlike tess-two, whose recycle ends the engine, this only deletes the temporary image and
     * the object stays usable.
     */
    public void recycle() {
        try { if (image != null) Files.deleteIfExists(image.toPath()); } catch (IOException ignored) {}
        image = null;
    }
}

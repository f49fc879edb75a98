/*
 * Runs local Tesseract text recognition on a photo, presumably of a serial plate, and loads camera
 * photos at a bounded size for it. read first makes sure the English model sits under tessdata in
 * app storage, then recognizes sparse text and always frees the engine. loadPhoto decodes into a
 * software bitmap whose longest side is at most 2400 pixels.
 */
package hu.dorlalix.keziszerszam.proba;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;

import com.googlecode.tesseract.android.TessBaseAPI;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

final class SerialOcr {
    static String read(Context context, Bitmap source) throws IOException {
        File directory = new File(context.getFilesDir(), "serial-ocr");
        File tessdata = new File(directory, "tessdata");
        if (!tessdata.isDirectory() && !tessdata.mkdirs()) throw new IOException("A helyi OCR-modell mappája nem érhető el.");
        File model = new File(tessdata, "eng.traineddata");
        if (!model.isFile()) {
            // The model is copied into a temporary file and then atomically moved into place, so
            // an interrupted copy never leaves a partial file that would pass the isFile check.
            // After a successful move, deleteIfExists finds nothing to remove.
            File temporary = File.createTempFile("eng-", ".part", tessdata);
            try (InputStream input = context.getAssets().open("eng.traineddata")) {
                Files.copy(input, temporary.toPath(), StandardCopyOption.REPLACE_EXISTING);
                Files.move(temporary.toPath(), model.toPath(), StandardCopyOption.ATOMIC_MOVE);
            } finally {
                Files.deleteIfExists(temporary.toPath());
            }
        }
        TessBaseAPI api = new TessBaseAPI();
        Bitmap converted = null;
        try {
            // init takes the directory that contains tessdata, not tessdata itself.
            if (!api.init(directory.getAbsolutePath(), "eng")) throw new IOException("A helyi OCR-modell nem indítható.");
            api.setPageSegMode(TessBaseAPI.PageSegMode.PSM_SPARSE_TEXT);
            // The engine is handed an ARGB_8888 image. Only the copy made here is recycled, and
            // the caller keeps ownership of source.
            if (source.getConfig() != Bitmap.Config.ARGB_8888) converted = source.copy(Bitmap.Config.ARGB_8888, false);
            api.setImage(converted != null ? converted : source);
            String text = api.getUTF8Text();
            return text == null ? "" : text;
        } finally {
            api.recycle();
            if (converted != null) converted.recycle();
        }
    }

    static Bitmap loadPhoto(File photo) throws IOException {
        ImageDecoder.Source source = ImageDecoder.createSource(photo);
        return ImageDecoder.decodeBitmap(source, (decoder, info, ignored) -> {
            decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
            int width = info.getSize().getWidth();
            int height = info.getSize().getHeight();
            // For example, 4000 x 3000 gives scale 0.6 and decodes at 2400 x 1800. Smaller photos
            // keep their size, and max(1, …) keeps each side at least one pixel.
            float scale = Math.min(1f, 2400f / Math.max(width, height));
            if (scale < 1f) decoder.setTargetSize(Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)));
        });
    }
}

/*
 * Copies a PDF's bytes into a cache subfolder under a name with a random 32-hex-digit suffix, and
 * returns a content URI for the copy, which this provider then serves read-only to other apps.
 * snapshot writes the copy and builds a single-segment URI. openFile and query turn such a URI
 * back into the file through resolve, which rejects anything not shaped exactly like the URIs
 * snapshot produces. cleanup runs on each snapshot and prunes old copies; insert, update and
 * delete are refused.
 */
package hu.dorlalix.keziszerszam.proba;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public final class SharePdfProvider extends ContentProvider {
    /**
     * resolve rejects URIs with any other authority, and snapshot puts this one in every URI it
     * builds.
     */
    static final String AUTHORITY = "hu.dorlalix.keziszerszam.ocrtest.pdf";

    static File directory(Context context) {
        return new File(context.getCacheDir(), "shared-measurement-pdf");
    }

    static Uri snapshot(Context context, PdfStore.Document source) throws IOException {
        File directory = directory(context);
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("A PDF-megosztási mappa nem hozható létre.");
        }
        // Pruning happens before the new file is written, so the fresh copy is never among the
        // files checked for age.
        cleanup(context);
        // Drops the last four characters, so source.name is expected to end in ".pdf". The
        // dashless UUID adds 32 hex digits, so "report.pdf" becomes "report_<32 hex>.pdf", the
        // form resolve and query look for.
        String name = source.name.substring(0, source.name.length() - 4)
                + '_' + UUID.randomUUID().toString().replace("-", "") + ".pdf";
        try (FileOutputStream output = new FileOutputStream(new File(directory, name))) {
            output.write(source.bytes);
        }
        return new Uri.Builder()
                .scheme("content")
                .authority(AUTHORITY)
                .appendPath(name)
                .build();
    }

    // Removes shared copies older than one day.
    static void cleanup(Context context) {
        File[] files = directory(context).listFiles();
        // listFiles gives null when the folder is missing or unreadable, and then there is nothing
        // to prune.
        if (files == null) return;
        long limit = System.currentTimeMillis() - 86400000L;
        // A failed delete is ignored, so the file is tried again on the next cleanup.
        for (File file : files) if (file.isFile() && file.lastModified() < limit) file.delete();
    }

    private File resolve(Uri uri) throws FileNotFoundException {
        if (!"content".equals(uri.getScheme()) || !AUTHORITY.equals(uri.getAuthority())
                || uri.getPathSegments().size() != 1 || uri.getQuery() != null || uri.getFragment() != null) {
            throw new FileNotFoundException("Hibás PDF-cím.");
        }
        String name = uri.getLastPathSegment();
        // The pattern only accepts names ending in an underscore, 32 lowercase hex digits and
        // ".pdf". A path separator cannot match, so the name stays a single file name.
        if (name == null || name.length() > 200 || !name.matches("[\\p{L}\\p{N}._-]+_[a-f0-9]{32}\\.pdf")) {
            throw new FileNotFoundException("Hibás PDF-név.");
        }
        try {
            // Both sides are canonicalised so that links are compared by their real location. The
            // file must sit directly in the share folder and must still exist, since cleanup may
            // already have removed it.
            File directory = directory(getContext()).getCanonicalFile();
            File file = new File(directory, name).getCanonicalFile();
            if (!directory.equals(file.getParentFile()) || !file.isFile()) {
                throw new FileNotFoundException("A megosztott PDF már nem érhető el.");
            }
            return file;
        } catch (IOException e) {
            // The error is converted because openFile and query only handle FileNotFoundException
            // from resolve.
            throw new FileNotFoundException(e.getMessage());
        }
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return "application/pdf"; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the exact mode "r" is accepted, so "rw", "w" or "rwt" fail before any file lookup.
        if (!"r".equals(mode)) throw new FileNotFoundException("A PDF csak olvasható.");
        return ParcelFileDescriptor.open(resolve(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] wanted, String where,
                        String[] arguments, String order) {
        try {
            File file = resolve(uri);
            // With no projection, the cursor offers display name and size. Any requested column
            // other than these two stays null in the row.
            String[] columns = wanted != null ? wanted : new String[]{
                    OpenableColumns.DISPLAY_NAME,
                    OpenableColumns.SIZE
            };
            MatrixCursor cursor = new MatrixCursor(columns, 1);
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) {
                    // Strips the random suffix so receivers see the plain name: "report_<32
                    // hex>.pdf" shows as "report.pdf".
                    row[i] = file.getName().replaceFirst("_[a-f0-9]{32}\\.pdf$", ".pdf");
                } else if (OpenableColumns.SIZE.equals(columns[i])) {
                    row[i] = file.length();
                }
            }
            cursor.addRow(row);
            return cursor;
        } catch (FileNotFoundException ignored) {
            // A malformed URI or a vanished copy yields null rather than an exception.
            return null;
        }
    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException("Csak olvasható PDF."); }
    @Override public int update(Uri uri, ContentValues values, String where, String[] arguments) { throw new UnsupportedOperationException("Csak olvasható PDF."); }
    @Override public int delete(Uri uri, String where, String[] arguments) { throw new UnsupportedOperationException("Csak olvasható PDF."); }
}

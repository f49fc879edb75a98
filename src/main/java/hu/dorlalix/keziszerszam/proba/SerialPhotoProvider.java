package hu.dorlalix.keziszerszam.proba;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.UUID;

public final class SerialPhotoProvider extends ContentProvider {
    private static String authority(Context context) {
        return context.getPackageName() + ".ocr-camera";
    }

    static File directory(Context context) {
        return new File(context.getCacheDir(), "serial-camera");
    }

    static File create(Context context) throws IOException {
        File directory = directory(context);
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("A kamera átmeneti mappája nem elérhető.");
        }
        // The random UUID keeps names unique, and its 36-character form is what resolve expects.
        File photo = new File(directory, "serial-" + UUID.randomUUID() + ".jpg");
        if (!photo.createNewFile()) throw new IOException("Nem nyitható meg a fénykép fájlja.");
        return photo;
    }

    static File resolve(Context context, String fileName) throws FileNotFoundException {
        // Only names of the exact serial-<36 hex or hyphen>.jpg form pass, so no path separator or
        // other file name can reach the cache directory.
        if (fileName == null || !fileName.matches("serial-[a-f0-9-]{36}\\.jpg")) {
            throw new FileNotFoundException();
        }
        File photo = new File(directory(context), fileName);
        if (!photo.isFile()) throw new FileNotFoundException();
        return photo;
    }

    static Uri uri(Context context, File photo) {
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(authority(context))
                .appendPath(photo.getName())
                .build();
    }

    private File resolve(Uri uri) throws FileNotFoundException {
        Context context = getContext();
        // The URI must carry this provider's authority and exactly one path segment, the file
        // name.
        if (!authority(context).equals(uri.getAuthority()) || uri.getPathSegments().size() != 1) {
            throw new FileNotFoundException();
        }
        return resolve(context, uri.getLastPathSegment());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        // The caller's mode string is parsed into the matching ParcelFileDescriptor flags.
        return ParcelFileDescriptor.open(resolve(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        try {
            File photo = resolve(uri);
            // Without a projection the cursor reports display name and size. Requested columns
            // other than these get null.
            String[] columns = projection == null ? new String[]{OpenableColumns.DISPLAY_NAME,
                    OpenableColumns.SIZE} : projection;
            MatrixCursor cursor = new MatrixCursor(columns, 1);
            MatrixCursor.RowBuilder row = cursor.newRow();
            for (String column : columns) {
                if (OpenableColumns.DISPLAY_NAME.equals(column)) row.add(photo.getName());
                else if (OpenableColumns.SIZE.equals(column)) row.add(photo.length());
                else row.add(null);
            }
            return cursor;
        } catch (FileNotFoundException ignored) {
            // Unknown or invalid URIs answer with null instead of an exception.
            return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}

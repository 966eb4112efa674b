/* Stand-in for the Downloads collection of the system's MediaStore, which Robolectric lacks. Each
 * item keeps the values it was inserted with (DISPLAY_NAME, MIME_TYPE, RELATIVE_PATH, IS_PENDING)
 * and its bytes in a folder of its own. The tests register it under the "media" authority. */
package medya;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class IndirilenlerSaglayici extends ContentProvider {

    private final Map<Long, ContentValues> kayitlar = new ConcurrentHashMap<>();
    private final AtomicLong sonKimlik = new AtomicLong();

    @Override
    public boolean onCreate() {
        return true;
    }

    private File dosya(long kimlik) {
        File dizin = new File(getContext().getFilesDir(), "indirilenler");
        dizin.mkdirs();
        return new File(dizin, String.valueOf(kimlik));
    }

    private static long kimlik(Uri uri) {
        try {
            return ContentUris.parseId(uri);
        } catch (RuntimeException e) {
            return -1;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Ids count up from 1 and the collection in the URI is ignored. A repeated DISPLAY_NAME is
        // kept as given, where MediaStore would rename it.
        long kimlik = sonKimlik.incrementAndGet();
        kayitlar.put(kimlik, new ContentValues(values));
        return ContentUris.withAppendedId(uri, kimlik);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentValues kayit = kayitlar.get(kimlik(uri));
        if (kayit == null) return 0;
        kayit.putAll(values);
        return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        long kimlik = kimlik(uri);
        if (kayitlar.remove(kimlik) == null) return 0;
        dosya(kimlik).delete();
        return 1;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Projection and selection are ignored and only DISPLAY_NAME comes back, unlike
        // MediaStore, which returns the columns asked for.
        MatrixCursor imlec = new MatrixCursor(new String[] {MediaStore.MediaColumns.DISPLAY_NAME});
        ContentValues kayit = kayitlar.get(kimlik(uri));
        if (kayit != null) imlec.addRow(new Object[] {kayit.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)});
        return imlec;
    }

    @Override
    public String getType(Uri uri) {
        ContentValues kayit = kayitlar.get(kimlik(uri));
        return kayit == null ? null : kayit.getAsString(MediaStore.MediaColumns.MIME_TYPE);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        long kimlik = kimlik(uri);
        if (!kayitlar.containsKey(kimlik)) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(dosya(kimlik), ParcelFileDescriptor.parseMode(mode));
    }
}

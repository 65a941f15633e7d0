// Stand-in for Android's media provider (authority "media", MediaStore), which Robolectric does not have:
// the collections downloads / file / video / audio / images of the external volume, over the real files
// under the folder that holds Environment's public directories (Download, Movies, ...).
package stubs.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.robolectric.Robolectric;

public class MediaStoreProvider extends ContentProvider {
    /**
     * Only these five columns exist here and asking for any other throws IllegalArgumentException;
     * the real media provider exposes many more, such as mime_type and is_pending.
     */
    static final String[] COLUMNS = {"_id", "_display_name", "relative_path", "_size", "date_modified"};
    private static final List<String> VIDEO = Arrays.asList("mp4", "m4v", "webm", "mkv", "3gp", "mov", "avi", "ts");
    private static final List<String> AUDIO = Arrays.asList("mp3", "m4a", "aac", "wav", "ogg", "opus", "flac", "weba");
    private static final List<String> IMAGES = Arrays.asList("jpg", "jpeg", "png", "gif", "webp", "bmp");

    private final Map<String, Long> ids = new HashMap<>();
    private final Set<Long> pending = new HashSet<>();
    private long nextId = 1;

    /** Registers a new provider for authority "media" in the running Robolectric test. */
    public static MediaStoreProvider register() {
        return Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    /** Robolectric keeps the public directories apart from getExternalStorageDirectory(); their parent is the volume. */
    public static File root() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private long idOf(File file) {
        return ids.computeIfAbsent(file.getAbsolutePath(), p -> nextId++);
    }

    private File fileOf(long id) {
        for (Map.Entry<String, Long> e : ids.entrySet())
            if (e.getValue() == id) return new File(e.getKey());
        return null;
    }

    private Object value(File f, String column) {
        switch (column) {
            case "_id": return idOf(f);
            case "_display_name": return f.getName();
            case "relative_path": return root().toPath().relativize(f.getParentFile().toPath()) + "/";
            case "_size": return f.length();
            case "date_modified": return f.lastModified() / 1000;
            default: throw new IllegalArgumentException("no column " + column);
        }
    }

    private boolean inCollection(File f, String collection) {
        String name = f.getName(), ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (collection) {
            case "downloads": return ((String) value(f, "relative_path")).startsWith(Environment.DIRECTORY_DOWNLOADS + "/");
            case "video": return VIDEO.contains(ext);
            case "audio": return AUDIO.contains(ext);
            case "images": return IMAGES.contains(ext);
            default: return true;
        }
    }

    // The selections the app makes: "col IN (?, ...)" and "col == N" (or "col = ?").
    private boolean matches(File f, String selection, String[] args) {
        if (selection == null) return true;
        // Only "col IN (...)" and "col = / == value" selections are understood and anything else
        // throws, where the real provider accepts general SQL selections.
        Matcher in = Pattern.compile("(\\w+) IN \\((.*)\\)").matcher(selection.trim());
        if (in.matches()) return Arrays.asList(args).contains(String.valueOf(value(f, in.group(1))));
        Matcher eq = Pattern.compile("(\\w+) ==? (\\S+)").matcher(selection.trim());
        if (eq.matches()) return String.valueOf(value(f, eq.group(1))).equals(eq.group(2).equals("?") ? args[0] : eq.group(2));
        throw new IllegalArgumentException("selection not supported: " + selection);
    }

    private List<File> rows(Uri uri, String selection, String[] args) {
        List<String> segments = uri.getPathSegments();
        String collection = segments.get(1);
        String last = segments.get(segments.size() - 1);
        Long id = last.matches("\\d+") ? Long.valueOf(last) : null;
        List<File> files;
        try (Stream<Path> walk = Files.walk(root().toPath())) {
            files = walk.filter(Files::isRegularFile).map(Path::toFile).collect(Collectors.toList());
        } catch (IOException e) {
            return new ArrayList<>();
        }
        List<File> rows = new ArrayList<>();
        for (File f : files) {
            long fid = idOf(f);
            if (inCollection(f, collection) && (id == null ? !pending.contains(fid) : id == fid) && matches(f, selection, args))
                rows.add(f);
        }
        return rows;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<File> rows = rows(uri, selection, selectionArgs);
        if (sortOrder != null) {
            // Only the first sort term and its direction are used, where the real provider takes a
            // full SQL ORDER BY.
            String[] order = sortOrder.trim().split("\\s+");
            Comparator<File> by = order[0].equals("date_modified") ? Comparator.comparingLong(File::lastModified)
                    : Comparator.comparing(f -> String.valueOf(value(f, order[0])));
            rows.sort(order.length > 1 && order[1].equalsIgnoreCase("DESC") ? by.reversed() : by);
        }
        String[] columns = projection == null ? COLUMNS : projection;
        MatrixCursor cursor = new MatrixCursor(columns);
        for (File f : rows) {
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) row[i] = value(f, columns[i]);
            cursor.addRow(row);
        }
        return cursor;
    }

    /** Makes the file at once; a name already taken in that folder is refused (null). */
    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        // When the name is already taken, the real provider picks a new one, such as "name
        // (1).ext", instead of returning null.
        File file = new File(new File(root(), values.getAsString("relative_path")), values.getAsString("_display_name"));
        try {
            file.getParentFile().mkdirs();
            if (!file.createNewFile()) return null;
        } catch (IOException e) {
            return null;
        }
        long id = idOf(file);
        if (Integer.valueOf(1).equals(values.getAsInteger("is_pending"))) pending.add(id);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = fileOf(ContentUris.parseId(uri));
        if (file == null || !file.exists()) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Only is_pending is read and the selection is ignored; the real provider also applies
        // other columns, such as moving or renaming the file on a new relative_path or
        // _display_name.
        long id = ContentUris.parseId(uri);
        if (fileOf(id) == null) return 0;
        if (Integer.valueOf(0).equals(values.getAsInteger("is_pending"))) pending.remove(id);
        else if (Integer.valueOf(1).equals(values.getAsInteger("is_pending"))) pending.add(id);
        return 1;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;
        for (File f : rows(uri, selection, selectionArgs)) {
            if (f.delete()) count++;
            pending.remove(ids.remove(f.getAbsolutePath()));
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // This gives null for every uri, while the real provider answers with the MIME type of the
        // collection or item.
        return null;
    }
}

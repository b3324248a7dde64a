/*
 * Resolves relative, slash-separated paths inside a Storage Access Framework tree and serves open,
 * stat and list calls, passing them to BundledGame when it is active. configure must run first: it
 * sets the shared resolver and tree and seeds the root entry. Lookups lowercase each path and list
 * each parent folder once, filling two static caches. The caches are guarded by the class lock.
 */
package org.lanmelia.android;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Read-only access to game files in the folder selected through the Storage Access Framework.
 */
final class SafAccess {
    /**
     * Lowercased path mapped to document metadata; the root sits under the empty key, and children
     * are added as their folders are listed.
     */
    private static final Map<String, Entry> entries = new HashMap<>();
    /**
     * Lowercased folder key mapped to its children's display names, in the case the provider
     * reported.
     */
    private static final Map<String, String[]> directories = new HashMap<>();
    private static ContentResolver resolver;
    private static Uri tree;

    private SafAccess() {}

    static synchronized void configure(ContentResolver contentResolver, Uri treeUri) {
        // Listings cached for a previously selected folder no longer apply.
        resolver = contentResolver;
        tree = treeUri;
        entries.clear();
        directories.clear();
        // Seeding the root lets resolve("") succeed and gives the first listing a parent document
        // id.
        entries.put("", new Entry("", DocumentsContract.getTreeDocumentId(treeUri), true, 0));
    }

    private static String key(String path) {
        // Lookups ignore case, while SAF documents keep the user's case.
        return path.toLowerCase(Locale.ROOT);
    }

    /**
     * Rejects absolute paths, backslashes, "." and ".."; empty segments are skipped, so "a//b/"
     * resolves like "a/b", and an empty path returns the root. For example, "Cars/x.bin" lists "",
     * checks "cars", lists "cars", then checks "cars/x.bin".
     */
    private static Entry resolve(String path) throws IOException {
        // Each parent listing is loaded once and cached, so repeated lookups don't walk the tree again.
        if (path.startsWith("/") || path.contains("\\")) {
            throw new IOException("Недопустимый путь");
        }
        String current = "";
        for (String part : path.split("/")) {
            if (part.isEmpty()) {
                continue;
            }
            if (part.equals(".") || part.equals("..")) {
                throw new IOException("Недопустимый путь");
            }
            loadDirectory(current);
            current = current.isEmpty() ? key(part) : current + "/" + key(part);
            if (!entries.containsKey(current)) {
                throw new IOException("Нет файла: " + path);
            }
        }
        Entry entry = entries.get(current);
        if (entry == null) {
            throw new IOException("Нет файла: " + path);
        }
        return entry;
    }

    private static String[] loadDirectory(String directoryKey) throws IOException {
        // Lowercased again so callers may pass either form.
        directoryKey = key(directoryKey);
        // Listings are cached per folder key.
        String[] cached = directories.get(directoryKey);
        if (cached != null) {
            return cached;
        }
        Entry parent = entries.get(directoryKey);
        // A folder can only be listed after its own entry was added by listing its parent, which
        // resolve does in order.
        if (parent == null || !parent.directory) {
            throw new IOException("Нет папки: " + directoryKey);
        }
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, parent.id);
        String[] projection = {
                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_MIME_TYPE,
                DocumentsContract.Document.COLUMN_SIZE
        };
        List<String> names = new ArrayList<>();
        // Columns are read by position in projection order: 0 id, 1 name, 2 MIME type, 3 size.
        try (Cursor cursor = resolver.query(children, projection, null, null, null)) {
            if (cursor == null) {
                throw new IOException("Не удалось прочитать папку");
            }
            while (cursor.moveToNext()) {
                String name = cursor.getString(1);
                // Names containing path separators cannot be addressed by a path, so they are skipped.
                if (name == null || name.contains("/") || name.contains("\\")) {
                    continue;
                }
                String childKey = directoryKey.isEmpty() ? key(name) : directoryKey + "/" + key(name);
                entries.put(childKey, new Entry(childKey, cursor.getString(0),
                        DocumentsContract.Document.MIME_TYPE_DIR.equals(cursor.getString(2)),
                        cursor.getLong(3)));
                names.add(name);
            }
        }
        String[] result = names.toArray(new String[0]);
        directories.put(directoryKey, result);
        return result;
    }

    /**
     * The lock covers both resolve and open because the caches, resolver and tree are shared.
     * detachFd hands the raw descriptor to the caller, so closing the ParcelFileDescriptor here
     * does not close the returned descriptor.
     */
    static int openFd(String path) throws IOException {
        if (BundledGame.active()) {
            return BundledGame.openFd(path);
        }
        synchronized (SafAccess.class) {
            Entry entry = resolve(path);
            if (entry.directory) {
                throw new IOException("Это папка: " + path);
            }
            Uri document = DocumentsContract.buildDocumentUriUsingTree(tree, entry.id);
            try (ParcelFileDescriptor descriptor = resolver.openFileDescriptor(document, "r")) {
                if (descriptor == null) throw new IOException("Не удалось открыть " + path);
                return descriptor.detachFd();
            }
        }
    }

    /**
     * Returns {1 for a folder or 0 for a file, size}; the size is the one reported when the parent
     * folder was listed.
     */
    static long[] stat(String path) throws IOException {
        if (BundledGame.active()) return BundledGame.stat(path);
        synchronized (SafAccess.class) {
            Entry entry = resolve(path);
            return new long[]{entry.directory ? 1 : 0, entry.size};
        }
    }

    /**
     * resolve checks the path and registers its entry; loadDirectory then throws if that entry is
     * a file.
     */
    static String[] list(String path) throws IOException {
        if (BundledGame.active()) return BundledGame.list(path);
        synchronized (SafAccess.class) {
            return loadDirectory(resolve(path).key);
        }
    }

    /** Fails fast if the folder is not a supported NFS Underground Xbox build. */
    static synchronized void validate() throws IOException {
        // Reads the first 0x180 bytes of default.xbe, compares two header fields against fixed
        // values, then requires seven top-level folders.
        Entry xbe = resolve("default.xbe");
        Uri executableUri = DocumentsContract.buildDocumentUriUsingTree(tree, xbe.id);
        byte[] header = new byte[0x180];
        try (InputStream input = resolver.openInputStream(executableUri)) {
            if (input == null) throw new IOException("Не удалось открыть default.xbe");
            // read may return fewer bytes than asked for, so it loops until the header is full;
            // reaching the end of the stream first fails.
            for (int done = 0; done < header.length;) {
                int count = input.read(header, done, header.length - done);
                if (count < 0) throw new IOException("default.xbe обрезан");
                done += count;
            }
        }
        // Assembles a little-endian 32-bit value from the first four bytes; bytes 296 to 299 are
        // combined the same way below.
        int magic = (header[0] & 255) | ((header[1] & 255) << 8) | ((header[2] & 255) << 16)
                | ((header[3] & 255) << 24);
        if (magic != 0x48454258 || (0xa8fc57ab ^ ((header[296] & 255) | ((header[297] & 255) << 8)
                | ((header[298] & 255) << 16) | ((header[299] & 255) << 24))) != 1459030) {
            throw new IOException("Нужна поддерживаемая Xbox-сборка NFS Underground");
        }
        for (String directory : new String[]{"CARS", "FRONTEND", "GLOBAL", "LANGUAGES",
                "MOVIES", "SOUND", "TRACKS"}) {
            if (!resolve(directory).directory) throw new IOException("Нет папки " + directory);
        }
    }

    static native void bindNative();

    /** Cached metadata of one document in the selected tree. */
    private static final class Entry {
        /** The entry's key in entries, the form resolve reaches for any spelling of its path. */
        final String key;
        final String id;
        final boolean directory;
        final long size;

        Entry(String key, String id, boolean directory, long size) {
            this.key = key;
            this.id = id;
            this.directory = directory;
            this.size = size;
        }
    }
}

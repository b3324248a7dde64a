/*
 * Manages the game's resource tree on disk. It unpacks a ZIP whose entries all sit under PREFIX,
 * checks an unpacked tree, and answers case-insensitive path lookups against it. extract enforces
 * exact file and byte totals and keeps every output inside the target folder. validate checks
 * default.xbe's header and the required top-level folders, and clearStage deletes a partial
 * unpack. An instance indexes the whole tree once in its constructor; after that, resolve finds
 * only paths present at that moment.
 */
package org.lanmelia.android;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class BundledFiles {
    static final String PREFIX = "Need+for+Speed+Underground/";

    // Ожидаемое число файлов и байт в архиве с ресурсами.
    static final int FILES = 414;
    static final long BYTES = 1_711_187_488L;

    private static final String[] DIRS = {
            "CARS", "FRONTEND", "GLOBAL", "LANGUAGES",
            "MOVIES", "SOUND", "TRACKS"
    };

    /**
     * Keys are lowercase paths relative to the root, joined with '/'. The root itself is stored
     * under the empty path.
     */
    private final Map<String, File> entries = new HashMap<>();

    BundledFiles(File root) throws IOException {
        index(root.getCanonicalFile(), "");
    }

    private void index(File file, String path) throws IOException {
        // put returns the earlier mapping, so names differing only in case, such as "Cars" and
        // "CARS", abort indexing.
        if (entries.put(path.toLowerCase(Locale.ROOT), file) != null) {
            throw new IOException("Повторяющийся путь: " + path);
        }
        if (!file.isDirectory()) {
            return;
        }
        File[] children = file.listFiles();
        if (children == null) {
            throw new IOException("Не удалось прочитать папку " + path);
        }
        for (File child : children) {
            // A child whose canonical form differs from its absolute path, such as a symbolic
            // link, is rejected rather than followed.
            if (!child.getCanonicalFile().equals(child.getAbsoluteFile())) {
                throw new IOException("Недопустимый путь: " + child.getName());
            }
            index(child, path.isEmpty() ? child.getName() : path + "/" + child.getName());
        }
    }

    File resolve(String path) throws IOException {
        if (path.startsWith("/") || path.indexOf('\\') >= 0) {
            throw new IOException("Недопустимый путь");
        }
        // Repeated slashes collapse and one trailing slash is dropped. For example, "CARS//a.bin/"
        // becomes "CARS/a.bin", which then matches case-insensitively.
        String normalized = path.replaceAll("/+", "/");
        if (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        File file = entries.get(normalized.toLowerCase(Locale.ROOT));
        if (file == null) {
            throw new FileNotFoundException(path);
        }
        return file;
    }

    String[] list(String path) throws IOException {
        File directory = resolve(path);
        String[] children = directory.list();
        if (children == null) {
            throw new IOException("Не удалось прочитать папку " + path);
        }
        return children;
    }

    long[] stat(String path) throws IOException {
        File file = resolve(path);
        boolean directory = file.isDirectory();
        // Returns a pair of {1, 0} for a directory and {0, length} for a file.
        return new long[]{
                directory ? 1 : 0,
                directory ? 0 : file.length()
        };
    }

    static void validate(File root) throws IOException {
        try (RandomAccessFile xbe = new RandomAccessFile(new File(root, "default.xbe"), "r")) {
            // The first four bytes are read big-endian and must match the fixed magic value.
            if (xbe.readInt() != 0x58424548) {
                throw new IOException("Неверный заголовок default.xbe");
            }
            xbe.seek(0x128);
            // The four bytes at offset 0x128 are byte-swapped to little-endian and XORed with a
            // fixed mask before being compared.
            int titleId = Integer.reverseBytes(xbe.readInt()) ^ 0xA8FC57AB;
            if (titleId != 0x00164356) {
                throw new IOException("Эта Xbox-версия не подходит порту NFS Underground");
            }
        }
        for (String dir : DIRS) {
            if (!new File(root, dir).isDirectory()) {
                throw new IOException("В архиве отсутствует папка " + dir);
            }
        }
    }

    static void extract(InputStream source, File root, int fileCount, long byteCount)
            throws IOException {
        // Appending the separator stops a sibling such as "root2" from passing the prefix test
        // meant for "root".
        String rootPath = root.getCanonicalPath() + File.separator;
        byte[] buffer = new byte[128 * 1024];
        int files = 0;
        long bytes = 0;
        try (ZipInputStream zip = new ZipInputStream(source)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                String name = entry.getName();
                // The bare top-level folder entry is skipped; every other entry must start with
                // PREFIX.
                if (name.equals(PREFIX) && entry.isDirectory()) {
                    continue;
                }
                if (!name.startsWith(PREFIX)) {
                    throw new IOException("Некорректная структура архива");
                }
                // getCanonicalFile resolves ".." segments, so a name that climbs out of root
                // yields a path that fails the prefix check.
                File output = new File(root, name.substring(PREFIX.length())).getCanonicalFile();
                if (!output.getPath().startsWith(rootPath)) {
                    throw new IOException("Недопустимый путь в архиве");
                }
                if (entry.isDirectory()) {
                    mkdir(output);
                    continue;
                }
                mkdir(output.getParentFile());
                // A file that already exists is rejected as a duplicate. The count rises before
                // writing, so an archive with more than fileCount files stops at the first extra
                // one.
                if (output.exists() || ++files > fileCount) {
                    throw new IOException("Некорректный состав архива");
                }
                try (FileOutputStream file = new FileOutputStream(output)) {
                    int copied;
                    while ((copied = zip.read(buffer)) != -1) {
                        // The byte total spans all entries, so the check can stop an oversized
                        // archive partway through a file.
                        bytes += copied;
                        if (bytes > byteCount) {
                            throw new IOException("Некорректный размер архива");
                        }
                        file.write(buffer, 0, copied);
                    }
                }
            }
        }
        // Both totals must match exactly; a shorter archive fails here after everything it held
        // has been written.
        if (files != fileCount || bytes != byteCount) {
            throw new IOException("Архив с ресурсами неполный");
        }
    }

    static void mkdir(File directory) throws IOException {
        // An existing directory passes without a mkdirs call; otherwise mkdirs must report
        // success.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Не удалось создать папку для ресурсов");
        }
    }

    static void clearStage(File file) throws IOException {
        if (!file.exists()) {
            return;
        }
        // Only real directories are walked. A link is deleted as an entry itself, without
        // descending into its target.
        if (file.isDirectory() && file.getCanonicalFile().equals(file.getAbsoluteFile())) {
            File[] children = file.listFiles();
            if (children == null) {
                throw new IOException("Не удалось прочитать папку распаковки");
            }
            for (File child : children) {
                clearStage(child);
            }
        }
        if (!file.delete()) {
            throw new IOException("Не удалось очистить незавершённую распаковку");
        }
    }
}

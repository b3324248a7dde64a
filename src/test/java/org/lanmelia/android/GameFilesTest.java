/*
 * Tests the game's file layers without the activity. SafAccess reads a folder tree through
 * FolderProvider, and BundledFiles serves and validates an unpacked disc and unpacks a zip under
 * exact limits. SaveDocumentsProvider exposes save files to the documents picker. Both file layers
 * take case-insensitive relative paths, allow repeated slashes, and refuse absolute, backslash and
 * missing paths with IOException. gameFolder builds the smallest folder each validation accepts
 * and GameActivityTest shares it; the validation tests break it step by step, so the order of
 * messages shows which check runs first.
 */
package org.lanmelia.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import host.FolderProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameFilesTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    /**
     * The Robolectric application's resolver; setUp registers FolderProvider so tree URIs resolve
     * through it.
     */
    private ContentResolver resolver;

    /** A small game folder: default.xbe with the header and title the code checks, and the game's folders. */
    static File gameFolder(File root) throws IOException {
        // Seven top-level folders; removing TRACKS or SOUND, as the validation tests do, makes
        // validation fail.
        for (String dir : new String[]{"CARS", "FRONTEND", "GLOBAL", "LANGUAGES", "MOVIES", "SOUND", "TRACKS"}) {
            new File(root, dir).mkdirs();
        }
        // 0x180 = 384 bytes, enough for the magic at offset 0 and the four bytes written at 296 to
        // 299; a 10-byte file is reported as truncated instead.
        byte[] xbe = new byte[0x180];
        System.arraycopy("XBEH".getBytes(), 0, xbe, 0, 4);
        int title = 0xa8fc57ab ^ 0x164356;
        // Little-endian: byte 296 gets the lowest eight bits and byte 299 the highest; the
        // validation tests flip bit 0 of 296 or 299 to make the file unsupported.
        for (int i = 0; i < 4; i++) xbe[296 + i] = (byte) (title >>> (8 * i));
        Files.write(new File(root, "default.xbe").toPath(), xbe);
        // Six bytes, so stat gives {0, 6}: the first element is 0 for a file and 1 for a folder,
        // the second is the size.
        Files.write(new File(root, "CARS/Car.bin").toPath(), "wheels".getBytes());
        return root;
    }

    @Before public void setUp() {
        Robolectric.setupContentProvider(FolderProvider.class, FolderProvider.AUTHORITY);
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    @Test
    public void folderFilesServeOpenStatAndList() throws Exception {
        File root = gameFolder(temp.newFolder());
        SafAccess.configure(resolver, FolderProvider.tree(root));
        // Validation passes on the untouched folder before any lookups run.
        SafAccess.validate();
        assertArrayEquals(new long[]{0, 6}, SafAccess.stat("Cars//car.bin"));
        assertEquals(1, SafAccess.stat("CARS/")[0]);
        assertArrayEquals(new String[]{"Car.bin"}, SafAccess.list("cars//"));
        // Absolute, backslash, parent-step and missing paths each throw from stat.
        for (String bad : new String[]{"/CARS", "CARS\\Car.bin", "CARS/../default.xbe", "CARS/none"}) {
            try { SafAccess.stat(bad); fail(bad); } catch (IOException expected) { }
        }
        // openFd refuses a folder with a message saying it is a folder.
        try { SafAccess.openFd("CARS"); fail(); }
        catch (IOException expected) { assertTrue(expected.getMessage().startsWith("Это папка")); }
    }

    @Test
    public void folderValidationNamesEachFailure() throws Exception {
        File root = gameFolder(temp.newFolder());
        Files.delete(new File(root, "TRACKS").toPath());
        assertValidation(root, "Нет файла: TRACKS");
        byte[] xbe = Files.readAllBytes(new File(root, "default.xbe").toPath());
        xbe[296] ^= 1;
        Files.write(new File(root, "default.xbe").toPath(), xbe);
        assertValidation(root, "Нужна поддерживаемая Xbox-сборка");
        Files.write(new File(root, "default.xbe").toPath(), new byte[10]);
        assertValidation(root, "default.xbe обрезан");
    }

    private void assertValidation(File root, String message) {
        SafAccess.configure(resolver, FolderProvider.tree(root));
        try { SafAccess.validate(); fail(message); }
        catch (IOException expected) { assertTrue(expected.getMessage().startsWith(message)); }
    }

    @Test
    public void unpackedDiscServesFilesAndRefusesBadPaths() throws Exception {
        File root = gameFolder(temp.newFolder());
        // validate is static and checks the folder in place; the instance then answers lookups,
        // and resolve("") gives the root itself.
        BundledFiles.validate(root);
        BundledFiles files = new BundledFiles(root);
        assertEquals(root.getCanonicalFile(), files.resolve("").getCanonicalFile());
        // Case and doubled or trailing slashes are ignored: cars//CAR.BIN/ finds CARS/Car.bin.
        assertArrayEquals(new long[]{0, 6}, files.stat("cars//CAR.BIN/"));
        assertEquals(Arrays.asList("Car.bin"), Arrays.asList(files.list("Cars")));
        for (String bad : new String[]{"/CARS", "CARS\\Car.bin", "CARS/none"}) {
            try { files.resolve(bad); fail(bad); } catch (IOException expected) { }
        }
        // The damage accumulates here too: with SOUND missing the folder message shows, the
        // flipped byte 299 then wins, and a bad first byte wins over both. The order of checks is
        // therefore header, then build, then folders.
        Files.delete(new File(root, "SOUND").toPath());
        assertDiscValidation(root, "В архиве отсутствует папка SOUND");
        byte[] xbe = Files.readAllBytes(new File(root, "default.xbe").toPath());
        xbe[299] ^= 1;
        Files.write(new File(root, "default.xbe").toPath(), xbe);
        assertDiscValidation(root, "Эта Xbox-версия не подходит порту");
        xbe[0] = 'x';
        Files.write(new File(root, "default.xbe").toPath(), xbe);
        assertDiscValidation(root, "Неверный заголовок default.xbe");
        // Two folders whose names differ only in case cannot both fit a case-insensitive index, so
        // the constructor refuses the folder.
        new File(root, "Cars2").mkdir();
        new File(root, "CARS2").mkdir();
        try { new BundledFiles(root); fail(); }
        catch (IOException expected) { assertTrue(expected.getMessage().startsWith("Повторяющийся путь")); }
    }

    private static void assertDiscValidation(File root, String message) {
        try { BundledFiles.validate(root); fail(message); }
        catch (IOException expected) { assertTrue(expected.getMessage().startsWith(message)); }
    }

    /**
     * Takes pairs of entry name and text body and writes them as a zip into memory.
     */
    private static byte[] zip(String... namesAndBodies) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndBodies.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndBodies[i]));
                zip.write(namesAndBodies[i + 1].getBytes());
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Each call unpacks into a new folder and expects this exact message.
     */
    private void assertExtract(byte[] zip, int files, long size, String message) throws IOException {
        try { BundledFiles.extract(new ByteArrayInputStream(zip), temp.newFolder(), files, size); fail(message); }
        catch (IOException expected) { assertEquals(message, expected.getMessage()); }
    }

    @Test
    public void extractChecksEntriesAndLimits() throws Exception {
        String p = BundledFiles.PREFIX;
        File root = temp.newFolder();
        BundledFiles.extract(new ByteArrayInputStream(zip(p + "CARS/a.bin", "abc")), root, 1, 3);
        assertEquals("abc", new String(Files.readAllBytes(new File(root, "CARS/a.bin").toPath())));
        assertExtract(zip("Other/a.bin", "abc"), 1, 3, "Некорректная структура архива");
        // A parent step that would land outside the target folder is refused.
        assertExtract(zip(p + "../../x.bin", "abc"), 1, 3, "Недопустимый путь в архиве");
        assertExtract(zip(p + "a", "a", p + "b", "b"), 1, 2, "Некорректный состав архива");
        assertExtract(zip(p + "a", "abcd"), 1, 3, "Некорректный размер архива");
        assertExtract(zip(p + "a", "ab"), 1, 3, "Архив с ресурсами неполный");
    }

    @Test
    public void staleStageIsCleared() throws Exception {
        File stage = temp.newFolder();
        new File(stage, "CARS").mkdir();
        try (FileOutputStream out = new FileOutputStream(new File(stage, "CARS/a.bin"))) { out.write(1); }
        // Removes the stage folder together with the nested file.
        BundledFiles.clearStage(stage);
        assertTrue(!stage.exists());
    }

    @Test
    public void savesProviderListsCreatesRenamesAndDeletes() throws Exception {
        String authority = "org.lanmelia.android.saves";
        ProviderInfo info = new ProviderInfo();
        info.authority = authority;
        info.exported = info.grantUriPermissions = true;
        info.readPermission = info.writePermission = "android.permission.MANAGE_DOCUMENTS";
        SaveDocumentsProvider provider =
                Robolectric.buildContentProvider(SaveDocumentsProvider.class).create(info).get();
        try (Cursor roots = provider.queryRoots(null)) {
            assertTrue(roots.moveToFirst());
            assertFalse(roots.getString(roots.getColumnIndex("title")).isEmpty());
            assertEquals(R.mipmap.ic_launcher, roots.getInt(roots.getColumnIndex("icon")));
            assertEquals("Файлы сохранений игры", roots.getString(roots.getColumnIndex("summary")));
        }
        Uri saves = DocumentsContract.buildDocumentUri(authority, "saves");
        Uri car = DocumentsContract.createDocument(resolver, saves, "application/octet-stream", "car.sav");
        Uri second = DocumentsContract.createDocument(resolver, saves, "application/octet-stream", "car.sav");
        assertEquals("saves/car (1).sav", DocumentsContract.getDocumentId(second));
        // The writable descriptor from the provider is written directly, and reading through
        // openInputStream returns the same bytes.
        try (FileOutputStream out = new FileOutputStream(resolver.openFileDescriptor(car, "w").getFileDescriptor())) {
            out.write("lap".getBytes());
        }
        try (InputStream in = resolver.openInputStream(car)) { assertEquals("lap", new String(in.readAllBytes())); }
        Uri folder = DocumentsContract.createDocument(resolver, saves, DocumentsContract.Document.MIME_TYPE_DIR, "slot");
        assertEquals("saves/slot", DocumentsContract.getDocumentId(folder));
        Uri renamed = DocumentsContract.renameDocument(resolver, second, "bike.sav");
        assertEquals("saves/bike.sav", DocumentsContract.getDocumentId(renamed));
        assertTrue(DocumentsContract.deleteDocument(resolver, renamed));
        try (Cursor children = provider.queryChildDocuments("saves", null, (String) null)) {
            assertEquals(2, children.getCount());
        }
        // Names with a parent step, a slash or no characters are refused, and so is a document id
        // that climbs out of saves.
        for (String bad : new String[]{"../x", "a/b", ""}) {
            try { DocumentsContract.createDocument(resolver, saves, "text/plain", bad); fail(bad); }
            catch (Exception expected) { }
        }
        try { resolver.openFileDescriptor(DocumentsContract.buildDocumentUri(authority, "saves/../../x"), "r"); fail(); }
        catch (Exception expected) { }
    }
}

/*
 * Stand-in for the system's storage provider behind the document picker (ACTION_OPEN_DOCUMENT_TREE):
 * serves a local folder as a document tree, content://AUTHORITY/tree/<absolute path>, whose
 * document ids are absolute paths. Only what SafAccess asks of the content resolver: children and
 * document queries (id, name, MIME type, size) and opening a file to read.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;

public final class FolderProvider extends ContentProvider {
    public static final String AUTHORITY = "host.folders";

    /** The tree URI the document picker returns for a folder. */
    public static Uri tree(File folder) {
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, folder.getAbsolutePath());
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        File document = new File(DocumentsContract.getDocumentId(uri));
        MatrixCursor cursor = new MatrixCursor(projection);
        boolean children = "children".equals(uri.getLastPathSegment());
        File[] files = children ? document.listFiles() : new File[] { document };
        if (files == null) return cursor;
        for (File file : files) {
            MatrixCursor.RowBuilder row = cursor.newRow();
            row.add(Document.COLUMN_DOCUMENT_ID, file.getAbsolutePath());
            row.add(Document.COLUMN_DISPLAY_NAME, file.getName());
            row.add(Document.COLUMN_MIME_TYPE, file.isDirectory()
                    ? Document.MIME_TYPE_DIR : "application/octet-stream");
            row.add(Document.COLUMN_SIZE, file.length());
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(DocumentsContract.getDocumentId(uri)),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}

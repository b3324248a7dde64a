/*
 * Exposes the app's save directory to the system document picker as a single root named "saves".
 * Document IDs are that root name followed by slash-separated path segments. Every entry point
 * turns an ID into a File through resolve, which validates each segment, refuses symbolic links
 * and keeps the canonical result inside the save directory; addDocument turns a File into a cursor
 * row. Create, rename and delete call changed on the parent ID, which refreshes cursors from
 * queryChildDocuments because they register that same URI. IOExceptions pass through failure
 * because the overridden methods may only throw FileNotFoundException.
 */
package org.lanmelia.android;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

public final class SaveDocumentsProvider extends DocumentsProvider {
   private static final String AUTHORITY = "org.lanmelia.android.saves";
   private static final String ROOT = "saves";
   /**
    * Default projection for queryRoots when the caller passes null.
    */
   private static final String[] ROOT_COLUMNS = {
         "root_id", "document_id", "title", "summary", "flags", "icon"
   };
   /**
    * Default projection for document rows; addDocument fills each of these columns by name.
    */
   private static final String[] DOCUMENT_COLUMNS = {
         "document_id", "_display_name", "mime_type", "_size", "last_modified", "flags"
   };

   @Override
   public boolean onCreate() {
      // Nothing is prepared here; each call resolves its paths through getContext() on demand.
      return true;
   }

   @Override
   public Cursor queryRoots(String[] projection) {
      // RowBuilder.add by column name skips columns absent from the projection, so a narrowed
      // projection still works.
      MatrixCursor row = new MatrixCursor(projection != null ? projection : ROOT_COLUMNS);
      row.newRow()
            .add("root_id", ROOT)
            .add("document_id", ROOT)
            .add("title", "NFS Underground")
            .add("summary", getContext().getString(R.string.save_documents_summary))
            .add("flags", DocumentsContract.Root.FLAG_SUPPORTS_CREATE
                  | DocumentsContract.Root.FLAG_LOCAL_ONLY)
            .add("icon", R.mipmap.ic_launcher);
      return row;
   }

   @Override
   public Cursor queryDocument(String documentId, String[] projection)
         throws FileNotFoundException {
      MatrixCursor cursor = documents(projection);
      try {
         addDocument(cursor, documentId, resolve(documentId));
         return cursor;
      } catch (IOException e) {
         throw failure(e);
      }
   }

   @Override
   public Cursor queryChildDocuments(String parentId, String[] projection, String sortOrder)
         throws FileNotFoundException {
      MatrixCursor cursor = documents(projection);
      try {
         File parent = resolve(parentId);
         File[] children = parent.listFiles();
         // A failed listing is tolerated only for the root while its directory does not exist yet,
         // giving an empty cursor; createDocument creates that directory on first use.
         if (children == null && (!ROOT.equals(parentId) || parent.exists()))
            throw new FileNotFoundException("Cannot list save directory");
         if (children != null) {
            for (File child : children) {
               // Links are skipped because resolve rejects them, and a single rejected child would
               // otherwise fail the whole listing.
               if (Files.isSymbolicLink(child.toPath()))
                  continue;
               // For example, parent "saves" and child "slot1" give "saves/slot1".
               String documentId = parentId + "/" + child.getName();
               addDocument(cursor, documentId, resolve(documentId));
            }
         }
         // Matches the URI that changed notifies, so open listings refresh after create, rename or
         // delete.
         cursor.setNotificationUri(getContext().getContentResolver(),
               DocumentsContract.buildChildDocumentsUri(AUTHORITY, parentId));
         return cursor;
      } catch (IOException e) {
         throw failure(e);
      }
   }

   private MatrixCursor documents(String[] projection) {
      return new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
   }

   private void addDocument(MatrixCursor cursor, String documentId, File file) throws IOException {
      boolean root = ROOT.equals(documentId);
      // The root is exempt because its directory may not have been created yet.
      if (!root && !file.exists())
         throw new FileNotFoundException("Missing save document");
      boolean directory = root || file.isDirectory();
      // Directories accept new children and files accept writes; the root gets only these flags,
      // so it cannot be renamed or deleted.
      int flags = directory ? DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE : DocumentsContract.Document.FLAG_SUPPORTS_WRITE;
      if (!root)
         flags |= DocumentsContract.Document.FLAG_SUPPORTS_RENAME | DocumentsContract.Document.FLAG_SUPPORTS_DELETE;
      MatrixCursor.RowBuilder row = cursor.newRow();
      row.add("document_id", documentId);
      row.add("_display_name", root ? getContext().getString(R.string.save_documents_saves) : file.getName());
      row.add("mime_type", directory ? DocumentsContract.Document.MIME_TYPE_DIR : "application/octet-stream");
      // Directories report a null size; for a missing root, File.lastModified returns 0.
      row.add("_size", directory ? null : file.length());
      row.add("last_modified", file.lastModified());
      row.add("flags", flags);
   }

   private File resolve(String documentId) throws IOException {
      // getExternalFilesDir returns null when shared storage is unavailable, in which case
      // internal storage is used.
      File files = getContext().getExternalFilesDir(null);
      if (files == null)
         files = getContext().getFilesDir();
      File root = new File(files.getCanonicalFile(), "save/UserData/45410047");
      // Rejects the tree when any part of the save path canonicalizes elsewhere, such as through a
      // link.
      if (!root.equals(root.getCanonicalFile()))
         throw new IOException("Linked save directory");
      if (ROOT.equals(documentId))
         return root;
      if (documentId == null || !documentId.startsWith(ROOT + "/"))
         throw new FileNotFoundException("Unknown document");
      File file = root;
      // Example: "saves/a/b" yields ["a", "b"]; the -1 limit keeps trailing empties, so "saves/a/"
      // yields an empty segment that validateName rejects.
      for (String name : documentId.substring(ROOT.length() + 1).split("/", -1)) {
         validateName(name);
         file = new File(file, name);
         // Checked at every depth, so no later segment is looked up through a link.
         if (Files.isSymbolicLink(file.toPath()))
            throw new IOException("Linked save document");
      }
      // Final guard that the canonical target still lies under the save root.
      if (!file.getCanonicalFile().toPath().startsWith(root.toPath()))
         throw new IOException("Document outside save directory");
      return file;
   }

   private void validateName(String name) throws IOException {
      if (name == null || name.isEmpty() || name.equals(".") || name.equals(".."))
         throw new IOException("Invalid file name");
      for (int index = 0; index < name.length(); ++index) {
         char character = name.charAt(index);
         // Control characters, DEL and both path separators are refused within a single segment.
         if (character < 0x20 || character == 0x7f || character == '/' || character == '\\')
            throw new IOException("Invalid file name");
      }
   }

   @Override
   public boolean isChildDocument(String parentId, String documentId) {
      try {
         resolve(parentId);
         resolve(documentId);
         // The slash in the prefix test keeps "saves/a" from counting as the parent of "saves/ab".
         return documentId.startsWith(parentId + "/");
      } catch (IOException e) {
         return false;
      }
   }

   @Override
   public ParcelFileDescriptor openDocument(String documentId, String mode,
         CancellationSignal signal) throws FileNotFoundException {
      if (signal != null)
         signal.throwIfCanceled();
      try {
         File file = resolve(documentId);
         // Directories and missing paths cannot be opened as streams.
         if (!file.isFile())
            throw new FileNotFoundException("Not a save file");
         // parseMode turns the mode string, such as "r" or "rw", into open flags.
         return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
      } catch (IOException e) {
         throw failure(e);
      }
   }

   @Override
   public String createDocument(String parentId, String mimeType, String displayName)
         throws FileNotFoundException {
      try {
         validateName(displayName);
         File parent = resolve(parentId);
         // Creates the root directory lazily on the first create.
         if (ROOT.equals(parentId))
            Files.createDirectories(parent.toPath());
         boolean directory = DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType);
         String name = displayName;
         // Example: if "car.sav" exists, the name becomes "car (1).sav", then "car (2).sav";
         // directories and names without an inner dot, such as ".cfg", get the suffix at the end.
         for (int suffix = 1; containsName(parent, name); ++suffix) {
            int dot = directory ? -1 : displayName.lastIndexOf('.');
            name = dot > 0 ? displayName.substring(0, dot) + " (" + suffix + ")" + displayName.substring(dot) : displayName + " (" + suffix + ")";
         }
         File file = new File(parent, name);
         if (directory)
            Files.createDirectory(file.toPath());
         else
            Files.createFile(file.toPath());
         changed(parentId);
         return parentId + "/" + name;
      } catch (IOException e) {
         throw failure(e);
      }
   }

   private boolean containsName(File parent, String name) throws IOException {
      // Matching ignores case, so "Car.sav" blocks "car.sav".
      String[] names = parent.list();
      if (names == null)
         throw new IOException("Cannot list save directory");
      for (String existing : names) {
         if (existing.equalsIgnoreCase(name))
            return true;
      }
      return false;
   }

   @Override
   public String renameDocument(String documentId, String displayName) throws FileNotFoundException {
      try {
         if (ROOT.equals(documentId))
            throw new IOException("Cannot rename save root");
         validateName(displayName);
         File file = resolve(documentId);
         // An unchanged name returns the same ID without touching the disk.
         if (displayName.equals(file.getName()))
            return documentId;
         // A change of letter case alone matches only the document itself, so it is not checked.
         if (!displayName.equalsIgnoreCase(file.getName()) && containsName(file.getParentFile(), displayName))
            throw new IOException("Name already exists");
         Files.move(file.toPath(), new File(file.getParentFile(), displayName).toPath());
         // resolve requires a "saves/" prefix, so the last slash always exists and the parent ID
         // is everything before it.
         String parentId = documentId.substring(0, documentId.lastIndexOf('/'));
         changed(parentId);
         return parentId + "/" + displayName;
      } catch (IOException e) {
         throw failure(e);
      }
   }

   @Override
   public void deleteDocument(String documentId) throws FileNotFoundException {
      try {
         if (ROOT.equals(documentId))
            throw new IOException("Cannot delete save root");
         deleteTree(resolve(documentId));
         changed(documentId.substring(0, documentId.lastIndexOf('/')));
      } catch (IOException e) {
         throw failure(e);
      }
   }

   private void deleteTree(File file) throws IOException {
      // A link is removed itself and never descended into.
      if (!Files.isSymbolicLink(file.toPath()) && file.isDirectory()) {
         File[] children = file.listFiles();
         if (children == null)
            throw new IOException("Cannot list save directory");
         for (File child : children)
            deleteTree(child);
      }
      // Children go first because Files.delete fails on a non-empty directory.
      Files.delete(file.toPath());
   }

   private void changed(String parentId) {
      getContext().getContentResolver().notifyChange(
            DocumentsContract.buildChildDocumentsUri(AUTHORITY, parentId), null);
   }

   private FileNotFoundException failure(IOException e) {
      // Keeps the original exception as the cause while the message survives the narrower type.
      FileNotFoundException failure = new FileNotFoundException(e.getMessage());
      failure.initCause(e);
      return failure;
   }
}

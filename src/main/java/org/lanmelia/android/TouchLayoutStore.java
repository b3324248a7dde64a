/*
 * Persists a TouchLayout in an AtomicFile, so a save either completes or leaves the previous file
 * or its ".bak" backup for the next load.
 */
package org.lanmelia.android;

import android.util.AtomicFile;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

final class TouchLayoutStore {
   private final AtomicFile file;

   TouchLayoutStore(File directory) {
      this(directory, "touch-controls.xml");
   }

   TouchLayoutStore(File directory, String fileName) {
      file = new AtomicFile(new File(directory, fileName));
   }

   TouchLayout loadChecked() throws IOException {
      try (FileInputStream stream = file.openRead()) {
         return TouchLayout.read(stream);
      }
   }

   void delete() throws IOException {
      file.delete();
      // Deletion counts as done only when neither the file nor its backup remains.
      if (file.getBaseFile().exists() || new File(file.getBaseFile() + ".bak").exists())
         throw new IOException("Cannot delete preset");
   }

   TouchLayout load() {
      // With nothing stored, defaults are returned without logging a warning.
      if (!file.getBaseFile().exists() && !new File(file.getBaseFile() + ".bak").exists())
         return new TouchLayout();
      try {
         return loadChecked();
      } catch (IOException e) {
         Log.w("TouchLayout", "Cannot load layout; using defaults", e);
         return new TouchLayout();
      }
   }

   void save(TouchLayout layout) throws IOException {
      FileOutputStream stream = null;
      try {
         stream = file.startWrite();
         layout.write(stream);
         // finishWrite commits the new contents, and failWrite discards a partial write so the old
         // file stays intact.
         file.finishWrite(stream);
      } catch (IOException e) {
         if (stream != null)
            file.failWrite(stream);
         throw e;
      }
   }
}

/*
 * Unpacks bundled-disc.zip from the APK assets into an app-private folder the first time it is
 * needed, then serves files from that tree to native callers through openFd, stat and list. attach
 * either starts at once when the folder is already valid, or shows a non-cancellable progress
 * dialog and launches one worker thread guarded by running. The worker extracts into a staging
 * folder, validates it, writes a .bundle-ready marker and renames it into place, then posts
 * finishInstall to the main looper, which starts the game or offers a retry dialog. The static
 * files field is set by arguments and read by the accessors and active, so arguments must run
 * before them.
 */
package org.lanmelia.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.lorlerix.easyapk.BannerBridge;

import java.io.File;
import java.io.IOException;

/** Unpacks the game disc bundled in the APK on first launch and serves its files to native code. */
public final class BundledGame {
    /**
     * Intent extra key: startNow sets it to true and arguments reads it, so only launches made
     * through startNow use the unpacked disc.
     */
    private static final String EXTRA = "org.lanmelia.android.BUNDLED_GAME";

    /**
     * Set by arguments and read by openFd, stat, list and active; volatile so the write is visible
     * to whatever thread later calls the accessors.
     */
    private static volatile BundledFiles files;
    private static Activity owner;
    private static ProgressDialog progress;
    /**
     * Blocks a second extraction thread while one is pending; cleared in finishInstall, which runs
     * on the main looper.
     */
    private static boolean running;

    /** Starts the expensive unpack on a worker thread the first time the menu appears. */
    public static void attach(Activity activity) {
        if (activity.isFinishing()) return;
        File root = destination(activity);
        // Already unpacked and valid: no dialog and no worker.
        if (ready(root)) { start(activity); return; }
        // A new activity takes over the UI, so the previous owner's dialog is dismissed and a
        // fresh one is bound; the same activity attaching again keeps its dialog.
        if (owner != activity) {
            detach(owner);
            owner = activity;
            progress = new ProgressDialog(activity);
            progress.setTitle("Need for Speed Underground");
            progress.setMessage("Распаковываю файлы игры. Это нужно только при первом запуске.");
            progress.setCancelable(false);
            progress.setIndeterminate(true);
            BannerBridge.showCacheProgress(progress, activity);
        }
        if (!running) {
            running = true;
            // The worker gets the application context, so extraction does not depend on this
            // activity staying alive.
            Context app = activity.getApplicationContext();
            new Thread(() -> runInstall(app, root), "NFSU-BundledImport").start();
        }
    }

    /** Detaches UI only; the extraction continues quietly and will start when reopened. */
    public static void detach(Activity activity) {
        // Only the current owner can detach; calls from an earlier activity are ignored.
        if (owner != activity) return;
        if (progress != null) {
            BannerBridge.dismissCacheProgress(progress);
            progress = null;
        }
        owner = null;
    }

    private static File destination(Context context) {
        return new File(context.getFilesDir(), "disc-943838d84568");
    }

    /**
     * Ready needs both the marker file and a passing BundledFiles.validate; a validation
     * IOException counts as not ready, so attach reinstalls.
     */
    private static boolean ready(File root) {
        if (!new File(root, ".bundle-ready").isFile()) return false;
        try { BundledFiles.validate(root); return true; }
        catch (IOException ignored) { return false; }
    }

    public static void startNow(Activity activity) {
        Intent game = new Intent(activity, GameActivity.class);
        game.putExtra(EXTRA, true);
        // CLEAR_TOP with SINGLE_TOP reuses a GameActivity already on the back stack instead of
        // stacking another; the launching activity then finishes.
        game.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(game);
        activity.finish();
    }

    /** Returns the game arguments for the bundled disc, or null when the bundled disc was not requested. */
    public static String[] arguments(Activity activity, File root) {
        // Without the extra, files is reset so active reports false for this launch.
        if (!activity.getIntent().getBooleanExtra(EXTRA, false)) {
            files = null;
            return null;
        }
        File disc = destination(activity);
        if (!ready(disc)) throw new IllegalStateException("Данные NFS Underground не готовы");
        try { files = new BundledFiles(disc); }
        catch (IOException e) { throw new IllegalStateException("Не удалось открыть встроенные данные", e); }
        SafAccess.bindNative();
        // The path argument is the caller's root directory, not the unpacked disc.
        return new String[] { "/saf-game", root.getAbsolutePath() };
    }

    /** Opens a read-only descriptor and hands its ownership to the caller. */
    public static int openFd(String path) throws IOException {
        File file = files.resolve(path);
        if (!file.isFile()) throw new IOException("Это папка: " + path);
        // detachFd takes the raw descriptor out of the wrapper, so closing the wrapper at the end
        // of the try leaves it open; the caller must close the returned number.
        try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)) {
            return descriptor.detachFd();
        }
    }

    public static long[] stat(String path) throws IOException { return files.stat(path); }

    public static String[] list(String path) throws IOException { return files.list(path); }

    private static void runInstall(Context context, File root) {
        String error = null;
        try { install(context, root); }
        catch (IOException | RuntimeException e) {
            Log.e("NFSU-BundledImport", "Could not unpack bundled disc", e);
            // Exceptions without a message fall back to toString; the result goes to the main
            // looper so finishInstall touches UI only there.
            error = e.getMessage() == null ? e.toString() : e.getMessage();
        }
        String message = error;
        new Handler(Looper.getMainLooper()).post(() -> finishInstall(message));
    }

    private static void finishInstall(String error) {
        running = false;
        // If the UI was detached meanwhile, owner is null and nothing happens; the next attach
        // finds the marker and starts.
        Activity activity = owner;
        detach(activity);
        if (activity == null || activity.isFinishing()) return;
        // For Retry, owner is already null after detach, so attach builds a new dialog and, with
        // running false, starts a new worker.
        if (error == null) start(activity);
        else new AlertDialog.Builder(activity)
                .setTitle("Не удалось подготовить игру")
                .setMessage(error)
                .setPositiveButton("Повторить", (d, w) -> attach(activity))
                .setNegativeButton("Закрыть", (d, w) -> activity.finish())
                .setOnCancelListener(d -> activity.finish())
                .show();
    }

    private static void install(Context context, File root) throws IOException {
        // The stage is a sibling of root in the same parent, so the final renameTo stays inside
        // one directory.
        File parent = root.getParentFile().getCanonicalFile();
        File stage = new File(parent, "nfsu-import.partial");
        // Leftovers of an interrupted earlier run are removed before the space check.
        BundledFiles.clearStage(stage);
        long free = parent.getUsableSpace();
        // A usable-space reading of 0 skips the check; the same byte count is passed to extract
        // along with BundledFiles.FILES.
        if (free > 0 && free < 1711248656L)
            throw new IOException("Для распаковки нужно около 1,8 ГБ свободного места.");
        BundledFiles.mkdir(stage);
        try {
            BundledFiles.extract(context.getAssets().open("bundled-disc.zip"), stage,
                    BundledFiles.FILES, 1711248656L);
            BundledFiles.validate(stage);
            // The marker is created inside the stage after validation, so a root carrying it has
            // been validated.
            if (!new File(stage, ".bundle-ready").createNewFile())
                throw new IOException("Не удалось отметить распаковку завершённой");
            // An existing root, for example one that failed ready, is deleted so renameTo has a
            // free target.
            if (root.exists()) BundledFiles.clearStage(new File(parent, root.getName()));
            if (!stage.renameTo(root))
                throw new IOException("Не удалось перенести распакованные файлы");
        } finally {
            // After a successful rename the stage no longer exists; on failure this removes the
            // partial tree.
            BundledFiles.clearStage(stage);
        }
    }

    public static boolean active() { return files != null; }

    private static void start(Activity activity) { BannerBridge.whenReady(activity); }
}

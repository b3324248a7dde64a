/*
 * Lets the user pick a game folder with the system directory picker, checks it on a background
 * thread, and then opens GameActivity or redraws the menu with an error. The chosen tree URI goes
 * from onActivityResult into checkFolder. checkFolder takes a persistable read grant, sets up and
 * validates SafAccess with the URI, and saves it in the "game" preferences. It then switches
 * screens on the UI thread. The banner and bundled-game helpers are told about each resume, pause
 * and destroy.
 */
package org.lanmelia.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lorlerix.easyapk.BannerBridge;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class LauncherActivity extends Activity {
    private static final int PICK_GAME = 1;
    /**
     * A single thread means folder checks run one at a time, in the order they were submitted.
     */
    private final ExecutorService folderChecker = Executors.newSingleThreadExecutor();
    private TextView status;
    private Button chooseButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // showMenu assigns status and chooseButton, so it must run before the button is used on
        // the next line.
        showMenu("");
        chooseButton.setEnabled(true);
        BannerBridge.install(this);
    }

    private void showMenu(String message) {
        setContentView(R.layout.activity_launcher);
        View panel = findViewById(R.id.launcher_panel);
        // Width is the screen width minus 48 dp, capped at 560 dp, then converted to pixels. For
        // example, a 400 dp screen at density 2.75 gives 352 dp, which is 968 px.
        int maxDp = Math.min(getResources().getConfiguration().screenWidthDp - 48, 560);
        panel.getLayoutParams().width = (int) (maxDp
                * getResources().getDisplayMetrics().density);
        TextView credits = findViewById(R.id.launcher_credits);
        // The build commit and the data id fill the resource's format placeholders, and the legacy
        // HTML mode renders its markup as styled text.
        credits.setText(Html.fromHtml(getString(R.string.launcher_credits,
                BuildConfig.BUILD_COMMIT, "94f9aef5125a809672f9d907af2c50ec22cc2922"), Html.FROM_HTML_MODE_LEGACY));
        credits.setMovementMethod(LinkMovementMethod.getInstance());
        status = findViewById(R.id.launcher_status);
        status.setText(message);
        // An empty message hides the status line completely.
        status.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);
        chooseButton = findViewById(R.id.choose_game);
        chooseButton.setOnClickListener(view -> {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            // Asking for read and persistable grants lets the later takePersistableUriPermission
            // call succeed for the chosen tree.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            startActivityForResult(intent, PICK_GAME);
        });
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Other request codes, a cancelled picker and a result with no URI are all ignored.
        if (request != PICK_GAME || result != RESULT_OK || data == null || data.getData() == null) return;
        checkFolder(data.getData(), true);
    }

    private void checkFolder(Uri tree, boolean persistSelection) {
        // The UI updates are skipped when the views have not been inflated yet.
        if (chooseButton != null) {
            chooseButton.setEnabled(false);
            status.setVisibility(View.VISIBLE);
            status.setText(R.string.launcher_checking);
        }
        folderChecker.execute(new Runnable() {
            @Override public void run() {
                String result = null;
                // The grant must be taken before SafAccess reads the tree. The URI is saved only
                // after validation passes, so a rejected folder is never stored.
                try {
                    if (persistSelection) getContentResolver()
                            .takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    SafAccess.configure(getContentResolver(), tree);
                    SafAccess.validate();
                    // commit() writes synchronously and returns false on failure, which is turned
                    // into an exception so it takes the same error path.
                    if (persistSelection && !getSharedPreferences("game", MODE_PRIVATE)
                            .edit().putString("tree", tree.toString()).commit()) {
                        throw new IOException("Could not persist the selected folder");
                    }
                } catch (IOException | RuntimeException exception) {
                    Log.w("NFSU", "Game folder validation failed", exception);
                    // A non-null result marks failure; the exception's toString is used when it
                    // has no message.
                    result = exception.getMessage() != null
                            ? exception.getMessage() : exception.toString();
                }
                String finalResult = result;
                runOnUiThread(new Runnable() { @Override public void run() {
                    // The activity may have finished while the check ran, so the result is dropped
                    // in that case.
                    if (isFinishing() || isDestroyed()) return;
                    // The user sees a generic message; the exception details only go to the log.
                    if (finalResult != null) { showMenu(getString(R.string.launcher_unavailable)); }
                    else {
                        Intent game = new Intent(LauncherActivity.this, GameActivity.class);
                        // These flags bring back an existing GameActivity in the task instead of
                        // stacking a new one, and finish() then removes the launcher.
                        game.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(game);
                        finish();
                    }
                }});
            }
        });
    }

    @Override protected void onDestroy() {
        BannerBridge.release(this);
        // shutdownNow interrupts a running check and discards queued ones; a result posted later
        // is filtered out by the finishing check.
        folderChecker.shutdownNow();
        super.onDestroy();
    }

    @Override protected void onResume() {
        super.onResume();
        BannerBridge.resumed(this);
        BundledGame.attach(this);
    }

    @Override protected void onPause() {
        BannerBridge.paused(this);
        BundledGame.detach(this);
        super.onPause();
    }
}

/*
 * Robolectric tests drive LauncherActivity through its start paths: a plain launch with no disc, a
 * launch where a disc folder and its ready marker already exist, and a folder picked through the
 * document picker that FolderProvider serves. Unpacking and folder checks finish later and post
 * back to the main looper, so two helpers poll by idling the looper and sleeping between tries.
 * The banner test launches twice in one test and relies on state kept between launches, so its
 * second launch skips the banner.
 */
package org.lanmelia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import host.FolderProvider;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    /**
     * Gives each test new folders, removed afterwards, to stand for folders the user picks.
     */
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    /** Idles the main looper until the launcher has started another activity. */
    static Intent awaitStarted(Activity activity) throws InterruptedException {
        // Up to 500 rounds with a 10 ms sleep each, roughly five seconds plus idling time, before
        // failing.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // getNextStartedActivity removes the intent it returns, so callers keep the result
            // rather than asking again.
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) return started;
            Thread.sleep(10);
        }
        throw new AssertionError("nothing started");
    }

    private static File unpackedDisc() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Builds a game folder named as the launcher expects inside the application's files
        // folder.
        File disc = GameFilesTest.gameFolder(new File(app.getFilesDir(), "disc-943838d84568"));
        // The empty .bundle-ready file is the marker these tests add so the launcher finds the
        // disc already unpacked.
        new File(disc, ".bundle-ready").createNewFile();
        return disc;
    }

    /** Idles the main looper until the unpack worker has posted its result. */
    static AlertDialog awaitError() throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // ProgressDialog extends AlertDialog, so it is ruled out here, and isShowing skips
            // dialogs already dismissed.
            if (ShadowDialog.getLatestDialog() instanceof AlertDialog
                    && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                    && ShadowDialog.getLatestDialog().isShowing()) {
                return (AlertDialog) ShadowDialog.getLatestDialog();
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no error dialog");
    }

    @Test
    public void launcherScreenShowsCreditsAndHidesEmptyStatus() {
        ActivityController<LauncherActivity> controller =
                Robolectric.buildActivity(LauncherActivity.class).setup();
        LauncherActivity launcher = controller.get();
        TextView credits = launcher.findViewById(R.id.launcher_credits);
        assertTrue(credits.getText().toString().contains("943838d84568"));
        // The credits text must carry exactly one link span.
        assertEquals(1, ((Spanned) credits.getText())
                .getSpans(0, credits.length(), URLSpan.class).length);
        // Default 320 dp wide mdpi screen: 320 - 48 dp.
        assertEquals(272, launcher.findViewById(R.id.launcher_panel).getLayoutParams().width);
        // With no status message the status line takes no space.
        assertEquals(View.GONE, launcher.findViewById(R.id.launcher_status).getVisibility());
    }

    @Test
    public void missingDiscShowsUnpackError() throws Exception {
        ActivityController<LauncherActivity> controller =
                Robolectric.buildActivity(LauncherActivity.class).setup();
        // No disc folder exists in this test, so unpacking fails and shows an error.
        AlertDialog error = awaitError();
        // The positive button retries: the first dialog closes and the retry fails again with a
        // fresh dialog.
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(error.isShowing());
        error = awaitError();
        // The error message names the archive that could not be unpacked.
        assertEquals("bundled-disc.zip", shadowOf(error).getMessage().toString());
        // The negative button gives up, and the launcher finishes.
        error.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void unpackedDiscShowsBannerThenStartsBundledGame() throws Exception {
        unpackedDisc();
        ActivityController<LauncherActivity> controller =
                Robolectric.buildActivity(LauncherActivity.class).setup();
        // Idling lets the launcher post its banner once it finds the ready disc.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog banner = ShadowDialog.getLatestDialog();
        assertTrue(banner.isShowing());
        // The banner is a plain Dialog with its own views, not an AlertDialog.
        assertFalse(banner instanceof AlertDialog);
        // Clicking the view with id 600 goes on to the game, as the next assertions check.
        banner.findViewById(600).performClick();
        Intent game = awaitStarted(controller.get());
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        assertTrue(game.getBooleanExtra("org.lanmelia.android.BUNDLED_GAME", false));
        assertTrue(controller.get().isFinishing());
        // The banner's one showing is used up: the next start goes straight on to the game.
        LauncherActivity again = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertEquals(GameActivity.class.getName(), awaitStarted(again).getComponent().getClassName());
        // On the second launch no dialog is left showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void bannerLinkOpensPageAndGameStartsOnReturn() throws Exception {
        unpackedDisc();
        ActivityController<LauncherActivity> controller =
                Robolectric.buildActivity(LauncherActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The view with id 500 opens a page with ACTION_VIEW instead of starting the game.
        ShadowDialog.getLatestDialog().findViewById(500).performClick();
        Intent page = awaitStarted(controller.get());
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        shadowOf(Looper.getMainLooper()).idle();
        // The launcher stays open while the page is shown.
        assertFalse(controller.get().isFinishing());
        // Pausing and resuming stands for coming back from the page, which makes the launcher
        // start the game.
        controller.pause().resume();
        assertEquals(GameActivity.class.getName(),
                awaitStarted(controller.get()).getComponent().getClassName());
    }

    @Test
    public void pickedFolderIsCheckedSavedAndStartsGame() throws Exception {
        // Registers the provider so tree URIs from FolderProvider.tree resolve through the content
        // resolver.
        Robolectric.setupContentProvider(FolderProvider.class, FolderProvider.AUTHORITY);
        File folder = GameFilesTest.gameFolder(temp.newFolder());
        ActivityController<LauncherActivity> controller =
                Robolectric.buildActivity(LauncherActivity.class).setup();
        LauncherActivity launcher = controller.get();
        View choose = launcher.findViewById(R.id.choose_game);
        assertTrue(choose.isEnabled());
        choose.performClick();
        // peek leaves the intent queued, so the next line can still take it and check its action.
        assertEquals(1, shadowOf(launcher).peekNextStartedActivityForResult().requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(launcher).getNextStartedActivity().getAction());
        // A cancelled result with null data must not start anything; only the following OK result
        // does.
        shadowOf(launcher).callOnActivityResult(1, Activity.RESULT_CANCELED, null);
        shadowOf(launcher).callOnActivityResult(1, Activity.RESULT_OK,
                new Intent().setData(FolderProvider.tree(folder)));
        Intent game = awaitStarted(launcher);
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        // A game from a picked folder carries no bundled-game extra.
        assertFalse(game.hasExtra("org.lanmelia.android.BUNDLED_GAME"));
        // The picked tree URI is kept as a string under "tree" in the "game" preferences.
        assertEquals(FolderProvider.tree(folder).toString(),
                launcher.getSharedPreferences("game", 0).getString("tree", null));
    }

    @Test
    public void folderThatIsNoDiscShowsUnavailable() throws Exception {
        Robolectric.setupContentProvider(FolderProvider.class, FolderProvider.AUTHORITY);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // The new temporary folder is empty, so the check finds no game files in it.
        shadowOf(launcher).callOnActivityResult(1, Activity.RESULT_OK,
                new Intent().setData(FolderProvider.tree(temp.newFolder())));
        TextView status = launcher.findViewById(R.id.launcher_status);
        // Polls until the status shows the unavailable text, looking the view up again on every
        // round.
        for (int i = 0; i < 500 && !status.getText().toString()
                .equals(launcher.getString(R.string.launcher_unavailable)); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            status = launcher.findViewById(R.id.launcher_status);
            Thread.sleep(10);
        }
        assertEquals(launcher.getString(R.string.launcher_unavailable), status.getText().toString());
        assertEquals(View.VISIBLE, status.getVisibility());
        // A folder that fails the check is never saved.
        assertFalse(launcher.getSharedPreferences("game", 0).contains("tree"));
    }
}

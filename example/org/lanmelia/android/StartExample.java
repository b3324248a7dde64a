/*
 * The start example (not a test): does the host's part for the app under Robolectric. It starts
 * LauncherActivity as Android would and prints what the screen shows; given a game folder it
 * hands it to the launcher as the document picker does. When the launcher starts GameActivity,
 * it starts that intent, gives the game a surface and prints what the game screen shows.
 * Usage: StartExample [game folder]; a disc zip goes to src/main/assets/bundled-disc.zip.
 */
package org.lanmelia.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import host.FolderProvider;
import host.NativeGame;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartExample {
    public static void main(String[] args) {
        if (args.length > 0) System.setProperty("start.folder", args[0]);
        Result result = JUnitCore.runClasses(StartExample.class);
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        String folder = System.getProperty("start.folder");
        if (folder != null) {
            Robolectric.setupContentProvider(FolderProvider.class, FolderProvider.AUTHORITY);
            shadowOf(launcher).callOnActivityResult(1, Activity.RESULT_OK,
                    new Intent().setData(FolderProvider.tree(new File(folder))));
        }
        Intent game = null;
        Dialog shown = null;
        for (int tick = 0; tick < 60000 && game == null; tick++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog latest = ShadowDialog.getLatestDialog();
            if (latest != null && latest.isShowing() && latest != shown) {
                shown = latest;
                System.out.println("== Dialog");
                print(latest.getWindow().getDecorView());
                // The banner is closed as a user would; the unpack progress is waited out (at most
                // ten minutes); an unpack error ends a start without a folder.
                View close = latest.findViewById(600);
                if (close != null) close.performClick();
                else if (folder == null && !(latest instanceof ProgressDialog)) break;
            }
            game = shadowOf(launcher).getNextStartedActivity();
            if (game == null && folder != null && tick > 500) break;
            Thread.sleep(10);
        }
        System.out.println("== Launcher");
        print(launcher.getWindow().getDecorView());
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        if (game == null) return;
        System.out.println("== Game: " + game.getComponent().getShortClassName());
        Activity activity = Robolectric.buildActivity(GameActivity.class, game).setup().get();
        SurfaceView surface = GameActivityTest.find(activity.getWindow().getDecorView(), SurfaceView.class);
        shadowOf(surface).getFakeSurfaceHolder().getCallbacks().forEach(callback ->
                callback.surfaceChanged(surface.getHolder(), 0, 1920, 1080));
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Game arguments: " + Arrays.toString(NativeGame.arguments()));
        System.out.println("Game surface: " + Arrays.toString(NativeGame.surface()));
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (!(view instanceof ViewGroup)) {
            System.out.println(view.getClass().getSimpleName());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}

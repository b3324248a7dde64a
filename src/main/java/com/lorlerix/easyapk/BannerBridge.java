/*
 * Sequences three things for each launcher activity: a cache progress dialog, a one-time banner
 * built by dlg.Show, and the call to BundledGame.startNow. Lifecycle hooks and progress hooks
 * update a State kept per activity, then post that State to the activity's decor view so its run
 * method re-checks all flags on the UI thread. Once ready, run tries the banner a single time. The
 * game starts only after the banner has been dismissed or could not be shown, and at most once per
 * State. While a link opened from the banner is pending, run does nothing.
 */
package com.lorlerix.easyapk;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Toast;

import com.bellanor.dialog.dlg;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.WeakHashMap;

import org.lanmelia.android.BundledGame;

/**
 * Shows the apkaward.com banner over the launcher activity and starts the
 * bundled game once it is ready and the banner has been closed or failed.
 */
public final class BannerBridge {
    /**
     * Weak keys stop finished activities from being pinned by their State. release also removes
     * entries explicitly.
     */
    private static final WeakHashMap<Activity, State> states = new WeakHashMap<>();
    /**
     * Set by run just before dlg.Show, so that present, prepareExternal and cancelExternal can
     * find the State without being given an activity. Being weak, it never keeps a State alive.
     */
    private static WeakReference<State> current = new WeakReference<>(null);

    private BannerBridge() {
    }

    public static void install(Activity activity) {
        // Reinstalling first discards the previous State for the same activity and dismisses its
        // banner.
        release(activity);
        State state = new State(activity);
        states.put(activity, state);
        state.schedule();
    }

    public static void resumed(Activity activity) {
        State state = states.get(activity);
        if (state == null) {
            return;
        }
        state.resumed = true;
        // Coming back to the foreground means any browser launched from the banner has returned,
        // so the pending flag is cleared.
        state.externalPending = false;
        state.schedule();
    }

    public static void paused(Activity activity) {
        State state = states.get(activity);
        if (state != null) {
            state.resumed = false;
        }
    }

    public static void whenReady(Activity activity) {
        State state = states.get(activity);
        if (state == null) {
            // Without an installed State there is no banner to wait for, so the game starts at
            // once.
            BundledGame.startNow(activity);
            return;
        }
        state.ready = true;
        state.schedule();
    }

    public static void showCacheProgress(ProgressDialog progress, Activity owner) {
        State state = states.get(owner);
        if (state == null) {
            progress.show();
            return;
        }
        state.cache = progress;
        // While paused or away in the browser, the dialog is only remembered; a later run shows
        // it.
        if (state.resumed && !state.externalPending) {
            progress.show();
        }
    }

    public static void dismissCacheProgress(ProgressDialog progress) {
        progress.dismiss();
        // Iterates over a snapshot of the values and matches by identity; each matching State is
        // rescheduled.
        for (State state : new ArrayList<>(states.values())) {
            if (state.cache == progress) {
                state.cache = null;
                state.schedule();
            }
        }
    }

    public static void present(Dialog dialog) {
        State state = current.get();
        // The State may have been released between run calling dlg.Show and this call.
        if (state == null || state.released) {
            return;
        }
        Activity activity = state.owner.get();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }

        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Example: 2000 × 1000 px at density 2 gives cap 1680, height 900 and protectedHeight 900
        // − 224 = 676. The width is then min(1680, 1352) = 1352.
        int cap = (int) (metrics.widthPixels * 0.84f);
        float height = metrics.heightPixels * 0.90f;
        float protectedHeight = height - 112f * metrics.density;
        int width = Math.min(cap, (int) (protectedHeight * 2f));

        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setWindowAnimations(0);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        View root = window.getDecorView();
        root.setPadding(0, 0, 0, 0);
        // The window starts fully transparent and fades in over 280 ms once shown.
        root.setAlpha(0f);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface completed) {
                window.getDecorView().animate().cancel();
                if (state.released) {
                    return;
                }
                if (state.banner == dialog) {
                    state.banner = null;
                }
                // Any dismissal counts as done, whether it comes from either button or elsewhere,
                // and rescheduling lets run start the game.
                state.bannerDone = true;
                state.schedule();
            }
        });
        try {
            dialog.show();
            state.banner = dialog;
            // The size is applied after show. Math.max keeps the width at least 1 when little
            // height is left, which can make protectedHeight × 2 zero or negative.
            window.setLayout(Math.max(1, width), WindowManager.LayoutParams.WRAP_CONTENT);
            root.animate()
                    .alpha(1f)
                    .setDuration(280L)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .start();
            Log.i("EasyAPK", "Banner over real launcher; cache worker is independent");
        } catch (RuntimeException failure) {
            Log.e("EasyAPK", "Could not show launcher overlay", failure);
            // If show fails, banner stays null and run then marks the banner done by itself.
            if (state.banner == dialog) {
                state.banner = null;
            }
        }
    }

    public static void prepareExternal() {
        State state = current.get();
        if (state != null) {
            state.externalPending = true;
        }
    }

    public static void cancelExternal() {
        State state = current.get();
        if (state != null) {
            state.externalPending = false;
            state.schedule();
        }
    }

    public static void release(Activity activity) {
        State state = states.remove(activity);
        if (state == null) {
            return;
        }
        state.released = true;
        if (current.get() == state) {
            current.clear();
        }
        if (state.banner != null) {
            // The listener is removed first, so this dismissal neither sets bannerDone nor
            // reschedules.
            state.banner.setOnDismissListener(null);
            state.banner.dismiss();
            state.banner = null;
        }
        state.cache = null;
    }

    /**
     * Flags on the State: attempted limits the banner to one try, bannerDone gates the game start,
     * forwarded limits startNow to one call, and externalPending pauses everything while the
     * browser is open.
     */
    private static final class State implements Runnable {
        final WeakReference<Activity> owner;
        ProgressDialog cache;
        Dialog banner;
        boolean resumed;
        boolean ready;
        boolean attempted;
        boolean bannerDone;
        boolean forwarded;
        boolean externalPending;
        boolean released;

        State(Activity activity) {
            owner = new WeakReference<>(activity);
        }

        void schedule() {
            Activity activity = owner.get();
            if (released || activity == null) {
                return;
            }
            // Posting defers run to the UI thread after current work. Several posts can queue up,
            // and the flags keep repeated runs harmless.
            activity.getWindow().getDecorView().post(this);
        }

        @Override
        public void run() {
            Activity activity = owner.get();
            if (released || !resumed || activity == null || activity.isFinishing()
                    || externalPending) {
                return;
            }
            if (!ready) {
                // Before the game data is ready, run's only job is to keep the progress dialog
                // visible.
                if (cache != null && !cache.isShowing()) {
                    cache.show();
                }
                return;
            }
            if (!attempted) {
                attempted = true;
                // This must be set before Show, because Show calls present synchronously and
                // present reads current.
                current = new WeakReference<>(this);
                try {
                    dlg.Show(activity);
                } catch (RuntimeException failure) {
                    Log.e("EasyAPK", "Banner failed", failure);
                }
                // Still null means nothing was shown: the counter was zero, Show failed, or
                // present bailed out. The banner is then treated as finished.
                if (banner == null) {
                    bannerDone = true;
                }
            }
            if (!bannerDone) {
                return;
            }
            // Each run that gets this far shows the toast.
            Toast.makeText(activity, "apkaward.com", Toast.LENGTH_LONG).show();
            if (ready && !forwarded) {
                forwarded = true;
                BundledGame.startNow(activity);
                return;
            }
            // After the game has been started once, later runs only re-show a progress dialog that
            // is still registered.
            if (cache != null && !cache.isShowing()) {
                cache.show();
            }
        }
    }
}

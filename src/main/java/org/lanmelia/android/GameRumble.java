/*
 * Drives the device vibrator from a pair of motor speeds, playing a looping vibration while active
 * and stopping it otherwise. setSpeeds and setActive each store their input and then call update.
 * update works out the wanted amplitude and restarts the vibrator only when that value differs
 * from the one last started.
 */
package org.lanmelia.android;

import android.content.Context;
import android.os.VibrationEffect;
import android.os.Vibrator;

final class GameRumble {
    private final Vibrator vibrator;
    private int requestedAmplitude;
    private boolean active;
    private int playingAmplitude;

    GameRumble(Context context) {
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    void setSpeeds(int low, int high) {
        // Only the stronger motor counts: 65535 maps to 255, while 1 rounds to 0 and is lifted to
        // 1, so any nonzero speed still vibrates.
        int strongest = Math.max(low, high);
        // Scale the 16-bit motor speed to a 1..255 vibration amplitude.
        requestedAmplitude = strongest == 0 ? 0 : Math.max(1, (strongest * 255 + 32767) / 65535);
        update();
    }

    void setActive(boolean active) {
        this.active = active;
        update();
    }

    private void update() {
        if (vibrator == null || !vibrator.hasVibrator()) return;
        int desired = active ? requestedAmplitude : 0;
        // Without amplitude control, every nonzero request plays at the platform default strength.
        if (desired != 0 && !vibrator.hasAmplitudeControl()) desired = VibrationEffect.DEFAULT_AMPLITUDE;
        // Skipping an unchanged amplitude avoids restarting the waveform on every call.
        if (desired == playingAmplitude) return;
        playingAmplitude = desired;
        if (desired == 0) {
            vibrator.cancel();
        } else {
            // Repeat index 0 loops the 0 ms off / 1000 ms on pair until cancel() is called.
            vibrator.vibrate(VibrationEffect.createWaveform(
                    new long[]{0, 1000}, new int[]{0, desired}, 0));
        }
    }
}
